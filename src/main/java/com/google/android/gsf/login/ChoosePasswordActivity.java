/*
 * Takes the new account's password twice and stores it in the session's user data under the
 * PASSWORD request key. Next is enabled only while both fields are non-empty. A mismatch is shown
 * as an error on the confirm field and the screen stays open. A match stores the password and
 * returns RESULT_OK.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.android.gsf.loginservice.RequestKey;

/**
 * Asks for the new account's password twice and keeps it in the session's user data.
 */
public class ChoosePasswordActivity extends BaseActivity {
    private EditText mPassword;
    private EditText mConfirm;
    private View mNextButton;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.choose_password_activity);
        mPassword = (EditText) findViewById(R.id.password_edit);
        mConfirm = (EditText) findViewById(R.id.password_confirm_edit);
        mNextButton = findViewById(R.id.next_button);
        // Both fields report edits to this activity, whose afterTextChanged calls
        // updateWidgetState.
        mPassword.addTextChangedListener(this);
        mConfirm.addTextChangedListener(this);
        setDefaultButton(mNextButton, true);
        // Enter in the confirm field acts like Next, but only while both fields are filled.
        setDefaultButton(mConfirm, false);
        setBackButton(findViewById(R.id.back_button));
        updateWidgetState();
    }

    @Override
    public void updateWidgetState() {
        // Only emptiness is checked here; the two values are compared in start().
        mNextButton.setEnabled(!TextUtils.isEmpty(mPassword.getText())
                && !TextUtils.isEmpty(mConfirm.getText()));
    }

    @Override
    public void start() {
        String password = mPassword.getText().toString();
        // The comparison is exact and case-sensitive; for example "abc" against "abC" is a
        // mismatch.
        if (!password.equals(mConfirm.getText().toString())) {
            mConfirm.setError(getString(R.string.create_password_mismatch));
            return;
        }
        // Stored under the key's wire name so it travels with the rest of the user data.
        getUserData().put(RequestKey.PASSWORD.getWire(), password);
        setResult(RESULT_OK);
        finish();
    }
}
