package resources;

import com.exatools.metaldetector.R;

/**
 * The app library's names for its anim resources, mapped to this app's R.
 */
public final class AnimRes {
    public static final int splash = R.anim.applib_splash;
}
