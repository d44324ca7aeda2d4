/*
 * Drives the sign-in flow under Robolectric, calling the authenticator directly and reading the
 * first intent from its answer bundle. Each intent becomes a fully set-up activity, and the intent
 * that activity starts becomes the next, so control passes screen by screen until one starts
 * nothing. Only that last screen is printed: its title and, through print, the visible text of its
 * content.
 */
package com.google.android.gsf.login;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, doing the account manager's part: binds GoogleLoginService, asks
 * its authenticator to add a "com.google" account (-Dcall=confirmCredentials or
 * -Dcall=updateCredentials with -Daccount=NAME: to confirm or update that account), starts the
 * intent it answers with, starts each screen the flow opens in turn, and prints what the screen
 * on top shows. The caller's options come from -Dextra.NAME=VALUE ("true"/"false" become
 * booleans).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Bundle options = new Bundle();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) {
                String value = System.getProperty(name);
                if (value.equals("true") || value.equals("false")) {
                    // Booleans are matched case-sensitively, and substring(6) drops the "extra."
                    // prefix: -Dextra.firstRun=true stores the boolean key "firstRun", while =True
                    // stays the string "True".
                    options.putBoolean(name.substring(6), Boolean.parseBoolean(value));
                } else {
                    options.putString(name.substring(6), value);
                }
            }
        }
        IntroFlowTest.Reply reply = new IntroFlowTest.Reply();
        IAccountAuthenticator authenticator = Flow.authenticator();
        // Any value other than addAccount and confirmCredentials falls through to
        // updateCredentials.
        String call = System.getProperty("call", "addAccount");
        if (call.equals("addAccount")) {
            authenticator.addAccount(reply, "com.google", null, null, options);
        } else {
            // Without -Daccount the name is null, which the Account constructor rejects with
            // IllegalArgumentException.
            Account account = new Account(System.getProperty("account"), "com.google");
            if (call.equals("confirmCredentials")) {
                authenticator.confirmCredentials(reply, account, options);
            } else {
                authenticator.updateCredentials(reply, account, null, options);
            }
        }
        Intent next = reply.result.getParcelable(AccountManager.KEY_INTENT);
        Activity top = null;
        while (next != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() takes the screen through create, start, resume and visible, so whatever it
            // starts on the way up is recorded before the next line reads it.
            top = Robolectric.buildActivity(screen, next).setup().get();
            // This is null when the screen started nothing, which ends the loop.
            next = shadowOf(top).getNextStartedActivity();
        }
        System.out.println("Screen: " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
        // android.R.id.content holds only the screen's own layout; the title was printed on the
        // line above.
        print(top.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // INVISIBLE and GONE both skip the whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print their text. An empty one drops to the
        // content-description branch, while a ViewGroup's own description is never printed because
        // the ViewGroup branch comes first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + view.getContentDescription());
        }
    }
}
