/*
 * Provides the shared steps that account-flow activities inherit. The post-account stages are the
 * optional market offer, the sync intro, Play and Chrome terms-of-service broadcasts, and the
 * Google services choices screen. Each of these reads from or writes to the shared session in
 * mSession. Launching the market or sync step goes through startSessionActivityForResult, which
 * records the request code in mNextRequest first. getGoogleServicesActivityIntent builds the
 * services screen from the session's earlier choices. finishGoogleServicesActivity writes the
 * returned choices back, so a second visit reopens with the user's previous answers.
 */
package com.google.android.gsf.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.oob.SignUp;
import com.google.android.gsf.loginservice.JsonKey;

/** Base class for steps of the account creation/login flow. It holds shared
 * helpers for the offer (market) step, the sync intro step, the Google+ sign-up
 * intent, the Google services screen and the TOS broadcasts.
 * */
public class AddAccountActivity extends BaseActivity {

    private static int BEFORE_PROFILE = -1;
    private static int PROFILE_PROGRESS = 0;

    @Override
    protected void onCreate (Bundle icicle) {
        super.onCreate(icicle);
        // Reset only on a fresh start; a recreated activity keeps whether the Google services
        // screen was already shown, and the choices made there. A notification whose session is
        // gone has already finished the activity without a session.
        if (icicle == null && mSession != null) {
            mSession.mShownGoogleServices = false;
            // A captcha from the caller is the one shown and answered.
            if (mCaptchaToken != null) {
                mSession.mCaptchaToken = mCaptchaToken;
                mSession.mCaptchaData = mCaptchaData;
            }
        }
    }

    @Override
    public void startSessionActivityForResult(Intent intent, int requestCode) {
        // Every step launched through this class, including the market (1020) and sync intro
        // (1005) launches below, leaves its request code in mNextRequest before the base class
        // starts it.
        mNextRequest = requestCode;
        super.startSessionActivityForResult(intent, requestCode);
    }

    /**
     * Sends up to two broadcasts, each limited by setPackage to one receiving package and by a
     * receiver permission string. The Play broadcast also carries the email opt-in; the Chrome one
     * carries only the account name.
     */
    public void signalAccountInstallation() {
        if (mSession.mAgreedToPlayTos) {
            // Broadcast TOS accepted
            Intent intent = new Intent("com.android.vending.TOS_ACKED");
            intent.setPackage("com.android.vending");
            intent.putExtra("TosAckedReceiver.account", mSession.mUsername);
            intent.putExtra("TosAckedReceiver.optIn", mSession.mAgreedToPlayEmail);
            sendBroadcast(intent, "com.android.vending.TOS_ACKED");
        }
        if (mSession.mAgreedToChromeTosAndPrivacy) {
            // Broadcast TOS accepted
            Intent intent = new Intent("com.android.chrome.TOS_ACKED");
            intent.setPackage("com.android.chrome");
            intent.putExtra("TosAckedReceiver.account", mSession.mUsername);
            sendBroadcast(intent, "com.android.chrome.TOS_ACKED");
        }
    }

    /**
     * Returns an intent only when the session wants an offer shown, holds an offer intent, and the
     * credit-card test hook is not set; otherwise returns null. A test-hook market intent replaces
     * the session's intent.
     */
    public Intent tryGetMarketIntent() {
        if (mSession.mShowOffer && mSession.mOfferIntent != null
                && !sTestHooks.mSkipCreditCard) {
            try {
                // Read and setup market intent
                Intent intent = mSession.mOfferIntent;
                if (sTestHooks.mMarketIntent != null) {
                    intent = sTestHooks.mMarketIntent;
                }
                final String firstName = mSession.mUserData.
                        get(JsonKey.FIRST_NAME.getWire());
                final String lastName = mSession.mUserData.
                        get(JsonKey.LAST_NAME.getWire());
                // The cardholder name is added only when both parts exist, for example "Ada" and
                // "Lovelace" give "Ada Lovelace"; with either part missing, the extra is left off.
                if (firstName != null && lastName != null) {
                intent.putExtra("cardholder_name", firstName + " " + lastName);
                }
                intent.putExtra("on_initial_setup", mSession.mSetupWizard);
                return intent;
            } catch (SecurityException e) {
            } catch (ActivityNotFoundException e) {
            }
        }
        return null;
    }

