/*
 * Signs in an existing account. The name field is prefilled from the session, or from the
 * provisioned email, and a plain name gets the allowed domain appended when the session restricts
 * domains. Both fields notify updateWidgetState, which enables Next only for a valid name and a
 * non-empty password. start rejects a name outside the allowed domain. Otherwise it stores the
 * lowercased name and the password, and, unless the terms were suppressed, records the agreements
 * that the shown sign-in terms imply.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gsf.loginservice.RequestKey;

/**
 * Asks for the account name and password, with the sign-in terms; signing in agrees to them.
 */
public class UsernamePasswordActivity extends BaseActivity {

    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private View mNextButton;
    /** The only domain allowed, or null. */
    private String mDomain;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.username_password_activity);
        // Only the first allowed domain is used, both to complete plain names and to check the
        // final name.
        if (mSession.mAllowedDomains != null) {
            mDomain = mSession.mAllowedDomains.get(0);
        }
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mNextButton = findViewById(R.id.next_button);
        mUsernameEdit.setText(mSession.mUsername != null
                ? mSession.mUsername : mSession.mProvisionedEmail);
        mUsernameEdit.addTextChangedListener(this);
        mPasswordEdit.addTextChangedListener(this);
        setDefaultButton(mNextButton, true);
        setDefaultButton(mPasswordEdit, false);
        setBackButton(findViewById(R.id.back_button));

        TextView terms = (TextView) findViewById(R.id.signin_terms);
        if (mSession.mSuppressLoginTos) {
            terms.setVisibility(View.GONE);
        } else {
            terms.setText(LinkSpan.linkify(this, R.string.signin_terms));
            terms.setMovementMethod(LinkMovementMethod.getInstance());
        }
        updateWidgetState();
    }

    /** The typed name, with the allowed domain added to a plain name. */
    private String getUsername() {
        String name = mUsernameEdit.getText().toString().trim();
        if (mDomain != null && name.length() > 0 && name.indexOf('@') < 0) {
            name = name + "@" + mDomain;
        }
        return name;
    }

    @Override
    public void updateWidgetState() {
        mNextButton.setEnabled(isUsernameValid(getUsername()) && mPasswordEdit.length() > 0);
    }

    @Override
    public void start() {
        String username = getUsername();
        if (mDomain != null && !username.toLowerCase().endsWith("@" + mDomain.toLowerCase())) {
            mUsernameEdit.setError(getString(R.string.signin_wrong_domain, mDomain));
            return;
        }
        // The account is added, replied and synced under the lowercased name.
        mSession.mUsername = username.toLowerCase();
        // Stored under the same wire key that GLSHelper.blockingCreateAccount reads the password
        // from.
        getUserData().put(RequestKey.PASSWORD.getWire(), mPasswordEdit.getText().toString());
        if (!mSession.mSuppressLoginTos) {
            mSession.mTermsOfServiceShown = true;
            mSession.mAgreedToPlayTos = true;
            mSession.mAgreedToChromeTosAndPrivacy = true;
        }
        setResult(RESULT_OK);
        finish();
    }
}
