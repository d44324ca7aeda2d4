/*
 * Drives the account setup flow as a chain of child activities, each keyed by a request code.
 * onCreate fills the shared mSession from intent extras and Gservices, then startAccountIntro
 * either goes straight to login or shows an intro screen. Each child's result comes back through
 * onActivityResult, which moves to the next step: the intro choice, then network setup (1021), the
 * checkin wait (1008), and finally login (1015) or account creation (1014). mNextRequest keeps the
 * login-or-create choice across the network and checkin steps.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.firstparty.shared.AppDescription;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.loginservice.JsonKey;
import com.google.android.gsf.loginservice.StatusHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountIntroActivity extends BaseActivity  {
    private static final String LOG_PREFIX = "[" + AccountIntroActivity.class.getSimpleName() + "]";

    /**
     * Set once PrepareAccountSetupActivity has been launched and never cleared, so any later
     * return to startAccountIntro, for example after a cancelled login, goes to the standard intro
     * instead.
     */
    private boolean mCheckedForExternalAccountSetupWorkflow;

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // The saved key name differs from the field name, and onCreate reads back this same key,
        // so the two must change together.
        icicle.putBoolean("useAlternateAccountSetupWorkflow", mCheckedForExternalAccountSetupWorkflow);
    }

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // On recreation only this flag is restored; the session setup and the intro launch are not
        // repeated, so no second intro screen is started.
        if (icicle != null) {
            mCheckedForExternalAccountSetupWorkflow = icicle.getBoolean("useAlternateAccountSetupWorkflow", false);
        } else {
            // If there is an existing account, then exit back to the caller.
            if (maybeSkipAccountSetup()) return;
            // The description is filled only when the session has none yet, so an existing one is
            // never replaced.
            if (mSession != null && mSession.mCallingAppDescription == null) {
                populateCallingAppDescription();
            }

            // Default parameters from the Intent.
            Intent initIntent = getIntent();
            Bundle intentExtras = initIntent.getExtras();
            if (intentExtras != null) {
                String allowedDomain = intentExtras.getString("allowed_domains");
                if (allowedDomain != null) {
                    // A single allowed_domains string becomes a one-element list; if the extra is
                    // missing, mAllowedDomains is left as it was.
                    mSession.mAllowedDomains = new ArrayList<String>();
                    mSession.mAllowedDomains.add(allowedDomain);
                }
                // Suppressing the login ToS marks every terms step as shown and agreed, so later
                // steps treat them as already done.
                boolean suppressTos = intentExtras.getBoolean("suppressLoginTos");
                if (suppressTos) {
                    mSession.mTermsOfServiceShown = true;
                    mSession.mAgreedToPlayTos = true;
                    mSession.mAgreedToChromeTosAndPrivacy = true;
                    mSession.mSuppressLoginTos = true;
                }
                // getBoolean returns false for a missing extra, so these lines clear any earlier
                // session values whenever the caller leaves the extra out.
                mSession.mIsEduSignin = intentExtras.getBoolean("isEduSignin");
                mSession.mSuppressCreditCardRequestActivity = intentExtras.getBoolean(
                        "suppressCreditCardRequestActivity");
                mSession.mSuppressGoogleServicesActivity = intentExtras.getBoolean(
                        "suppressGoogleServicesActivity");
                mSession.mSuppressNameCheck = intentExtras.getBoolean("suppressNameCheck");
                mSession.mSuppressLoginTos = intentExtras.getBoolean("suppressLoginTos");
            }
            if (mSession.mSetupWizard) {
                // Set provisioned email and name from the provisionedInfo Gservices
                // variable, or else from the intent extras.

                final String provisionedInfo = Gservices.getString(getContentResolver(),
                        "google_setup:provisioned_info");
                // Gservices provisioned info takes priority; the intent extras are read only when
                // that value is null or empty, not when it fails to parse.
                if (!TextUtils.isEmpty(provisionedInfo)) {
                    try {
                        JSONObject jsonObj = new JSONObject(provisionedInfo);
                        String email = jsonObj.getString("purchaser_gaia_email");
                        String name = jsonObj.getString("purchaser_name");
                        // Email and name are stored only as a pair; if either is empty neither is
                        // set, and startAccountIntro then shows the intro screen instead of going
                        // straight to login.
                        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(name)) {
                            mSession.mProvisionedEmail = email;
                            mSession.mProvisionedName = name;
                        }
                    } catch (JSONException je) {
                        // A missing key or malformed JSON only logs a warning and leaves the
                        // provisioned fields unset.
                        Log.w("GLSActivity", "Unable to read provisionedInfo.", je);
                    }
                } else {
                    if (intentExtras != null) {
                        String email = intentExtras.getString("purchaser_gaia_email");
                        String name = intentExtras.getString("purchaser_name");
                        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(name)) {
                            mSession.mProvisionedEmail = email;
                            mSession.mProvisionedName = name;
                        }
                    }
                }
            }
            Log.i("GLSActivity", "Starting account intro " + getIntent());
            startAccountIntro();
        }
    }

    private void startAccountIntro() {
        // Go straight to login when the account is already known
        if (mSession.mIsEduSignin
                || (mSession.mProvisionedEmail != null && mSession.mProvisionedName != null)) {
            // 8 is the code the intro screens return for Next, so a known account reuses the login
            // path without showing any screen.
            afterAccountIntro(8);
        } else {
            // Check if there is an external account setup workflow provided by GmsCore.
            if (Gservices.getBoolean(getContentResolver(), "GmsCoreAccountSetupWorkflow", false)
                    && !mCheckedForExternalAccountSetupWorkflow) {
                if (Log.isLoggable("GLSActivity", Log.VERBOSE)) {
                    Log.v("GLSActivity", LOG_PREFIX + " Use alternate account setup workflow.");
                }
                // The flag is set before launching, so if PrepareAccountSetupActivity returns
                // anything but RESULT_OK (request 1043), or the intro restarts later, the standard
                // intro is used.
                mCheckedForExternalAccountSetupWorkflow = true;
                startActivityForResult(new Intent(this, PrepareAccountSetupActivity.class),
                        1043);
            } else {
                startStandardAccountIntro();
            }
        }
    }

    /**
     * Gets the AppDescription of the calling app and stores it in the session.
     **/
    private void populateCallingAppDescription() {
        PackageManager pm = getPackageManager();
        // getCallingPackage is non-null only when this activity was started for a result.
        String callingPackageName = getCallingPackage();
        if (callingPackageName == null) {
            // Fall back to our own package when the caller is unknown
            callingPackageName = getPackageName();
        }
        try {
            ApplicationInfo info = pm.getApplicationInfo(callingPackageName, 0);

            // A random session id fills both id fields.
            String sessionId = UUID.randomUUID().toString();

            mSession.mCallingAppDescription = new AppDescription(
                    info.packageName,
                    info.uid,
                    sessionId,
                    sessionId);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // If the lookup fails, the session's description stays null and only a wtf log is
            // written.
            Log.wtf("GLSActivity", LOG_PREFIX + " Unable to get caller ApplicationInfo for: " +
                    callingPackageName, nnfe);
        }
    }

    /**
     * result is a code from the intro screens (RESULT_CANCELED, 7 skip, 8 next, 9 create) or the 8
     * passed by startAccountIntro; any other code, such as RESULT_OK, matches no case and nothing
     * further is started.
     */
    private void afterAccountIntro(int result) {
        switch (result) {
            // Canceled
            case Activity.RESULT_CANCELED:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            // Clicked Skip
            case 7:
                accountAuthenticatorResultForSkip();
                setResult(7);
                finish();
                break;
            // Clicked Next: log in with an existing account
            case 8:
                // mNextRequest becomes the request code for the final login or create activity, so
                // its result arrives under 1014 or 1015 after any network or checkin step.
                mNextRequest = 1015;
                mSession.mCreatingAccount = false;
                checkConnectionAndCheckin();
                break;
            // Clicked Create
            case 9:
                mNextRequest = 1014;
                mSession.mCreatingAccount = true;
                checkConnectionAndCheckin();
                break;
        }
    }

    private void checkConnectionAndCheckin() {
        // With no network, SetupWirelessActivity comes first; its result (1021) restarts the intro
        // on cancel and otherwise resumes at afterWifi.
        if (!hasNetworkConnection()) {
            startSessionActivityForResult(new Intent(this, SetupWirelessActivity.class),
                    1021);
        } else {
            afterWifi();
        }
    }

    private void afterWifi() {
        // The checkin wait's result (1008) always resumes at afterWaitForCheckin, whatever its
        // result code.
        if (!WaitForDeviceCountryActivity.haveCheckin(getContentResolver())) {
            // Wait for checkin before continuing
            startSessionActivityForResult(new Intent(this, WaitForDeviceCountryActivity.class),
                    1008);
        } else {
            afterWaitForCheckin();
        }
    }

    private void afterWaitForCheckin() {
        if (mSession.mIsEduSignin) {
            // Edu sign-in uses EduLoginActivity for both login and create, still under
            // mNextRequest, so the 1014/1015 handling applies to it too.
            startSessionActivityForResult(new Intent(this, EduLoginActivity.class), mNextRequest);
        } else {
            executeStandardAccountSetupFlows();
        }
    }

    private void executeStandardAccountSetupFlows() {
        ComponentName component;
        if (mNextRequest == 1014) {
            component = new ComponentName(this, CreateAccountActivity.class);
        } else {
            // The session error is cleared only before login, not before account creation.
            mSession.mError = null;
            component = new ComponentName(this, LoginActivity.class);
        }
        startSessionActivityForResult(new Intent().setComponent(component),
                mNextRequest);
    }

    private void startStandardAccountIntro() {
        // Both screens report under 1032, so onActivityResult sends either choice to
        // afterAccountIntro.
        if (mSession.mSetupWizard) {
            startSessionActivityForResult(new Intent(this, AccountPreIntroUIActivity.class),
                    1032);
        } else {
            startSessionActivityForResult(new Intent(this, AccountIntroUIActivity.class),
                    1032);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Checkin finished
            case 1008:
                afterWaitForCheckin();
                break;
            case 1014:
            case 1015: {
                // Clearing the provisioned email and name on cancel makes startAccountIntro show
                // the intro screen instead of jumping straight back to login.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Canceled: back up to start
                    mSession.mProvisionedEmail = null;
                    mSession.mProvisionedName = null;
                    startAccountIntro();
                } else {
                    Log.d("GLSActivity", "AccountIntro: activity result: " + resultCode);
                    if (isSetupWizard()) {
                        setSetupWizardResults(data);
                    } else {
                        setResult(resultCode);
                    }
                    // The login / create account flow is completed, detach from the session
                    mCallAuthenticatorResponseOnFinish = false;
                    mSession.mActivities.remove(this);
                    // The authenticator response reports the session username as added on
                    // RESULT_OK, and a skip for any other non-cancel code.
                    if (resultCode == Activity.RESULT_OK) {
                        accountAuthenticatorResultForAdd(mSession.mUsername);
                    } else {
                        accountAuthenticatorResultForSkip();
                    }
                    finish();
                }
            } break;
            case 1021:
                if (resultCode == Activity.RESULT_CANCELED) {
                    startAccountIntro();
                } else {
                    afterWifi();
                }
                break;
            case 1032:
                afterAccountIntro(resultCode);
                break;
            case 1043:
                if (resultCode == Activity.RESULT_OK) {
                    mSession.mAllowGooglePlus = false;
                    // The external workflow returns the account name under authAccount;
                    // LoginActivity is started with a success status already in its intent and
                    // under 1015, so its result finishes this activity like a normal login.
                    mSession.mUsername = data.getStringExtra("authAccount");

                    // The account was set up by the external workflow; report success via LoginActivity.
                    Intent intent = new Intent(this, LoginActivity.class);
                    StatusHelper.SUCCESS.toIntent(intent);

                    startSessionActivityForResult(intent, 1015);
                } else {
                    // Any result other than RESULT_OK, including a cancel, falls back to the
                    // standard intro.
                    startStandardAccountIntro();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // Back on this activity reports RESULT_FIRST_USER, which differs from the RESULT_CANCELED
        // the intro screens return.
        setResult(Activity.RESULT_FIRST_USER);
        super.onBackPressed();
    }

    /**
     * Returns true only in the setup wizard when a com.google account already exists and the test
     * hook does not disable the check; it has then set the results and finished, and onCreate
     * stops.
     */
    private boolean maybeSkipAccountSetup() {
        boolean result = false;
        if (!sTestHooks.mSkipExistingAccountCheck && mSession.mSetupWizard) {
            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccountsByType("com.google");
            if (accounts.length > 0) {
                setSetupWizardResults(null);
                onSetupComplete(false);
                finish();
                result = true;
            }
        }
        return result;
    }

    /**
     * Accepts null, as when an account already exists, and then builds a fresh intent; the result
     * is always RESULT_OK and carries the name and photo completion flags and the first and last
     * names from getUserData.
     */
    private void setSetupWizardResults(Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }

        intent.putExtra("specialNotificationMsgHtml", mSession.mOfferMessageHtml);
        intent.putExtra("nameCompleted", mSession.mNameActivityCompleted);
        intent.putExtra("photoCompleted", mSession.mPhotoActivityCompleted);
        intent.putExtra(JsonKey.FIRST_NAME.getWire(), getUserData().get(JsonKey.FIRST_NAME.getWire()));
        intent.putExtra(JsonKey.LAST_NAME.getWire(), getUserData().get(JsonKey.LAST_NAME.getWire()));
        // Reset user data map
        intent.putExtra("mUserData", new HashMap<String,String>());
        setResult(Activity.RESULT_OK, intent);
    }
}
