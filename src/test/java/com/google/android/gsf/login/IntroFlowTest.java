/*
 * Tests how AccountIntroActivity routes a caller: skip, sign in, create, the setup-wizard
 * pre-intro, an existing account, no network, waiting for the device country, provisioned and
 * education shortcuts, and handover to the GmsCore workflow. Activities are built from extras
 * given as name-value pairs, and Flow carries each screen's result back to the intro. The
 * gservices helper writes Settings.Global, where device_country is set to "us" before each test so
 * that only the country test finds it empty. The static no-network hook is cleared after every
 * test.
 */
package com.google.android.gsf.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.firstparty.shared.Status;

import java.io.Serializable;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The add-account intro. */
@RunWith(RobolectricTestRunner.class)
public class IntroFlowTest {
    /**
     * Records what the activity sends through the authenticator response. Results and errors both
     * count as replies and keep the latest payload, with an error stored as its code and message
     * joined by a space; continued counts onRequestContinued calls.
     */
    static class Reply extends IAccountAuthenticatorResponse.Stub {
        int continued, replies;
        Bundle result;
        String error;

        public void onResult(Bundle b) {
            result = b;
            replies++;
        }

        public void onRequestContinued() {
            continued++;
        }

        public void onError(int c, String m) {
            error = c + " " + m;
            replies++;
        }
    }

    @Before
    public void setUp() {
        gservices("device_country", "us");
    }

    @After
    public void tearDown() {
        BaseActivity.sTestHooks.mForceNoNetwork = false;
    }

