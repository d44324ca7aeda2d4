package com.google.android.gsf.login;

import android.accounts.Account;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.UserHandle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gsf.login.SyncSettingsFragment.SyncSettingsItem;

/**
 * Account-setup screen that applies the backup, restore and per-account sync choices, then
 * finishes with RESULT_OK. mState only moves forward: BEFORE_RESTORE, then RESTORING, then
 * POST_RESTORE.
 */
public class SyncIntroActivity extends BaseActivity {

    private static final String TAG = "GLSActivity";

    private static final String BUNDLE_ARG_STATE = "instance_state";
    private static final String BUNDLE_ARG_PERFORM_BACKUP = "perform_backup";

    private static final int STATE_BEFORE_RESTORE = 0;
    private static final int STATE_RESTORING = 1;
    private static final int STATE_POST_RESTORE = 2;

    private static final int EVENT_RESTORE_DONE = 0;

    private static final Intent RESTORE_INTENT =
            new Intent("android.intent.action.START_RESTORE")
                    .setPackage("com.google.android.backuptransport");

    private int mState;
    private boolean mPerformBackup;

    private TextView mPrimaryMessage;
    private View mNextButton;

    private CompoundButton mAgreeRestore;
    private CompoundButton mAgreeBackup;
    private ProgressBar mProgressBar;
    private View mTopDivider;

