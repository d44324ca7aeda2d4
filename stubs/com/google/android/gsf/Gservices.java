/*
 * Stand-in for the framework's Gservices settings store (outside code that can't be had here).
 * Values are read from Settings.Global, so a run or a test sets one with
 * Settings.Global.putString(resolver, key, value).
 */
package com.google.android.gsf;

import android.content.ContentResolver;
import android.provider.Settings;

public class Gservices {

    public static String getString(ContentResolver cr, String key) {
        return getString(cr, key, null);
    }

    public static String getString(ContentResolver cr, String key, String defValue) {
        String value = Settings.Global.getString(cr, key);
        return value != null ? value : defValue;
    }

    /** "1", "true", "yes" and "on" read as true, "0", "false", "no" and "off" as false. */
    public static boolean getBoolean(ContentResolver cr, String key, boolean defValue) {
        String value = getString(cr, key);
        if (value == null) {
            return defValue;
        }
        value = value.trim().toLowerCase();
        if (value.equals("1") || value.equals("true") || value.equals("yes") || value.equals("on")) {
            return true;
        }
        if (value.equals("0") || value.equals("false") || value.equals("no") || value.equals("off")) {
            return false;
        }
        return defValue;
    }
}
