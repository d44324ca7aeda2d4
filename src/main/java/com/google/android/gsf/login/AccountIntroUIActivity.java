/*
 * Shows the account intro screen and turns the user's button choice into a result code for the
 * caller: 7 for skip, 8 to use an existing account, 9 to create one, and RESULT_CANCELED for back.
 * The layout, title, message and skip visibility come from the session's setup wizard flag and
 * account manager options. Learn More opens a separate screen and leaves this one open.
 */
package com.google.android.gsf.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Presents an account intro screen, and allows user to proceed to login
 */
public class AccountIntroUIActivity extends BaseActivity implements View.OnClickListener {

    private TextView mSupportingMessage;
    private ImageButton mLearnMoreButton;
    private Button mNextButton, mSkipButton, mCreateButton;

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
        setContentView(mSession.mSetupWizard
                ? R.layout.account_intro_activity : R.layout.account_intro_dialog);

        mSkipButton = (Button) findViewById(R.id.skip_button);
        mNextButton = (Button) findViewById(R.id.next_button);
        // Next, Learn More and Create get the listener only when the chosen layout contains them.
        if (mNextButton != null) {
            mNextButton.setOnClickListener(this);
        }
        mLearnMoreButton = (ImageButton) findViewById(R.id.learn_more_button);
        if (mLearnMoreButton != null) {
            mLearnMoreButton.setOnClickListener(this);
        }

        mCreateButton = (Button) findViewById(R.id.create_button);
        if (mCreateButton != null) {
            mCreateButton.setOnClickListener(this);
        }

        mTitle = (TextView) findViewById(R.id.title);

        Bundle options = mSession.mAccountManagerOptions;
        mSupportingMessage = (TextView) findViewById(R.id.supporting_message);
        if (mSupportingMessage != null) {
            // A caller-supplied introMessage replaces the default supporting text.
            if (options.containsKey("introMessage")) {
                Log.i("GLSActivity", "AccountSetupActivity: setting custom intro message");
                mSupportingMessage.setText(options.getCharSequence(
                        "introMessage"));
            } else {
                mSupportingMessage.setText(getString(R.string.account_intro_default_message));
            }
        }
        boolean allowSkip = mSession.mAccountManagerOptions.getBoolean("allowSkip", false);
        // customTitleGoogle takes priority over the recommended title, and if neither applies the
        // layout's own title stays; for example, allowSkip outside the setup wizard without
        // customTitleGoogle gives the recommended title.
        if (options.getBoolean("customTitleGoogle", false)) {
            Log.i("GLSActivity", "AccountSetupActivity: setting Required mode");
            mTitle.setText(getString(R.string.account_intro_required_title));
        } else if (allowSkip && !mSession.mSetupWizard) {
            Log.i("GLSActivity", "AccountSetupActivity: setting Recommended mode");
            mTitle.setText(getString(R.string.account_intro_recommended_title));
        }

        mSkipButton.setOnClickListener(this);
        // Skip is hidden unless allowSkip is set, so result 7 can come only when the caller allows
        // it.
        if (!allowSkip) {
            mSkipButton.setVisibility(View.GONE);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View v) {
        // Any view that is not Skip, Next or Learn More yields 9; only Create has this listener
        // besides those three.
        if (v == mSkipButton) {
            // Skip setup
            setResult(7);
        } else if (v == mNextButton) {
            // Use an existing account
            setResult(8);
        } else if (v == mLearnMoreButton) {
            Intent intent = new Intent(this, LearnMoreActivity.class);
            intent.putExtra("title_id", R.string.learn_more_account_intro_title);
            intent.putExtra("msg_id", R.string.learn_more_account_intro);
            startSessionActivity(intent);
            return;
        } else {
            // Create an account
            setResult(9);
        }
        finish();
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
