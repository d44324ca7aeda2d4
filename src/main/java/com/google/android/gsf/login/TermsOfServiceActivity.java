/*
 * Shows the terms screen unless the session suppresses login terms; in that case it returns
 * RESULT_OK before any layout is set. The agree button is the default button and reaches start,
 * which records the three agreements in the shared session and finishes with RESULT_OK.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Shows the terms with their policy links. Agreeing records it in the session. When the caller
 * suppressed the terms, returns RESULT_OK at once.
 */
public class TermsOfServiceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Returning here keeps setContentView and the button wiring from running for a screen that
        // is already finishing.
        if (mSession.mSuppressLoginTos) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        setContentView(R.layout.terms_of_service_activity);
        TextView terms = (TextView) findViewById(R.id.terms_text);
        terms.setText(LinkSpan.linkify(this, R.string.create_terms));
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        setDefaultButton(findViewById(R.id.agree_button), true);
        setBackButton(findViewById(R.id.back_button));
    }

    @Override
    public void start() {
        mSession.mTermsOfServiceShown = true;
        mSession.mAgreedToPlayTos = true;
        mSession.mAgreedToChromeTosAndPrivacy = true;
        setResult(RESULT_OK);
        finish();
    }
}
