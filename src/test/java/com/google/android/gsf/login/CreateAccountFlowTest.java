/*
 * Drives the whole create-account flow under Robolectric, starting AccountIntroActivity with an
 * authenticator response and walking each screen through the Flow helpers. The private helpers
 * name the recurring steps. start reaches CreateAccountActivity, toCheck fills the name and
 * username screens and runs the availability task, and password fills both password fields. create
 * passes the services and terms screens and the creation task. Each screen is taken with Flow.next
 * from its parent, acted on with click or type, and handed back with Flow.back, so the parent sees
 * its result before the next screen.
 */
package com.google.android.gsf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.firstparty.dataservice.GoogleAccountDataServiceClient;
import com.google.android.gms.auth.firstparty.shared.AccountCredentials;
import com.google.android.gms.auth.firstparty.shared.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.Locale;

/** Creating a new account from the intro's Create. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountFlowTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final GoogleAccountDataServiceClient mClient =
            new GoogleAccountDataServiceClient(mContext);
    private AccountIntroActivity mIntro;

    @Before
    public void setUp() {
        // Every test starts with the device country set, no captured authenticator result and no
        // sync adapter types. testCheckAuthenticatorResult is static and would otherwise carry
        // over from an earlier test.
        Settings.Global.putString(mContext.getContentResolver(), "device_country", "us");
        BaseActivity.testCheckAuthenticatorResult = null;
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
    }

    @Test
    public void createsAccountThroughEveryScreen() {
        String name = "tc.new@gmail.com";
        // Registering a handler for the add-payment intent lets the payment offer after creation
        // be started; the test then answers it with RESULT_OK.
        Intent addPayment = new Intent(MarketHelper.ACTION_ADD_PAYMENT)
                .setPackage("com.android.vending");
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(addPayment,
                new ResolveInfo());
        CreateAccountActivity c = start();
        toCheck(c, "Tc.New");
        password(c, "secret123");
        step(c, RecoveryIntroActivity.class, R.id.yes_button);
        task(c, GetCountryListTask.class);
        RecoveryDataActivity r = Flow.next(c, RecoveryDataActivity.class);
        Spinner countries = (Spinner) r.findViewById(R.id.country_spinner);
        // The country spinner lists every ISO country and preselects the country of the default
        // locale.
        assertEquals(Locale.getISOCountries().length, countries.getCount());
        assertEquals(new Locale("", Locale.getDefault().getCountry()).getDisplayCountry(),
                countries.getSelectedItem());
        type(r, R.id.secondary_email_edit, "ann@example.com");
        click(r, R.id.next_button);
        Flow.back(r);
        assertEquals("ann@example.com", c.getSession().mSecondaryEmail);
        create(c);
        Intent offer = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(MarketHelper.ACTION_ADD_PAYMENT, offer.getAction());
        shadowOf(c).receiveResult(offer, Activity.RESULT_OK, null);
        syncFinishesAtOnce(c);
        Flow.back(c);
        assertTrue(mIntro.isFinishing());
        assertTrue(Arrays.asList(AccountManager.get(mContext).getAccountsByType("com.google"))
                .contains(new Account(name, "com.google")));
        assertEquals(name, ((Bundle) BaseActivity.testCheckAuthenticatorResult)
                .getString(AccountManager.KEY_ACCOUNT_NAME));
        // Signing in with the chosen password through the same client shows the account exists at
        // the service, not just in the AccountManager.
        assertEquals(Status.SUCCESS, mClient.signIn(new AccountCredentials()
                .setAccountName(name).setPassword("secret123"), null).getStatus());
    }

    @Test
    public void takenNameOffersSuggestionsAndChecksTypedName() {
        // Both names are created directly through the client so that the availability checks for
        // them fail.
        seed("tc.taken@gmail.com");
        seed("tc.busy@gmail.com");
        CreateAccountActivity c = start();
        toCheck(c, "tc.taken");
        SuggestUsernameActivity s = Flow.next(c, SuggestUsernameActivity.class);
        assertEquals("tc.taken1@gmail.com", suggestions(s).getAdapter().getItem(0));
        // Checking a typed name reruns CheckAvailTask from the parent. Since "tc.busy" is also
        // taken, the suggestions screen comes back with new suggestions.
        type(s, R.id.username_edit, "tc.busy");
        click(s, R.id.check_button);
        Flow.back(s);
        task(c, CheckAvailTask.class);
        s = Flow.next(c, SuggestUsernameActivity.class);
        ListView list = suggestions(s);
        assertEquals("tc.busy1@gmail.com", list.getAdapter().getItem(0));
        // Picking the first suggestion stores it as the session's username and lets the flow move
        // on to the password screen.
        list.performItemClick(null, 0, 0);
        Flow.back(s);
        Flow.next(c, ChoosePasswordActivity.class);
        assertEquals("tc.busy1@gmail.com", c.getSession().mUsername);
    }

    @Test
    public void recoveryNoSkipsLookupAndFailedLookupOffersRetryAndSkip() {
        CreateAccountActivity c = start();
        toCheck(c, "tc.skip");
        password(c, "secret123");
        step(c, RecoveryIntroActivity.class, R.id.no_button);
        // No goes straight to the services screen without the country lookup; its back button
        // returns to the recovery question.
        back(Flow.next(c, GoogleServicesActivity.class));
        step(c, RecoveryIntroActivity.class, R.id.yes_button);
        // With no active network the country lookup fails and shows a dialog.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        task(c, GetCountryListTask.class);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button retries: a second task runs and fails into a new dialog, which
        // assertNotSame checks.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        task(c, GetCountryListTask.class);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        // The negative button skips recovery and continues to the services screen.
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Flow.next(c, GoogleServicesActivity.class);
    }

    @Test
    public void suppressedServicesBackFromTermsReturnsToRecovery() {
        // The flag becomes a boolean extra on the intro intent. With the services screen
        // suppressed, No leads to the terms, and back from there returns to the recovery question.
        CreateAccountActivity c = start("suppressGoogleServicesActivity");
        toCheck(c, "tc.nosvc");
        password(c, "secret123");
        step(c, RecoveryIntroActivity.class, R.id.no_button);
        back(Flow.next(c, TermsOfServiceActivity.class));
        Flow.next(c, RecoveryIntroActivity.class);
    }

    @Test
    public void weakPasswordReturnsToPasswordAndBackEndsFlow() {
        CreateAccountActivity c = start();
        toCheck(c, "tc.weak");
        // "short" passes the password screen, but creation fails with the bad-password message.
        password(c, "short");
        step(c, RecoveryIntroActivity.class, R.id.no_button);
        create(c);
        ShowErrorActivity e = Flow.next(c, ShowErrorActivity.class);
        assertEquals(e.getString(R.string.signin_error_bad_password),
                ((TextView) e.findViewById(R.id.message)).getText().toString());
        // Next on the error screen returns to the password screen. Backing out from there through
        // username, name and the create activity ends at the intro UI with no account added.
        click(e, R.id.next_button);
        Flow.back(e);
        back(Flow.next(c, ChoosePasswordActivity.class));
        back(Flow.next(c, UsernameActivity.class));
        back(Flow.next(c, NameActivity.class));
        Flow.back(c);
        Flow.next(mIntro, AccountIntroUIActivity.class);
        assertEquals(0, AccountManager.get(mContext).getAccountsByType("com.google").length);
    }

    private CreateAccountActivity start(String... flags) {
        // A binder written to a parcel and read back from position 0 is enough to build an
        // AccountAuthenticatorResponse for the flow to answer.
        Parcel p = Parcel.obtain();
        p.writeStrongBinder(new Binder());
        p.setDataPosition(0);
        Intent intent = new Intent(mContext, AccountIntroActivity.class).putExtra(
                "accountAuthenticatorResponse", AccountAuthenticatorResponse.CREATOR
                        .createFromParcel(p));
        for (String flag : flags) {
            intent.putExtra(flag, true);
        }
        mIntro = Robolectric.buildActivity(AccountIntroActivity.class, intent).setup().get();
        step(mIntro, AccountIntroUIActivity.class, R.id.create_button);
        return Flow.next(mIntro, CreateAccountActivity.class);
    }

    private void toCheck(CreateAccountActivity c, String username) {
        NameActivity n = Flow.next(c, NameActivity.class);
        type(n, R.id.first_name_edit, "Ann");
        type(n, R.id.last_name_edit, "Lee");
        click(n, R.id.next_button);
        Flow.back(n);
        UsernameActivity u = Flow.next(c, UsernameActivity.class);
        type(u, R.id.username_edit, username);
        click(u, R.id.next_button);
        Flow.back(u);
        task(c, CheckAvailTask.class);
    }

    private void password(CreateAccountActivity c, String password) {
        ChoosePasswordActivity p = Flow.next(c, ChoosePasswordActivity.class);
        type(p, R.id.password_edit, password);
        type(p, R.id.password_confirm_edit, password);
        click(p, R.id.next_button);
        Flow.back(p);
    }

    private void create(CreateAccountActivity c) {
        step(c, GoogleServicesActivity.class, R.id.next_button);
        step(c, TermsOfServiceActivity.class, R.id.agree_button);
        task(c, CreateAccountTask.class);
    }

    /** Flow.next would resume it, which a host skips for a screen finished in onCreate. */
    private static void syncFinishesAtOnce(Activity parent) {
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(SyncIntroActivity.class.getName(), intent.getComponent().getClassName());
        Activity sync = Robolectric.buildActivity(SyncIntroActivity.class, intent).create().get();
        assertTrue(sync.isFinishing());
        shadowOf(parent).receiveResult(intent, shadowOf(sync).getResultCode(),
                shadowOf(sync).getResultIntent());
    }

    private void seed(String name) {
        mClient.createAccount(new AccountCredentials().setAccountName(name)
                .setPassword("secret123"), "A", "B", null, null, null, null, null);
    }

    private static ListView suggestions(Activity a) {
        return (ListView) a.findViewById(R.id.suggestions_list);
    }

    private static void step(Activity parent, Class<? extends Activity> screen, int button) {
        Activity a = Flow.next(parent, screen);
        click(a, button);
        Flow.back(a);
    }

    private static void task(Activity parent, Class<? extends Activity> task) {
        Activity t = Flow.next(parent, task);
        // Task screens run their work off the main thread, so the test waits with Flow.await
        // before handing the screen back.
        Flow.await(t);
        Flow.back(t);
    }

    private static void back(Activity a) {
        click(a, R.id.back_button);
        Flow.back(a);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // Asserting that the button is enabled first makes a disabled button fail the test instead
        // of the click doing nothing.
        assertTrue(a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs everything posted to the main looper so the click's effects are visible before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
