/*
 * Runs a GDPR consent banner and a rotating promo image strip for one activity. The constructor
 * binds the banner views and builds the promo list. checkConsent asks the User Messaging Platform
 * for an update, and showConsentDialogs then either enables the ad banner or shows a two-step
 * explanation (state 0, then state 1) whose buttons load and show the consent form. Form results
 * come back through BannerCallbacks and through the ready, consentGranted, loadingConsent and
 * pendingConsentRequest flags. Separately, a Timer posts image swaps to the UI thread every 30
 * seconds and pauses and resumes so each image keeps its remaining display time.
 */
package ads.banner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import app.base.BaseActivity;

import resources.ColorRes;
import resources.IdRes;
import resources.IntegerRes;
import resources.StringRes;

import common.AppUtils;
import common.Tracker;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

/**
 * The controller itself listens to both banner buttons, and onClick decides what a press means
 * from the button id and the current step.
 */
public class AdBannerController implements View.OnClickListener{

    private final String tag = AdBannerController.class.getName();


    /**
     * Hooks the host activity implements. Every consent path ends with onLoadingFinished, and
     * setBannerEnabled gets true on the no-dialog and error paths and false once a form closes or
     * the banner is dismissed with consent no longer refused.
     */
    private BannerCallbacks callbacks;
    public interface BannerCallbacks {
        void onLoadingFinished();
        void onLoadingStarted();
        void onAccepted();
        void setBannerEnabled(boolean enabled);
        void setButtonsEnabled(boolean enabled);
        void onCheckStarted();
        void onDialogShown();
    }

    /**
     * When true, checkConsent returns at once without asking for an update. It is set when the
     * consent check is disabled or through setConsentGranted, and cleared by cancelRotationTimer
     * and onConsentReset.
     */
    public boolean consentGranted = false;
    /**
     * The banner step on screen: 0 after showPrivacyText and 1 after showConsentMessage. onClick
     * reads it to decide what each button does.
     */
    private short state = 0;
    /**
     * Becomes true once a consent path has settled (dialog skipped, form closed, form load failed
     * or banner dismissed). onConsentReset clears it again.
     */
    public boolean ready = false;
    /**
     * Marks a form that was opened from the first step. If consent is still refused when that form
     * closes, onConsentFormLoaded shows the consent step again instead of disabling the banner.
     */
    private boolean pendingConsentRequest = false;
    /**
     * Copied from the dismissable argument of showConsentMessage and later passed to
     * setButtonsEnabled by onConsentReset. Every call shown passes false.
     */
    private boolean consentDismissable = false;
    /**
     * True from the start of a form load until its result arrives. isBannerVisible reports true
     * for that whole time, whatever the container's visibility.
     */
    private boolean loadingConsent = false;
    /**
     * These flags are read only once, by buildBannerList in the constructor, so changing them
     * later does not change the promo list.
     */
    private boolean showSkiBanner = true;
    private boolean showBikeBanner = true;
    private boolean showPremiumBanner = true;
    private boolean showMoreAppsBanner = true;
    private Context context;
    private Activity activity;

    public final RelativeLayout bannerContainer;

    private final ImageView adImage;
    private final TextView titleText;
    private final TextView messageText;
    private final Button acceptButton;
    private final Button declineButton;
    private ConsentDebugSettings debugSettings;
    public ConsentInformation consentInfo;
    private final Tracker tracker;

    /* ---------------- Rotating banner ---------------- */


    public static int rotationIndex;
    /**
     * rotationIndex above is static, so the position in the promo list carries over between
     * controller instances. The task and the timer are both recreated on every startRotation.
     */
    private TimerTask rotationTask;
    private Timer rotationTimer;
    /**
     * Wall-clock time at which the current promo image was shown, or -1 before the first swap.
     * onBannerResumed also resets it.
     */
    long lastShownAt = -1;
    /**
     * Visible time gathered by the current image across pauses. It is -1 before any swap and is
     * set to 0 on each swap.
     */
    long elapsedMs = -1;



    /**
     * Used both as the timer period and as the full span from which onBannerResumed works out the
     * remaining delay.
     */
    private final int rotationIntervalMs = 30000; // 30 seconds

    /**
     * Must run after the activity's content view is set, because every view is looked up by id and
     * bannerContainer is used straight away. The activity serves as context, as the target for
     * runOnUiThread and as the host for the consent form.
     */
    public AdBannerController(BaseActivity context, Tracker mTracker , BannerCallbacks callbacks, ConsentInformation consentInformation,
                              ConsentDebugSettings debugSettings) {

        this.context = context;
        this.activity = context;

        this.tracker = mTracker;

        this.bannerContainer = context.findViewById(IdRes.bannerContainer);

        this.callbacks = callbacks;
        this.debugSettings = debugSettings;
        // Puts the consent banner above its sibling views so the rotating image added later to the
        // layout does not cover it.
        bannerContainer.bringToFront();

        adImage = context.findViewById(IdRes.adImage);
        titleText = context.findViewById(IdRes.titleText);
        messageText = context.findViewById(IdRes.messageText);
        acceptButton = context.findViewById(IdRes.acceptButton);
        declineButton = context.findViewById(IdRes.declineButton);

        acceptButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);

