/*
 * Background task that fetches the countries offered for account recovery and returns them with
 * the default country and the allowed recovery option. getIntent checks and packs the account name
 * and the calling app description. onCreate reads them back from the intent, or from saved state
 * after recreation, and onSaveInstanceState writes them again. start runs the blocking lookup on a
 * CancelableCallbackThread and fills a message obtained with what 9 from mHandler. On success the
 * message carries a result intent under "intent"; on error it carries a network error status.
 */
package com.google.android.gsf.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.Country;
import com.google.android.gms.auth.firstparty.dataservice.AccountRecoveryData;
import com.google.android.gms.auth.firstparty.shared.AppDescription;
import com.google.android.gsf.loginservice.RequestKey;
import com.google.android.gsf.loginservice.StatusHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCountryListTask extends BackgroundTask {
    private static final String LOG_PREFIX = "[" + GetCountryListTask.class
            .getSimpleName() + "]";

    /**
     * The wire name of RequestKey.EMAIL serves as the key for the account name, both in the launch
     * extras and in the saved state.
     */
    private static final String EXTRA_ACCOUNT_NAME =
            RequestKey.EMAIL.getWire();

    private String mAccountName;
    private AppDescription mCallingAppDescription;

    /**
     * @return an intent that starts this task for the given account.
     */
    public static Intent getIntent(Context context, String username,
            AppDescription callingAppDescription) {
        // Both arguments are required: a null description, or a null or empty username, throws
        // IllegalArgumentException before any intent is built.
        if (callingAppDescription == null) {
            throw new IllegalArgumentException(LOG_PREFIX + " callingAppDescription cannot be null");
        }

        if (TextUtils.isEmpty(username)) {
            throw new IllegalArgumentException(LOG_PREFIX + " accountName cannot be null");
        }

        final Intent intent = new Intent(context, GetCountryListTask.class);
        intent.putExtra(EXTRA_ACCOUNT_NAME, username);
        intent.putExtra("callingAppDescription", callingAppDescription);
        return intent;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setTitle(R.string.recovery_wait_title);
        // The cancel button is hidden and the message is cleared, so only the waiting title shows
        // while the lookup runs.
        mCancelButton.setVisibility(View.INVISIBLE);
        setMessage("");

        Bundle bundle;
        // Saved state takes precedence over the launch extras after recreation. If neither exists,
        // an empty bundle is used and both fields end up null.
        if (icicle == null) {
            bundle = getIntent().getExtras();
        } else {
            bundle = icicle;
        }

        if (bundle == null) {
            bundle = new Bundle();
        }

        mAccountName = bundle.getString(EXTRA_ACCOUNT_NAME);
        Log.v("GLSActivity", LOG_PREFIX + " onCreate - mAccountName = " + mAccountName);

        mCallingAppDescription = bundle.getParcelable("callingAppDescription");
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putString(EXTRA_ACCOUNT_NAME, mAccountName);
        icicle.putParcelable("callingAppDescription", mCallingAppDescription);
    }

    @Override
    public void start() {
        super.start();

        if (LOCAL_LOGV) {
            Log.v("GLSActivity", "Looking up country list...");
        }

        // The result message is obtained before the thread starts and handed to it. The background
        // code fills in the status and the result intent.
        final Message resultMessage = mHandler.obtainMessage(9);
        mTaskThread = new CancelableCallbackThread(resultMessage) {
            @Override
            protected void runInBackground() {
                AccountRecoveryData res = mGlsHelper.blockingRecoveryCountryInfo();
                // On a lookup error, the task waits through ensureDelay(1000L) and then reports a
                // network error, with no result intent.
                if (res.error != null) {
                    ensureDelay(1000L);
                    StatusHelper.NETWORK_ERROR.toMessage(resultMessage);
                } else {
                    // Each country becomes one JSON object with "r_country_code" and
                    // "r_country_name". putOpt leaves out a key whose value is null, and an entry
                    // that throws is logged and skipped. For example, two countries give a
                    // two-element array string.
                    JSONArray countryJsonArray = new JSONArray();
                    for (Country country : res.countries) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.putOpt("r_country_code", country.mCode);
                            jsonObject.putOpt("r_country_name", country.mName);
                            countryJsonArray.put(jsonObject);
                        } catch (JSONException e) {
                            Log.w("GLSActivity", "Unexpected JSONException when creating country"
                                    + " JSONArray.", e);
                        }
                    }
                    Intent result = new Intent();
                    // The caller reads "r_country_list" and "r_country" from these extras. The
                    // list is sent as a JSON string, not as parcelled objects.
                    result.putExtra("r_detail", res.allowedRecoveryOption);
                    result.putExtra("r_country_list", countryJsonArray.toString());
                    result.putExtra("r_country", res.defaultCountryCode);
                    resultMessage.getData().putParcelable("intent", result);
                    StatusHelper.SUCCESS.toMessage(resultMessage);
                    // The delay is applied only when the task has not been cancelled, so a
                    // cancelled lookup completes without waiting.
                    if (!mIsCanceled.get()) {
                        ensureDelay(1000L);
                    }
                }
            }
        };
        mTaskThread.start();
    }
}
