package resources;

import com.exatools.metaldetector.R;

/**
 * The app library's names for its layout resources, mapped to this app's R.
 */
public final class LayoutRes {
    public static final int baseActivity = R.layout.applib_base_activity;
    public static final int drawerFooter = R.layout.applib_drawer_footer;
    public static final int drawerHeader = R.layout.applib_drawer_header;
    public static final int loaderDialog = R.layout.applib_loader_dialog;
}
