/*
 * Shows the setup wizard's yes/no question before the account intro and returns 8 for yes (use an
 * existing account), 9 for no (create one), or RESULT_CANCELED for back. When the account manager
 * options allow skipping, no opens AccountIntroUIActivity instead and forwards its result.
 */
package com.google.android.gsf.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Presents an account intro screen, and allows user to proceed to login
 */
public class AccountPreIntroUIActivity extends BaseActivity implements View.OnClickListener {
    private Button mYesButton;
    private Button mNoButton;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        initView();
        overrideAllowBackHardkey();
    }

    @Override
    protected boolean disableBackKey() {
        return false;
    }

    private void initView() {
        setContentView(R.layout.account_pre_intro_activity);
        mYesButton = (Button) findViewById(R.id.yes_button);
        mYesButton.setOnClickListener(this);
        mNoButton = (Button) findViewById(R.id.no_button);
        mNoButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View v) {
        if (v == mYesButton) {
            // Use an existing account
            setResult(8);
            finish();
        } else if (v == mNoButton) {
            // With allowSkip the full intro offers skip, next and create, so the choice is handed
            // to it instead of assuming create.
            if (mSession.mAccountManagerOptions.getBoolean("allowSkip", false)) {
                // Launch the account intro activity with skip option
                startSessionActivityForResult(new Intent(this, AccountIntroUIActivity.class),
                        1036);
            } else {
                // Continue with creating an account
                setResult(9);
                finish();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1036:
                // A cancel from the nested intro leaves this screen open so the user can answer
                // again; any other code is passed through unchanged.
                if (resultCode != Activity.RESULT_CANCELED) {
                    setResult(resultCode);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
