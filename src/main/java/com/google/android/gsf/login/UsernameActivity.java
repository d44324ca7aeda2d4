/*
 * Collects the new account's address. toAddress normalizes the typed text in two places: when Next
 * is enabled on every text change, and for the value start stores in the session's mUsername.
 * Because both use it, the name that was checked and the name that is stored always agree.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the address of the new account. A plain name becomes a gmail.com address.
 */
public class UsernameActivity extends BaseActivity {
    private EditText mUsernameEdit;
    private View mNextButton;

    /** The lowercased address for what was typed: "Name" gives "name@gmail.com". */
    static String toAddress(EditText edit) {
        String name = edit.getText().toString().trim().toLowerCase();
        return name.indexOf('@') < 0 ? name + "@gmail.com" : name;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.username_activity);
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mNextButton = findViewById(R.id.next_button);
        // Prefills from the session, so a return to this screen shows the name chosen earlier.
        mUsernameEdit.setText(mSession.mUsername);
        mUsernameEdit.addTextChangedListener(this);
        setDefaultButton(mNextButton, true);
        setDefaultButton(mUsernameEdit, false);
        setBackButton(findViewById(R.id.back_button));
        updateWidgetState();
    }

    @Override
    public void updateWidgetState() {
        mNextButton.setEnabled(isUsernameValid(toAddress(mUsernameEdit)));
    }

    @Override
    public void start() {
        mSession.mUsername = toAddress(mUsernameEdit);
        setResult(RESULT_OK);
        finish();
    }
}
