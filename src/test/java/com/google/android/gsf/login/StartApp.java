package com.google.android.gsf.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: launches AccountIntroActivity as the launcher does, starts each
 * screen it opens in turn, and prints what the screen on top shows. Launch extras come from
 * -Dextra.NAME=VALUE options ("true"/"false" become booleans).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AccountIntroActivity.class);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) {
                String value = System.getProperty(name);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(name.substring(6), Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(name.substring(6), value);
                }
            }
        }
        Activity top = Robolectric.buildActivity(AccountIntroActivity.class, intent).setup().get();
        Intent next;
        while ((next = shadowOf(top).getNextStartedActivity()) != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            top = Robolectric.buildActivity(screen, next).setup().get();
        }
        System.out.println("Screen: " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
        print(top.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