    private ListView mSyncSettings;

    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_RESTORE_DONE:
                    onRestoreDone();
                    break;
                default:
                    Log.e(TAG, "received unexpected message, ignoring: " + msg.what);
                    break;
            }
        }
    };

    public SyncIntroActivity() {
        super();
        mState = STATE_BEFORE_RESTORE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine whether we should allow restore feature.
        boolean firstAccount = isFirstAccount();
        boolean accountJustCreated = mSession.mIsNewAccount;
        // Restore is offered only in the setup wizard, when a backup package exists, and for an
        // account that already existed.
        boolean allowRestore = mSession.mSetupWizard && backupPackageExists()
                && !accountJustCreated;

        Log.i(TAG, "allowRestore = " + allowRestore
                + ", mSetupWizard = " + mSession.mSetupWizard
                + ", accountWasNewlyCreated = " + accountJustCreated
                + ", firstAccount = " + firstAccount
                + ", primaryUser = " + isPrimaryUser());

        // A secondary user's first account skips the screen. Every adapter gets auto-sync. Backup
        // is left alone because mPerformBackup is false and every backup call checks
        // isPrimaryUser.
        if (firstAccount && !isPrimaryUser()) {
            Log.d(TAG, "First account for secondary user; enabling sync; "
                    + "backup/restore not yet available");
            mPerformBackup = false;
            setupSyncEnableBackup();
            setResult(RESULT_OK);
            finish();
        } else {

            setContentView(R.layout.sync_intro_activity);

            // Initialize various views
            mPrimaryMessage = (TextView) findViewById(R.id.primary_message_label);
            mNextButton = findViewById(R.id.next_button);
            mAgreeBackup = (CompoundButton) findViewById(R.id.agree_backup);
            mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
            mTopDivider = findViewById(R.id.static_divider);
            mAgreeRestore = (CompoundButton) findViewById(R.id.agree_restore);
            mAgreeRestore.setVisibility(allowRestore ? View.VISIBLE : View.GONE);

            if (firstAccount && isPrimaryUser()) {
                // If this is the first account but this is not a secondary user make
                // the default choice for the user to opt in to backup. The user can
                // uncheck the box to opt out of backup.
                mAgreeBackup.setChecked(true);
                // Restore is checked by default only when it is offered. A hidden restore box
                // stays unchecked, so start() goes straight to sync setup.
                mAgreeRestore.setChecked(allowRestore);
                if (accountJustCreated) {
                    setTitle(R.string.sync_intro_activity_title_first_created_account);
                } else {
                    setTitle(R.string.sync_intro_activity_title_first_account);
                }
                if (!allowRestore) {
                    TextView backupConsentText = (TextView) findViewById(R.id.backup_consent_label);
                    backupConsentText.setText(R.string.backup_consent_message_no_restore);
                }
            } else {
                // If this is not the first account make the default choice for the user
                // to not opt into restoring from an existing backup.
                mAgreeRestore.setChecked(false);

                // There is no backup opt in text if this is not the first account.
                // Note: find returns non-null item even if it is set to gone.
                View backupOptInView = findViewById(R.id.bottom_scroll_view);
                if (backupOptInView != null) {
                    backupOptInView.setVisibility(View.GONE);
                    // With mAgreeBackup null, start() computes mPerformBackup as false, so a
                    // non-first account never turns backup on from this screen.
                    mAgreeBackup = null;
                }
            }

            // Show the list of sync options if this is not the first account.
            FragmentManager manager = getSupportFragmentManager();
            ListFragment frag = (ListFragment) manager.findFragmentById(R.id.sync_settings);
            mSyncSettings = frag.getListView();

            LinearLayout syncSettingsLayout = (LinearLayout) findViewById(R.id.sync_settings_layout);
            // The first account ignores this list because setupSyncEnableBackup turns on every
            // adapter. INVISIBLE keeps the list's space in the layout.
            syncSettingsLayout.setVisibility(firstAccount ? View.INVISIBLE : View.VISIBLE);
            setDefaultButton(mNextButton, true);

            // Restore the state of this activity if possible.
            if (savedInstanceState != null) {
                // A recreated activity that was mid-restore binds and starts the restore service
                // again. The earlier binding was released in onDestroy.
                mState = savedInstanceState.getInt(BUNDLE_ARG_STATE);
                mPerformBackup = savedInstanceState.getBoolean(BUNDLE_ARG_PERFORM_BACKUP);
                if (mState == STATE_RESTORING) {
                    performRestore();
                }
            }

            // When the Google Services page already collected the backup and restore choices, they
            // are applied without waiting for the user, once: a recreated screen keeps its state.
            if (mState == STATE_BEFORE_RESTORE && firstAccount && mSession.mShownGoogleServices) {
                // If we've completed the Google Services page...
                mPerformBackup = mSession.mPerformBackup;
                if (mSession.mPerformRestore) {
                    // We'll be restoring too.  When that's complete, we'll finish this Activity.
                    performRestore();
                } else {
                    // We'll skip over restore, but still perform backup and finish this Activity.
                    setupSyncEnableBackup();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_ARG_STATE, mState);
        outState.putBoolean(BUNDLE_ARG_PERFORM_BACKUP, mPerformBackup);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up incase we're torn down in the middle of a restore call.
        try {
            if (mState == STATE_RESTORING) {
                unbindService(mBackupServiceConnection);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Do nothing.  We don't want people backing out of this activity
        Log.i(TAG, "ignore back key");
    }

    @Override
    public void onScrolledToBottom() {
        super.onScrolledToBottom();
        // The next button is gone during a restore, so scroll events must not show it again.
        if (mState != STATE_RESTORING) {
            mNextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequiresScroll() {
        super.onRequiresScroll();
        if (mState != STATE_RESTORING) {
            mNextButton.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void start() {
        // This is read before the switch so every path sees the current backup choice. A removed
        // backup box counts as "no backup".
        mPerformBackup = mAgreeBackup != null && mAgreeBackup.isChecked();
        switch (mState) {
            case STATE_RESTORING:
            // Once a restore has started or finished, the next button only finishes. Sync and
            // backup are set up in onRestoreDone.
            case STATE_POST_RESTORE:
                // Restore has already been started or is done; just return the result.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                // Disable the check boxes since we are no longer potentially choosing restore/backup
                if (mAgreeBackup != null) mAgreeBackup.setEnabled(false);
                if (mAgreeRestore != null) mAgreeRestore.setEnabled(false);
                if (mAgreeRestore.isChecked()) {
                    performRestore();
                } else {
                    setupSyncEnableBackup();
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * mState is set to RESTORING before binding, so onDestroy and the scroll callbacks already see
     * the restore. If the bind fails or startService returns null, EVENT_RESTORE_DONE is posted,
     * so setup still finishes without a restore.
     */
    public void performRestore() {
        mState = STATE_RESTORING;
        showRestoringScreen();
        // Flags of 0 leave out BIND_AUTO_CREATE, so the bind alone does not create the service;
        // the startService call below launches it.
        if (!bindService(RESTORE_INTENT, mBackupServiceConnection, 0)) {
            Log.w(TAG, "Could not connect to restore service... skipping");
            mHandler.sendEmptyMessage(EVENT_RESTORE_DONE);
        } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Starting restore service");
            }
            ComponentName component = startService(RESTORE_INTENT);
            if (component == null) {
                mHandler.sendEmptyMessage(EVENT_RESTORE_DONE);
            }
        }
    }

    /**
     * Sets up Sync. If this is the first account we default all of the
     * sync options to on and enable backup. If this is not the first account
     * then the current sync options are used.
     */
    public void setupSyncEnableBackup() {
        Account account = new Account(mSession.mUsername.toLowerCase(), "com.google");

        boolean firstAccount = isFirstAccount();
        if (firstAccount) {
            // For the first account every sync adapter on the device is turned on, without
            // filtering by account type.
            SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
            for (SyncAdapterType syncAdapterType : syncAdapterTypes) {
                ContentResolver.setSyncAutomatically(account, syncAdapterType.authority, true);
            }
            // Test hook counts the authorities turned on. Five adapters give 5 here; below it is
            // only the checked rows.
            sTestHooks.mSyncEnabledCount = syncAdapterTypes.length;
            if (isPrimaryUser()) {
                setBackupAccount(this, account);
            }
        } else {
            // Later accounts use the rows in SyncSettingsFragment's list by position. Unchecked
            // rows turn auto-sync off explicitly.
            int count = mSyncSettings.getCount();
            int enabledCnt = 0;
            for (int i = 0; i < count; i++) {
                SyncSettingsItem item = (SyncSettingsItem) mSyncSettings.getItemAtPosition(i);
                String authority = item.getSyncAdapterType().authority;
                boolean syncAutomatically = mSyncSettings.isItemChecked(i);
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Setting auto sync for account=" + account.name + " authority=" +
                            authority);
                }
                ContentResolver.setSyncAutomatically(account, authority, syncAutomatically);

                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Requesting sync for account=" + account.name + " authority=" +
                            authority);
                }
                if (syncAutomatically) enabledCnt++;
            }
            sTestHooks.mSyncEnabledCount = enabledCnt;
        }

        // Calling requestSync to sync all modified data. This sync request needs
        // to be performed regardless of whether auto sync is initially turned on or off.
        Bundle extras = new Bundle();
        // These four authorities get an expedited sync whether or not auto-sync is on for them.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, "com.google.android.apps.magazines", extras);
        ContentResolver.requestSync(account, "com.google.android.apps.books", extras);
        ContentResolver.requestSync(account, "com.google.android.videos.sync", extras);
        ContentResolver.requestSync(account, "com.google.android.music.MusicContent", extras);

        // Backup changes apply only to the primary user. A later account with backup unchecked
        // keeps the existing backup setting.
        if (isPrimaryUser()) {
            if (mPerformBackup) {
                sTestHooks.mBackupUserSet = mSession.mUsername;
                enableBackup(this, true);
            } else if (firstAccount) {
                // If this is the first account make sure backup is turned off
                enableBackup(this, false);
            }
        }
    }

    /**
     * Hands the account and current user to the backup transport package. Returns true once
     * startService returns without ActivityNotFoundException; it does not wait for the service.
     */
    public boolean setBackupAccount(Context context, Account account) {
        Intent intent = new Intent("com.google.android.backup.SetBackupAccount");
        intent.putExtra("backupAccount", account);
        UserHandle user = Process.myUserHandle();
        intent.putExtra("backupUserHandle", user);
        intent.setPackage("com.google.android.backuptransport");
        boolean success = false;
        try {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "setting backup account with intent: " + intent
                        + " and extras: " + intent.getExtras());
            }
            context.startService(intent);
            success = true;
        } catch (ActivityNotFoundException anfe) {
           log("Could not enable backup " + anfe);
        }
        return success;
    }

    /**
     * Sends an intent to enable or disable backup.
     */
    protected static boolean enableBackup(Context context, boolean enable) {
        Intent intent = new Intent("com.google.android.backup.BackupEnabler");
        intent.putExtra("BACKUP_ENABLE", enable);
        intent.setPackage("com.google.android.backuptransport");
        try {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "enabling backup with intent: " + intent + " and extras: "
                        + intent.getExtras());
            }
            context.startService(intent);
        } catch (SecurityException se) {
            Log.w(TAG, "Could not enable backup " + se);
            return false;
        } catch (ActivityNotFoundException anfe) {
            Log.w(TAG, "Could not enable backup " + anfe);
            return false;
        }
        return enable;
    }

    /**
     * Waits for a restore to be finished.
     */
    private final ServiceConnection mBackupServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Waiting for restore to finish");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Restore Finished");
            }
            try {
                unbindService(this);
            } catch (Exception ex) {
            }
            // This only posts the event, so onRestoreDone runs later on the main thread. mState
            // stays RESTORING until then.
            mHandler.sendEmptyMessage(EVENT_RESTORE_DONE);
        }
    };

    /**
      * Called from within the message queue after onServiceDisconnected has been called.
      * This; if necessary, sets up sync and backup and returns the activity result.
      */
    private void onRestoreDone() {
        // POST_RESTORE makes a later next press just finish instead of starting another restore.
        mState = STATE_POST_RESTORE;
        setupSyncEnableBackup();
        setResult(RESULT_OK);
        finish();
    }

    private void showRestoringScreen() {
        mNextButton.setVisibility(View.GONE);
        setTitle(R.string.restoring_title);
        // The progress bar and divider are only toggled when both exist in the inflated layout.
        if (mProgressBar != null && mTopDivider != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mTopDivider.setVisibility(View.GONE);
        }

        mPrimaryMessage.setText(getString(R.string.restoring_message));
        mPrimaryMessage.setVisibility(View.VISIBLE);

        View syncSettingsLayout = findViewById(R.id.sync_settings_layout);
        syncSettingsLayout.setVisibility(View.GONE);

        // Note: find returns non-null item even if it is set to gone.
        View backupOptInView = findViewById(R.id.bottom_scroll_view);
        if (backupOptInView != null) {
            backupOptInView.setVisibility(View.GONE);
        }
    }
}
