/*
 * Tells the user there is no network. Next returns RESULT_OK once hasNetworkConnection() reports a
 * connection, and otherwise changes the message and stays.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Says the device has no network connection; Next goes on once it has one.
 */
public class SetupWirelessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.setup_wireless_activity);
        setDefaultButton(findViewById(R.id.next_button), true);
        setBackButton(findViewById(R.id.back_button));
    }

    @Override
    public void start() {
        // Checked at each press; the screen does not watch for the connection on its own.
        if (hasNetworkConnection()) {
            setResult(RESULT_OK);
            finish();
        } else {
            ((TextView) findViewById(R.id.message)).setText(R.string.signin_wireless_still_none);
        }
    }
}
