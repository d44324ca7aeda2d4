/*
 * Shown after the availability check fails: it says mSession.mUsername is taken and lists
 * mSession.mUsernameSuggestions. Tapping a suggestion makes it the session username and returns
 * RESULT_OK. Check, or Enter in the field, stores the typed name, as converted by
 * UsernameActivity.toAddress, and returns 2.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Says the chosen username is taken and lists the service's suggestions. Picking one returns
 * RESULT_OK; checking a typed name returns 2 so that the availability check runs again.
 */
public class SuggestUsernameActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {
    private EditText mUsernameEdit;
    private View mCheckButton;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.suggest_username_activity);
        ((TextView) findViewById(R.id.message)).setText(
                getString(R.string.create_username_taken, mSession.mUsername));
        // With no suggestions the list gets no adapter and no click listener, so only the typed
        // path is left.
        if (mSession.mUsernameSuggestions != null) {
            ListView list = (ListView) findViewById(R.id.suggestions_list);
            list.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, mSession.mUsernameSuggestions));
            list.setOnItemClickListener(this);
        }
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mCheckButton = findViewById(R.id.check_button);
        mUsernameEdit.addTextChangedListener(this);
        setDefaultButton(mCheckButton, true);
        setDefaultButton(mUsernameEdit, false);
        setBackButton(findViewById(R.id.back_button));
        updateWidgetState();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list the adapter was built from.
        mSession.mUsername = mSession.mUsernameSuggestions.get(position);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void updateWidgetState() {
        // Check is enabled only when the converted text is a full e-mail address by
        // isUsernameValid.
        mCheckButton.setEnabled(isUsernameValid(UsernameActivity.toAddress(mUsernameEdit)));
    }

    @Override
    public void start() {
        // The same conversion as the enable check, so the stored name is the one that was
        // validated.
        mSession.mUsername = UsernameActivity.toAddress(mUsernameEdit);
        // Code 2 differs from RESULT_OK so the caller knows this name has not been checked yet.
        setResult(2);
        finish();
    }
}
