/*
 * Maps the library's drawable names to the app's generated R.drawable ids. Shared code uses them
 * to pick menu icons, button backgrounds and banner images without using the app's own names.
 */
package resources;

import com.exatools.metaldetector.R;

/**
 * The app library's names for its drawable resources, mapped to this app's R.
 */
public final class IntegerRes {
    public static final int appIcon = R.drawable.applib_app_icon;
    public static final int bannerLogo = R.drawable.applib_banner_logo;
    public static final int menuHomeIcon = R.drawable.applib_ic_menu_home;
    public static final int menuRemoveAdsIcon = R.drawable.applib_ic_menu_remove_ads;
    public static final int menuRateIcon = R.drawable.applib_ic_menu_rate;
    public static final int menuShareIcon = R.drawable.applib_ic_menu_share;
    public static final int menuMoreIcon = R.drawable.applib_ic_menu_more;
    public static final int buttonBackgroundPrimary = R.drawable.applib_button_primary;
    public static final int buttonBackgroundSecondary = R.drawable.applib_button_secondary;
    /**
     * Bike, ski, more-apps and premium are the images AdsTest sees rotating in the house banner:
     * bike first, ski only in some months, and premium last before bike comes back.
     */
    public static final int bannerBike = R.drawable.applib_banner_bike;
    public static final int bannerSki = R.drawable.applib_banner_ski;
    public static final int bannerMoreApps = R.drawable.applib_banner_more_apps;
    public static final int bannerPremium = R.drawable.applib_banner_premium;
    public static final int bannerSkiPremium = R.drawable.applib_banner_ski_premium;
    public static final int bannerBikePremium = R.drawable.applib_banner_bike_premium;
    public static final int rateUsIcon = R.drawable.applib_lib_ic_rate_us;
}
