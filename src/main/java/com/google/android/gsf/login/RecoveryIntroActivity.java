/*
 * A Yes/No screen about adding recovery information. Yes (the default button) returns RESULT_OK
 * and No returns result code 2. Back leaves through onBackPressed.
 */
package com.google.android.gsf.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Asks whether to add recovery information: Yes returns RESULT_OK, No returns 2.
 */
public class RecoveryIntroActivity extends BaseActivity {

    public static Intent getIntent(Context context) {
        return new Intent(context, RecoveryIntroActivity.class);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.recovery_intro_activity);
        // Yes is wired as the default button, so it runs start(); there is no text field for
        // Enter.
        setDefaultButton(findViewById(R.id.yes_button), true);
        findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Code 2 lets the caller tell No apart from RESULT_OK and from a back press, which
                // is RESULT_CANCELED.
                setResult(2);
                finish();
            }
        });
        setBackButton(findViewById(R.id.back_button));
    }

    @Override
    public void start() {
        // No data is returned; the caller acts only on the code.
        setResult(RESULT_OK);
        finish();
    }
}
