/*
 * Polls on the main thread. onCreate posts the check at once, and each run that finds no device
 * country reposts itself one second later. The loop ends when the country appears, which gives
 * RESULT_OK, or when the activity is finishing.
 */
package com.google.android.gsf.login;

import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gsf.Gservices;

/**
 * Waits until the device has checked in (Gservices knows its country); Cancel gives up.
 */
public class WaitForDeviceCountryActivity extends BaseActivity {

    private final Handler mHandler = new Handler();

    private final Runnable mPoll = new Runnable() {
        public void run() {
            // Cancel finishes the activity through the back button, and this check is what ends
            // the repost loop afterwards.
            if (isFinishing()) {
                return;
            }
            if (haveCheckin(getContentResolver())) {
                setResult(RESULT_OK);
                finish();
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /** True once the device's country is known. */
    public static boolean haveCheckin(ContentResolver cr) {
        // TextUtils.isEmpty treats both a null and an empty value as not checked in.
        return !TextUtils.isEmpty(Gservices.getString(cr, "device_country"));
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.wait_for_device_country_activity);
        setBackButton(findViewById(R.id.cancel_button));
        mHandler.post(mPoll);
    }
}
