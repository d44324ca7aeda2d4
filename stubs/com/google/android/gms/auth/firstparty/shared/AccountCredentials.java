/*
 * Stand-in for the account service's credentials value type (outside code that can't be had here).
 */
package com.google.android.gms.auth.firstparty.shared;

public class AccountCredentials {
    private String mAccountName;
    private String mPassword;

    public AccountCredentials setAccountName(String accountName) {
        mAccountName = accountName;
        return this;
    }

    public AccountCredentials setPassword(String password) {
        mPassword = password;
        return this;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getPassword() {
        return mPassword;
    }
}
