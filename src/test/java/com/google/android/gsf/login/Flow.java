/*
 * Plays the framework's part between screens in Robolectric tests. next starts the activity a
 * parent asked for and records the parent and request intent. back returns the finished child's
 * result to that recorded parent. Calls pair up as next, optionally await, then back.
 * authenticator binds the login service the way the account manager would.
 */
package com.google.android.gsf.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gsf.loginservice.GoogleLoginService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

/**
 * Does the host's part in a flow: starts the screen an activity asked for and hands the
 * screen's result back to it.
 */
final class Flow {
    /**
     * Both maps are keyed by the started child. back removes its entries, so each child is handed
     * back once, and only children started through next can be handed back at all.
     */
    private static final HashMap<Activity, Activity> sParents = new HashMap<Activity, Activity>();
    private static final HashMap<Activity, Intent> sRequests = new HashMap<Activity, Intent>();

    /** Binds the app's authenticator as the account manager, which holds ACCOUNT_MANAGER, does. */
    static IAccountAuthenticator authenticator() {
        Application app = RuntimeEnvironment.getApplication();
        // Binding requires ACCOUNT_MANAGER, so the app is granted it first. onBind with the
        // authenticator action gives the binder, which is wrapped as the interface.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setClass(app, GoogleLoginService.class);
        return IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(GoogleLoginService.class, bind).create().get().onBind(bind));
    }

    /** Starts the screen that parent started for a result, checking its class; one that finishes
     * in onCreate is not resumed, as on a device. */
    static <T extends Activity> T next(Activity parent, Class<T> expected) {
        // Consumes the parent's oldest pending start-for-result, so two calls take two different
        // requests. The check compares the component's full class name.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull(parent.getClass().getSimpleName() + " started nothing", started);
        assertTrue("expected " + expected.getSimpleName() + ", got " + started.intent,
                started.intent.getComponent() != null && expected.getName().equals(
                        started.intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(expected, started.intent).create();
        // An activity that finishes during onCreate, such as an intro that ends at once, skips
        // start and resume.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        T child = controller.get();
        sParents.put(child, parent);
        sRequests.put(child, started.intent);
        return child;
    }

    /** Waits for a background task to finish its screen. */
    static void await(Activity task) {
        // Waits up to 15 seconds. Each round runs main-thread work the background thread posted,
        // then sleeps 20 ms. An interrupt fails the test instead of ending the wait quietly.
        long end = System.currentTimeMillis() + 15000;
        while (!task.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(task.getClass().getSimpleName() + " did not finish", task.isFinishing());
    }

    /** Hands the finished child's result back to the activity that started it. */
    static void back(Activity child) {
        assertTrue(child.getClass().getSimpleName() + " has not finished", child.isFinishing());
        ShadowActivity shadow = shadowOf(child);
        // The original request intent goes back with the result so the parent's shadow matches it
        // to the request it made.
        shadowOf(sParents.remove(child)).receiveResult(sRequests.remove(child),
                shadow.getResultCode(), shadow.getResultIntent());
    }
}
