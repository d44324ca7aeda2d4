/*
 * Asks whether to join Google+. Join or Not now stores the answer in
 * mSession.mUserSelectedGooglePlus and returns RESULT_OK. Learn more opens the FAQ page and leaves
 * this screen open.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Asks whether to join Google+; the answer goes into the session.
 */
public class PlusQueryActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.plus_query_activity);
        // The back key here follows the caller's "noBack" extra.
        overrideAllowBackHardkey();
        findViewById(R.id.plus_join_button).setOnClickListener(this);
        findViewById(R.id.plus_not_now_button).setOnClickListener(this);
        findViewById(R.id.plus_learn_more_button).setOnClickListener(this);
    }

    public void onClick(View v) {
        // The FAQ is started through startSessionActivity, and no answer is recorded.
        if (v.getId() == R.id.plus_learn_more_button) {
            startSessionActivity(new Intent(this, PlusFaqActivity.class));
            return;
        }
        // Any other button click stores false, so only Join selects Google+.
        mSession.mUserSelectedGooglePlus = v.getId() == R.id.plus_join_button;
        setResult(RESULT_OK);
        finish();
    }
}
