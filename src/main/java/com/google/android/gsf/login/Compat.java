/*
 * Static wrappers for action-bar and build-property calls, shared by the screens.
 */
package com.google.android.gsf.login;

import android.app.ActionBar;
import android.app.Activity;
import android.os.SystemProperties;

/**
 * Calls whose form depends on the platform.
 */
public class Compat {

    public static void actionBarSetDisplayShowHomeEnabled(Activity activity, boolean enabled) {
        // getActionBar returns null when the window has no action bar, so each wrapper does
        // nothing in that case.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(enabled);
        }
    }

    public static void actionBarSetDisplayShowTitleEnabled(Activity activity, boolean enabled) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(enabled);
        }
    }

    /** True on a build without telephony. */
    public static boolean isWifiOnlyBuild() {
        // Only the exact value "wifi-only" counts; an unset property gives false.
        return "wifi-only".equals(SystemProperties.get("ro.carrier"));
    }
}