    /**
     * Falls through to the sync intro when there is no offer intent, so the flow advances either
     * way. The noBack flag is carried to whichever screen opens.
     */
    public void doMarketAndSyncWork(boolean isBackButtonDisabled) {
        Intent intent = tryGetMarketIntent();
        if (intent != null) {
            intent.putExtra("noBack", isBackButtonDisabled);
            startSessionActivityForResult(intent, 1020);
        } else {
            launchSyncIntroActivity(isBackButtonDisabled);
        }
    }


    public void launchSyncIntroActivity(boolean isBackButtonDisabled) {
        Intent intent = new Intent(this, SyncIntroActivity.class).putExtra("noBack",
                isBackButtonDisabled);
        startSessionActivityForResult(intent, 1005);
    }

    protected Intent getGPlusSignUpIntent() {
        // The account name is lowercased before it goes into the sign-up intent.
        Intent intent = SignUp.newSignUpIntent(mSession.mUsername.toLowerCase());
        intent.putExtra("com.google.android.gms.plus.OVERRIDE_THEME", 2);

        if (Log.isLoggable("GLSActivity", Log.VERBOSE)) {
            Log.v("GLSActivity", "GPlus intent to be launched: " + intent + " and extras: " +
                    intent.getExtras());
        }
        return intent;
    }

    protected void bundleResultData(Intent dataToBundle) {
        // Only adds the offer message when the session has one; with no message the intent is left
        // untouched.
        if (mSession.mOfferMessageHtml != null) {
            Intent data = dataToBundle != null ? dataToBundle : new Intent();
            data.putExtra("specialNotificationMsgHtml", mSession.mOfferMessageHtml);
        }
    }

    /**
     * Inside the setup wizard the wizard's own services screen is targeted; otherwise the local
     * GoogleServicesActivity is used.
     */
    protected Intent getGoogleServicesActivityIntent() {
        Intent googleServicesIntent;
        if (isSetupWizard()) {
            googleServicesIntent = new Intent()
                    .setClassName("com.google.android.setupwizard",
                            "com.google.android.setupwizard.GoogleServicesActivity");
        } else {
            googleServicesIntent = new Intent(this, GoogleServicesActivity.class);
        }
        // First-visit defaults are backup and restore on, with the Play email choice taken from
        // the checkbox default. After the screen has been shown once, the session's stored answers
        // replace these.
        boolean performBackup = true;
        boolean performRestore = true;
        boolean communicateWithPlay = getGooglePlayCheckBoxDefault();
        if (mSession.mShownGoogleServices) {
            performBackup = mSession.mPerformBackup;
            performRestore = mSession.mPerformRestore;
            communicateWithPlay = mSession.mAgreedToPlayEmail;
        }
        // The backup extra is sent only for the first account of the primary user when a backup
        // package exists. The restore extra also needs the setup wizard and signing into an
        // existing account rather than creating one. The Play email extra is always sent.
        if (isFirstAccount() && isPrimaryUser() && backupPackageExists()) {
            googleServicesIntent.putExtra("agreeBackup",
                    performBackup);
            if (isSetupWizard() && !mSession.mCreatingAccount) {
                googleServicesIntent.putExtra("agreeRestore",
                        performRestore);
            }
        }
        googleServicesIntent.putExtra("agreePlayEmail",
                communicateWithPlay);
        return googleServicesIntent;
    }

    /**
     * The screen is marked shown even if the result carries no data. Only extras present in the
     * result overwrite session values, so a missing extra keeps the earlier choice.
     */
    protected void finishGoogleServicesActivity(int resultCode, Intent data) {
        mSession.mShownGoogleServices = true;
        if (data != null) {
            if (data.hasExtra("agreeBackup")) {
                Log.d("GLSActivity", "EXTRA_AGREE_BACKUP="
                        + data.getBooleanExtra("agreeBackup", false));
                mSession.mPerformBackup = data.getBooleanExtra(
                        "agreeBackup", false);
            }

            if (data.hasExtra("agreeRestore")) {
                Log.d("GLSActivity", "EXTRA_AGREE_RESTORE="
                        + data.getBooleanExtra("agreeRestore", false));
                mSession.mPerformRestore = data.getBooleanExtra(
                        "agreeRestore", false);
            }
            Log.d("GLSActivity", "EXTRA_AGREE_COMMUNICATION="
                    + data.getBooleanExtra("agreePlayEmail", false));
            if (data.hasExtra("agreePlayEmail")) {
                mSession.mAgreedToPlayEmail =
                        data.getBooleanExtra("agreePlayEmail",
                                false);
            }
        }
    }
}
