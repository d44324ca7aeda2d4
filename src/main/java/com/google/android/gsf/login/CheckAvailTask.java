/*
 * Runs the blocking username availability check on a CancelableCallbackThread and posts the
 * outcome to the inherited mHandler as message 10. The worker turns the service's result intent
 * into a Status and writes it into the message. It also attaches the raw intent under "intent", so
 * the handler can read the result.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gsf.loginservice.StatusHelper;

/**
 * Asks the service whether the session's username is free. RESULT_OK when it is; otherwise the
 * error result carries the status, and the service's suggestions are in the session.
 */
public class CheckAvailTask extends BackgroundTask {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.create_check_avail_title);
        setMessage(R.string.create_check_avail_msg);
    }

    @Override
    public void start() {
        // Obtained on the calling thread before the worker starts; the worker fills it, and
        // CancelableCallbackThread sends it unless the task was cancelled.
        final Message resultMessage = mHandler.obtainMessage(10);
        mTaskThread = new CancelableCallbackThread(resultMessage) {
            @Override
            protected void runInBackground() {
                Intent result = mGlsHelper.blockingCheckUsernameAvailable(mSession);
                // The status is written first; the raw intent is then added to the same data
                // bundle.
                StatusHelper.get(StatusHelper.fromIntent(result)).toMessage(resultMessage);
                resultMessage.getData().putParcelable("intent", result);
            }
        };
        mTaskThread.start();
    }
}
