/*
 * Maps the library's string names to the app's generated R.string ids. Shared code uses them to
 * load menu labels, consent and privacy texts, store and rate-us messages, links and the ad and
 * server settings from the app's resources without using the app's own names. Tests compare
 * displayed text against the same resources, so changing a value here changes what they expect.
 */
package resources;

import com.exatools.metaldetector.R;

/**
 * The app library's names for its string resources, mapped to this app's R.
 */
public final class StringRes {
    public static final int billingSetupFailed = R.string.applib_billing_setup_failed;
    public static final int billingConnecting = R.string.applib_billing_connecting;
    /**
     * The drawer's footer button opens this link as an ACTION_VIEW intent, as SideMenuTest checks.
     */
    public static final int footerLink = R.string.applib_footer_link;
    /**
     * Shown as a toast when no activity can handle a store intent, for example a house-banner
     * click with no store app installed.
     */
    public static final int activityNotFound = R.string.applib_activity_not_found;
    public static final int menuHeaderTitle = R.string.applib_menu_header_title;
    public static final int menuHome = R.string.applib_menu_home;
    public static final int menuRemoveAds = R.string.applib_menu_remove_ads;
    public static final int menuRate = R.string.applib_menu_rate;
    public static final int menuShare = R.string.applib_menu_share;
    public static final int menuMore = R.string.applib_menu_more;
    public static final int samsungStoreMissing = R.string.applib_samsung_store_missing;
    public static final int amazonStoreMissing = R.string.applib_amazon_store_missing;
    public static final int storeMissing = R.string.applib_store_missing;
    public static final int storeErrorTitle = R.string.applib_store_error_title;
    /**
     * The toast on a back press with the drawer closed and no exit dialog. A second back press
     * then finishes the activity.
     */
    public static final int pressBackToExit = R.string.applib_press_back_to_exit;
    public static final int premiumDialogTitle = R.string.applib_premium_dialog_title;
    public static final int premiumDialogMessage = R.string.applib_premium_dialog_message;
    /**
     * The share intent's text contains this link.
     */
    public static final int defaultStoreLink = R.string.applib_default_store_link;
    public static final int privacyTitle = R.string.applib_privacy_title;
    /**
     * Opens the consent banner's privacy step. AdsTest finds it followed by a blank line and a
     * sentence whose marked words become the link.
     */
    public static final int privacyText1 = R.string.applib_privacy_text1;
    public static final int privacyText2 = R.string.applib_privacy_text2;
    public static final int consentTitle = R.string.applib_consent_title;
    public static final int consentText1 = R.string.applib_consent_text1;
    public static final int consentText2 = R.string.applib_consent_text2;
    public static final int consentText3 = R.string.applib_consent_text3;
    /**
     * The consent banner's button labels. AdsTest expects Continue and Consent options on the
     * privacy step, and Consent options and Dismiss on the consent step.
     */
    public static final int buttonContinue = R.string.applib_button_continue;
    public static final int buttonConsent = R.string.applib_button_consent;
    public static final int buttonDismiss = R.string.applib_button_dismiss;
    public static final int appMarketUri = R.string.applib_app_market_uri;
    /**
     * Base for server fetches: RecomTask appends recom.json and LoadTask appends startup.json by
     * plain concatenation. The value must therefore end where a file name can follow directly.
     */
    public static final int serverUrl = R.string.applib_server_url;
    public static final int premiumId = R.string.applib_lib_premium_id;
    public static final int promoId = R.string.applib_lib_promo_id;
    public static final int saleId = R.string.applib_lib_sale_id;
    public static final int privacyLink = R.string.applib_lib_privacy_link;
    public static final int termsLink = R.string.applib_lib_terms_link;
    public static final int supportLink = R.string.applib_lib_support_link;
    public static final int contactLink = R.string.applib_lib_contact_link;
    public static final int supportEmail = R.string.applib_lib_support_email;
    public static final int companyName = R.string.applib_lib_company;
    public static final int bannerId = R.string.applib_lib_banner_id;
    public static final int interstitialId = R.string.applib_lib_interstitial_id;
    public static final int rateUs = R.string.applib_lib_rate_us;
    public static final int rateTitle = R.string.applib_lib_rate_title;
    public static final int rateMessage = R.string.applib_lib_rate_message;
    public static final int rateNow = R.string.applib_lib_rate_now;
    public static final int rateLater = R.string.applib_lib_rate_later;
    public static final int rateLow = R.string.applib_lib_rate_low;
    public static final int shareText = R.string.applib_lib_share_text;
    public static final int exitMessage = R.string.applib_lib_exit_message;
    /**
     * Label of the exit dialog's button that closes the dialog and finishes the activity.
     * SideMenuTest finds that button by this text.
     */
    public static final int exitButton = R.string.applib_lib_exit;
}
