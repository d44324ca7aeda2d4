/*
 * Stand-in for the account service's description of a calling app (outside code that can't be
 * had here). Parcelable, as it travels in intents and bundles.
 */
package com.google.android.gms.auth.firstparty.shared;

import android.os.Parcel;
import android.os.Parcelable;

public class AppDescription implements Parcelable {
    private final String mPackageName;
    private final int mUid;
    private final String mSessionId;
    private final String mSessionId2;

    public AppDescription(String packageName, int uid, String sessionId, String sessionId2) {
        mPackageName = packageName;
        mUid = uid;
        mSessionId = sessionId;
        mSessionId2 = sessionId2;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mPackageName);
        out.writeInt(mUid);
        out.writeString(mSessionId);
        out.writeString(mSessionId2);
    }

    public static final Parcelable.Creator<AppDescription> CREATOR =
            new Parcelable.Creator<AppDescription>() {
        public AppDescription createFromParcel(Parcel in) {
            return new AppDescription(in.readString(), in.readInt(), in.readString(),
                    in.readString());
        }

        public AppDescription[] newArray(int size) {
            return new AppDescription[size];
        }
    };
}
