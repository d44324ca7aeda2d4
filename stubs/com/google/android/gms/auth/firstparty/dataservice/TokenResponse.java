/*
 * Stand-in for the account service's answer to a sign-in, check or create (outside code that
 * can't be had here).
 */
package com.google.android.gms.auth.firstparty.dataservice;

import com.google.android.gms.auth.firstparty.shared.Status;

import java.util.List;

public class TokenResponse {
    private final Status mStatus;
    String mToken;
    String mCaptchaToken;
    byte[] mCaptchaData;
    List<String> mSuggestions;

    TokenResponse(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }

    /** The fresh access token, on success. */
    public String getToken() {
        return mToken;
    }

    public String getCaptchaToken() {
        return mCaptchaToken;
    }

    /** The captcha image, PNG bytes. */
    public byte[] getCaptchaData() {
        return mCaptchaData;
    }

    /** Free names like the one asked for, when it was taken. */
    public List<String> getSuggestions() {
        return mSuggestions;
    }
}
