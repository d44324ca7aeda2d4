/*
 * Runs the credential work of the sign-in flow on a CancelableCallbackThread and reports a status
 * through handler message 1. Depending on session flags it confirms credentials, updates an
 * existing account, or adds a new one using the access token or the password from user data. After
 * a successful add it waits up to 120 seconds for a separate thread that loads Play Store offer
 * values into the session. The two threads coordinate through a lock, a condition and
 * mPostAddTime. Once the add call has returned, cancel no longer stops the task; it only cuts that
 * wait short.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.firstparty.dataservice.ConfirmCredentialsRequest;
import com.google.android.gms.auth.firstparty.dataservice.GoogleAccountDataServiceClient;
import com.google.android.gms.auth.firstparty.dataservice.TokenResponse;
import com.google.android.gms.auth.firstparty.shared.AccountCredentials;
import com.google.android.gms.auth.firstparty.shared.CaptchaSolution;
import com.google.android.gms.auth.firstparty.shared.Status;
import com.google.android.gsf.loginservice.RequestKey;
import com.google.android.gsf.loginservice.StatusHelper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LoginActivityTask extends BackgroundTask implements View.OnClickListener {

    /**
     * Guards the wait for the offer prefetch. The prefetch thread and the cancel button both
     * signal under this lock.
     */
    final Lock mPostAddLock = new ReentrantLock();
    final Condition mPostAddCond = mPostAddLock.newCondition();
    /**
     * -1 while the offer prefetch is pending. It becomes the prefetch duration in ms when the
     * prefetch ends, or 0 when the user cancels the wait; any value of 0 or more ends the wait
     * loop.
     */
    final AtomicLong mPostAddTime = new AtomicLong(-1);

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setMessage(R.string.login_activity_task_msg);
        setTitle(R.string.login_activity_task_title);
    }

    public void onClick(View v) {
        if (v == mCancelButton) {
            // Before the add call, cancel stops the task. Afterwards mCancelable is false, and the
            // button disables itself, sets mPostAddTime to 0 and wakes the waiting thread, which
            // then goes on to report success.
            if (mCancelable) {
                onCancel();
            } else {
                mCancelButton.setEnabled(false);
                mPostAddLock.lock();
                try {
                    mPostAddTime.set(0);
                    mPostAddCond.signalAll();
                } finally {
                    mPostAddLock.unlock();
                }
            }
        }
    }

    @Override
    public void start() {
        super.start();

        if (mSession.mAccessToken == null || mSession.mUsername == null) {
            if (mAddAccount) {
                // Sanity check that there's no such account that already exists.
                String username = mSession.mUsername;
                // The duplicate check runs only for an add where the access token or the username
                // is missing, and only for a non-empty username.
                if (!TextUtils.isEmpty(username)) {
                    Account[] accounts =
                        AccountManager.get(LoginActivityTask.this).getAccountsByType("com.google");
                    for (final Account account : accounts) {
                        if (account.name.equals(username)) {
                            // An account with this name already exists. The setup wizard treats
                            // that as done (RESULT_OK); otherwise the task ends with result code 4
                            // and an EXISTING_USERNAME error intent.
                            if (isSetupWizard()) {
                                setResult(RESULT_OK);
                                finish();
                                return;
                            }

                            setResult(4,
                                    createErrorIntent(Status.EXISTING_USERNAME));
                            finish();
                            return;
                        }
                    }
                }
            }
        }
        final Message resultMessage = mHandler.obtainMessage(1);
        mTaskThread = new CancelableCallbackThread(resultMessage) {

            @Override
            protected void runInBackground() {
                // The password is read from user data under the RequestKey.PASSWORD wire key and
                // may be null.
                String password = getUserData().get(RequestKey.PASSWORD.getWire());
                if (mConfirmCredentials) {
                    confirmCredentials(resultMessage, password);
                } else if (!mAddAccount) {
                    updateAccount(resultMessage, password);
                } else {
                    final Intent res;
                    // The access token takes precedence over the password. With neither,
                    // BAD_AUTHENTICATION is reported and no add is attempted.
                    if (mSession.mAccessToken != null) {
                        res =
                            mGlsHelper.blockingAddWithRequestToken(mSession, mSession.mAccessToken,
                                    isSetupWizard());
                    } else if (password != null) {
                        res = mGlsHelper.blockingAddWithPassword(mSession.mUsername, password, mSession);
                    } else {
                        StatusHelper.BAD_AUTHENTICATION.toMessage(resultMessage);
                        return;
                    }

                    // The add call has returned, so cancel and the back key are turned off. From
                    // here the cancel button only shortens the offer wait.
                    mCancelable = false;
                    mAllowBackHardKey = false;

                    mCallbackMessage.getData().putParcelable("intent", res);
                    final String token = res.getStringExtra("authtoken");
                    // This counts as a failure only when there is no auth token and the status is
                    // not SUCCESS. Either a token or a SUCCESS status alone counts as success.
                    if (token == null && StatusHelper.fromIntent(res) != Status.SUCCESS) {
                        final Status err = StatusHelper.fromIntent(res);
                        StatusHelper.get(err).toMessage(resultMessage);
                        resultMessage.getData().putParcelable("intent", res);
                    } else {
                        // prefetch offer information from Play Store
                        new Thread(new Runnable() {
                            public void run() {
                                // The Play Store check is timed so the verbose log below can show
                                // how long it took. Offer values are written straight onto
                                // mSession.
                                final long checkStart = SystemClock.elapsedRealtime();
                                if (getMarket().allowCreditCard(mSession)) {
                                    getMarket().setOffersValues(mSession);
                                }
                                final long checkTime = SystemClock.elapsedRealtime();

                                mPostAddLock.lock();
                                try {
                                    // A duration of 0 or more is published and signalled under the
                                    // lock, which ends the waiting loop below.
                                    mPostAddTime.set(checkTime - checkStart);
                                    mPostAddCond.signalAll();
                                } finally {
                                    mPostAddLock.unlock();
                                }
                            }
                        }).start();

                        // Allow at most 120 seconds for this
                        mPostAddLock.lock();
                        try {
                            // Waits until mPostAddTime is 0 or more or 120 s have passed. The
                            // remaining delay is recomputed after each wakeup, so early or
                            // spurious wakeups never stretch the total. E.g. woken after 30 s with
                            // the value still -1, it waits up to 90 s more.
                            final long endTime = SystemClock.elapsedRealtime() + 120 * 1000;
                            for (long delay = endTime - SystemClock.elapsedRealtime(); //
                                    mPostAddTime.get() < 0 && delay > 0;
                                    delay = endTime - SystemClock.elapsedRealtime()) {
                                mPostAddCond.await(delay, TimeUnit.MILLISECONDS);
                            }
                        } catch (InterruptedException ex) {
                            // The interrupt flag is restored, and the flow goes on to report
                            // success without waiting any longer.
                            Thread.currentThread().interrupt();
                        } finally {
                            mPostAddLock.unlock();
                        }

                        if (Log.isLoggable("GLSActivity", Log.VERBOSE)) {
                            Log.v("GLSActivity", "Market check " + mPostAddTime.get() + //
                                    "\n  showOffer " + mSession.mShowOffer +
                                    "\n  offerIntent " + mSession.mOfferIntent +
                                    "\n  offerMessageHtml " + mSession.mOfferMessageHtml);
                        }

                        // Success is reported even if the wait timed out, with whatever offer
                        // values had reached the session by then.
                        StatusHelper.SUCCESS.toMessage(resultMessage);
                    }

                    if (!mIsCanceled.get()) {
                        ensureDelay(1000);
                    }
                }
            }

        };
        mTaskThread.start();
    }

    /**
     * Used when an existing account is updated: the same token-then-password choice as the add
     * path, but with neither it throws IllegalStateException on the background thread. The status
     * taken from the returned intent becomes the message status.
     */
    private void updateAccount(Message resultMessage, String password) {
        final Intent res;
        if (mSession.mAccessToken != null) {
            res =
                mGlsHelper.blockingAddWithRequestToken(mSession, mSession.mAccessToken, isSetupWizard());
        } else if (password != null) {
            res = mGlsHelper.blockingAddWithPassword(mSession.mUsername, password, mSession);
        } else {
            String msg = "Auth token flows are supported by the legacy auth delegate!";
            Log.e("GLSActivity", msg);
            throw new IllegalStateException(msg);
        }

        resultMessage.getData().putParcelable("intent", res);
        Status status = StatusHelper.fromIntent(res);
        StatusHelper.get(status).toMessage(resultMessage);
    }

    /**
     * Builds the request from the session username and the password, adding a captcha solution
     * only when both the token and the answer are set. The reply's status sets both boolean
     * extras, and every status other than SUCCESS is reported as BAD_AUTHENTICATION.
     */
    public void confirmCredentials(Message resultMessage, String password) {
        AccountCredentials accountCreds = new AccountCredentials().setAccountName(mSession.mUsername).setPassword(
                password);
        ConfirmCredentialsRequest req = new ConfirmCredentialsRequest().setAccountCredentials(accountCreds);

        if (mSession.mCaptchaAnswer != null && mSession.mCaptchaToken != null) {
            CaptchaSolution captchaSolution = new CaptchaSolution(mSession.mCaptchaToken,
                    mSession.mCaptchaAnswer);
            req.setCaptchaSolution(captchaSolution);
        }

        GoogleAccountDataServiceClient client = new GoogleAccountDataServiceClient(this);
        TokenResponse confirmRes = client.confirmCredentials(req);
        Status status = confirmRes.getStatus();
        Intent res = new Intent();
        res.putExtra("authAccount", mSession.mUsername);
        res.putExtra("accountType", "com.google");
        res.putExtra("booleanResult", status == Status.SUCCESS);
        res.putExtra("confirmResult", status == Status.SUCCESS);
        resultMessage.getData().putParcelable("intent", res);
        if (status == Status.SUCCESS) {
            StatusHelper.SUCCESS.toMessage(resultMessage);
        } else {
            StatusHelper.BAD_AUTHENTICATION.toMessage(resultMessage);
        }
    }

}
