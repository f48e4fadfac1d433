/*
 * Maps the library's view-id names to the app's generated R.id values, so shared code and tests
 * can find views without using the app's own names. AdsTest and SideMenuTest reach the ad layout,
 * the consent banner's texts and buttons, the drawer list and the footer button through these
 * constants.
 */
package resources;

import com.exatools.metaldetector.R;

/**
 * The app library's names for its id resources, mapped to this app's R.
 */
public final class IdRes {
    /**
     * SideMenuTest expects this frame to stay invisible while the animated splash runs and to
     * become visible at the end.
     */
    public static final int contentFrame = R.id.applib_content_frame;
    public static final int splashImage = R.id.applib_splash_image;
    /**
     * The ad container holds the AdView, and the ad layout is where AdsTest looks for the house
     * banner, an ImageView without an id.
     */
    public static final int adContainer = R.id.applib_ad_container;
    public static final int adImage = R.id.applib_ad_image;
    public static final int adLayout = R.id.applib_ad_layout;
    public static final int bannerContainer = R.id.applib_banner_container;
    public static final int titleText = R.id.applib_title_text;
    public static final int messageText = R.id.applib_message_text;
    public static final int acceptButton = R.id.applib_accept_button;
    public static final int declineButton = R.id.applib_decline_button;
    public static final int drawerLayout = R.id.applib_drawer_layout;
    public static final int drawerBackground = R.id.applib_drawer_background;
    public static final int drawerList = R.id.applib_drawer_list;
    public static final int drawerFooter = R.id.applib_drawer_footer;
    public static final int menuFooter = R.id.applib_menu_footer;
    public static final int footerButton = R.id.applib_footer_button;
    public static final int headerRoot = R.id.applib_header_root;
    public static final int headerTitle = R.id.applib_header_title;
    public static final int headerIcon = R.id.applib_header_icon;
}
