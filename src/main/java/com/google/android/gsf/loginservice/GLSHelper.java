/*
 * Wraps the account data service client for the login flow, with each blocking call sending one
 * request. The shared toIntent turns the TokenResponse into session state (mError, captcha,
 * browser flag, name suggestions) and a result intent. Calls that yield a token go through
 * addAccount, which also registers the account with the local AccountManager. The next password
 * sign-in uses up the captcha token and answer held in the session.
 */
package com.google.android.gsf.loginservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.firstparty.dataservice.AccountRecoveryData;
import com.google.android.gms.auth.firstparty.dataservice.GoogleAccountDataServiceClient;
import com.google.android.gms.auth.firstparty.dataservice.TokenResponse;
import com.google.android.gms.auth.firstparty.shared.AccountCredentials;
import com.google.android.gms.auth.firstparty.shared.CaptchaSolution;
import com.google.android.gms.auth.firstparty.shared.Status;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The blocking calls to the account service, made on the flow's task threads. Each answers an
 * intent with the status, the account name and type (and the token on success), sets the
 * session's mError, and adds a signed-in or created account to the AccountManager.
 */
public class GLSHelper {
    private final GoogleAccountDataServiceClient mClient;
    private final Context mContext;

    public GLSHelper(GoogleAccountDataServiceClient client, Context context) {
        mClient = client;
        mContext = context;
    }

    public Intent blockingAddWithPassword(String username, String password, GLSSession session) {
        // A captcha solution is sent only when both the token and the answer are present. Clearing
        // them afterwards means the same answer is never resent with a later attempt; a new
        // CAPTCHA status stores a fresh token in toIntent.
        CaptchaSolution captcha = null;
        if (session.mCaptchaToken != null && session.mCaptchaAnswer != null) {
            captcha = new CaptchaSolution(session.mCaptchaToken, session.mCaptchaAnswer);
            session.mCaptchaToken = null;
            session.mCaptchaAnswer = null;
        }
        TokenResponse res = mClient.signIn(
                new AccountCredentials().setAccountName(username).setPassword(password), captcha);
        return addAccount(session, username, password, res);
    }

    /** The web sign-in: trades the page's access token for the account's token. */
    public Intent blockingAddWithRequestToken(GLSSession session, String accessToken,
            boolean setupWizard) {
        return addAccount(session, session.mUsername, null,
                mClient.exchangeToken(session.mUsername, accessToken));
    }

    public AccountRecoveryData blockingRecoveryCountryInfo() {
        return mClient.getRecoveryCountryInfo();
    }

    public Intent blockingCheckUsernameAvailable(GLSSession session) {
        return toIntent(session, session.mUsername, mClient.checkAvailability(session.mUsername));
    }

    public Intent blockingCreateAccount(GLSSession session) {
        // The names and password come from the session's user data under their JsonKey and
        // RequestKey wire names; a missing entry is passed on as null.
        HashMap<String, String> data = session.mUserData;
        String password = data.get(RequestKey.PASSWORD.getWire());
        TokenResponse res = mClient.createAccount(
                new AccountCredentials().setAccountName(session.mUsername).setPassword(password),
                data.get(JsonKey.FIRST_NAME.getWire()), data.get(JsonKey.LAST_NAME.getWire()),
                session.mSecondaryEmail, session.mPhoneNumber, session.mPhoneCountryCode,
                session.mSecurityQuestion, session.mSecurityAnswer);
        return addAccount(session, session.mUsername, password, res);
    }

    /** On success puts the account in the AccountManager, or updates a known one's password. */
    private Intent addAccount(GLSSession session, String username, String password,
            TokenResponse res) {
        Intent intent = toIntent(session, username, res);
        if (res.getStatus() == Status.SUCCESS) {
            AccountManager am = AccountManager.get(mContext);
            Account account = new Account(username, "com.google");
            // addAccountExplicitly fails for an account already on the device. Only then, and only
            // with a non-null password, is the stored password replaced, so the web sign-in, which
            // passes null, leaves an existing password untouched.
            if (!am.addAccountExplicitly(account, password, null) && password != null) {
                am.setPassword(account, password);
            }
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, res.getToken());
        }
        return intent;
    }

    private Intent toIntent(GLSSession session, String username, TokenResponse res) {
        Status status = res.getStatus();
        // mError is reset to null on success, so an error from an earlier attempt never outlives a
        // successful one.
        session.mError = status == Status.SUCCESS ? null : status;
        if (status == Status.CAPTCHA) {
            session.mCaptchaToken = res.getCaptchaToken();
            session.mCaptchaData = res.getCaptchaData();
        } else if (status == Status.NEEDS_BROWSER) {
            session.mIsBrowserFlowRequired = true;
        } else if (status == Status.USERNAME_UNAVAILABLE) {
            // The suggestions are copied into a new list that the session holds.
            session.mUsernameSuggestions = new ArrayList<String>(res.getSuggestions());
        }
        Intent intent = new Intent();
        // The status goes on the intent as its wire string through StatusHelper, so readers get it
        // back with StatusHelper.fromIntent.
        StatusHelper.get(status).toIntent(intent);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        return intent;
    }
}
