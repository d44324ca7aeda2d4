/*
 * Stand-in for the account service's confirm-credentials request (outside code that can't be had
 * here).
 */
package com.google.android.gms.auth.firstparty.dataservice;

import com.google.android.gms.auth.firstparty.shared.AccountCredentials;
import com.google.android.gms.auth.firstparty.shared.CaptchaSolution;

public class ConfirmCredentialsRequest {
    private AccountCredentials mAccountCredentials;
    private CaptchaSolution mCaptchaSolution;

    public ConfirmCredentialsRequest setAccountCredentials(AccountCredentials credentials) {
        mAccountCredentials = credentials;
        return this;
    }

    public ConfirmCredentialsRequest setCaptchaSolution(CaptchaSolution solution) {
        mCaptchaSolution = solution;
        return this;
    }

    public AccountCredentials getAccountCredentials() {
        return mAccountCredentials;
    }

    public CaptchaSolution getCaptchaSolution() {
        return mCaptchaSolution;
    }
}
