/*
 * Shows the message for mSession.mError, the status saved by BaseActivity.createErrorIntent. Next
 * turns that status into a result code that tells the caller what to do next.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.auth.firstparty.shared.Status;

/**
 * Shows the message for the session's error; Next answers what the error asks the flow to do.
 */
public class ShowErrorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.show_error_activity);
        ((TextView) findViewById(R.id.message)).setText(getMessage(mSession.mError));
        setDefaultButton(findViewById(R.id.next_button), true);
        setBackButton(findViewById(R.id.back_button));
    }

    private static int getMessage(Status status) {
        // A null status is handled before the switch, because switching on a null enum throws.
        if (status == null) {
            return R.string.signin_error_unknown;
        }
        switch (status) {
            case BAD_AUTHENTICATION:
                return R.string.signin_error_bad_authentication;
            case NETWORK_ERROR:
                return R.string.signin_error_network;
            case EXISTING_USERNAME:
                return R.string.signin_error_existing_username;
            case USERNAME_UNAVAILABLE:
                return R.string.signin_error_username_unavailable;
            case BAD_PASSWORD:
                return R.string.signin_error_bad_password;
            case BAD_USERNAME:
                return R.string.signin_error_bad_username;
            case SERVICE_UNAVAILABLE:
                return R.string.signin_error_service_unavailable;
            case NEEDS_BROWSER:
                return R.string.signin_error_needs_browser;
            // Any status not listed shows the generic message.
            default:
                return R.string.signin_error_unknown;
        }
    }

    /** 6 opens the web sign-in, 5 asks for another name; other errors try again. */
    @Override
    public void start() {
        Status error = mSession.mError;
        // For example NEEDS_BROWSER gives 6, and BAD_USERNAME gives 5 like EXISTING_USERNAME.
        // USERNAME_UNAVAILABLE, NETWORK_ERROR or a null error gives RESULT_OK.
        setResult(error == Status.NEEDS_BROWSER ? 6 : error == Status.EXISTING_USERNAME
                || error == Status.BAD_USERNAME ? 5 : RESULT_OK);
        finish();
    }
}
