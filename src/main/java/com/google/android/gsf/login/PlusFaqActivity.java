/*
 * A static text page with a Back button.
 */
package com.google.android.gsf.login;

import android.os.Bundle;

/**
 * A page of text about Google+.
 */
public class PlusFaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.plus_faq_activity);
        setBackButton(findViewById(R.id.back_button));
    }
}
