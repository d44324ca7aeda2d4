/*
 * Shows the captcha image from the session and returns the typed answer. The image bytes are taken
 * from mSession.mCaptchaData when present, otherwise from the inherited mCaptchaData. Next or
 * Enter stores the answer in mSession.mCaptchaAnswer and returns RESULT_OK.
 */
package com.google.android.gsf.login;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Shows the captcha image and takes the typed answer for the next sign-in.
 */
public class CaptchaActivity extends BaseActivity {

    private EditText mAnswerEdit;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.captcha_activity);
        // The session's bytes take precedence; the inherited field is used only when the session
        // has none.
        byte[] data = mSession.mCaptchaData != null ? mSession.mCaptchaData : mCaptchaData;
        // With no data the image view is left empty, but an answer can still be typed.
        if (data != null) {
            ((ImageView) findViewById(R.id.captcha_image))
                    .setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        }
        mAnswerEdit = (EditText) findViewById(R.id.captcha_answer_edit);
        setDefaultButton(findViewById(R.id.next_button), true);
        // Enter in the answer field acts only while Next is enabled. This screen never overrides
        // updateWidgetState, so Next stays in its default state.
        setDefaultButton(mAnswerEdit, false);
        setBackButton(findViewById(R.id.back_button));
    }

    @Override
    public void start() {
        // An empty answer is stored as "" and still returns RESULT_OK.
        mSession.mCaptchaAnswer = mAnswerEdit.getText().toString();
        setResult(RESULT_OK);
        finish();
    }
}
