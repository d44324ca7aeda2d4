/*
 * Stand-in for the account service's captcha answer value type (outside code that can't be had
 * here): the token of the captcha shown and the text the user typed.
 */
package com.google.android.gms.auth.firstparty.shared;

public class CaptchaSolution {
    private final String mToken;
    private final String mAnswer;

    public CaptchaSolution(String token, String answer) {
        mToken = token;
        mAnswer = answer;
    }

    public String getToken() {
        return mToken;
    }

    public String getAnswer() {
        return mAnswer;
    }
}
