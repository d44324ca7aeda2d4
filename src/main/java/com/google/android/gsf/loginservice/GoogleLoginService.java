package com.google.android.gsf.loginservice;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

/**
 * The notifications that start or follow a sign-in flow.
 */
public class GoogleLoginService {

    /**
     * Clears the notification that started the flow. Its tag is the options' "notificationId"; a
     * tag with a dash after its first character was posted with id 1, any other with id 2.
     */
    public static void onIntentDone(Context context, String account, Bundle options) {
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
