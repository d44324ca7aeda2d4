/*
 * Runs the blocking account creation on a CancelableCallbackThread and posts the outcome to
 * mHandler as message 11. The Status from the result intent is always written into the message.
 * The raw intent and the store offer are added only on SUCCESS. The offer check goes through the
 * shared MarketHelper and can change mSession.mShowOffer and mSession.mOfferIntent.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gms.auth.firstparty.shared.Status;
import com.google.android.gsf.loginservice.StatusHelper;

/**
 * Creates the account from the session: names, password, recovery data and security question.
 * On success the account is on the device; errors return the error screen's intent.
 */
public class CreateAccountTask extends BackgroundTask {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.create_account_title);
        setMessage(R.string.create_account_msg);
    }

    @Override
    public void start() {
        // Message 11 is this task's result; CheckAvailTask uses 10 on the same kind of handler.
        final Message resultMessage = mHandler.obtainMessage(11);
        mTaskThread = new CancelableCallbackThread(resultMessage) {
            @Override
            protected void runInBackground() {
                Intent result = mGlsHelper.blockingCreateAccount(mSession);
                // The status drives both the message contents and whether the extra steps run.
                Status status = StatusHelper.fromIntent(result);
                StatusHelper.get(status).toMessage(resultMessage);
                // Without an intent, an error result is built by createErrorIntent.
                if (status == Status.SUCCESS) {
                    resultMessage.getData().putParcelable("intent", result);
                    // The store offer, as the sign-in task asks for it.
                    if (getMarket().allowCreditCard(mSession)) {
                        getMarket().setOffersValues(mSession);
                    }
                }
            }
        };
        mTaskThread.start();
    }
}
