/*
 * Pairs each reply value with its wire name. STATUS reuses Status.EXTRA_KEY_STATUS, the same key
 * StatusHelper reads and writes, so both agree on where the status sits.
 */
package com.google.android.gsf.loginservice;

import com.google.android.gms.auth.firstparty.shared.Status;

/**
 * Names of the values a reply from the account service carries.
 */
public enum ResponseKey {
    STATUS(Status.EXTRA_KEY_STATUS),
    CAPTCHA_DATA("CaptchaData"),
    CAPTCHA_TOKEN_RES("CaptchaToken");

    private final String mWire;

    ResponseKey(String wire) {
        mWire = wire;
    }

    public String getWire() {
        return mWire;
    }
}