    private static void gservices(String key, String value) {
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                key, value);
    }

    /**
     * x holds name-value pairs, so intent(c, "allowSkip", true) puts one boolean extra. A Reply
     * value is wrapped in AccountAuthenticatorResponse. Any other value must be Serializable or
     * the cast throws, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    static Intent intent(Class<?> c, Object... x) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        for (int k = 0; k < x.length; k += 2) {
            String n = (String) x[k];
            if (x[k + 1] instanceof Reply) {
                i.putExtra(n, new AccountAuthenticatorResponse((Reply) x[k + 1]));
            } else {
                i.putExtra(n, (Serializable) x[k + 1]);
            }
        }
        return i;
    }

    static <T extends Activity> T build(Class<T> c, Object... x) {
        // setup runs create, start, resume and visible, so the activity's first routing step has
        // already happened on return.
        return Robolectric.buildActivity(c, intent(c, x)).setup().get();
    }

    private static AccountIntroActivity start(Object... x) {
        return build(AccountIntroActivity.class, x);
    }

    static Intent started(Activity a, Class<?> c) {
        // Consumes the next start-for-result and checks its class. If nothing was started, this
        // throws NullPointerException.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AccountIntroUIActivity ui(Activity a) {
        return Flow.next(a, AccountIntroUIActivity.class);
    }

    /**
     * Opens the intro screen the intro asked for, presses one button, and hands that screen's
     * result back to the intro.
     */
    private static void choose(Activity intro, int button) {
        AccountIntroUIActivity ui = ui(intro);
        click(ui, button);
        Flow.back(ui);
    }

    @Test
    public void skipRepliesSetupSkipped() {
        Reply r = new Reply();
        AccountIntroActivity intro = start("allowSkip", true, "accountAuthenticatorResponse", r);
        AccountIntroUIActivity ui = ui(intro);
        assertEquals(ui.getString(R.string.account_intro_recommended_title), text(ui, R.id.title));
        assertEquals(ui.getString(R.string.account_intro_default_message),
                text(ui, R.id.supporting_message));
        click(ui, R.id.skip_button);
        Flow.back(ui);
        // The skip reply sets setupSkipped, and the intro itself ends with result code 7.
        assertTrue(r.result.getBoolean("setupSkipped"));
        assertEquals(7, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void nextSignsInCreateCreates() {
        Reply r = new Reply();
        AccountIntroActivity intro = start("authAccount", "n@gmail.com", "accountAuthenticatorResponse", r);
        choose(intro, R.id.next_button);
        // An OK from LoginActivity, even with no data, makes the intro reply with the name it was
        // given and the com.google type.
        shadowOf(intro).receiveResult(started(intro, LoginActivity.class), Activity.RESULT_OK, null);
        assertEquals("n@gmail.com", r.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.google", r.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        intro = start();
        choose(intro, R.id.create_button);
        // A cancelled create brings the intro screen back, which ui checks.
        shadowOf(intro).receiveResult(started(intro, CreateAccountActivity.class),
                Activity.RESULT_CANCELED, null);
        ui(intro);
    }

    @Test
    public void callerOptionsAndLearnMore() {
        AccountIntroActivity intro = start("hasAccountManagerOptions", true,
                "customTitleGoogle", true, "introMessage", "Hi");
        AccountIntroUIActivity ui = ui(intro);
        // With caller options and customTitleGoogle, the title is the required one, the caller's
        // introMessage replaces the default text, and skip is hidden.
        assertEquals(ui.getString(R.string.account_intro_required_title), text(ui, R.id.title));
        assertEquals("Hi", text(ui, R.id.supporting_message));
        assertEquals(View.GONE, ui.findViewById(R.id.skip_button).getVisibility());
        click(ui, R.id.learn_more_button);
        // Learn more is started without asking for a result, so it is read with
        // getNextStartedActivity and built directly.
        LearnMoreActivity lm = Robolectric.buildActivity(LearnMoreActivity.class,
                shadowOf(ui).getNextStartedActivity()).setup().get();
        assertEquals(lm.getString(R.string.learn_more_account_intro_title), text(lm, R.id.title));
        assertEquals(lm.getString(R.string.learn_more_account_intro), text(lm, R.id.msg));
    }

    @Test
    public void setupWizardPreIntro() {
        // In the setup wizard the pre-intro asks first: yes leads to sign-in and no to account
        // creation.
        AccountIntroActivity intro = start("firstRun", true);
        AccountPreIntroUIActivity pre = Flow.next(intro, AccountPreIntroUIActivity.class);
        click(pre, R.id.yes_button);
        Flow.back(pre);
        started(intro, LoginActivity.class);
        intro = start("firstRun", true);
        pre = Flow.next(intro, AccountPreIntroUIActivity.class);
        click(pre, R.id.no_button);
        Flow.back(pre);
        started(intro, CreateAccountActivity.class);
        intro = start("firstRun", true, "allowSkip", true);
        pre = Flow.next(intro, AccountPreIntroUIActivity.class);
        click(pre, R.id.no_button);
        // With allowSkip, no makes the pre-intro open the intro screen itself. Skip's result
        // therefore passes back through the pre-intro before reaching the intro.
        AccountIntroUIActivity ui = Flow.next(pre, AccountIntroUIActivity.class);
        click(ui, R.id.skip_button);
        Flow.back(ui);
        Flow.back(pre);
        assertEquals(7, shadowOf(intro).getResultCode());
    }

    @Test
    public void setupWizardEndsWithExistingAccount() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("e@gmail.com", "com.google"));
        AccountIntroActivity intro = start("firstRun", true);
        // A Google account already on the device makes the intro finish OK during create, without
        // starting anything.
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertNull(shadowOf(intro).getNextStartedActivityForResult());
    }

    @Test
    public void noNetworkShowsWirelessScreen() {
        BaseActivity.sTestHooks.mForceNoNetwork = true;
        AccountIntroActivity intro = start();
        choose(intro, R.id.next_button);
        SetupWirelessActivity w = Flow.next(intro, SetupWirelessActivity.class);
        // Back from the wireless screen returns to the intro screen. While there is still no
        // network, choosing next again reopens the wireless screen.
        click(w, R.id.back_button);
        Flow.back(w);
        choose(intro, R.id.next_button);
        w = Flow.next(intro, SetupWirelessActivity.class);
        // Clearing the hook before pressing next lets the wireless screen's result lead on to
        // sign-in.
        BaseActivity.sTestHooks.mForceNoNetwork = false;
        click(w, R.id.next_button);
        Flow.back(w);
        started(intro, LoginActivity.class);
    }

    @Test
    public void waitsForDeviceCountry() {
        gservices("device_country", "");
        AccountIntroActivity intro = start();
        choose(intro, R.id.next_button);
        WaitForDeviceCountryActivity w = Flow.next(intro, WaitForDeviceCountryActivity.class);
        // Running only the work due now leaves the wait screen open. After the country is set,
        // idleFor runs callbacks due within the next second, and Flow.back then requires the
        // screen to have finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(w.isFinishing());
        gservices("device_country", "us");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Flow.back(w);
        started(intro, LoginActivity.class);
    }

    @Test
    public void provisionedAndEduGoStraightToSignIn() {
        // With purchaser info provisioned in settings, a setup-wizard start skips the intro
        // screen. An education start goes straight to EduLoginActivity.
        gservices("google_setup:provisioned_info",
                "{\"purchaser_gaia_email\":\"p@gmail.com\",\"purchaser_name\":\"P\"}");
        started(start("firstRun", true), LoginActivity.class);
        started(start("isEduSignin", true), EduLoginActivity.class);
    }

    @Test
    public void gmsCoreWorkflowHandsOver() {
        gservices("GmsCoreAccountSetupWorkflow", "1");
        AccountIntroActivity intro = start();
        // With the workflow flag set but nothing resolving the workflow action, the prepare screen
        // finishes at once and the intro falls back to its own screen.
        Flow.back(Flow.next(intro, PrepareAccountSetupActivity.class));
        ui(intro);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        // Once something resolves the action, the prepare screen starts it for result. Its OK with
        // an account name becomes a sign-in launch carrying SUCCESS status and that name.
        shadowOf(intro.getPackageManager()).addResolveInfoForIntent(
                new Intent(PrepareAccountSetupActivity.ACTION_ACCOUNT_SETUP_WORKFLOW), ri);
        intro = start();
        PrepareAccountSetupActivity p = Flow.next(intro, PrepareAccountSetupActivity.class);
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("authAccount", "w@gmail.com"));
        Flow.back(p);
        Intent i = started(intro, LoginActivity.class);
        assertEquals(Status.SUCCESS.getWire(), i.getStringExtra(Status.EXTRA_KEY_STATUS));
        assertEquals("w@gmail.com", i.getStringExtra("authAccount"));
    }
}
