/*
 * Drives sign-in to an existing account from start to finish: seed creates the account on the data
 * service client, then tests walk LoginActivity through the username/password prompt and
 * LoginActivityTask to the screens after it. The static helpers (setUpDevice, seed, onDevice,
 * start, signIn, next and others) share the static app field, so setUpDevice must run before any
 * of them. Results are read as activity result codes, RESULT_OK on success and 4 after a failed
 * sign-in, and as the account names AccountManager holds.
 */
package com.google.android.gsf.login;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.firstparty.dataservice.GoogleAccountDataServiceClient;
import com.google.android.gms.auth.firstparty.shared.AccountCredentials;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Sign in to an existing account. */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {
    /**
     * Static so other test classes can call these helpers; it is set only in setUpDevice.
     */
    static Application app;

    @Before
    public void setUp() {
        setUpDevice();
    }

    static void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        Settings.Global.putString(app.getContentResolver(), "device_country", "us");
        // Clears any reply left by an earlier test, so reply() reads only this test's value.
        BaseActivity.testCheckAuthenticatorResult = null;
        // With no sync adapters the sync step has no authorities to list or enable.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
    }

    /** Puts the account on the stand-in service and returns the token it issued. */
    static String seed(String name, String password) {
        return new GoogleAccountDataServiceClient(app).createAccount(new AccountCredentials()
                .setAccountName(name).setPassword(password), "Ann", "Lee", null, null, null, null,
                null).getToken();
    }

    static void onDevice(String name, String password) {
        // Adds the account directly, so it is already on the device before any screen runs;
        // password may be null.
        AccountManager.get(app).addAccountExplicitly(new Account(name, "com.google"), password, null);
    }

    /**
     * Gives the com.google account names in Arrays.toString form, "[]" when there are none.
     */
    static String accounts() {
        return Arrays.toString(Arrays.stream(AccountManager.get(app).getAccountsByType("com.google"))
                .map(a -> a.name).toArray());
    }

    /**
     * A response whose callbacks do nothing, for intents that need one to be present.
     */
    static AccountAuthenticatorResponse response() {
        return new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle b) {
            }

            public void onRequestContinued() {
            }

            public void onError(int code, String msg) {
            }
        });
    }

    /**
     * Reads the reply BaseActivity recorded as a Bundle.
     */
    static Bundle reply() {
        return (Bundle) BaseActivity.testCheckAuthenticatorResult;
    }

    static <T extends Activity> T start(Class<T> c, Intent extras) {
        // setClass makes the intent target c whatever extras it already carries.
        return Robolectric.buildActivity(c, extras.setClass(app, c)).setup().get();
    }

    static int code(Activity a) {
        return shadowOf(a).getResultCode();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts the next screen and presses its Next. */
    static <T extends Activity> T next(Activity flow, Class<T> c) {
        T screen = Flow.next(flow, c);
        screen.findViewById(R.id.next_button).performClick();
        Flow.back(screen);
        return screen;
    }

    /** On the prompt the flow opened types the name (null keeps it) and password; starts the task. */
    static LoginActivityTask prompt(Activity flow, String name, String password) {
        UsernamePasswordActivity up = Flow.next(flow, UsernamePasswordActivity.class);
        if (name != null) {
            ((EditText) up.findViewById(R.id.username_edit)).setText(name);
        }
        ((EditText) up.findViewById(R.id.password_edit)).setText(password);
        up.findViewById(R.id.next_button).performClick();
        Flow.back(up);
        // After the prompt returns, the flow starts the sign-in task, which is returned unawaited.
        return Flow.next(flow, LoginActivityTask.class);
    }

    /**
     * Waits for the task to complete before handing its result back, and returns the task so
     * callers can read its result code.
     */
    static LoginActivityTask signIn(Activity flow, String name, String password) {
        LoginActivityTask task = prompt(flow, name, password);
        Flow.await(task);
        Flow.back(task);
        return task;
    }

    static Intent adding() {
        // Marks the flow as adding an account, in contrast with the firstRun extra used for
        // setup-wizard runs.
        return new Intent().putExtra("addAccount", true);
    }

    /**
     * Starting from the authenticator's addAccount intent, the flow signs in, passes the services
     * and sync screens, replies with account name and type, and broadcasts the Play terms
     * acknowledgement for the account.
     */
    @Test
    public void signInFromAuthenticatorAddsAccountAndReplies() throws Exception {
        seed("flow1@example.com", "secret123");
        IntroFlowTest.Reply reply = new IntroFlowTest.Reply();
        Flow.authenticator().addAccount(reply, "com.google", null, null, new Bundle());
        Intent intent = reply.result.getParcelable(AccountManager.KEY_INTENT);
        AccountIntroActivity intro = Robolectric.buildActivity(AccountIntroActivity.class,
                intent).setup().get();
        AccountIntroUIActivity ui = Flow.next(intro, AccountIntroUIActivity.class);
        ui.findViewById(R.id.next_button).performClick();
        Flow.back(ui);
        LoginActivity login = Flow.next(intro, LoginActivity.class);
        // The name is typed with capitals, yet the stored account below is all lowercase.
        assertEquals(RESULT_OK, code(signIn(login, "Flow1@Example.com", "secret123")));
        assertEquals("[flow1@example.com]", accounts());
        next(login, GoogleServicesActivity.class);
        SyncIntroActivity sync = Flow.next(login, SyncIntroActivity.class);
        Flow.back(sync);
        assertEquals(RESULT_OK, code(login));
        Flow.back(login);
        assertEquals("flow1@example.com", reply.result.getString("authAccount"));
        assertEquals("com.google", reply.result.getString("accountType"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.android.vending.TOS_ACKED".equals(i.getAction())
                && "flow1@example.com".equals(i.getStringExtra("TosAckedReceiver.account"))));
    }

    /**
     * A wrong password yields result code 4, an error screen with the bad-authentication text, and
     * a new prompt that keeps the typed name; no account is added.
     */
    @Test
    public void wrongPasswordShowsErrorThenPromptAgain() {
        seed("flow2@example.com", "secret123");
        LoginActivity login = start(LoginActivity.class, adding());
        assertEquals(4, code(signIn(login, "flow2@example.com", "wrong")));
        ShowErrorActivity error = next(login, ShowErrorActivity.class);
        assertEquals(app.getString(R.string.signin_error_bad_authentication), text(error, R.id.message));
        UsernamePasswordActivity up = Flow.next(login, UsernamePasswordActivity.class);
        assertEquals("flow2@example.com", text(up, R.id.username_edit));
        assertEquals("[]", accounts());
    }

    /**
     * Signing in to an account already on the device fails when adding an account but succeeds in
     * a firstRun flow.
     */
    @Test
    public void accountOnDeviceIsAnErrorExceptInSetupWizard() {
        seed("flow3@example.com", "secret123");
        onDevice("flow3@example.com", null);
        LoginActivity login = start(LoginActivity.class, adding());
        assertEquals(4, code(signIn(login, "flow3@example.com", "secret123")));
        ShowErrorActivity error = next(login, ShowErrorActivity.class);
        assertEquals(app.getString(R.string.signin_error_existing_username), text(error, R.id.message));
        Flow.next(login, UsernamePasswordActivity.class);
        login = start(LoginActivity.class, new Intent().putExtra("firstRun", true));
        assertEquals(RESULT_OK, code(signIn(login, "flow3@example.com", "secret123")));
    }

    @Test
    public void plusQueryComesFirstWhenEnabled() {
        // Setting google_login_gplus to "1" puts the Plus query ahead of the services page.
        Settings.Global.putString(app.getContentResolver(), "google_login_gplus", "1");
        seed("flow4@example.com", "secret123");
        LoginActivity login = start(LoginActivity.class, adding());
        signIn(login, "flow4@example.com", "secret123");
        PlusQueryActivity plus = Flow.next(login, PlusQueryActivity.class);
        plus.findViewById(R.id.plus_not_now_button).performClick();
        Flow.back(plus);
        GoogleServicesActivity services = Flow.next(login, GoogleServicesActivity.class);
        // getBooleanExtra defaults to true, so this passes only when the services intent
        // explicitly carries noBack false.
        assertFalse(services.getIntent().getBooleanExtra("noBack", true));
    }
}
