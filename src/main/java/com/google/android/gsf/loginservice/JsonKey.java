/*
 * Gives each profile value the key GLSHelper.blockingCreateAccount uses to read the first and last
 * name from the session's user data.
 */
package com.google.android.gsf.loginservice;

/**
 * Names of the user's profile values, as kept in the session's user data.
 */
public enum JsonKey {
    FIRST_NAME("firstName"),
    LAST_NAME("lastName");

    private final String mWire;

    JsonKey(String wire) {
        mWire = wire;
    }

    public String getWire() {
        return mWire;
    }
}
