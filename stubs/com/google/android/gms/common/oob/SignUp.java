/*
 * Stand-in for the social profile app's sign-up entry point (outside code that can't be had
 * here): the intent that opens that app's Google+ sign-up screen for an account.
 */
package com.google.android.gms.common.oob;

import android.accounts.AccountManager;
import android.content.Intent;

public class SignUp {

    public static Intent newSignUpIntent(String accountName) {
        return new Intent("com.google.android.gms.plus.action.SIGN_UP")
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
    }
}
