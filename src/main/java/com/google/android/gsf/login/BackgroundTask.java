package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.EventLog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.firstparty.shared.Status;
import com.google.android.gsf.loginservice.StatusHelper;

/**
 * An abstract class handling background operations. The start() method
 * begins the work, and a message eventually ends up calling onReply().
 *
 * A subclass implements {@link #start()} to spawn some background
 * task. This task should report back to this activity via use of the
 * {@link #mHandler}. This class will handle the reply for Status
 * = SUCCESS or CAPTCHA. For other error Status messages, it will
 * {@link #onError(Status, Intent)}. You can override
 * onError(Status, Intent) if you want to customize the error result.
 * The reply may optionally also carry an Intent with additional data.
 */
public abstract class BackgroundTask extends BaseActivity
        implements View.OnClickListener {

    Button mCancelButton;
    boolean mCancelable = true;
    private TextView mVerboseMessage;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so
     * onReply runs there.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onReply(msg);
        }
    };
    protected CancelableCallbackThread mTaskThread;
    protected long mStartTime;

    protected void setMessage(int id) {
        mVerboseMessage.setText(id);
    }

    protected void setMessage(String msg) {
        mVerboseMessage.setText(msg);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Taken before start() so that ensureDelay measures from activity creation.
        mStartTime = SystemClock.elapsedRealtime();
        setContentView(R.layout.task_progress_view);
        mCancelButton = (Button)findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this);
        mVerboseMessage = (TextView)findViewById(R.id.verbose_message);

        // A recreated activity does not restart the task.
        if (icicle == null) {
            // Only start on first launch.
            start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (LOCAL_LOGV) {
            Log.v("GLSActivity", "onPause(), class=" + toString());
        }
    }

    /**
     * Blocks the calling thread until minTime ms have passed since creation, e.g. created at 1000,
     * minTime 1500, now 1800 sleeps 700 ms. A non-positive minTime or an elapsed deadline returns
     * at once.
     */
    protected void ensureDelay(long minTime) {
        long endTime = mStartTime + minTime;
        long now = SystemClock.elapsedRealtime();
        if (minTime > 0 && now < endTime) {
            try {
                Thread.sleep(endTime - now);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 1009) {
            // Pass the result through and finish.
            setResult(resultCode);
            finish();
        } else if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                if (LOCAL_LOGV) {
                    Log.v("GLSActivity", "Captcha answered, retry with" +
                            "thread=" + Thread.currentThread().getId());
                }
                EventLog.writeEvent(205002,
                        "with action=" + getClass().getName());
                // A solved captcha reruns the whole task from the start.
                start();
            } else if (resultCode == RESULT_FIRST_USER) {
                // Both this and any other non-OK code cancel; the only difference is the logging.
                onCancel();
            } else {
                if (LOCAL_LOGV) {
                    Log.v("GLSActivity", "Captcha failed with resultCode = " + resultCode);
                }
                onCancel();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    protected void cancelTaskThread() {
        if (mTaskThread != null) {
            mTaskThread.cancel();
            mTaskThread = null;
        }
    }

    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onClick(View view) {
        if (view == mCancelButton) {
            // When not cancelable, pressing Cancel only disables the button and the task keeps
            // running.
            if (mCancelable) {
                onCancel();
            } else {
                mCancelButton.setEnabled(false);
            }
        }
    }

    private void onReply(Message message) {
        // The thread reference is dropped on every reply, including CAPTCHA; a retry gets a new
        // one through start().
        cancelTaskThread();

        Status status = StatusHelper.fromMessage(message);
        Intent data = message.getData().getParcelable("intent");
        if (LOCAL_LOGV) {
            Log.i("GLSActivity", "onReply() - status = " + status);
        }
        switch (status) {
            case SUCCESS:
                setResult(RESULT_OK, data);
                finish();
                break;

            case CAPTCHA:
                Intent intent = new Intent();
                intent.setClass(this, CaptchaActivity.class);
                startSessionActivityForResult(intent, 1001);
                break;

            default:
                onError(status, data);
        }
    }

    protected void onError(Status status, Intent result) {
        // A result intent from the task takes precedence over one built from the status.
        setResult(4, result == null ? createErrorIntent(status) : result);
        finish();
    }
}
