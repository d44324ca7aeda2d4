/*
 * The recovery-data form: secondary e-mail, phone number and a country picked from a list. A
 * caller builds the starting intent with IntentBuilder, which takes the username, prefill values
 * and a JSON country list. onCreate parses that list into two parallel lists: codes in
 * mCountryCodes and display names for the spinner. start() returns the three values under the same
 * extra names used for prefilling, so a result can be fed back into a new builder.
 */
package com.google.android.gsf.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The recovery form: secondary e-mail, phone number and its country. Returns them as the extras
 * r_secondaryEmail, r_phone_number and r_country.
 */
public class RecoveryDataActivity extends BaseActivity {
    private EditText mSecondaryEmail;
    private EditText mPhoneNumber;
    private Spinner mCountrySpinner;
    private View mNextButton;
    /**
     * Codes in spinner order; position i in the spinner maps to mCountryCodes.get(i).
     */
    private final ArrayList<String> mCountryCodes = new ArrayList<String>();

    /** Builds the intent that starts the form for an account, prefilled with the given values. */
    public static class IntentBuilder {
        /**
         * Each setter writes one extra onto this one intent, so calling a setter again replaces
         * the earlier value.
         */
        private final Intent mIntent;

        /**
         * The "username" extra is shown in the form's message; it is not returned.
         */
        IntentBuilder(Context context, String username) {
            mIntent = new Intent(context, RecoveryDataActivity.class).putExtra("username", username);
        }

        public void setCountry(String country) {
            mIntent.putExtra("r_country", country);
        }

        /** A JSON array of {"r_country_code", "r_country_name"} objects. */
        public void setCountryListJson(String json) {
            mIntent.putExtra("r_country_list", json);
        }

        public void setSecondaryEmail(String email) {
            mIntent.putExtra("r_secondaryEmail", email);
        }

        public void setPhoneNumber(String number) {
            mIntent.putExtra("r_phone_number", number);
        }

        public Intent getIntent() {
            return mIntent;
        }
    }

    /**
     * The only public way to get a builder, since its constructor is package-private.
     */
    public static IntentBuilder getIntentBuilder(Context context, String username) {
        return new IntentBuilder(context, username);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.recovery_data_activity);
        // Prefill values and the country list come only from the intent; nothing is read from the
        // session here.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.message)).setText(
                getString(R.string.create_recovery_data_msg, intent.getStringExtra("username")));
        mSecondaryEmail = (EditText) findViewById(R.id.secondary_email_edit);
        mPhoneNumber = (EditText) findViewById(R.id.phone_edit);
        mCountrySpinner = (Spinner) findViewById(R.id.country_spinner);
        mNextButton = findViewById(R.id.next_button);
        mSecondaryEmail.setText(intent.getStringExtra("r_secondaryEmail"));
        mPhoneNumber.setText(intent.getStringExtra("r_phone_number"));

        // Display names, added in the same order as mCountryCodes so positions line up.
        ArrayList<String> names = new ArrayList<String>();
        try {
            JSONArray countries = new JSONArray(intent.getStringExtra("r_country_list"));
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                // A missing code throws before either list grows, so the two lists stay the same
                // length.
                String code = country.getString("r_country_code");
                mCountryCodes.add(code);
                // An entry without a name shows its code; for example {"r_country_code":"CH"}
                // shows "CH".
                names.add(country.optString("r_country_name", code));
            }
        } catch (JSONException e) {
            // Entries parsed before the failure are kept, and the rest are dropped.
            Log.w("GLSActivity", "Bad country list", e);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountrySpinner.setAdapter(adapter);
        // A null or unknown country gives -1, which leaves the spinner on its first item.
        int selected = mCountryCodes.indexOf(intent.getStringExtra("r_country"));
        if (selected >= 0) {
            mCountrySpinner.setSelection(selected);
        }

        // Only the e-mail field is watched; the phone number is never validated.
        mSecondaryEmail.addTextChangedListener(this);
        setDefaultButton(mNextButton, true);
        setBackButton(findViewById(R.id.back_button));
        updateWidgetState();
    }

    @Override
    public void updateWidgetState() {
        String email = mSecondaryEmail.getText().toString();
        // An empty e-mail is allowed; any other text must be a full address. For example "bob@"
        // disables Next.
        mNextButton.setEnabled(TextUtils.isEmpty(email) || isUsernameValid(email));
    }

    @Override
    public void start() {
        Intent result = new Intent();
        result.putExtra("r_secondaryEmail", mSecondaryEmail.getText().toString());
        result.putExtra("r_phone_number", mPhoneNumber.getText().toString());
        result.putExtra("r_country",
                mCountryCodes.get(mCountrySpinner.getSelectedItemPosition()));
        setResult(RESULT_OK, result);
        finish();
    }
}
