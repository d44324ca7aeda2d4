/*
 * Runs the account creation wizard as a chain of screens and tasks, each started through
 * startSessionActivityForResult with a request code that tells onActivityResult which step has
 * returned. onActivityResult routes every return. Result code 1 ends the whole flow as skipped,
 * RESULT_CANCELED goes to handleBack, which reopens an earlier step, and any other code moves
 * forward. The forward order is name, username, availability check, password, recovery intro,
 * country list, recovery form, services or terms, account creation, then an optional Google+ query
 * and sign-up, the market step and the sync intro. State passes between steps only through the
 * shared mSession: the recovery email, phone and country, the country list JSON, the Google+ flags
 * and whether the terms were shown.
 */
package com.google.android.gsf.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.firstparty.shared.Status;
import com.google.android.gsf.loginservice.GLSSession;
import com.google.android.gsf.loginservice.StatusHelper;

/**
 * Drives the flow through the account creation screens and the steps
 * that follow account creation.
 */
public class CreateAccountActivity extends AddAccountActivity {
    /**
     * Tag put in front of this class's log messages, e.g. "[CreateAccountActivity]".
     */
    private static final String LOG_PREFIX = "[" + CreateAccountActivity.class.getSimpleName() + "]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh launch starts the flow. After recreation the screen launched earlier is
        // still on top, and its result arrives in onActivityResult as usual.
        if (savedInstanceState == null) {
            // First launch: start with the name screen
            startSessionActivityForResult(new Intent(this, NameActivity.class), 1018);
        }
    }

    /**
     * Handle the back button being hit in a screen of the CreateAccountActivity flow.
     * @param requestCode The request code that was passed when the Activity was launched.
     * @param resultCode The result code with which the screen finished.
     * @param data The result intent (if any, may be null).
     */
    private void handleBack(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Back from the sync intro (1005) reopens the market step. Its noBack extra is true only
        // when Google+ is enabled, allowed and already held. If tryGetMarketIntent returns null,
        // nothing is launched and this activity stays open.
        case 1005: {
            Intent marketIntent = tryGetMarketIntent();
            boolean hasPlus = isESEnabled() && mSession.mAllowGooglePlus &&
                    mSession.mHasGooglePlus;
            if (marketIntent != null) {
                marketIntent.putExtra("noBack", hasPlus);
                startSessionActivityForResult(marketIntent, 1020);
            }
            break;
        }
        // Back on the error screen (1009) or on the first name screen (1018) ends the flow and
        // passes RESULT_CANCELED up to the caller.
        case 1009:
        case 1018:
            setResult(resultCode);
            finish();
            break;
        // Back from the market step shows the Google+ query, which itself cannot be backed out of
        // (noBack true). This happens only when Google+ is enabled and allowed and the user does
        // not have it yet; otherwise the event is logged and nothing is launched.
        case 1020: {
            boolean showPlusQuery = isESEnabled() &&
                    mSession.mAllowGooglePlus &&
                    !mSession.mHasGooglePlus;
            if (showPlusQuery) {
                Intent plusQuery = new Intent(this, PlusQueryActivity.class);
                plusQuery.putExtra("noBack", true);
                startSessionActivityForResult(plusQuery, 1022);
            } else {
                Log.e("GLSActivity", LOG_PREFIX + " Unexpected back button event from " +
                        "MARKET_REQUEST");
            }
            break;
        }
        // Back from account creation (1003), the password screen (1012) or the availability check
        // (1016) returns to the username screen.
        case 1003:
        case 1012:
        case 1016:
            startSessionActivityForResult(new Intent(this, UsernameActivity.class),
                    1028);
            break;
        // Back from the suggestions screen or the username screen returns to the name screen,
        // which restarts entry from the beginning.
        case 1017:
        case 1028:
            startSessionActivityForResult(new Intent(this, NameActivity.class), 1018);
            break;
        // Back from the recovery intro returns to the password screen.
        case 1037:
            startSessionActivityForResult(new Intent(this, ChoosePasswordActivity.class),
                    1012);
            break;
        case 1010:
            // Back from the terms returns to the services screen, or to the recovery step when the
            // session suppresses that screen.
            if (!mSession.mSuppressGoogleServicesActivity) {
                startSessionActivityForResult(getGoogleServicesActivityIntent(),
                        1041);
            } else {
                launchRecoveryStep();
            }
            break;
        case 1041:
            // The services result is handed over first, then back reopens the recovery step.
            finishGoogleServicesActivity(resultCode, data);
            launchRecoveryStep();
            break;
        // Back from the recovery form (1038) or from the country list lookup (1039) reopens the
        // recovery intro.
        case 1038:
        case 1039:
            startSessionActivityForResult(RecoveryIntroActivity.getIntent(this), 1037);
            break;
        // Back from Google+ sign-up shows the Google+ query again, marked noBack so the user must
        // answer it.
        case 1042: {
            Intent plusQuery = new Intent(this, PlusQueryActivity.class);
            plusQuery.putExtra("noBack", true);
            startSessionActivityForResult(plusQuery, 1022);
            break;
        }
        // Request codes not handled here go to the parent activity.
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The skip code 1 is tested before RESULT_CANCELED, so a skip from any step ends the flow
        // and passes code 1 up to the caller.
        if (resultCode == 1) {
            // Skipped
            setResult(1);
            finish();
        } else if (resultCode == RESULT_CANCELED) {
            // Back
            handleBack(requestCode, resultCode, data);
        } else {
            // Any code other than skip or back lands here. That includes failure codes from tasks,
            // so several cases test for RESULT_OK themselves.
            switch (requestCode) {
            case 1018:
                // The flag is set before moving on, so later steps can tell that the name screen
                // has been completed.
                mSession.mNameActivityCompleted = true;
                startSessionActivityForResult(new Intent(this, UsernameActivity.class),
                        1028);
                break;
            case 1028:
                // Every non-back result from the username screen goes to the availability check.
                // The check's outcome decides between the password screen and the suggestions
                // screen.
                startSessionActivityForResult(new Intent(this, CheckAvailTask.class),
                        1016);
                break;
            case 1016:
                if (resultCode == RESULT_OK) {
                    startSessionActivityForResult(new Intent(this, ChoosePasswordActivity.class),
                            1012);
                } else {
                    // An unavailable name, or any other non-OK outcome, leads to the suggestions
                    // screen (1017).
                    StatusHelper.fromExtra(data);
                    startSessionActivityForResult(new Intent(this, SuggestUsernameActivity.class),
                            1017);
                }
                break;
            case 1017:
                // OK means a suggested name was taken, so the password comes next. Any other code
                // runs the availability check again on the current username.
                if (resultCode == RESULT_OK) {
                    startSessionActivityForResult(new Intent(this, ChoosePasswordActivity.class),
                            1012);
                } else {
                    startSessionActivityForResult(new Intent(this, CheckAvailTask.class),
                            1016);
                }
                break;
            case 1041:
                // The services result is handed over before the terms are opened, so the services
                // choice is recorded even if the terms end the flow.
                finishGoogleServicesActivity(resultCode, data);
                startSessionActivityForResult(new Intent(this, TermsOfServiceActivity.class),
                        1010);
                break;
            case 1010:
                // The account is created only once the terms have been shown. If they were not,
                // the flow ends as skipped (code 1), exactly like a skip from a screen.
                if (mSession.mTermsOfServiceShown) {
                    startSessionActivityForResult(new Intent(this, CreateAccountTask.class),
                            1003);
                } else {
                    setResult(1);
                    finish();
                }
                break;
            case 1012:
                // Only OK from the password screen moves on to the recovery intro.
                if (resultCode == RESULT_OK) {
                    startSessionActivityForResult(RecoveryIntroActivity.getIntent(this),
                            1037);
                }
                break;
            case 1013:
                // Request 1013 is the BAD_PASSWORD screen launched below from the creation
                // failure. Its return sends the user back to choose a new password.
                startSessionActivityForResult(new Intent(this, ChoosePasswordActivity.class),
                        1012);
                break;
            case 1003:
                if (resultCode == RESULT_OK) {
                    // Success marks the session as a new account and signals installation. The
                    // Google+ query follows only when Google+ is enabled, allowed and not yet
                    // held; otherwise doMarketAndSyncWork runs with true.
                    mSession.mIsNewAccount = true;
                    signalAccountInstallation();
                    boolean showPlusQuery = isESEnabled() &&
                            mSession.mAllowGooglePlus &&
                            !mSession.mHasGooglePlus;
                    if (showPlusQuery) {
                        Intent plusQuery = new Intent(this, PlusQueryActivity.class);
                        plusQuery.putExtra("noBack", true);
                        startSessionActivityForResult(plusQuery, 1022);
                    } else {
                        doMarketAndSyncWork(true /* add account done */);
                    }
                } else {
                    // The failure status is read from the task's result extras.
                    // USERNAME_UNAVAILABLE opens the suggestions screen. In every other case the
                    // returned intent itself is launched as the next screen: under 1013 for
                    // BAD_PASSWORD, so its return reopens the password screen, and under 1009
                    // otherwise, so its return ends the flow.
                    Status status = StatusHelper.fromExtra(data);
                    switch(status) {
                    case USERNAME_UNAVAILABLE:
                        Intent suggestIntent = new Intent(this, SuggestUsernameActivity.class);
                        startSessionActivityForResult(suggestIntent, 1017);
                        break;
                    case BAD_PASSWORD:
                        startSessionActivityForResult(data, 1013);
                        break;
                    default:
                        // all other errors go to the error screen
                        startSessionActivityForResult(data, 1009);
                        break;
                    }
                }
                break;
            case 1005:
                // The sync intro is the last step: setup is marked complete, and the session's
                // result data is bundled into the returned intent, or into a new one if none came
                // back, before RESULT_OK is sent to the caller.
                onSetupComplete(true);
                if (data == null) {
                    data = new Intent();
                }
                bundleResultData(data);
                setResult(RESULT_OK, data);
                finish();
                break;
            case 1020:
                // The market step may return an offer message in HTML, which is kept in the
                // session. The sync intro then opens with noBack true.
                if (data != null) {
                    mSession.mOfferMessageHtml = data.getStringExtra("redeemed_offer_message_html");
                }
                startSessionActivityForResult(
                        new Intent(this, SyncIntroActivity.class).putExtra("noBack", true),
                        1005);
                break;
            case 1038:
                // The entered recovery values are kept in the session. This lets back navigation
                // from services or terms reopen the form already filled in through
                // launchRecoveryStep.
                if (data != null) {
                    mSession.mSecondaryEmail = data.getStringExtra("r_secondaryEmail");
                    mSession.mPhoneNumber = data.getStringExtra("r_phone_number");
                    mSession.mPhoneCountryCode = data.getStringExtra("r_country");
                }
                launchGoogleServicesOrTos();
                break;
            case 1039:
                if (resultCode == RESULT_OK) {
                    // On success, the country list from the lookup is stored and its default
                    // country is used only if the session has none yet. For example, a country
                    // already chosen on the form wins over the lookup's r_country. The form is
                    // prefilled with whatever the session holds; null email or phone values are
                    // left unset.
                    RecoveryDataActivity.IntentBuilder builder =
                            RecoveryDataActivity.getIntentBuilder(this, mSession.mUsername);

                    Bundle extras = data.getExtras();
                    mSession.mPhoneCountryList = extras.getString("r_country_list");
                    if (mSession.mPhoneCountryCode == null) {
                        mSession.mPhoneCountryCode = extras.getString("r_country");
                    }
                    builder.setCountry(mSession.mPhoneCountryCode);
                    builder.setCountryListJson(mSession.mPhoneCountryList);
                    if (mSession.mSecondaryEmail != null) {
                        builder.setSecondaryEmail(mSession.mSecondaryEmail);
                    }
                    if (mSession.mPhoneNumber != null) {
                        builder.setPhoneNumber(mSession.mPhoneNumber);
                    }
                    if (mSession.mPhoneCountryCode != null) {
                        builder.setCountry(mSession.mPhoneCountryCode);
                    }
                    startSessionActivityForResult(builder.getIntent(), 1038);
                    break;
                }
                // Any non-OK result from the country lookup offers a retry or a skip instead of
                // the form.
                showTryAgainDialog();
                break;
            case 1042:
                if (resultCode == RESULT_OK) {
                    // The sign-up result only sets the Google+ flag. Either way the flow goes on
                    // to the market step if one is available, and otherwise straight to the sync
                    // intro. noBack is true only when Google+ is now held.
                    mSession.mHasGooglePlus = true;
                }
                Intent marketIntent = tryGetMarketIntent();
                boolean hasPlus = isESEnabled() &&
                        mSession.mAllowGooglePlus &&
                        mSession.mHasGooglePlus;
                if (marketIntent != null) {
                    marketIntent.putExtra("noBack", hasPlus);
                    startSessionActivityForResult(marketIntent, 1020);
                } else {
                    startSessionActivityForResult(
                            new Intent(this, SyncIntroActivity.class).putExtra("noBack",
                                    hasPlus),
                            1005);
                }
                break;
            case 1022:
                // The query screen records the user's choice in the session. Choosing Google+
                // opens the sign-up under 1042; otherwise doMarketAndSyncWork runs with false.
                if (mSession.mUserSelectedGooglePlus) {
                    Intent intent = getGPlusSignUpIntent();
                    startActivityForResult(intent, 1042);
                } else {
                    doMarketAndSyncWork(false /* addAccountWorkDone */);
                }
                break;
            case 1037:
                // OK from the recovery intro fetches the country list (1039), which needs a
                // non-empty username and a calling app description. Any other result skips
                // recovery and goes on to services or terms.
                if (resultCode == RESULT_OK) {
                    startSessionActivityForResult(
                            GetCountryListTask.getIntent(this, mSession.mUsername,
                                    mSession.mCallingAppDescription),
                            1039);
                } else {
                    launchGoogleServicesOrTos();
                }
                break;
            case 1009:
                // The error screen's own result code is passed up, and the flow ends.
                setResult(resultCode);
                finish();
                break;
            default:
                // Logs the unknown request and result codes, then hands them to the parent
                // activity.
                Log.e("GLSActivity", String.format("%s Unknown activity result req=%s " +
                        " rc=%s", LOG_PREFIX, requestCode, resultCode));
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Shown when the country list lookup fails. Retry runs the lookup again under 1039. Skip, or
     * cancelling the dialog, skips recovery and goes on to services or terms, so every way out of
     * the dialog continues the flow.
     */
    private void showTryAgainDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.skip_tryagain_dialog, null);
        ((TextView) contentView.findViewById(R.id.message)).setText(
                R.string.cannot_talk_to_server_msg);

        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.recovery_retry_label,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSessionActivityForResult(
                                GetCountryListTask.getIntent(CreateAccountActivity.this,
                                        mSession.mUsername, mSession.mCallingAppDescription),
                                1039);
                    }
                })
                .setNegativeButton(R.string.recovery_skip_label,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchGoogleServicesOrTos();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        launchGoogleServicesOrTos();
                    }
                })
                .setView(contentView)
                .show();
    }

    /**
     * Next step after recovery: the terms open directly when the session suppresses the services
     * screen. Otherwise the services screen opens, and its result (1041) then leads to the terms.
     */
    private void launchGoogleServicesOrTos() {
        if (mSession.mSuppressGoogleServicesActivity) {
            startSessionActivityForResult(new Intent(this, TermsOfServiceActivity.class),
                    1010);
        } else {
            startSessionActivityForResult(getGoogleServicesActivityIntent(),
                    1041);
        }
    }

    /**
     * Reopens the recovery form with its details when isRecoveryDataPresent holds, and the
     * recovery intro otherwise.
     */
    private void launchRecoveryStep() {
        // Called from back navigation. For example, after the form returned an email and the
        // lookup stored the country data, back from the terms reopens the filled form instead of
        // the intro.
        if (isRecoveryDataPresent(mSession)) {
            startSessionActivityForResult(buildRecoveryActivityIntent(mSession), 1038);
        } else {
            startSessionActivityForResult(RecoveryIntroActivity.getIntent(this), 1037);
        }
    }

    /**
     * True only when both the country list and the country code are set, plus either a secondary
     * email or a phone number. With the list and code set, a null email and a non-null phone give
     * true. With a null list the result is false whatever else is set.
     */
    private boolean isRecoveryDataPresent(GLSSession session) {
        if (session.mPhoneCountryList != null) {
            if (session.mPhoneCountryCode != null) {
                if ((session.mSecondaryEmail != null) ||
                        (session.mPhoneNumber != null &&
                                session.mPhoneCountryCode != null)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the recovery form intent from the session's username, country, country list JSON,
     * secondary email and phone number. Its only caller uses it after isRecoveryDataPresent has
     * returned true.
     */
    private Intent buildRecoveryActivityIntent(GLSSession session) {
        RecoveryDataActivity.IntentBuilder builder =
                RecoveryDataActivity.getIntentBuilder(this, mSession.mUsername);
        builder.setCountry(mSession.mPhoneCountryCode);
        builder.setCountryListJson(mSession.mPhoneCountryList);
        builder.setSecondaryEmail(mSession.mSecondaryEmail);
        builder.setPhoneNumber(mSession.mPhoneNumber);
        builder.setCountry(mSession.mPhoneCountryCode);
        return builder.getIntent();
    }
}
