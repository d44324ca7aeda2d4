/*
 * Holds everything one sign-in flow knows, as public fields that the activities and GLSHelper read
 * and write directly. getOrCreateSession, getSessionOrNull and cleanUp guard the static registry
 * with its own lock, so threads share sessions by key. toBundle and fromBundle save and restore
 * the session by reflection. Every non-static field whose type is primitive, Serializable, Bundle
 * or AppDescription is written under "glsSession." plus its field name, so a new field of such a
 * type persists without further code.
 */
package com.google.android.gsf.loginservice;

import android.accounts.AccountAuthenticatorResponse;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.firstparty.shared.AppDescription;
import com.google.android.gms.auth.firstparty.shared.Status;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The state of one sign-in flow, shared by the activities of that flow. Sessions are kept in a
 * static registry under mKey, which travels between the activities as the "session" extra.
 */
public class GLSSession {
    private static final String BUNDLE_PREFIX = "glsSession.";

    /**
     * Entries stay until cleanUp removes them; nothing else in this class removes a session.
     */
    private static final HashMap<String, GLSSession> sSessions = new HashMap<String, GLSSession>();

    public String mKey;
    /**
     * Not restored by fromBundle: List is not a Serializable type, so savedFields skips it.
     */
    public List<Activity> mActivities = new ArrayList<Activity>();
    public String mUsername;
    public Status mError;
    public AccountAuthenticatorResponse mAccountAuthenticatorResponse;
    public Bundle mAccountManagerOptions;
    public PendingIntent mPendingIntent;
    public boolean mSetupWizard;
    public AppDescription mCallingAppDescription;
    public int mCallingUID;
    public ArrayList<String> mAllowedDomains;

    public boolean mTermsOfServiceShown;
    public boolean mAgreedToPlayTos;
    public boolean mAgreedToPlayEmail;
    public boolean mAgreedToChromeTosAndPrivacy;
    public boolean mSuppressLoginTos;
    public boolean mIsEduSignin;
    public boolean mSuppressCreditCardRequestActivity;
    public boolean mSuppressGoogleServicesActivity;
    public boolean mSuppressNameCheck;
    public String mProvisionedEmail;
    public String mProvisionedName;

    public boolean mCreatingAccount;
    public boolean mIsNewAccount;
    public boolean mAllowGooglePlus = true;
    public boolean mHasGooglePlus;
    public boolean mUserSelectedGooglePlus;

    public String mOfferMessageHtml;
    public boolean mShowOffer;
    public Intent mOfferIntent;

    public boolean mNameActivityCompleted;
    public boolean mPhotoActivityCompleted;
    public boolean mShownGoogleServices;
    public boolean mPerformBackup;
    public boolean mPerformRestore;

    /** Names and the password typed in the flow, under JsonKey and RequestKey wire names. */
    public HashMap<String, String> mUserData = new HashMap<String, String>();

    public String mPhoneCountryList;
    public String mPhoneCountryCode;
    public String mSecondaryEmail;
    public String mPhoneNumber;
    public String mSecurityQuestion;
    public String mSecurityAnswer;

    public boolean mIsBrowserFlowRequired;
    public String mAccessToken;
    public String mCaptchaToken;
    public byte[] mCaptchaData;
    public String mCaptchaAnswer;

    /** Free user names the service offered when the chosen one was taken. */
    public ArrayList<String> mUsernameSuggestions;

    private GLSSession(String key) {
        mKey = key;
    }

    /**
     * Returns the session named by the "session" extra, or a new registered one. A new session
     * leaves the account manager options null only when the extras say they carry them.
     */
    public static GLSSession getOrCreateSession(Bundle extras) {
        synchronized (sSessions) {
            // A missing or unknown key reads as null from the HashMap, so either case starts a new
            // session under a random UUID.
            GLSSession session = sSessions.get(extras.getString("session"));
            if (session == null) {
                session = new GLSSession(UUID.randomUUID().toString());
                // The flag is set by GoogleLoginService's addAccount, whose options arrive as the
                // extras; then the options stay null here. Any other start gets an empty Bundle at
                // once.
                if (!extras.getBoolean("hasAccountManagerOptions")) {
                    session.mAccountManagerOptions = new Bundle();
                }
                sSessions.put(session.mKey, session);
            }
            return session;
        }
    }

    public static GLSSession getSessionOrNull(String key) {
        synchronized (sSessions) {
            return key == null ? null : sSessions.get(key);
        }
    }

    public static void cleanUp(String key) {
        synchronized (sSessions) {
            sSessions.remove(key);
        }
    }

    /**
     * Rebuilds and registers a session that toBundle saved, after the process was restarted.
     */
    public static GLSSession fromBundle(Context context, String key, Bundle in) {
        GLSSession session = new GLSSession(key);
        try {
            for (Field field : savedFields()) {
                String name = BUNDLE_PREFIX + field.getName();
                if (in.containsKey(name)) {
                    // Primitive fields were saved boxed and are unboxed here by Field.set. A key
                    // absent from the bundle leaves the field at its initializer, such as
                    // mAllowGooglePlus being true.
                    field.set(session, in.get(name));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // mKey is itself a saved String field, so the loop may have set it from the bundle.
        // Restoring the given key afterwards keeps the registry key and the session's own key
        // equal.
        session.mKey = key;
        // toBundle does not write null options, so a restored session still gets an empty Bundle
        // here.
        if (session.mAccountManagerOptions == null) {
            session.mAccountManagerOptions = new Bundle();
        }
        synchronized (sSessions) {
            sSessions.put(key, session);
        }
        return session;
    }

    /**
     * Saves the plain fields: not the activities, the authenticator response or the intents.
     */
    public void toBundle(Bundle out) {
        try {
            for (Field field : savedFields()) {
                Object value = field.get(this);
                String name = BUNDLE_PREFIX + field.getName();
                // Bundle and AppDescription values go in as parcelables. Everything else that
                // savedFields selects is Serializable, including boxed primitives and byte[]. Null
                // values are skipped rather than written.
                if (value instanceof Bundle) {
                    out.putBundle(name, (Bundle) value);
                } else if (value instanceof AppDescription) {
                    out.putParcelable(name, (AppDescription) value);
                } else if (value != null) {
                    out.putSerializable(name, (Serializable) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> savedFields() {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : GLSSession.class.getDeclaredFields()) {
            Class<?> type = field.getType();
            // Fields are picked by declared type, not by value: ArrayList, HashMap, String, Status
            // and byte[] qualify, while List, PendingIntent, Intent and
            // AccountAuthenticatorResponse do not.
            if (!Modifier.isStatic(field.getModifiers()) && (type.isPrimitive()
                    || Serializable.class.isAssignableFrom(type) || type == Bundle.class
                    || type == AppDescription.class)) {
                fields.add(field);
            }
        }
        return fields;
    }
}
