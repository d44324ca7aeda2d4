package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows a title and message given as resource ids in extras; the back button just closes it.
 */
public class LearnMoreActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // parse extras
        Intent intent = getIntent();
        // -1 marks a missing extra. Both ids are required; without either, the activity finishes
        // before any layout is set.
        int titleId = intent.getIntExtra("title_id", -1);
        if (titleId == -1) {
            Log.e("GLSActivity", "LearnMoreActivity.onCreate(): no title passed; exiting");
            finish();
            return;
        }
        int msgId = intent.getIntExtra("msg_id", -1);
        if (msgId == -1) {
            Log.e("GLSActivity", "LearnMoreActivity.onCreate(): no msg passed; exiting");
            finish();
            return;
        }

        // set up the screen
        setContentView(R.layout.learn_more_activity);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(titleId);

        TextView msgView = (TextView) findViewById(R.id.msg);
        msgView.setText(msgId);
        Button backButton = (Button) findViewById(R.id.back_button);
        // Back only finishes; no result is set.
        backButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        finish();
    }
    /**
     * Turns each annotation in the given string into a link that opens a
     * LearnMoreActivity, and sets the result on the view.
     *
     * @param parent activity used to load the string and start the activity
     * @param view view receiving the text
     * @param stringId resource id of the annotated string
     * @param titleId resource id for layout title
     * @param msgId resource id for layout msg
     */
    protected static void linkifyAndSetText(BaseActivity parent, TextView view,
            int stringId, int titleId, int msgId) {
        // XXX Is there a cleaner way to copy a Text, i.e. copy an instance of
        // SpannableString/SpannableStringBuilder ??
        SpannableString styledString = new SpannableString(parent.getResources().getText(stringId));
        // Every Annotation becomes a link regardless of its key, and every link opens the same
        // title and message.
        Annotation[] urls = styledString.getSpans(0, styledString.length(), Annotation.class);
        SpannableStringBuilder updatedString = new SpannableStringBuilder(styledString);
        for (Annotation annotation : urls) {
            String annotationValue = annotation.getValue();
            try {
                int start = styledString.getSpanStart(annotation);
                int end = styledString.getSpanEnd(annotation);
                LinkSpan span = new LinkSpan(parent, titleId, msgId);

                // Positions are read from the unchanged source string and applied to the builder
                // copy.
                updatedString.setSpan(span, start, end, styledString.getSpanFlags(annotation));
            } catch (NumberFormatException nfe) {
                Log.w("GLSActivity", "Failed to convert value '" + annotationValue
                        + "' to a number");
            }
        }
        // The mask must be set before setText, because auto-linking runs when text is set; plain
        // web addresses, emails and numbers also become links.
        view.setAutoLinkMask(Linkify.ALL);
        view.setText(updatedString);
        // Without LinkMovementMethod, taps never reach the ClickableSpans.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Internal class used to spawn our LearnMoreActivity.
     */
    private static class LinkSpan extends ClickableSpan {
        private BaseActivity mParent;
        private int mTitleId;
        private int mMsgId;

        /**
         * @param parent activity that starts the LearnMoreActivity
         * @param titleId resource id for layout title
         * @param msgId resource id for layout msg
         */
        LinkSpan(BaseActivity parent, int titleId, int msgId) {
            mParent = parent;
            mTitleId = titleId;
            mMsgId = msgId;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(mParent, LearnMoreActivity.class);
            intent.putExtra("title_id", mTitleId);
            intent.putExtra("msg_id", mMsgId);
            mParent.startSessionActivity(intent);
        }
    }
}
