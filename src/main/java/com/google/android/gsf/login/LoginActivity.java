/*
 * Drives the sign-in flow for a com.google account as a chain of child activities, each started
 * with a request code and routed back through onActivityResult. onCreate records the account names
 * already on the device and turns the launching intent's status into the first step through
 * handleStatus. After that, each returned result code picks the next screen: captcha, password
 * prompt, browser sign-in, the credential task, the Google+ query, services, offer or sync intro.
 * A cancelled child goes to handleBack, which either ends the activity or steps back to an earlier
 * screen when adding an account.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.firstparty.shared.Status;
import com.google.android.gsf.loginservice.GoogleLoginService;
import com.google.android.gsf.loginservice.StatusHelper;

import java.util.HashSet;
import java.util.Set;

public class LoginActivity extends AddAccountActivity {

    /**
     * Text put before verbose log lines, e.g. "[LoginActivity]".
     */
    private final String LOG_PREFIX = "[" + LoginActivity.class.getSimpleName() + "]";
    /**
     * Read once per instance, so a change to the GLSActivity log level only affects activities
     * created afterward.
     */
    private final boolean mIsLogVerbose = Log.isLoggable("GLSActivity", Log.VERBOSE);

    // The set of account names registered to the device that were present
    // before the authentication completed.
    private final Set<String> mPreExistingAccounts = new HashSet<String>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The parent onCreate may already have finished the activity; going on would start child
        // screens from an activity that is closing.
        if (isFinishing()) {
            return;
        }

        // A null bundle means a fresh start: snapshot the existing accounts and start routing. On
        // re-creation the snapshot is restored from saved state and no new step is started.
        if (icicle == null) {
            Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
            for (Account a : accounts) {
                mPreExistingAccounts.add(a.name);
            }

            Intent intent = getIntent();
            String statusString = intent.getStringExtra(Status.EXTRA_KEY_STATUS);
            Status status;
            // An intent with no status extra is treated as a failed authentication, which leads to
            // the password or browser prompt.
            if (statusString == null) {
                status = Status.BAD_AUTHENTICATION;
            } else {
                status = StatusHelper.fromIntent(intent);
            }
            handleStatus(status);
        } else {
            String[] accountNames = icicle.getStringArray("preExistingAccounts");
            for (String accountName : accountNames) {
                mPreExistingAccounts.add(accountName);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The set is copied into a String array and saved under the key that onCreate reads back
        // on re-creation.
        String[] preExistingAccounts = new String[mPreExistingAccounts.size()];
        mPreExistingAccounts.toArray(preExistingAccounts);
        outState.putStringArray("preExistingAccounts", preExistingAccounts);
    }

    /**
     * Routes between top level login activities
     */
    public void handleStatus(Status status) {
        // SUCCESS continues to the post-sign-in screens, BAD_AUTHENTICATION reopens the password
        // or browser prompt, and CAPTCHA opens the captcha screen with request 1001.
        // NEED_PERMISSION is only logged and, having no break, falls into default, so it shows the
        // error screen (request 1009) like every other status.
        switch (status) {
            case SUCCESS:
                onPostAccountSignIn();
                break;
            case BAD_AUTHENTICATION:
                launchPasswordPromptTask();
                break;
            case CAPTCHA:
                startSessionActivityForResult(new Intent(this, CaptchaActivity.class), 1001);
                break;
            case NEED_PERMISSION:
                Log.w("GLSActivity", "LoginActivity#handleStatus: Unexpected NEED_PERMISSION status!" +
                        " Token requests should be routed to Google Play Services.");
            default:
                startSessionActivityForResult(new Intent(this, ShowErrorActivity.class), 1009);
        }
    }

    /**
     * Next step after a successful sign-in: the Google+ query (request 1022) when isGplusAllowed
     * is true, otherwise straight to the services screen (request 1041).
     */
    private void onPostAccountSignIn() {
        if (isGplusAllowed()) {
            Intent intent = new Intent(this, PlusQueryActivity.class);
            intent.putExtra("noBack", true);  // suppress back button
            startSessionActivityForResult(intent, 1022);
        } else {
            startSessionActivityForResult(getGoogleServicesIntentWithBackButtonCheck(), 1041);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Result code 1 from any child ends the whole flow. It is passed up to the caller before
        // any status is read.
        if (result == 1) {
            setResult(1);
            finish();
        } else {
            // The status is read before branching because both the cancel path and request 1002
            // depend on it.
            Status status = StatusHelper.fromExtra(data);

            if (result == RESULT_CANCELED) {
                handleBack(request, result, data, status);
            } else {
                switch (request) {
                    // A successful return from the browser (1004) or captcha (1001) runs the
                    // credential task again (1002). Any other non-cancel code ends the flow with
                    // result 1.
                    case 1004:
                    case 1001:
                        if (result == RESULT_OK) {
                            startSessionActivityForResult(new Intent(this, LoginActivityTask.class), 1002);
                        } else {
                            setResult(1);
                            finish();
                        }
                        break;
                    case 1002:
                        // A credential confirmation returns the task's result code and data as
                        // they are.
                        if (mConfirmCredentials) {
                            accountAuthenticatorResult(data.getExtras());
                            setResult(result, data);
                            finish();
                            return;
                        }

                        // When an existing account is being updated rather than added, a
                        // successful task hands its data straight back to the caller and closes.
                        // Only a new account goes on to the post-sign-in screens.
                        if (result == RESULT_OK) {
                            if (!mAddAccount) {
                                mCallAuthenticatorResponseOnFinish = false;
                                accountAuthenticatorResult(data.getExtras());
                                setResult(RESULT_OK, data);
                                GoogleLoginService.onIntentDone(this, mSession.mUsername,
                                        mSession.mAccountManagerOptions);
                                finish();
                                return;
                            }

                            onPostAccountSignIn();
                        } else {
                            // A bad password first shows an error screen (request 1033), whose
                            // return reopens the password prompt. Other failures are routed
                            // through handleStatus.
                            if (status == Status.BAD_AUTHENTICATION) {
                                startSessionActivityForResult(new Intent(this, ShowErrorActivity.class), 1033);
                            } else {
                                handleStatus(status);
                            }
                        }
                        break;
                    // The sync intro is the last screen of a successful add. The account
                    // installation is signalled, and result data is merged into the returned
                    // intent (created if missing) before closing with RESULT_OK.
                    case 1005:
                        signalAccountInstallation();
                        onSetupComplete(true);
                        if (data == null) {
                            data = new Intent();
                        }
                        bundleResultData(data);
                        setResult(RESULT_OK, data);
                        finish();
                        break;
                    // The error screen's result code chooses the recovery: 6 opens the browser
                    // sign-in, 5 the username/password screen, and RESULT_OK runs the task again.
                    // Any other code is passed up and ends the flow.
                    case 1009:
                        GoogleLoginService.onIntentDone(this, mSession.mUsername, mSession.mAccountManagerOptions);

                        if (result == 6) {
                            startSessionActivityForResult(new Intent(this, BrowserActivity.class), 1004);
                        } else if (result == 5) {
                            startSessionActivityForResult(new Intent(this, UsernamePasswordActivity.class), 1026);
                        } else if (result == RESULT_OK) {
                            startSessionActivityForResult(new Intent(this, LoginActivityTask.class), 1002);
                        } else {
                            setResult(result);
                            finish();
                        }
                        break;
                    // The offer screen may return HTML for a redeemed offer, which is kept on the
                    // session. The flow then always continues to the sync intro.
                    case 1020:
                        if (data != null) {
                            mSession.mOfferMessageHtml = data.getStringExtra("redeemed_offer_message_html");
                        }
                        startSessionActivityForResult(new Intent(this, SyncIntroActivity.class), 1005);
                        break;
                    case 1026:
                        // Browser flow requested, start browser activity for full authentication
                        if (result == 6) {
                            startSessionActivityForResult(new Intent(this, BrowserActivity.class), 1004);
                        } else if (result == RESULT_OK) {
                            startSessionActivityForResult(new Intent(this, LoginActivityTask.class), 1002);
                        } else {
                            setResult(1);
                            finish();
                        }
                        break;
                    // Any non-cancel return from the bad-password error screen reopens the
                    // password prompt.
                    case 1033:
                        launchPasswordPromptTask();
                        break;
                    // A user who chose Google+ goes on to its sign-up. That screen is started with
                    // startActivityForResult directly rather than startSessionActivityForResult.
                    case 1022:
                        if (mSession.mUserSelectedGooglePlus) {
                            Intent intent = getGPlusSignUpIntent();
                            startActivityForResult(intent, 1042);
                        } else {
                            startSessionActivityForResult(getGoogleServicesIntentWithBackButtonCheck(), 1041);
                        }
                        break;
                    // Google+ sign-up is optional. RESULT_OK marks the session as having Google+,
                    // which makes isGplusAllowed false, so the services screen then gets
                    // noBack=true. With any other result, the services screen follows without that
                    // change.
                    case 1042:
                        if (result == RESULT_OK) {
                            mSession.mHasGooglePlus = true;
                        }
                        startSessionActivityForResult(getGoogleServicesIntentWithBackButtonCheck(), 1041);
                        break;
                    // Result from the Google services activity
                    case 1041:
                        finishGoogleServicesActivity(result, data);
                        Intent intent = tryGetMarketIntent();
                        if (intent != null) {
                            // Offer is present, start its intent
                            startSessionActivityForResult(intent, 1020);
                        } else {
                            // No offer, start sync intro activity
                            startSessionActivityForResult(new Intent(this, SyncIntroActivity.class), 1005);
                        }
                        break;
                    // RESULT_OK reports a retry result; any other code passes cancel along with
                    // the returned data. In both cases the permission notification for the
                    // session's user and calling UID is cancelled.
                    case 1027:
                        if (result == RESULT_OK) {
                            accountAuthenticatorRetryResult();
                            setResult(RESULT_OK);
                        } else {
                            setResult(RESULT_CANCELED, data);
                        }
                        GoogleLoginService.cancelPermissionNotification(this, mSession.mUsername, mSession.mCallingUID);
                        finish();
                        break;
                    default:
                        // Unrecognised request codes are logged and passed on to the parent's
                        // handler.
                        Log.e("GLSActivity", "Unknown activity result req=" + request + " rc=" + result);
                        super.onActivityResult(request, result, data);
                        break;
                }
            }
        }
    }

    /**
     * noBack is true exactly when isGplusAllowed is false. When Google+ is offered, back from the
     * services screen returns to the Google+ query (see handleBack).
     */
    private Intent getGoogleServicesIntentWithBackButtonCheck() {
        return getGoogleServicesActivityIntent().putExtra("noBack", !isGplusAllowed());
    }

    private void launchPasswordPromptTask() {
        // The browser is used only when a username is known and the session requires the browser
        // flow; its intent carries that username as authAccount. Otherwise the username/password
        // screen (1026) opens.
        boolean browserFlow = mSession.mUsername != null && mSession.mIsBrowserFlowRequired;
        if (!browserFlow) {
            startSessionActivityForResult(new Intent(this, UsernamePasswordActivity.class), 1026);
        } else {
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("authAccount", mSession.mUsername);
            startSessionActivityForResult(intent, 1004);
        }
    }

    protected void handleBack(int request, int result, Intent data, Status status) {
        // When not adding an account, cancelling any child passes its result and data to the
        // caller and ends the flow. When adding, back moves to an earlier screen: browser, captcha
        // or task go back to the password screen, Google+ sign-up back to the query (without back
        // button), and the offer back to the sync intro. Any other request ends the flow.
        if (!mAddAccount) {
            setResult(result, data);
            finish();
        } else {
            switch (request) {
                case 1004:
                case 1001:
                case 1002:
                    startSessionActivityForResult(new Intent(this, UsernamePasswordActivity.class), 1026);
                    break;
                case 1029:
                    startSessionActivityForResult(new Intent(this, PlusFaqActivity.class), 1023);
                    break;
                case 1042:
                    startSessionActivityForResult(new Intent(this, PlusQueryActivity.class).putExtra("noBack", true), 1022);
                    break;
                case 1020:
                    launchSyncIntroActivity(false);
                    break;
                case 1041:
                    // The services result is still stored before leaving. Back then goes to the
                    // Google+ query if it is allowed, otherwise the services screen is opened
                    // again.
                    finishGoogleServicesActivity(result, data);
                    if (isGplusAllowed()) {
                        startSessionActivityForResult(new Intent(this, PlusQueryActivity.class), 1022);
                    } else {
                        startSessionActivityForResult(getGoogleServicesIntentWithBackButtonCheck(), 1041);
                    }
                    break;
                default:
                    setResult(result);
                    finish();
                    break;
            }
        }
}

    
    // If we are in E/S mode, and we allow google+, and the user doesn't have google+, we'll let them select the option to become a google+ user
    private boolean isGplusAllowed() {
        // The log text names onActivityResult(GOOGLE_SERVICES_REQUEST) whichever method calls
        // this.
        if (mIsLogVerbose) {
            Log.v("GLSActivity", String.format("%s - onActivityResult(GOOGLE_SERVICES_REQUEST)" +
                    " - isEsEnabled: %s, mAlowGooglePlus: %s, mHasGooglePlus: %s ",
                    LOG_PREFIX, isESEnabled(), mSession.mAllowGooglePlus, mSession.mHasGooglePlus));
        }
        // Example: ES enabled, Google+ allowed on the session and no Google+ yet gives true. Once
        // request 1042 returns RESULT_OK, mHasGooglePlus is set and this becomes false.
        return isESEnabled() && mSession.mAllowGooglePlus && !mSession.mHasGooglePlus;
    }

}
