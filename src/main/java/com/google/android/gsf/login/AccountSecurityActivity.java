package com.google.android.gsf.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Allows the user to set:
 *      a secondary email.
 *      a security question.
 *      an answer to that security question.
 */
public class AccountSecurityActivity
        extends BaseActivity
        implements View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {

    private EditText mSecondaryEmail;
    private EditText mAnswerEdit;
    private Spinner mSpinner;
    private View mNextButton;
    private View mBackButton;
    private boolean mSecondaryEmailError = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.account_security_activity);
        initViews();
        populateFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateWidgetState();
        // keep the keyboard hidden when the window gets focus
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // hide the keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View view = findViewById(R.id.bottom_scroll_view);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void initViews() {
        // secondary email and its associated listeners:
        mSecondaryEmail = (EditText)findViewById(R.id.secondary_email_edit);
        mSecondaryEmail.addTextChangedListener(this);
        mSecondaryEmail.setOnFocusChangeListener(this);
        mAnswerEdit = (EditText)findViewById(R.id.answer_edit);
        mAnswerEdit.addTextChangedListener(this);
        mAnswerEdit.setOnFocusChangeListener(this);
        setDefaultButton(mSecondaryEmail, false);

        // security questions spinner and its button initializations:
        mSpinner = (Spinner)findViewById(R.id.security_question_spinner);
        // On extra-large screens the spinner gets a custom item layout over the same question
        // array; otherwise it keeps whatever adapter the layout gives it.
        if (isXLargeScreen()) {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                R.layout.custom_list_item_1, android.R.id.text1, getResources().getStringArray(
                R.array.security_questions));
            mSpinner.setAdapter(adapter);
        }
        mSpinner.setOnItemSelectedListener(this);
        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);

        // Back buttons
        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        if (isXLargeScreen()) {
            Compat.actionBarSetDisplayShowHomeEnabled(this, false);
            Compat.actionBarSetDisplayShowTitleEnabled(this, false);
        }
    }

    /**
     * Fill in the last know secondary email, security answer and question, if any.
     */
    private void populateFields() {
        mSecondaryEmail.setText(mSession.mSecondaryEmail);

        // -1 means no stored question matched a spinner entry; the check below then falls back to
        // the first entry and clears the answer.
        int questionPosition = -1;
        String answer = mSession.mSecurityAnswer;
        String question = mSession.mSecurityQuestion;
        // A stored question or answer on its own is not restored; both must be non-empty,
        // otherwise the stored answer is dropped too.
        if (!TextUtils.isEmpty(answer) && !TextUtils.isEmpty(question)) {
            // Attempt to find the question in question:
            int count = mSpinner.getCount();
            for (int i = 0; i < count; i++) {
                // The match is exact and case-sensitive against the entry's text, so a stored
                // question worded differently from the current entries is not restored.
                if (question.equals(mSpinner.getItemAtPosition(i).toString())) {
                    questionPosition = i;
                    break;
                }
            }
        }

        if (questionPosition >= 0) {
            mSpinner.setSelection(questionPosition);
            mAnswerEdit.setText(answer);
        } else {
            // No stored question and answer: select the first entry
            mSpinner.setSelection(0);
            // The user will enter a new answer
            mAnswerEdit.setText(null);
        }
    }

    /**
     * Move to storing answer and question, and storing secondary email.
     */
    @Override
    public void start() {
        mSession.mSecurityAnswer = mAnswerEdit.getText().toString();
        // Values go into the session, not the result intent; the caller only receives RESULT_OK
        // and must read them from mSession.
        mSession.mSecurityQuestion = mSpinner.getSelectedItem().toString();
        mSession.mSecondaryEmail = mSecondaryEmail.getText().toString();
        setResult(RESULT_OK);
        finish();
    }

    private boolean validAnswer() {
        // The answer has to be non-empty, and not only white spaces.
        CharSequence answer = mAnswerEdit.getText();
        // Whitespace-only input such as "   " trims to length 0 and is rejected like an empty
        // answer.
        if (TextUtils.isEmpty(answer) || answer.toString().trim().length() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        boolean valid = true;
        // A security question beyond the first entry and its answer are required; the secondary
        // email may be empty, but otherwise has to be valid.
        String secondary = mSecondaryEmail.getText().toString();
        // An empty secondary email leaves valid true, so the field is optional.
        if (!TextUtils.isEmpty(secondary)) {
            valid = !TextUtils.isEmpty(secondary) && isUsernameValid(secondary);
        }
        // Position 0 counts as "no question chosen", so the first entry, which populateFields
        // selects when nothing is stored, never enables Next.
        boolean questionSelected = mSpinner.getSelectedItemPosition() > 0;
        boolean canDoNext = questionSelected && validAnswer() && valid;
        mNextButton.setEnabled(canDoNext);
        // Focusability follows the enabled state so a disabled Next cannot take focus.
        mNextButton.setFocusable(canDoNext);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Errors are shown only when a field loses focus; the Next button state is handled
        // separately by updateWidgetState.
        if (v == mAnswerEdit && !hasFocus && !validAnswer()) {
            mAnswerEdit.setError(getString(R.string.field_cant_be_blank));
        } else if (v == mSecondaryEmail && !hasFocus) {
            if (mSecondaryEmailError) {
                mSecondaryEmail.setError(getString(R.string.invalid_login_character));
            } else {
                String secondary = mSecondaryEmail.getText().toString();
                if (!TextUtils.isEmpty(secondary)) {
                    if (!isUsernameValid(secondary)) {
                        mSecondaryEmail.setError(getString(R.string.invalid_email));
                    } else {
                        // cannot overlap with existing account name
                        String primary = mSession.mUsername;
                        // The comparison is exact, so the same address typed in different case is
                        // not reported here.
                        if (secondary.equals(primary)) {
                            mSecondaryEmail.setError(getString(R.string.invalid_email_primary));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Text watchers do not fire for the spinner, so a new question choice must re-evaluate
        // Next here.
        updateWidgetState();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
