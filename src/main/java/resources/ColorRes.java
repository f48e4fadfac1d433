package resources;

import com.exatools.metaldetector.R;

/**
 * The app library's names for its color resources, mapped to this app's R.
 */
public final class ColorRes {
    public static final int privacyLinkBackground = R.color.applib_privacy_link_background;
    public static final int consentLinkBackground = R.color.applib_consent_link_background;
    public static final int linkText = R.color.applib_link_text;
}
