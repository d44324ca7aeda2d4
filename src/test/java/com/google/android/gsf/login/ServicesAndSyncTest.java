/*
 * Covers the services choices screen (backup/restore and Play email opt-ins) and the sync setup
 * screen (per-authority sync, backup account, restore). setUp sets the device country, gives
 * Robolectric a do-nothing content service for the sync status listener, and declares five sync
 * adapters: com.c is not user-visible and com.d belongs to another account type. Sync screens are
 * reached by having an AddAccountActivity launch SyncIntroActivity and taking that screen through
 * Flow.next. Results are read from ContentResolver sync flags and from the service intents
 * Robolectric records; in the first-account tests service 0 sets the backup account and service 1
 * carries BACKUP_ENABLE.
 */
package com.google.android.gsf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.IContentService;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncAdapterType;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gsf.loginservice.GLSSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The Google services choices, then sync and backup setup. */
@RunWith(RobolectricTestRunner.class)
public class ServicesAndSyncTest {
    /**
     * All five declared authorities, including the hidden com.c and the com.other adapter com.d;
     * assertAllSyncOn expects sync on for every one of them on the com.google account.
     */
    private static final String[] AUTHORITIES = {"com.a", "com.b", "com.c", "com.d", "com.e"};
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test: device country "us", a null-proxy "content" binder, and the fixed
     * adapter list.
     */
    @Before
    public void setUp() {
        Settings.Global.putString(mApp.getContentResolver(), "device_country", "us");
        // Robolectric has no content service for SyncSettingsFragment's status listener.
        ShadowServiceManager.addBinderService("content", IContentService.class,
                ReflectionHelpers.createNullProxy(IContentService.class));
        // Arguments are authority, account type, user-visible and supports-uploading; com.c is the
        // only non-visible adapter and com.d the only one for another account type.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.a", "com.google", true, true),
                new SyncAdapterType("com.b", "com.google", true, true),
                new SyncAdapterType("com.c", "com.google", false, true),
                new SyncAdapterType("com.d", "com.other", true, true),
                new SyncAdapterType("com.e", "com.google", true, true)});
    }

    /**
     * Choices made on the services page during sign-in go into the session, and the sync screen
     * then applies them without waiting for input.
     */
    @Test
    public void signInChoicesGoIntoSessionAndSyncAppliesThemAtOnce() {
        // With the backup transport package installed, the services page offers backup, checked by
        // default and labelled as backup only.
        shadowOf(mApp.getPackageManager()).addPackage("com.google.android.backuptransport");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()
                .putExtra("Error", "Ok").putExtra("authAccount", "svc@gmail.com")
                .putExtra("addAccount", true)).setup().get();
        GoogleServicesActivity services = Flow.next(login, GoogleServicesActivity.class);
        CheckBox backup = services.findViewById(R.id.agree_backup_restore);
        assertTrue(backup.isChecked());
        assertEquals(mApp.getString(R.string.setup_wizard_services_backup),
                text(services, R.id.agree_backup_restore_text));
        backup.setChecked(false);
        ((CheckBox) services.findViewById(R.id.google_play_opt_in)).setChecked(true);
        services.findViewById(R.id.next_button).performClick();
        Flow.back(services);
        GLSSession session = login.getSession();
        // Checking the Play opt-in and unchecking backup before Next leave mShownGoogleServices
        // and mAgreedToPlayEmail true and mPerformBackup false.
        assertTrue(session.mShownGoogleServices && session.mAgreedToPlayEmail);
        assertFalse(session.mPerformBackup);
        // The sync screen is already finishing after setup because the session shows the services
        // page was seen.
        assertTrue(Flow.next(login, SyncIntroActivity.class).isFinishing());
        assertAllSyncOn("svc@gmail.com");
        // getBooleanExtra defaults to true here, so the assertion passes only if the intent
        // explicitly carries BACKUP_ENABLE false, taken from mPerformBackup.
        assertFalse(shadowOf(mApp).getAllStartedServices().get(1)
                .getBooleanExtra("BACKUP_ENABLE", true));
    }

    /**
     * The caller's extras decide which sections appear and their starting state, and Next returns
     * RESULT_OK with only the keys that were offered.
     */
    @Test
    public void servicesScreenShowsAndReturnsOnlyOfferedChoices() {
        GoogleServicesActivity screen = services(new Intent().putExtra("agreeBackup", false)
                .putExtra("agreeRestore", false));
        // No agreePlayEmail extra was passed, so the communication section is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.communication_section).getVisibility());
        CheckBox backup = screen.findViewById(R.id.agree_backup_restore);
        assertFalse(backup.isChecked());
        // When both backup and restore are offered the label switches to the backup-and-restore
        // text.
        assertEquals(mApp.getString(R.string.setup_wizard_services_backup_restore),
                text(screen, R.id.agree_backup_restore_text));
        backup.setChecked(true);
        screen.findViewById(R.id.next_button).performClick();
        Intent data = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(data.getBooleanExtra("agreeBackup", false)
                && data.getBooleanExtra("agreeRestore", false));
        // agreePlayEmail was never offered, so the result must not invent it.
        assertFalse(data.hasExtra("agreePlayEmail"));
    }

    /**
     * Back still returns the user's choices, but as RESULT_CANCELED; with noBack the back button
     * is hidden and the system back press is ignored.
     */
    @Test
    public void servicesBackReturnsChoicesCanceledUnlessNoBack() {
        GoogleServicesActivity back = services(new Intent().putExtra("agreePlayEmail", true));
        // Only agreePlayEmail was passed, so the backup section is hidden and the opt-in box
        // starts checked from the extra.
        assertEquals(View.GONE, back.findViewById(R.id.backup_restore_section).getVisibility());
        assertTrue(((CheckBox) back.findViewById(R.id.google_play_opt_in)).isChecked());
        back.findViewById(R.id.back_button).performClick();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        Intent data = shadowOf(back).getResultIntent();
        assertTrue(data.getBooleanExtra("agreePlayEmail", false));
        // Backup keys were not offered, so they are absent from the cancelled result as well.
        assertFalse(data.hasExtra("agreeBackup") || data.hasExtra("agreeRestore"));

        GoogleServicesActivity noBack = services(new Intent().putExtra("noBack", true));
        assertEquals(View.GONE, noBack.findViewById(R.id.back_button).getVisibility());
        noBack.onBackPressed();
        // Not finishing after onBackPressed shows noBack blocks the system back press too.
        assertFalse(noBack.isFinishing());
    }

    /**
     * With no other account on the device, Next turns sync on for every authority, hands the
     * account to the backup transport and then enables backup.
     */
    @Test
    public void firstAccountNextTurnsEverySyncOnAndSetsBackup() {
        SyncIntroActivity sync = sync(new Intent().putExtra("authAccount", "first@gmail.com"));
        assertTrue(((CheckBox) sync.findViewById(R.id.agree_backup)).isChecked());
        sync.findViewById(R.id.next_button).performClick();
        assertTrue(sync.isFinishing());
        assertAllSyncOn("first@gmail.com");
        List<Intent> started = shadowOf(mApp).getAllStartedServices();
        // The first recorded service sets the backup account: its action, the transport package
        // and the new account must all match.
        assertEquals("com.google.android.backup.SetBackupAccount", started.get(0).getAction());
        assertEquals("com.google.android.backuptransport", started.get(0).getPackage());
        assertEquals(new Account("first@gmail.com", "com.google"),
                started.get(0).getParcelableExtra("backupAccount"));
        // getBooleanExtra defaults to false here, so the intent must carry BACKUP_ENABLE true from
        // the checked backup box.
        assertTrue(started.get(1).getBooleanExtra("BACKUP_ENABLE", false));
    }

    /**
     * When another account already exists the screen lists checkable rows and applies exactly what
     * is checked, without starting backup services.
     */
    @Test
    public void laterAccountTurnsOnExactlyTheCheckedRows() {
        AccountManager.get(mApp).addAccountExplicitly(
                new Account("old@gmail.com", "com.google"), null, null);
        Account account = new Account("later@gmail.com", "com.google");
        for (String authority : AUTHORITIES) {
            // Marking com.e not syncable removes it from the list; com.c (not user-visible) and
            // com.d (other account type) drop out too, leaving com.a and com.b, which is why the
            // list has 2 rows.
            ContentResolver.setIsSyncable(account, authority, authority.equals("com.e") ? 0 : 1);
        }
        SyncIntroActivity sync = sync(new Intent().putExtra("authAccount", account.name)
                .putExtra("hasAccountManagerOptions", true).putExtra("syncAuthorities", "com.a"));
        ListView list = ((ListFragment) sync.getSupportFragmentManager()
                .findFragmentById(R.id.sync_settings)).getListView();
        assertEquals(2, list.getCount());
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
        // Each click flips its row, so after both clicks com.a is off and com.b is on, which is
        // what Next writes.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        sync.findViewById(R.id.next_button).performClick();
        assertTrue(sync.isFinishing());
        assertFalse(ContentResolver.getSyncAutomatically(account, "com.a"));
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.b"));
        assertTrue(shadowOf(mApp).getAllStartedServices().isEmpty());
    }

    /**
     * On a 320x160dp screen the content overflows, and Next stays invisible until the scroll view
     * reaches its end.
     */
    @Test
    @Config(qualifiers = "w320dp-h160dp")
    public void smallScreenShowsNextOnlyOnceScrolledToEnd() {
        SyncIntroActivity sync = sync(new Intent().putExtra("authAccount", "small@gmail.com"));
        View next = sync.findViewById(R.id.next_button);
        assertEquals(View.INVISIBLE, next.getVisibility());
        ScrollView scroll = sync.findViewById(R.id.bottom_scroll_view);
        // Scrolling one pixel is not enough to reveal Next.
        scroll.scrollTo(0, 1);
        assertEquals(View.INVISIBLE, next.getVisibility());
        // ScrollView clamps scrollTo to its maximum, so asking for the child's full height lands
        // exactly at the end.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    /**
     * On first run, restore starts and the screen waits until the restore service's connection
     * drops, or finishes at once if the service cannot be bound.
     */
    @Test
    public void restoreRunsAndFinishesWhenDoneOrUnreachable() {
        shadowOf(mApp.getPackageManager()).addPackage("com.google.android.backuptransport");
        // Stops Robolectric from calling onServiceDisconnected on unbind, so the only disconnect
        // is the one the test sends.
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent extras = new Intent().putExtra("authAccount", "restore@gmail.com")
                .putExtra("firstRun", true);
        SyncIntroActivity sync = sync(extras);
        assertTrue(((CheckBox) sync.findViewById(R.id.agree_restore)).isChecked());
        sync.findViewById(R.id.next_button).performClick();
        // The screen must still be open while restore is bound.
        assertFalse(sync.isFinishing());
        assertEquals("android.intent.action.START_RESTORE",
                shadowOf(mApp).getNextStartedService().getAction());
        // Dropping the bound connection stands for restore ending; idling runs the resulting
        // finish and the sync setup.
        shadowOf(mApp).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sync.isFinishing());
        assertAllSyncOn("restore@gmail.com");

        // Binding to the restore action now fails, and the screen must finish instead of waiting
        // forever.
        shadowOf(mApp).declareActionUnbindable("android.intent.action.START_RESTORE");
        SyncIntroActivity unreachable = sync(extras);
        unreachable.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unreachable.isFinishing());
    }

    /**
     * A restore in progress survives recreation without binding twice, whether it was started by
     * Next or started on launch from choices already stored by the services page.
     */
    @Test
    public void restoreSurvivesRecreationOnceWithBackupChoice() {
        shadowOf(mApp.getPackageManager()).addPackage("com.google.android.backuptransport");
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        for (boolean fromServicesPage : new boolean[] {false, true}) {
            AddAccountActivity parent = Robolectric.buildActivity(AddAccountActivity.class,
                    new Intent().putExtra("authAccount", "re@gmail.com").putExtra("firstRun", true))
                    .setup().get();
            GLSSession session = parent.getSession();
            // true means the services page was shown and agreed to restore and backup, so the
            // screen starts restore without a click; false needs the Next click below.
            session.mShownGoogleServices = session.mPerformRestore = session.mPerformBackup =
                    fromServicesPage;
            // The sync screen is built from the intent the parent started for result, so it
            // carries the parent's session.
            parent.launchSyncIntroActivity(false);
            ActivityController<SyncIntroActivity> c = Robolectric.buildActivity(
                    SyncIntroActivity.class,
                    shadowOf(parent).getNextStartedActivityForResult().intent).setup();
            if (!fromServicesPage) {
                c.get().findViewById(R.id.next_button).performClick();
            }
            c.recreate();
            List<ServiceConnection> bound = shadowOf(mApp).getBoundServiceConnections();
            // Exactly one bound connection after recreation means the recreated screen took over
            // the running restore instead of starting another.
            assertEquals(1, bound.size());
            bound.get(0).onServiceDisconnected(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(c.get().isFinishing());
            List<Intent> started = shadowOf(mApp).getAllStartedServices();
            // In both cases the last service intent still enables backup after recreation.
            assertTrue(started.get(started.size() - 1).getBooleanExtra("BACKUP_ENABLE", false));
        }
    }

    /**
     * The authority is the failure message, so a failing assertion names the authority that was
     * left off.
     */
    private void assertAllSyncOn(String name) {
        for (String authority : AUTHORITIES) {
            assertTrue(authority, ContentResolver.getSyncAutomatically(
                    new Account(name, "com.google"), authority));
        }
    }

    private GoogleServicesActivity services(Intent intent) {
        return Robolectric.buildActivity(GoogleServicesActivity.class, intent).setup().get();
    }

    /**
     * Builds a parent AddAccountActivity from the given extras, has it launch the sync screen, and
     * returns that screen via Flow.next.
     */
    private SyncIntroActivity sync(Intent extras) {
        AddAccountActivity parent =
                Robolectric.buildActivity(AddAccountActivity.class, extras).setup().get();
        parent.launchSyncIntroActivity(false);
        return Flow.next(parent, SyncIntroActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
