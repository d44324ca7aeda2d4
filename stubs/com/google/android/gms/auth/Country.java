/*
 * Stand-in for the account service's country value type (outside code that can't be had here).
 */
package com.google.android.gms.auth;

public class Country {
    public final String mCode;
    public final String mName;

    public Country(String code, String name) {
        mCode = code;
        mName = name;
    }
}
