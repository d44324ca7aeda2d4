/*
 * Checks how one GLSSession and one AccountAuthenticatorResponse reply are shared across the
 * screens of a flow, using the build, intent, ui and click helpers and the Reply recorder imported
 * from IntroFlowTest. Covers session sharing and cleanup, survival through recreation and saved
 * state, the cancel reply when the top screen closes without a result, notification clearing for a
 * vanished session, error and theme extras, and masking of secrets in logs.
 */
package com.google.android.gsf.login;

import static com.google.android.gsf.login.IntroFlowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.firstparty.shared.Status;
import com.google.android.gsf.loginservice.GLSSession;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** One session and one reply across a flow. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Intro and the UI screen it opens hold the same session object; after skip and back the
     * response gets two continue calls and exactly one reply, and the session leaves the registry.
     */
    @Test
    public void twoScreensShareSessionAndReplyOnce() {
        Reply r = new Reply();
        AccountIntroActivity intro = build(AccountIntroActivity.class, "allowSkip", true,
                "suppressLoginTos", true, "isTop", true, "accountAuthenticatorResponse", r);
        AccountIntroUIActivity ui = ui(intro);
        assertSame(intro.getSession(), ui.getSession());
        assertTrue(ui.getSession().mTermsOfServiceShown);
        click(ui, R.id.skip_button);
        Flow.back(ui);
        assertEquals(2, r.continued);
        assertEquals(1, r.replies);
        // null here shows the flow's end removed the session's registry entry.
        assertNull(GLSSession.getSessionOrNull(ui.getSession().mKey));
    }

    /**
     * Recreation keeps the same object through the registry; after cleanUp stands for losing the
     * process, the saved Bundle rebuilds an equal session under the same key.
     */
    @Test
    public void survivesRecreationAndRestart() {
        Intent i = intent(AccountIntroUIActivity.class, "authAccount", "r@gmail.com",
                "allowSkip", true);
        ActivityController<AccountIntroUIActivity> c =
                Robolectric.buildActivity(AccountIntroUIActivity.class, i).setup();
        GLSSession s = c.get().getSession();
        c.recreate();
        assertSame(s, c.get().getSession());
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        // Removing the registry entry forces the next setup to rebuild the session from the saved
        // state.
        GLSSession.cleanUp(s.mKey);
        GLSSession t = Robolectric.buildActivity(AccountIntroUIActivity.class, i).setup(saved).get()
                .getSession();
        assertNotSame(s, t);
        assertEquals(s.mKey, t.mKey);
        assertEquals("r@gmail.com", t.mUsername);
        assertTrue(t.mAccountManagerOptions.getBoolean("allowSkip"));
    }

    /**
     * Back on the top screen followed by finish with no result sends one cancel error to the
     * response and fires the caller's pending broadcast.
     */
    @Test
    public void topScreenFinishingWithoutReplyCancels() {
        Reply r = new Reply();
        Application app = RuntimeEnvironment.getApplication();
        Intent i = intent(AccountIntroUIActivity.class, "isTop", true,
                "accountAuthenticatorResponse", r).putExtra("pendingIntent", PendingIntent
                .getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_IMMUTABLE));
        AccountIntroUIActivity ui = Robolectric.buildActivity(AccountIntroUIActivity.class, i)
                .setup().get();
        ui.onBackPressed();
        ui.finish();
        assertEquals(1, r.replies);
        // Reply.error holds the code and message, so the expected text is ERROR_CODE_CANCELED
        // followed by "canceled".
        assertEquals(AccountManager.ERROR_CODE_CANCELED + " canceled", r.error);
        assertEquals("reply", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    /**
     * A LoginActivity whose session key no longer exists finishes immediately and cancels the
     * notification named by notificationId, for a tag with and without a hyphen.
     */
    @Test
    public void goneSessionNotificationCleared() {
        NotificationManager nm = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        nm.notify("a-b", 1, new Notification());
        nm.notify("ab", 2, new Notification());
        for (String tag : new String[] {"a-b", "ab"}) {
            assertTrue(build(LoginActivity.class, "notificationId", tag, "session", "gone")
                    .isFinishing());
        }
        assertEquals(0, shadowOf(nm).size());
    }

    /**
     * The status string "NetworkError" becomes Status.NETWORK_ERROR, "holo_light" selects
     * AuthTheme_Light, and the learn-more button forwards the same status string to the screen it
     * starts.
     */
    @Test
    public void errorAndThemeTravelToNextScreen() {
        AccountIntroUIActivity ui = build(AccountIntroUIActivity.class,
                Status.EXTRA_KEY_STATUS, "NetworkError", "theme", "holo_light");
        assertEquals(Status.NETWORK_ERROR, ui.getSession().mError);
        assertEquals(R.style.AuthTheme_Light, ui.getThemeResId());
        click(ui, R.id.learn_more_button);
        assertEquals("NetworkError",
                shadowOf(ui).getNextStartedActivity().getStringExtra(Status.EXTRA_KEY_STATUS));
    }

    /**
     * Worked example: "Passwd=p&Token=t" is logged as "Passwd=SECRET&Token=SECRET"; setLoggable is
     * needed so the verbose log call is not dropped.
     */
    @Test
    public void logMasksSecrets() {
        ShadowLog.setLoggable("GLSActivity", Log.VERBOSE);
        build(AccountIntroUIActivity.class).log("Passwd=p&Token=t");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GLSActivity");
        assertEquals("Passwd=SECRET&Token=SECRET", logs.get(logs.size() - 1).msg);
    }
}
