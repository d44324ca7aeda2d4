/*
 * Takes the first and last name for the new account and stores them in the session's user data
 * under the FIRST_NAME and LAST_NAME wire keys. The fields are filled from those same keys, so
 * coming back to the screen shows the earlier entry. Next is enabled only while both names are
 * non-empty. Next, or Enter in the last-name field, saves both names and returns RESULT_OK.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.android.gsf.loginservice.JsonKey;

/**
 * Asks for the first and last name of the new account and keeps them in the session's user data.
 */
public class NameActivity extends BaseActivity {
    private EditText mFirstName;
    private EditText mLastName;
    private View mNextButton;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.name_activity);
        mFirstName = (EditText) findViewById(R.id.first_name_edit);
        mLastName = (EditText) findViewById(R.id.last_name_edit);
        mNextButton = findViewById(R.id.next_button);
        // A missing key gives null, which setText shows as an empty field.
        mFirstName.setText(getUserData().get(JsonKey.FIRST_NAME.getWire()));
        mLastName.setText(getUserData().get(JsonKey.LAST_NAME.getWire()));
        mFirstName.addTextChangedListener(this);
        mLastName.addTextChangedListener(this);
        setDefaultButton(mNextButton, true);
        // Enter in the last-name field follows the same enabled rule as Next.
        setDefaultButton(mLastName, false);
        setBackButton(findViewById(R.id.back_button));
        updateWidgetState();
    }

    @Override
    public void updateWidgetState() {
        // Whitespace counts as text; only a zero-length field disables Next.
        mNextButton.setEnabled(!TextUtils.isEmpty(mFirstName.getText())
                && !TextUtils.isEmpty(mLastName.getText()));
    }

    @Override
    public void start() {
        // Overwrites any earlier values under the same keys.
        getUserData().put(JsonKey.FIRST_NAME.getWire(), mFirstName.getText().toString());
        getUserData().put(JsonKey.LAST_NAME.getWire(), mLastName.getText().toString());
        setResult(RESULT_OK);
        finish();
    }
}