          // REQUIRED for ClickableSpan to work on TextView


        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        // getAppIcon comes from BaseActivity, which is why the constructor takes that type rather
        // than a plain Activity.
        adImage.setImageResource(context.getAppIcon());

        // The promo list is built once here. Month and flag checks are not re-evaluated while this
        // controller lives.
        buildBannerList();


        // Kept as passed in. initConsent can later replace it with the platform's own instance.
        consentInfo = consentInformation;
    }

    /**
     * The new text is applied only in onAnimationEnd, so the old text is what fades out. Callers
     * get no signal when the swap has happened.
     */
    private void fadeOutAndSetText(final TextView textView,final SpannableString newText) {
        // Fade-out animation
        Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setText(newText);
            }
        });

        textView.startAnimation(fadeOut);
    }

    /**
     * beginDelayedTransition has to come before the visibility change, or the container would
     * vanish with no animation. The Fade targets only the container's id and lasts 600 ms, and the
     * parent must be a ViewGroup for the cast to hold.
     */
    private void hideBannerContainer() {
        Transition fade = new Fade();
        fade.setDuration(600);
        fade.addTarget(IdRes.bannerContainer);
        TransitionManager.beginDelayedTransition((ViewGroup) bannerContainer.getParent(), fade);
        bannerContainer.setVisibility(View.GONE);
    }


    /**
     * Result hook used only on the forceShowConsentDialog path. It receives the FormError of a
     * failed step.
     */
    public interface ConsentCallback {
        void onConsentResult(FormError error);
    }

    // ---------------- SHOW CONSENT DIALOG --------
    private void showConsentDialogs() {

        // The IABTCF_ values are read from the app's default shared preferences, where -1 here
        // means the key is absent.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        Log.d(tag, "showConsentDialogs: consentInformation.canRequestAds() = " + consentInfo.canRequestAds());
        Log.d(tag, "showConsentDialogs: isPrivacyOptionsRequired() = " + isPrivacyOptionsRequired());
        Log.d(tag, "showConsentDialogs: refusedConsentForAds() = " + isConsentRefused());
        Log.d(tag, "showConsentDialogs: IABTCF_gdprApplies = " + sharedPref.getInt("IABTCF_gdprApplies", -1));
        Log.d(tag, "showConsentDialogs: getPrivacyOptionsRequirementStatus = " + consentInfo.getPrivacyOptionsRequirementStatus());

        // Any one of these four conditions skips the explanation and treats ads as allowed. A
        // stored gdprApplies of 0 skips it, but an absent key (-1) does not.
        if (consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED
                || sharedPref.getInt("IABTCF_gdprApplies", -1) == 0
                || AppUtils.isPremium(context)
                || AppUtils.isAdFree(context)) {
            // No GDPR regulated country, no dialog
            callbacks.onLoadingFinished();
            callbacks.setBannerEnabled(true);
            ready = true;
        } else {

            // The banner is shown only when isConsentRefused finds the stored TCF data lacking.
            // Otherwise the ad banner is enabled at once.
            if (isConsentRefused()) {

                // onClick writes this flag once the user has opened the form from the banner.
                // Until then the flow starts at the privacy text; afterwards it opens straight on
                // the consent step, set without a fade.
                boolean dismissable = sharedPref.getBoolean("GDPR_checked_first_time", false);
                if (!dismissable) {
                    // Use this for 1st time checking only to show both first paragraphs together
                    showPrivacyText();
                } else {
                    // Show banner with dismiss option
                    showConsentMessage(true, false);
                }

                // Same 600 ms fade as hideBannerContainer, started before the visibility change so
                // the container fades in.
                Transition fade = new Fade();
                fade.setDuration(600);
                fade.addTarget(IdRes.bannerContainer);
                TransitionManager.beginDelayedTransition((ViewGroup) bannerContainer.getParent(), fade);
                bannerContainer.setVisibility(View.VISIBLE);
                bannerContainer.bringToFront();

                // ready stays false on this path, which leaves the decision open until a button or
                // link on the banner settles it.
                callbacks.onLoadingFinished();
                callbacks.onDialogShown();

            } else {
                callbacks.onLoadingFinished();
                callbacks.setBannerEnabled(true);
                ready = true;
            }
        }
    }


    @Override
    public void onClick(View v) {

        // In step 0 this button moves on to the consent step. In step 1 it opens the form and
        // records that the first check has happened.
        if (v.getId() == IdRes.acceptButton) {
            switch (state) {
                case 0:
                    showConsentTextNow();
                    break;
                case 1:
                    onAcceptConsent();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("GDPR_checked_first_time", true).apply();
                    break;
            }

        } else if (v.getId() == IdRes.declineButton) {
            // In step 0 this button opens the form and sets pendingConsentRequest, so the banner
            // comes back if consent is still refused. In step 1 it hides the banner and resets the
            // consent flags.
            switch (state) {
                case 0:
                    onAcceptConsent();
                    // The form loads asynchronously, so this flag is already set when the form's
                    // dismissal listener reads it, even though it is written after the load
                    // starts.
                    pendingConsentRequest = true;
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("GDPR_checked_first_time", true).apply();
                    break;
                case 1:
                    onDeclineConsent();
                    break;
            }
        }
    }

    /**
     * Swaps consentInfo for the instance the platform returns for this activity and asks for an
     * update with default parameters and no debug settings.
     */
    public void initConsent(Activity activity) {

        ConsentRequestParameters requestingInfoParameters = new ConsentRequestParameters.Builder()
                .build();

        consentInfo = UserMessagingPlatform.getConsentInformation(activity);

        consentInfo.requestConsentInfoUpdate(
                activity,
                requestingInfoParameters,
                AdBannerController::onRequestSuccess,
                AdBannerController::onRequestFailure);

    }

    private static void onRequestSuccess() {

    }

    private static void onRequestFailure(FormError error) {

    }

    // ---------------- DISMISS ----------------
    public void dismissConsent() {

        // The container is hidden even when activity is null. Only the follow-up on the UI thread
        // needs the activity.
        hideBannerContainer();

        // The follow-up that disables the banner and marks ready runs only when consent is no
        // longer refused. With consent still refused, the flags are left unchanged.
        if (activity == null) return;

        // Re-enable buttons if needed
        if (!isConsentRefused())
            activity.runOnUiThread(this::onBannerDisabled);
    }

    /**
     * A loading form counts as visible, so callers treat the banner as present while the form is
     * on its way.
     */
    public boolean isBannerVisible() {
        // show always banner if loading consent
        return loadingConsent || (this.bannerContainer != null && this.bannerContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Runs on the UI thread through dismissConsent. It tells the host to turn the banner off and
     * marks the consent path as settled.
     */
    private void onBannerDisabled() {
        if (callbacks != null)
            callbacks.setBannerEnabled(false);
        ready = true;
    }

    private void showConsentTextNow() {
        // From first-paragraph -> show second paragraph
        showConsentMessage(false, false);
    }

    /**
     * Hiding comes first so the fade-out starts before the consent form is placed over the
     * activity.
     */
    private void onAcceptConsent() {

        // Hide form before requesting consent
        dismissConsent();

        // Always show form after user accepted (as user wanted to show the form) + call without delay
        requestConsent();
    }

    /**
     * Unlike dismissConsent, this always resets the consent flags after hiding, whatever the
     * stored TCF data says.
     */
    private void onDeclineConsent() {
        // Hide consent banner
        hideBannerContainer();

        if (activity == null) return;

        // Re-enable buttons top bar after decline
        activity.runOnUiThread(this::onConsentReset);
    }

    /**
     * Clearing consentGranted makes the next checkConsent run the full update instead of returning
     * early. The buttons are re-enabled only if the current step was built as dismissable.
     */
    private void onConsentReset() {
        consentGranted = false;
        ready = false;
        if (callbacks != null)
            callbacks.setButtonsEnabled(consentDismissable);
    }

    /**
     * Step 0 of the banner: the title and two joined paragraphs, where the text between a pair of
     * ^ marks becomes a link that opens the form.
     */
    private void showPrivacyText() {
        state = 0;

        titleText.setText(context.getString(StringRes.privacyTitle));
        String text = context.getString(StringRes.privacyText1);
        text += "\n\n" + context.getString(StringRes.privacyText2);
        // For "ab^cd^ef" the start is 2 and endPos is 5. After the carets are removed the text is
        // "abcdef", and the span [2,4) covers "cd", hence endPos - 1. With fewer than two carets
        // endPos is -1 and plain text is shown.
        int acceptedTextPosStartPos = text.indexOf("^");
        int endPos = text.indexOf("^",acceptedTextPosStartPos+1);
        if (endPos > 0 ) {
            text = text.replace("^", "");
            final SpannableString fs = new SpannableString(text);

            // The link opens the form directly, like the step-0 decline button, and sets
            // pendingConsentRequest so the banner returns if consent stays refused.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    dismissConsent();
                    requestConsent();
                    pendingConsentRequest = true;
                }
            };
            fs.setSpan(clickableSpan, acceptedTextPosStartPos, endPos - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            fs.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, ColorRes.privacyLinkBackground)), acceptedTextPosStartPos, endPos - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fs.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.linkText)), acceptedTextPosStartPos, endPos - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageText.setText(fs);
        } else {
            messageText.setText(text);
        }

        // The roles here match onClick's step-0 branch: acceptButton moves to the consent step and
        // declineButton opens the form.
        acceptButton.setText(context.getString(StringRes.buttonContinue));
        declineButton.setText(context.getString(StringRes.buttonConsent));
        acceptButton.setBackground(ContextCompat.getDrawable(context, IntegerRes.buttonBackgroundPrimary));
        declineButton.setBackground(ContextCompat.getDrawable(context, IntegerRes.buttonBackgroundSecondary));
    }

    /**
     * Step 1 of the banner. immediately sets the texts directly; otherwise each one fades out
     * before being replaced. The link markup works as in showPrivacyText across three joined
     * paragraphs.
     */
    private void showConsentMessage(boolean immediately, boolean dismissable) {

        state = 1;
        consentDismissable = dismissable;
        String title = context.getString(StringRes.consentTitle);
        if (immediately) {
            titleText.setText(title);
        } else {
            fadeOutAndSetText(titleText, SpannableString.valueOf(title));
        }
        String nextParagraph = context.getString(StringRes.consentText1);
        nextParagraph += "\n\n" + context.getString(StringRes.consentText2);
        nextParagraph += "\n\n" + context.getString(StringRes.consentText3);
        int acceptedTextPosStartPos = nextParagraph.indexOf("^");
        int endPos = nextParagraph.indexOf("^",acceptedTextPosStartPos+1);
        if (endPos > 0 ) {
            nextParagraph = nextParagraph.replace("^", "");
            final SpannableString fs = new SpannableString(nextParagraph);

            // The link opens the form like the step-1 accept button, but it neither writes the
            // first-check flag nor sets pendingConsentRequest.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    dismissConsent();
                    requestConsent();
                }
            };
            fs.setSpan(clickableSpan, acceptedTextPosStartPos, endPos - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            fs.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, ColorRes.consentLinkBackground)), acceptedTextPosStartPos, endPos - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fs.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.linkText)), acceptedTextPosStartPos, endPos - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (immediately) {
                messageText.setText(fs);
            } else {
                fadeOutAndSetText(messageText, fs);
            }
        } else {
            if (immediately) {
                messageText.setText(nextParagraph);
            } else {
                fadeOutAndSetText(messageText, SpannableString.valueOf(nextParagraph));
            }
        }

        // Premium and ad-free users get no dismiss option, so only the button that opens the form
        // remains.
        declineButton.setVisibility((AppUtils.isPremium(context) || AppUtils.isAdFree(context)) ? View.GONE : View.VISIBLE);
        acceptButton.setText(context.getString(StringRes.buttonConsent));
        declineButton.setText(context.getString(StringRes.buttonDismiss));
        acceptButton.setBackground(ContextCompat.getDrawable(context, IntegerRes.buttonBackgroundSecondary));
        declineButton.setBackground(ContextCompat.getDrawable(context, IntegerRes.buttonBackgroundSecondary));
    }


    /**
     * Loads the form with the application context. Once loaded it is shown over the activity, and
     * its dismissal goes to onConsentFormLoaded; a load failure goes to onConsentFormLoadFailed.
     * activity must be non-null.
     */
    public void requestConsent() {

        if (callbacks != null) {
            callbacks.onLoadingStarted();
        }


        loadingConsent = true;


        UserMessagingPlatform.loadConsentForm(activity.getApplicationContext(),
                this::showConsentForm,
                this::onConsentFormLoadFailed);

        // Checked right after the load starts, so it reflects the consent status from before this
        // form.
        if (callbacks != null && consentInfo.canRequestAds()) {
            callbacks.onCheckStarted();
        }

    }

    /**
     * The form needs the activity to be shown, while the load above only needs the application
     * context.
     */
    private void showConsentForm(ConsentForm consentForm) {

        // Show consent form
        consentForm.show(activity, this::onConsentFormLoaded);
    }

    /**
     * Called when the shown form is dismissed, with a null error on normal completion.
     */
    private void onConsentFormLoaded(FormError formError) {

        if (callbacks != null) {
            callbacks.onLoadingFinished();
        }

        // Handle form closed with error or completed
        if (formError != null) {
            consentGranted = true;
            Log.d(tag, "onConsentFormLoadSuccess: " + formError.getMessage());
        }

        if (callbacks != null && consentInfo.canRequestAds()) {
            callbacks.onCheckStarted();
        }


        if (callbacks != null) {
            callbacks.onLoadingFinished();
            // A form opened from step 0 that leaves consent refused brings the banner back on the
            // consent step. Every other outcome clears the flag and turns the banner off.
            if (pendingConsentRequest && isConsentRefused()) {
                // Consent still refused: show the consent banner again
                activity.runOnUiThread(this::showBannerContainer);

                pendingConsentRequest = false;
            } else {
                pendingConsentRequest = false;
                callbacks.setBannerEnabled(false);
            }
        }
        // Set on every dismissal, so isBannerVisible stops forcing true and the host sees the path
        // as settled.
        ready = true;
        loadingConsent = false;
    }

    /**
     * A failed load still enables the ad banner and settles every flag, so the app is not left
     * waiting.
     */
    private void onConsentFormLoadFailed(FormError formError) {

        Log.d(tag, "onConsentFormLoadFail: " + formError.getMessage());

        if (callbacks != null) {
            callbacks.onLoadingFinished();
            callbacks.setBannerEnabled(true);
        }

        pendingConsentRequest = false;
        ready = true;
        loadingConsent = false;

    }

    /**
     * Runs on the UI thread from onConsentFormLoaded, and only when callbacks is non-null. It
     * refills the consent step with a fade and then fades the container in.
     */
    private void showBannerContainer() {
        showConsentMessage(false, false);
        Transition fade = new Fade();
        fade.setDuration(600);
        fade.addTarget(IdRes.bannerContainer);
        TransitionManager.beginDelayedTransition((ViewGroup) bannerContainer.getParent(), fade);
        bannerContainer.setVisibility(View.VISIBLE);
        callbacks.onLoadingFinished();

    }

    /**
     * Main entry point for the consent flow. It requires non-null callbacks and a consentInfo, and
     * it returns early when consent is already granted or the check is disabled.
     */
    public void checkConsent() {

        if (this.consentInfo == null) {
            Log.e(tag, "showConsentDialogs: consentInformation is null, please override getConsentInformation() function in activity");
            return;
        }

        callbacks.onLoadingStarted();

        if (consentGranted) {
            ready = true;
            callbacks.setBannerEnabled(true);
            callbacks.onLoadingFinished();
            return;
        }


        // With the check disabled, consent is recorded as granted, so later calls take the early
        // return above.
        if (!AppUtils.isConsentCheckEnabled(context)) {
            ready = true;
            consentGranted = true;
            callbacks.setBannerEnabled(true);
            callbacks.onLoadingFinished();
            return;
        }

        // Set tag for under age of consent. false means users are not under age of consent
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false);


        // Debug settings are applied only when they were passed to the constructor.
        if (this.debugSettings != null)
            builder.setConsentDebugSettings(this.debugSettings);

        Log.d(tag, "showConsentDialog: requestConsentInfoUpdate");

        // Success leads to showConsentDialogs, which reads the refreshed status. Failure leads to
        // showConsentDialogError, which still enables the ad banner.
        this.consentInfo.requestConsentInfoUpdate(
                activity,
                builder.build(),
                this::retryConsentDialogs,
                this::handleConsentError);

    }

    /**
     * Adapter so the method reference matches the update's success listener.
     */
    private void retryConsentDialogs() {
        showConsentDialogs();
    }

    private void handleConsentError(FormError consentError) {
        showConsentDialogError(consentError);
    }


    /**
     * Same as showConsentForm, but it passes the caller's ConsentCallback along to the dismissal
     * handler.
     */
    private void showConsentFormWithCallback(ConsentCallback callback,ConsentForm consentForm) {
        consentForm.show(activity, formError -> onConsentFormLoadedCallback(callback,formError));
    }

    /**
     * Same settling as onConsentFormLoadFailed, then it hands the error to the caller's callback.
     */
    private void onConsentFormLoadFailedWithCallback(ConsentCallback callback, FormError formError) {

        Log.d(tag, "onConsentFormLoadFail: " + formError.getMessage());

        if (callbacks != null) {
            callbacks.onLoadingFinished();
            callbacks.setBannerEnabled(true);
        }

        pendingConsentRequest = false;
        ready = true;
        loadingConsent = false;
        callback.onConsentResult(formError);

    }

    /**
     * Unlike requestConsent, this does not call onLoadingStarted, because forceShowConsentDialog
     * has already done so.
     */
    private void requestConsentWithCallback(ConsentCallback callback) {
        loadingConsent = true;

        UserMessagingPlatform.loadConsentForm(activity.getApplicationContext(),
                (consentForm) -> showConsentFormWithCallback(callback,consentForm),
                (e) -> onConsentFormLoadFailedWithCallback(callback,e));

        if (callbacks != null && consentInfo.canRequestAds()) {
            callbacks.onCheckStarted();
        }

    }

    /**
     * Settles the flags through showConsentDialogError before reporting the failed update to the
     * caller.
     */
    private void onRequestFailedCallback(ConsentCallback callback,FormError e) {
        showConsentDialogError(e);
        callback.onConsentResult(e);
    }

    private void onConsentFormLoadedCallback(ConsentCallback callback, FormError e) {

        if (callbacks != null) {
            callbacks.onLoadingFinished();
        }

        // Handle form closed with error or completed
        if (e != null) {
            // On this path the flags are settled and the caller is told before returning, so the
            // checks below are skipped.
            consentGranted = true;
            Log.d(tag, "onConsentFormLoadSuccess: " + e.getMessage());
            ready = true;
            loadingConsent = false;
            callback.onConsentResult(e);
            return;
        }

        if (callbacks != null && consentInfo.canRequestAds()) {
            callbacks.onCheckStarted();
        }

        if (callbacks != null) {
            // The banner is turned off unless a step-0 request is pending and consent is still
            // refused. pendingConsentRequest is not cleared here.
            if (!pendingConsentRequest || !isConsentRefused())
                callbacks.setBannerEnabled(false);
        }

        ready = true;
        loadingConsent = false;
    }

    /**
     * An update error still enables the ad banner and marks the flow ready. Only the log keeps the
     * error code.
     */
    private void showConsentDialogError(FormError consentError) {

        Log.d(tag, "showConsentDialog: " + consentError.getErrorCode() + " " + consentError.getMessage());
        if (callbacks != null) {
            callbacks.onLoadingFinished();
            callbacks.setBannerEnabled(true);
        }

        ready = true;
    }

    /**
     * Asks for a fresh update and then loads and shows the form whatever the stored state,
     * reporting failures to the given callback. consentGranted and the disabled-check setting are
     * not consulted.
     */
    public void forceShowConsentDialog(final ConsentCallback callback) {

        if (callbacks != null) {
            callbacks.onLoadingStarted();
        }

        // Set tag for under age of consent. false means users are not under age of consent
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();

        builder.setTagForUnderAgeOfConsent(false);

        if (this.debugSettings != null)
            builder.setConsentDebugSettings(this.debugSettings);

        Log.d(tag, "showConsentDialogForce: requestConsentInfoUpdate");
        consentInfo.requestConsentInfoUpdate(
                activity,
                builder.build(),
                () -> requestConsentWithCallback(callback),
                (e) -> onRequestFailedCallback(callback,e));
    }

    public void setConsentGranted(boolean consentGranted) {
        this.consentGranted = consentGranted;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Delegates to consentInfo, so it needs a non-null instance from the constructor or
     * initConsent.
     */
    public boolean canRequestAds() {
        return consentInfo.canRequestAds();
    }

    /**
     * TCF consent values are strings of '0' and '1' characters. An empty string or an index past
     * the end counts as not set, so missing data reads as refusal. For "10", index 0 gives true
     * and indexes 1 and 5 give false.
     */
    private boolean isConsentBitSet(String consents, int i) {
        if (consents.length() < 1 || i >= consents.length())
            return false;

        return consents.charAt(i) == '1';
    }

    /**
     * gdprApplies defaults to 1 here, so with no TCF data stored every string is empty and this
     * returns true. Failing any one of the checks below counts as refusal.
     */
    public boolean isConsentRefused() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int gdprApplies = sharedPref.getInt("IABTCF_gdprApplies", 1);
        if (gdprApplies == 1) {
            String purposesConsent = sharedPref.getString("IABTCF_PurposeConsents", "");
            String purposeLegitimateInterests = sharedPref.getString("IABTCF_PurposeLegitimateInterests", "");
            String vendorConsents = sharedPref.getString("IABTCF_VendorConsents", "");
            String vendorLegitimateInterests = sharedPref.getString("IABTCF_VendorLegitimateInterests", "");
            boolean refusedPurposesConsent = !(isConsentBitSet(purposesConsent, 0));
            // All four legitimate-interest positions must be '1'; a single '0' or a too-short
            // string refuses.
            boolean refusedPurposesLegitimateInterests = !(isConsentBitSet(purposeLegitimateInterests, 1) && isConsentBitSet(purposeLegitimateInterests, 6) && isConsentBitSet(purposeLegitimateInterests, 8) && isConsentBitSet(purposeLegitimateInterests, 9));
            // Both vendor strings are checked at the same fixed position, 754.
            boolean refusedVendorConsents = !(isConsentBitSet(vendorConsents, 754));
            boolean refusedVendorLegitimateInterests = !(isConsentBitSet(vendorLegitimateInterests, 754));
            return refusedPurposesConsent || refusedPurposesLegitimateInterests || refusedVendorConsents || refusedVendorLegitimateInterests;
        } else {
            return false;
        }
    }

    /**
     * Defaults to -1, so an absent key gives false here while isConsentRefused treats the same
     * state as applying.
     */
    public boolean isGdprApplies() {
        int gdprApplies = PreferenceManager.getDefaultSharedPreferences(context).getInt("IABTCF_gdprApplies", -1);
        return gdprApplies == 1;
    }

    /**
     * Only REQUIRED counts; NOT_REQUIRED and UNKNOWN both give false.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /* ---------------- ROTATING BANNER METHODS ---------------- */

    private ArrayList<BannerItem> banners;


    public interface ClickAction {
        void run();  // no parameters needed
    }

    /**
     * BANNER_ROTATING drives the timed promo list. The other two show a single fixed image through
     * showBanner.
     */
    public enum BannerType {
        BANNER_ROTATING(0),
        BANNER_SKI(1),
        BANNER_BIKE(2);

        private int code;

        BannerType(int code) {
            this.code = code;
        }
    }

    private ImageView rotatingImage;

    /**
     * A non-static inner class, so each item keeps a reference to its controller. action runs when
     * its image is tapped.
     */
    public class BannerItem {

        private final int imageRes;
        ClickAction action;
        private String label;

        public BannerItem(int imageRes, ClickAction action, String label) {
            this.imageRes = imageRes;
            this.action = action;
            this.label = label;
        }
    }

    /**
     * Builds the list in display order: bike, ski (December to March only), more apps, premium.
     * With the flags all true, February gives four entries and June gives three.
     */
    private void buildBannerList() {
        banners = new ArrayList<>();


        if (showBikeBanner)
            banners.add(new BannerItem(IntegerRes.bannerBike,
                    buildClickAction("https://play.google.com/store/apps/details?id=com.example.biketracker", "BIKE"),
                    "BIKE"));
        int month = Calendar.getInstance().get(Calendar.MONTH);

        // Calendar.MONTH is zero-based, but comparing it against the Calendar constants keeps this
        // correct.
        if (month == Calendar.DECEMBER || month == Calendar.JANUARY || month == Calendar.FEBRUARY || month == Calendar.MARCH) { // from December to March
            if (showSkiBanner)
                banners.add(new BannerItem(IntegerRes.bannerSki,
                    buildClickAction("https://play.google.com/store/apps/details?id=com.example.skitracker", "SKI"),
                    "SKI"));
        }

        if (showMoreAppsBanner)
            banners.add(new BannerItem(IntegerRes.bannerMoreApps,
                    buildClickAction("https://play.google.com/store/apps/developer?id=Example+Developer", "EXA_TOOLS"),
                    "EXA_TOOLS"));

        if (showPremiumBanner)
            banners.add(new BannerItem(IntegerRes.bannerPremium,
                    this::onPremiumClicked,
                    "PREMIUM"));
    }


    /**
     * The returned action captures the url and label, so each banner opens its own store page and
     * reports its own label.
     */
    private ClickAction buildClickAction(String url, String label) {
        return () -> {
            openStoreLink(url, label);
        };
    }

    /**
     * The premium banner opens no store page. It hands off to the host through onAccepted and
     * records a click event.
     */
    private void onPremiumClicked() {
            if (callbacks != null)
            callbacks.onAccepted();
            if (tracker != null)
                tracker.trackEvent("ExaAds", "BannerClick", "PREMIUM", 1);
    }

    /**
     * setPackage limits the intent to the Play Store app. If it is not installed, a toast says so
     * and the event below is not sent.
     */
    private void openStoreLink(String url,String typeName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setPackage("com.android.vending");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, StringRes.activityNotFound, Toast.LENGTH_LONG).show();
            return;
        }

        if (tracker != null)
            tracker.trackEvent("ExaAds", "BannerClick", typeName, 1);
    }

    /**
     * Stops the timer but leaves rotationTask set; stopRotation cancels it on the next start. It
     * also clears consentGranted, so the next checkConsent runs the full update.
     */
    public void cancelRotationTimer() {
        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer.purge();
            rotationTimer = null;
        }
        consentGranted = false;
    }

    /**
     * If an image was shown 12 s before the pause, elapsedMs becomes 12000 and the timer stops.
     * elapsedMs was reset to 0 at that swap, so the -1 start value is not added in.
     */
    public void onBannerPaused(BannerType type) {

        if (type == BannerType.BANNER_ROTATING) {
            if (lastShownAt > 0)
                elapsedMs += System.currentTimeMillis() - lastShownAt;

            stopRotation();
        }
    }

    /**
     * Needs an existing rotating view, so nothing resumes before the first image or after
     * hideBannerType. With elapsedMs 12000 the next swap comes after 18000 ms. At 0, -1 or 30000
     * and above the delay is 0, and a new image appears at once.
     */
    public void onBannerResumed(BannerType type) {



        if (type == BannerType.BANNER_ROTATING && rotatingImage != null) {
            long delayRemaining = 0;

            if (elapsedMs > 0 && elapsedMs < rotationIntervalMs) {
                delayRemaining = rotationIntervalMs - elapsedMs;
                // Resetting the start time means a later pause adds only the newly visible span.
                lastShownAt = System.currentTimeMillis();
            }
            startRotation(delayRemaining);
        }
    }


    /**
     * Both branches hide the view and drop its click handler, but only the rotating type stops the
     * timer. The view is then removed and the field cleared, so the next show builds a fresh
     * ImageView.
     */
    public void hideBannerType(BannerType type) {

        if (type == BannerType.BANNER_ROTATING) {
            stopRotation();
            if (rotatingImage != null) {
                setBannerVisibility(View.GONE);
                rotatingImage.setOnClickListener(null);
            }
        } else {
            if (rotatingImage != null) {
                setBannerVisibility(View.GONE);
                rotatingImage.setOnClickListener(null);
            }
        }

        if (activity != null && rotatingImage != null) {
            RelativeLayout rl = activity.findViewById(IdRes.adLayout);
            if (rl != null)
                rl.removeView(rotatingImage);
        }
        rotatingImage = null;
    }

    public void setBannerVisibility(int visibility) {
        if (rotatingImage != null) {
            rotatingImage.setVisibility(visibility);
            // Bringing the view to the front keeps it above siblings added to the same layout
            // after it.
            rotatingImage.bringToFront();
        }
    }


    /**
     * Cancels both the task and the timer, because a cancelled Timer cannot be scheduled again and
     * startRotation builds new ones.
     */
    private void stopRotation() {
        if (rotationTask != null) {
            rotationTask.cancel();
            rotationTask = null;
        }
        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer.purge();
            rotationTimer = null;
        }
    }

    /**
     * Timer runs its tasks on a background thread, so the task only posts showNextBanner to the UI
     * thread. The first swap comes after delay, then one every rotationIntervalMs.
     */
    private void startRotation(long delay) {
        stopRotation();

        rotationTimer = new Timer();
        rotationTask = new TimerTask() {
            @Override
            public void run() {
                if (activity != null) {
                    // The view work has to happen on the UI thread, not on the timer thread.
                    activity.runOnUiThread(this::showNextBanner);
                } else {
                    rotationTimer.cancel();
                    rotationTimer.purge();
                    rotationTimer = null;
                }

            }

            private void showNextBanner() {

                if (activity == null)
                    return;


                RelativeLayout rl = activity.findViewById(IdRes.adLayout); // root layout

                if (rl == null)
                    return;

                // The view is created on the first swap and reused after that, until
                // hideBannerType or showBannerImage replaces it.
                if (rotatingImage == null) {
                    rotatingImage = new ImageView(activity);
                    rotatingImage.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));

                    // add to your layout the first time
                    rl.addView(rotatingImage);
                    rotatingImage.setVisibility(View.VISIBLE);
                }


                try {
                    lastShownAt = System.currentTimeMillis();
                    // Resetting here lets a later pause measure only the time this image has been
                    // visible.
                    elapsedMs = 0; // reset accumulated active time
                    // With three banners and rotationIndex 4, idx is 1. Because the index is
                    // static, the sequence continues across controllers.
                    int idx = rotationIndex % banners.size();
                    rotatingImage.setImageResource(banners.get(idx).imageRes);

                    // idx is captured, so a tap runs the action of the image on screen even after
                    // rotationIndex has moved on.
                    rotatingImage.setOnClickListener(v -> {
                        banners.get(idx).action.run();
                    });

                    // The index only advances after a successful swap, so a failed swap retries
                    // the same entry next time.
                    rotationIndex++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        rotationTimer.scheduleAtFixedRate(rotationTask,  delay, rotationIntervalMs);
    }

    /**
     * The parameter activity shadows the field and is used only for the fixed-image case. For the
     * rotating type the first image appears at once.
     */
    public void showBanner(final Activity activity, final BannerType bannerType) {

        if (bannerType == BannerType.BANNER_ROTATING) {
            stopRotation();
            startRotation(0);
        } else {
            // The layout is looked up on the calling thread, and only the view changes are posted
            // to the UI thread.
            RelativeLayout rl = activity.findViewById(IdRes.adLayout); // root layout
            activity.runOnUiThread(() -> showBannerImage(rl, activity, bannerType));
        }
    }

    /**
     * Shares the rotatingImage field with the rotation, so any rotating view is removed and
     * replaced by this fixed image.
     */
    private void showBannerImage(RelativeLayout rl, Activity activity, BannerType bannerType) {
        // remove previous banner image if exists
        if (rotatingImage != null) {
            try {
                rl.removeView(rotatingImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rotatingImage = null;
        }

        // Dynamically create ImageView
        rotatingImage = new ImageView(activity);
        rotatingImage.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        rotatingImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        rl.addView(rotatingImage);
        rotatingImage.setVisibility(View.VISIBLE);

        // BANNER_SKI picks the ski image, and any other type gets the bike image.
        rotatingImage.setImageResource((bannerType == BannerType.BANNER_SKI) ? IntegerRes.bannerSkiPremium : IntegerRes.bannerBikePremium);

        rotatingImage.setOnClickListener(v -> {
            onBannerTypeClicked(bannerType, v);
        });


    }

    /**
     * Reports the tap to the host through onAccepted and records a click event labeled by banner
     * type.
     */
    private void onBannerTypeClicked(BannerType bannerType, View v) {

        if (callbacks != null)
            callbacks.onAccepted();

        if (tracker != null)
            tracker.trackEvent("ExaAds", "BannerClick", (bannerType == BannerType.BANNER_SKI) ? "SKI_TRACKER_PREMIUM" : "BIKE_TRACKER_PREMIUM", 1);


    }
}
