/*
 * Shows the problem found with the user's Google+ name, based on the status stored in
 * mSession.mError. For GPLUS_INTERSTITIAL the user may keep the name, but Next stays disabled
 * until the review checkbox is ticked. For the other name errors the checkbox is hidden, a
 * matching description is shown, and Next turns Google+ off in the session. Back always returns
 * RESULT_CANCELED and Next always returns RESULT_OK.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.auth.firstparty.shared.Status;
import com.google.android.gsf.loginservice.JsonKey;

public class BadNameActivity
        extends BaseActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button mBackButton;
    private Button mNextButton;
    private CheckBox mAgreeToReview;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.bad_name_activity);
        initViews();
    }

    private void initViews() {
        // Initialize the next and back buttons.
        mNextButton = (Button)findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
        mBackButton = (Button)findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);

        // Initialize the checkbox asking the user to agree to have their name reviewed.
        mAgreeToReview = (CheckBox)findViewById(R.id.bad_name_agree);

        // Initialize the user's display name.
        TextView name = (TextView)findViewById(R.id.name);
        // The same format string receives the two name parts in swapped order, so the locale
        // decides which part appears first.
        if (shouldDisplayLastNameFirst()) {
            name.setText(getString(R.string.bad_name_display,
                    getUserData().get(JsonKey.LAST_NAME.getWire()),
                    getUserData().get(JsonKey.FIRST_NAME.getWire())));
        } else {
            name.setText(getString(R.string.bad_name_display,
                    getUserData().get(JsonKey.FIRST_NAME.getWire()),
                    getUserData().get(JsonKey.LAST_NAME.getWire())));
        }

        // Initialize the main activity title and description based on what errors the user had in
        // their G+ name.
        TextView description = (TextView)findViewById(R.id.description);
        TextView tv = (TextView)findViewById(R.id.title);
        if (mSession.mError == Status.GPLUS_INTERSTITIAL) {
            mAgreeToReview.setOnCheckedChangeListener(this);
            LearnMoreActivity.linkifyAndSetText(this, description, R.string.bad_name_text,
                    R.string.learn_more_bad_name_title, R.string.learn_more_bad_name);
            mNextButton.setText(R.string.bad_name_agree_button_label);
            // onCheckedChanged is the only place that enables Next again, and only while the box
            // is checked.
            mNextButton.setEnabled(false);
        } else {
            // A status outside these three cases leaves the layout's default description text in
            // place.
            if (mSession.mError == Status.GPLUS_INVALID_CHAR) {
                description.setText(R.string.invalid_name_text);
            } else if (mSession.mError == Status.GPLUS_NICKNAME) {
                description.setText(R.string.invalid_nickname_text);
            } else if (mSession.mError == Status.GPLUS_OTHER) {
                description.setText(R.string.invalid_other_text);
            }
            tv.setText(R.string.invalid_name_title);
            mAgreeToReview.setVisibility(View.GONE);
        }
    }

    public void onClick(View v) {
        if (v == mBackButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == mNextButton) {
            // Outside the interstitial case the name cannot be used, so proceeding turns off the
            // user's Google+ choice before returning RESULT_OK.
            if (mSession.mError != Status.GPLUS_INTERSTITIAL) {
                mSession.mUserSelectedGooglePlus = false;
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mNextButton.setEnabled(isChecked);
    }

}
