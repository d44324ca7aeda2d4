/*
 * Shows a setup screen that offers up to three opt-ins: backup, restore and play email. The
 * intent's extras decide both which options appear and their starting values. Checkbox changes
 * update the agreement flags, and leaving the screen returns them to the caller as a result
 * intent. The order is fixed: onCreate reads the extras, initViews builds the UI from the
 * resulting show flags, and onCheckedChanged then edits the flags. Both start and back end with
 * getResultData, which echoes back only the keys that were offered.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class GoogleServicesActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private CheckBox mBackupRestoreCheckBox;
    private CheckBox mPlayEmailCheckBox;

    /**
     * The show flags record which extras were present in the launching intent, and they stay fixed
     * for the life of the activity.
     */
    private boolean mShowBackup;
    private boolean mShowRestore;
    private boolean mShowPlayEmail;

    private boolean mNoBack;

    /** Whether the user agreed to backup their data to the cloud. */
    private boolean mAgreeBackup;
    /** Whether the user agreed restore personal data from the cloud. */
    private boolean mAgreeRestore;
    /** Whether the user agreed to send / receive emails for their messages on Google Play. */
    private boolean mAgreePlayEmail;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        mShowBackup = intent.hasExtra("agreeBackup");
        mShowRestore = intent.hasExtra("agreeRestore");
        mShowPlayEmail = intent.hasExtra("agreePlayEmail");

        // The default passed here is the matching show flag, and that flag is false exactly when
        // the extra is absent. So an absent key starts as false and a present key starts with its
        // own value.
        setBackup(intent.getBooleanExtra("agreeBackup", mShowBackup));
        setRestore(intent.getBooleanExtra("agreeRestore", mShowRestore));
        setPlayEmail(intent.getBooleanExtra("agreePlayEmail", mShowPlayEmail));

        mNoBack = intent.getBooleanExtra("noBack", false);
        initViews();
    }

    protected void initViews() {
        setContentView(R.layout.google_services_activity);
        View nextButton = findViewById(R.id.next_button);
        View backButton = findViewById(R.id.back_button);

        setDefaultButton(nextButton, true);
        if (mNoBack) {
            backButton.setVisibility(View.GONE);
        } else {
            setBackButton(backButton);
        }

        if (mShowBackup) {
            // Each checkbox is looked up only when its section is shown; otherwise its field stays
            // null, and the reference comparison in onCheckedChanged never matches it.
            mBackupRestoreCheckBox = (CheckBox) findViewById(R.id.agree_backup_restore);
            mBackupRestoreCheckBox.setChecked(mAgreeBackup);
            mBackupRestoreCheckBox.setOnCheckedChangeListener(this);
            // Change the UI to remove the 'automatically restore' text.
            if (!mShowRestore) {
                TextView backupRestoreText = (TextView) findViewById(R.id.agree_backup_restore_text);
                backupRestoreText.setText(R.string.setup_wizard_services_backup);
            }
        } else {
            findViewById(R.id.backup_restore_section).setVisibility(View.GONE);
        }
        if (mShowPlayEmail) {
            mPlayEmailCheckBox = (CheckBox) findViewById(R.id.google_play_opt_in);
            mPlayEmailCheckBox.setChecked(mAgreePlayEmail);
            mPlayEmailCheckBox.setOnCheckedChangeListener(this);
        } else {
            findViewById(R.id.communication_section).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // With noBack set, the back key does nothing at all: no result is set and the activity
        // stays open.
        if (!mNoBack) {
            setResult(RESULT_CANCELED, getResultData());
            super.onBackPressed();
        }
    }

    @Override
    public void start() {
        super.start();
        // The result must be set before finish so the caller receives the agreement extras with
        // RESULT_OK.
        setResult(RESULT_OK, getResultData());
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mBackupRestoreCheckBox == buttonView) {
            setBackup(isChecked);
            // One checkbox drives both backup and restore. Restore follows it only when restore
            // was offered; otherwise mAgreeRestore keeps its starting value, which is false
            // because the extra was absent.
            if (mShowRestore) {
                setRestore(isChecked);
            }
        } else if (mPlayEmailCheckBox == buttonView) {
            setPlayEmail(isChecked);
        }
    }

    private void setBackup(final boolean backup) {
        mAgreeBackup = backup;
    }

    private void setRestore(final boolean restore) {
        mAgreeRestore = restore;
    }

    private void setPlayEmail(final boolean play) {
        mAgreePlayEmail = play;
    }

    private Intent getResultData() {
        final Intent data = new Intent();
        // Example: an intent carrying only agreeBackup=true returns only agreeBackup, with
        // whatever value the checkbox last set.
        if (mShowBackup) {
            data.putExtra("agreeBackup", mAgreeBackup);
        }
        if (mShowRestore) {
            data.putExtra("agreeRestore", mAgreeRestore);
        }
        if (mShowPlayEmail) {
            data.putExtra("agreePlayEmail", mAgreePlayEmail);
        }
        return data;
    }
}
