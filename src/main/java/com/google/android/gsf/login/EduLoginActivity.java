/*
 * Runs a sign-in flow for a Google account through a username/password screen or a browser screen,
 * a login task, and captcha and error screens. Each is launched with a request code that
 * onActivityResult routes on, and back events go to handleBack. handleStatus turns a status, taken
 * from the launching intent or from a failed login, into the next screen. The names of the Google
 * accounts present at first launch are kept in a set that survives recreation through the saved
 * state. When the flow is backed out inside the setup wizard, any account not in that set is
 * removed. A successful login ends in one of three ways: a confirm-credentials request returns the
 * login result directly, an add-account request completes setup and returns bundled data, and any
 * other request returns an authenticator result.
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

public class EduLoginActivity extends AddAccountActivity {

    /**
     * Tag put in front of this class's log messages.
     */
    private final String LOG_PREFIX = "[" + EduLoginActivity.class.getSimpleName() + "]";

    private final boolean mIsLogVerbose = Log.isLoggable("GLSActivity", Log.VERBOSE);

    /**
     * Names of the "com.google" accounts present when the flow first started. Any account missing
     * from this set is treated as added by this flow.
     */
    private final Set<String> mPreExistingAccounts = new HashSet<String>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // If the parent's onCreate already finished the activity, no snapshot is taken and no
        // screen is started.
        if (!isFinishing()) {
            if (icicle == null) {
                // Fresh start, setup seed data
                Account[] accts = AccountManager.get(this).getAccountsByType("com.google");
                for (Account a : accts) {
                    mPreExistingAccounts.add(a.name);
                }

                // The launching intent's status picks the first screen through handleStatus.
                Status firstActivityStatus = StatusHelper.fromIntent(getIntent());
                handleStatus(firstActivityStatus);
            } else {
                // On recreation, the set is rebuilt from the array written by onSaveInstanceState
                // rather than queried again. This way, accounts added during the flow stay outside
                // it.
                String[] array = icicle.getStringArray("preExistingAccounts");
                for (String s : array) {
                    mPreExistingAccounts.add(s);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The set is copied into an array because the Bundle stores a String array under
        // "preExistingAccounts".
        String[] preExistingAccounts = new String[mPreExistingAccounts.size()];
        mPreExistingAccounts.toArray(preExistingAccounts);
        outState.putStringArray("preExistingAccounts", preExistingAccounts);
    }

    /**
     * SUCCESS and BAD_AUTHENTICATION both open the password prompt, and CAPTCHA opens the captcha
     * screen (1001). Every other status, NEED_PERMISSION included after a warning, opens the error
     * screen (1009).
     */
    public void handleStatus(Status status) {
        switch (status) {
        case SUCCESS:
        case BAD_AUTHENTICATION:
            launchPasswordPromptTask();
            break;
        case CAPTCHA:
            startSessionActivityForResult(new Intent(this, CaptchaActivity.class),
                    1001);
            break;
        case NEED_PERMISSION:
            Log.w("GLSActivity", "EduLoginActivity#handleStatus: Unexpected " +
                    "NEED_PERMISSION status! Token requests should be routed to Google Play " +
                    "Services.");
            //$FALL-THROUGH$
        default:
            startSessionActivityForResult(new Intent(this, ShowErrorActivity.class),
                    1009);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A skip ends the flow with code 1, except from the bad-authentication error screen
        // (1033). There it is turned into a back event, which reopens the username/password screen
        // through handleBack.
        if (resultCode == 1) {
            // Skipped
            if (requestCode != 1033) {
                setResult(1);
                finish();
                return;
            }
            resultCode = RESULT_CANCELED;
        }

        // The status is read once from the result extras, so both the back path and the login
        // failure path use the same value.
        Status status = StatusHelper.fromExtra(data);

        if (resultCode == RESULT_CANCELED) {
            // Back
            if (isSetupWizard()) {
                Log.d("GLSActivity", "EduLoginActivity: removing any pre-existing accounts " +
                        "since the setup wizard was canceled");
                removeAnyNewAccounts();
            }
            handleBack(requestCode, resultCode, data, status);
        } else {
            switch (requestCode) {
            case 1001:
                // Fall through...
            case 1004:
                // OK from the captcha screen or the browser screen runs the login task (1002). Any
                // other code ends the flow as skipped.
                if (resultCode == RESULT_OK) {
                    startSessionActivityForResult(new Intent(this, LoginActivityTask.class),
                            1002);
                } else {
                    setResult(1);
                    finish();
                }
                break;
            case 1002:
                // A confirm-credentials request returns the login task's result and its
                // authenticator extras whatever the outcome. Otherwise OK either completes an
                // add-account request through finishLogin, or returns the authenticator result and
                // clears mCallAuthenticatorResponseOnFinish before finishing.
                if (mConfirmCredentials) {
                    accountAuthenticatorResult(data.getExtras());
                    setResult(resultCode, data);
                    finish();
                } else if (resultCode == RESULT_OK) {
                    if (mAddAccount) {
                        signalAccountInstallation();
                        finishLogin(data);
                    } else {
                        mCallAuthenticatorResponseOnFinish = false;
                        accountAuthenticatorResult(data.getExtras());
                        setResult(RESULT_OK, data);
                        GoogleLoginService.onIntentDone(this, mSession.mUsername,
                                mSession.mAccountManagerOptions);
                        finish();
                    }
                } else {
                    // Failure
                    if (status == Status.BAD_AUTHENTICATION) {
                        startSessionActivityForResult(new Intent(this, ShowErrorActivity.class),
                                1033);
                    } else {
                        handleStatus(status);
                    }
                }
                break;
            case 1009:
                // onIntentDone runs before the error screen's choice is acted on. Code 6 opens the
                // browser screen, code 5 the username/password screen, and OK retries the login
                // task. Any other code is passed up and ends the flow.
                GoogleLoginService.onIntentDone(this, mSession.mUsername,
                        mSession.mAccountManagerOptions);
                if (resultCode == 6) {
                    startSessionActivityForResult(new Intent(this, BrowserActivity.class),
                            1004);
                } else if (resultCode == 5) {
                    startSessionActivityForResult(new Intent(this, UsernamePasswordActivity.class),
                            1026);
                } else if (resultCode == RESULT_OK) {
                    startSessionActivityForResult(new Intent(this, LoginActivityTask.class),
                            1002);
                } else {
                    setResult(resultCode);
                    finish();
                }
                break;
            case 1026:
                // From the username/password screen, code 6 switches to the browser screen and OK
                // runs the login task. Any other code ends the flow as skipped.
                if (resultCode == 6) {
                    startSessionActivityForResult(new Intent(this, BrowserActivity.class),
                            1004);
                } else if (resultCode == RESULT_OK) {
                    startSessionActivityForResult(new Intent(this, LoginActivityTask.class),
                            1002);
                } else {
                    setResult(1);
                    finish();
                }
                break;
            case 1027:
                // OK sends the authenticator retry result, and any other code returns
                // RESULT_CANCELED with the data. In both cases the permission notification for
                // this username and calling UID is cancelled before finishing.
                if (resultCode == RESULT_OK) {
                    accountAuthenticatorRetryResult();
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_CANCELED, data);
                }
                GoogleLoginService.cancelPermissionNotification(this,
                        mSession.mUsername, mSession.mCallingUID);
                finish();
                break;
            case 1033:
                // A non-back return from the bad-authentication error screen asks for the password
                // again.
                launchPasswordPromptTask();
                break;
            default:
                Log.e("GLSActivity", "Unknown activity result req=" + requestCode + " rc="
                        + resultCode);
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Completes setup, then returns RESULT_OK with the session's result data bundled into data, or
     * into a new intent when data is null.
     */
    private void finishLogin(Intent data) {
        onSetupComplete(true);
        if (data == null) {
            data = new Intent();
        }
        bundleResultData(data);
        setResult(RESULT_OK, data);
        finish();
    }

    private void launchPasswordPromptTask() {
        // The browser screen is used only when a username is known and the session requires the
        // browser flow, and that username is passed as "authAccount". For example, a known
        // username with the browser not required opens the username/password screen (1026).
        boolean usernameFlow = (mSession.mUsername == null || !mSession.mIsBrowserFlowRequired);
        if (usernameFlow) {
            startSessionActivityForResult(new Intent(this, UsernamePasswordActivity.class),
                    1026);
        } else {
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("authAccount", mSession.mUsername);
            startSessionActivityForResult(intent, 1004);
        }
    }

    /**
     * Removes every "com.google" account whose name is not in the launch snapshot. removeAccount
     * is called without a callback or handler, so its outcome is not checked here.
     */
    private void removeAnyNewAccounts() {
        AccountManager accountMgr = AccountManager.get(this);
        Account[] accounts = accountMgr.getAccountsByType("com.google");
        for (Account a : accounts) {
            if (!mPreExistingAccounts.contains(a.name)) {
                Log.d("GLSActivity", "EduLoginActivity: removing pre-existing account: " + a);
                accountMgr.removeAccount(a, null, null);
            }
        }
    }

    /**
     * Handle the back button being hit in a screen of this flow.
     * @param requestCode The request code that was passed when the Activity was launched.
     * @param resultCode The result code with which the screen finished.
     * @param data The result intent (if any, may be null).
     * @param status The status read from data.
     */
    protected void handleBack(int requestCode, int resultCode, Intent data, Status status) {
        // When no account is being added, back returns the result code and data straight to the
        // caller.
        if (!mAddAccount) {
            // Not adding an account: just return the result
            setResult(resultCode, data);
            finish();
        } else {
            switch (requestCode) {
            // In the add-account flow, back from the captcha, login, browser or bad-authentication
            // error step returns to the username/password screen. Back from that screen itself
            // (1026) falls to the default case and ends the flow.
            case 1001:
            case 1002:
            case 1004:
            case 1033:
                startSessionActivityForResult(new Intent(this, UsernamePasswordActivity.class),
                        1026);
                break;
            // Back from request 1029 opens the Google+ FAQ screen under 1023.
            case 1029:
                startSessionActivityForResult(
                        new Intent(this, PlusFaqActivity.class), 1023);
                break;
            default:
                setResult(resultCode);
                finish();
                break;
            }
        }
    }
}
