/*
 * Binds the account manager to an Authenticator that never does the work itself. addAccount,
 * confirmCredentials and updateCredentials each return a Bundle holding an intent for
 * AccountIntroActivity or LoginActivity; the intent carries the caller's response so the started
 * flow answers it. The other authenticator operations throw UnsupportedOperationException. The two
 * static helpers cancel notifications by tag and id, and in onIntentDone the position of the dash
 * in the tag decides the id.
 */
package com.google.android.gsf.loginservice;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gsf.login.AccountIntroActivity;
import com.google.android.gsf.login.LoginActivity;

/**
 * The account authenticator for "com.google": the account manager's add, confirm and update
 * requests are answered with the intent for the flow that handles them. Also clears the
 * notifications that start or follow a sign-in flow.
 */
public class GoogleLoginService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A new Authenticator is built for each bind, holding the service as its context.
        return new Authenticator(this).getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        /** The flow answers the response itself, also when it is canceled ("isTop"). */
        private static Bundle startFlow(Intent intent, AccountAuthenticatorResponse response) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                    .putExtra("isTop", true);
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        private Intent login(Account account) {
            return new Intent(mContext, LoginActivity.class)
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // The caller's options travel as the extras; the flow takes them as its options.
            Intent intent = new Intent(mContext, AccountIntroActivity.class);
            // Options may be null; then no caller extras are copied, but the flow still receives
            // hasAccountManagerOptions.
            if (options != null) {
                intent.putExtras(options);
            }
            // hasAccountManagerOptions makes GLSSession.getOrCreateSession leave the session's
            // options null instead of creating an empty Bundle.
            return startFlow(intent.putExtra("hasAccountManagerOptions", true)
                    .putExtra("addAccount", true), response);
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            // Confirm and update both start LoginActivity with only the account name; the
            // confirmCredentials flag is the only difference between the two intents.
            return startFlow(login(account).putExtra("confirmCredentials", true), response);
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return startFlow(login(account), response);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // All four remaining operations throw UnsupportedOperationException; only add, confirm
            // and update produce a result.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Clears the notification that started the flow. Its tag is the options' "notificationId"; a
     * tag with a dash after its first character was posted with id 1, any other with id 2.
     */
    public static void onIntentDone(Context context, String account, Bundle options) {
        // If there are no options or no notificationId, nothing is canceled.
        String tag = options == null ? null : options.getString("notificationId");
        if (tag != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(tag, tag.indexOf("-") > 0 ? 1 : 2);
        }
    }

    /**
     * Clears the permission notification posted for this account and uid.
     */
    public static void cancelPermissionNotification(Context context, String account, int uid) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(account + "-" + uid, 1);
    }
}
