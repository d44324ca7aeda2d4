/*
 * Keeps one shared StatusHelper per Status value in an EnumMap built when the class loads, and
 * converts between a Status and its wire string on intents and message data. Writers put
 * mStatus.getWire(). Readers pass the string back through fromWire, where a missing value means
 * SUCCESS, so a result with no status extra counts as success.
 */
package com.google.android.gsf.loginservice;

import android.content.Intent;
import android.os.Message;

import com.google.android.gms.auth.firstparty.shared.Status;

import java.util.EnumMap;

/**
 * Carries a Status on intents and messages, always under Status.EXTRA_KEY_STATUS. A missing
 * status reads as SUCCESS.
 */
public class StatusHelper {
    private static final EnumMap<Status, StatusHelper> sHelpers =
            new EnumMap<Status, StatusHelper>(Status.class);

    static {
        // This block must stay above the SUCCESS, NETWORK_ERROR and BAD_AUTHENTICATION constants.
        // Static initializers run in textual order, so get would return null for those constants
        // if the map were still empty.
        for (Status status : Status.values()) {
            sHelpers.put(status, new StatusHelper(status));
        }
    }

    public static final StatusHelper SUCCESS = get(Status.SUCCESS);
    public static final StatusHelper NETWORK_ERROR = get(Status.NETWORK_ERROR);
    public static final StatusHelper BAD_AUTHENTICATION = get(Status.BAD_AUTHENTICATION);

    private final Status mStatus;

    private StatusHelper(Status status) {
        mStatus = status;
    }

    public static StatusHelper get(Status status) {
        return sHelpers.get(status);
    }

    public Status getStatus() {
        return mStatus;
    }

    public void toIntent(Intent intent) {
        intent.putExtra(Status.EXTRA_KEY_STATUS, mStatus.getWire());
    }

    public void toMessage(Message message) {
        message.getData().putString(Status.EXTRA_KEY_STATUS, mStatus.getWire());
    }

    public static Status fromWire(String wire) {
        return wire == null ? Status.SUCCESS : Status.fromWire(wire);
    }

    public static Status fromIntent(Intent intent) {
        return fromWire(intent.getStringExtra(Status.EXTRA_KEY_STATUS));
    }

    /** Like fromIntent, for a result intent that may be null. */
    public static Status fromExtra(Intent intent) {
        return intent == null ? Status.SUCCESS : fromIntent(intent);
    }

    public static Status fromMessage(Message message) {
        return fromWire(message.getData().getString(Status.EXTRA_KEY_STATUS));
    }
}
