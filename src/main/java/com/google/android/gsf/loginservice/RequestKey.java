/*
 * Maps each request value to its wire name. PASSWORD's wire name is also the key for the typed
 * password in the session's user data, written by UsernamePasswordActivity and read by GLSHelper.
 */
package com.google.android.gsf.loginservice;

/**
 * Names of the values a request to the account service carries.
 */
public enum RequestKey {
    SERVICE("service"),
    EMAIL("Email"),
    PASSWORD("Passwd");

    private final String mWire;

    RequestKey(String wire) {
        mWire = wire;
    }

    public String getWire() {
        return mWire;
    }
}
