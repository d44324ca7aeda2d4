/*
 * Makes spans inside string resources into clickable links to policy agreements. The static
 * linkify method finds each Annotation span whose key is "id" and whose value equals a policy tag.
 * It then lays a LinkSpan over the same range, and a click on that span hands the policy to the
 * parent activity's showAgreement. Each AndroidPolicy constant holds a title resource, a settings
 * key, a fallback URL template, a local asset URL and a tag. getSecureUrl resolves the constant's
 * URL and fills in locale and country placeholders. WebViewDialog loads that URL through
 * GoogleWebContentHelper and clears the activity's mAgreementView when it is closed or cancelled.
 */
package com.google.android.gsf.login;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.common.GoogleWebContentHelper;
import com.google.android.gsf.Gservices;

import java.util.Locale;

/**
 * Link which shows the agreement for the policy being referred to.
 */
public class LinkSpan extends ClickableSpan {
    // All of the specific policies which ship with the Android product.
    // If you add a new policy here, make sure to add it to the ANDROID_POLICIES.
    protected enum AndroidPolicy {
        /**
         * The constructor arguments are, in order: title string, Gservices key, fallback URL
         * template, local asset URL, and the tag that linkify matches against annotation values.
         */
        GOOGLE_TERMS_OF_SERVICE(R.string.google_terms_of_service_title,
                "setup_google_tos_url", "http://www.google.com/intl/%y_%z/mobile/android/google-tos.html",
                "file:///android_asset/html/en_us/google-tos.html", "tos"),
        GOOGLE_PRIVACY_POLICY(R.string.google_privacy_policy_title, "setup_google_privacy_url",
                "http://www.google.com/intl/%s/mobile/android/google-privacy.html",
                "file:///android_asset/html/en_us/google-privacy.html", "google_privacy"),
        GOOGLE_PLUS_PRIVACY_POLICY(R.string.google_plus_privacy_policy_title,
                "setup_google_privacy_url", "http://www.google.com/intl/%s/+/policy/",
                "file:///android_asset/html/en_us/google-privacy.html", "google_plus_privacy"),
        ANDROID_PRIVACY_POLICY(R.string.android_privacy_policy_title,
                "setup_android_privacy_url", "http://www.google.com/intl/%s/mobile/android/privacy.html",
                "file:///android_asset/html/en_us/android-privacy.html", "android_privacy"),
        GOOGLE_PLAY_TOS_POLICY(R.string.google_play_tos_title, "setup_google_play_tos_url",
                "http://play.google.com/intl/%y_%z/about/play-terms.html",
                "file:///android_asset/html/en_us/google-play-tos.html", "play_tos"),
        CHROME_TERMS_OF_SERVICE(R.string.chrome_tos_title, "setup_chrome_tos_url",
                "http://www.google.com/chrome/intl/%y_%z/eula_text.html",
                "file:///android_asset/html/en_us/chrome-tos.html", "chrome_tos"),
        CHROME_PRIVACY_POLICY(R.string.chrome_privacy_title, "setup_chrome_privacy_url",
                "http://www.google.com/chrome/intl/%y_%z/privacy.html",
                "file:///android_asset/html/en_us/chrome-privacy.html", "chrome_privacy"),;

        private final int mTitleResourceId;
        /**
         * Key looked up through Gservices; a non-empty value there takes precedence over both URLs
         * below.
         */
        private final String mGservicesProperty;
        private final String mFallbackUrl;
        private final String mFailUrl;
        /**
         * Must be unique across ANDROID_POLICIES; linkify compares it against an annotation's "id"
         * value.
         */
        private String mTag;

        AndroidPolicy(int titleResourceId, String gservicesProperty, String fallbackUrl,
                String failUrl, String tag) {
            mTitleResourceId = titleResourceId;
            mGservicesProperty = gservicesProperty;
            mFallbackUrl = fallbackUrl;
            mFailUrl = failUrl;
            mTag = tag;
        }

        public int getTitleResId() {
            return mTitleResourceId;
        }

        /**
         * Fetch the url of the policy and fill in its placeholders: %m for the
         * mcc, %s for the locale, %y for the language and %z for the country.
         */
        public String getSecureUrl(ContentResolver contentResolver, Context context) {
            // Try the url from gservices first, then the hard coded fallback,
            // then the local asset.
            String url = Gservices.getString(contentResolver, mGservicesProperty);
            // A null or empty Gservices value falls through to the hard-coded template.
            if (TextUtils.isEmpty(url)) {
                if (Log.isLoggable("GLSActivity", Log.VERBOSE)) {
                    Log.v("GLSActivity", mGservicesProperty + " not in gservices, using: "
                            + mFallbackUrl);
                }
                url = mFallbackUrl;
            }
            // All seven constants have a non-empty fallback, so for them this local asset branch
            // is not reached.
            if (TextUtils.isEmpty(url)) {
                if (Log.isLoggable("GLSActivity", Log.VERBOSE)) {
                    Log.v("GLSActivity", mFallbackUrl + " not set, using: "
                            + mFailUrl);
                }
                url = mFailUrl;
            }

            // mcc is 0 if unknown; then fall back to the locale placeholder.
            if (url.contains("%m")) {
                // If reading the configuration throws, "%m" is left in the URL unchanged.
                try {
                    Configuration current = new Configuration();
                    Settings.System.getConfiguration(contentResolver, current);
                    // Example: mcc 310 turns "%m" into "310". With mcc 0, "%m" becomes "%s", and
                    // the block below fills that in; this is why the "%m" step must run before the
                    // "%s" step.
                    if (current.mcc != 0) {
                        url = url.replace("%m", Integer.toString(current.mcc));
                    }
                    else {
                        url = url.replace("%m", "%s");
                    }

                } catch (Exception ex) {
                }
            }

            if (url.contains("%s")) {
                // Get something like "en_us".
                Locale locale = Locale.getDefault();
                // Example: language "en" and country "US" produce "en_us". An empty country gives
                // "en_".
                String localeName = locale.getLanguage() + "_"
                        + locale.getCountry().toLowerCase();
                url = url.replace("%s", localeName);
            }

            if (url.contains("%y")) {
                // Example: with the default locale's language "fr", the template "%y_%z" starts as
                // "fr_%z".
                url = url.replace("%y", Locale.getDefault().getLanguage());
            }

            if (url.contains("%z")) {
                try {
                    TelephonyManager telephonyManager
                            = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Use the SIM country ("us" if empty) when the mcc is known,
                    // otherwise Locale.getDefault().getCountry().
                    Configuration current = new Configuration();
                    Settings.System.getConfiguration(contentResolver, current);
                    // Example: a known mcc and SIM ISO "gb" give "gb"; an empty SIM ISO gives
                    // "us". With mcc 0 or no telephony service, locale country "US" gives "us". If
                    // the configuration lookup throws, "%z" stays in the URL.
                    if (telephonyManager != null && current.mcc != 0) {
                        String simCountryIso = telephonyManager.getSimCountryIso();
                        if (TextUtils.isEmpty(simCountryIso))
                            simCountryIso = "us";
                        url = url.replace("%z", simCountryIso);
                    }
                    else {
                        url = url.replace("%z", Locale.getDefault().getCountry().toLowerCase());
                    }
                } catch (Exception ex) {
                }
            }

            return url;
        }

        /**
         * Returns the same string as getSecureUrl, so the dialog's helper receives one URL twice.
         */
        public String getPrettyUrl(ContentResolver contentResolver, Context context) {
            return getSecureUrl(contentResolver, context);
        }

        public String getTag() {
            return mTag;
        }
    }

    /**
     * Holds the same seven constants as the enum, in declaration order. linkify searches only this
     * array, so a constant left out here never becomes a link.
     */
    private static final AndroidPolicy[] ANDROID_POLICIES = new AndroidPolicy[] {
            AndroidPolicy.GOOGLE_TERMS_OF_SERVICE,
            AndroidPolicy.GOOGLE_PRIVACY_POLICY,
            AndroidPolicy.GOOGLE_PLUS_PRIVACY_POLICY,
            AndroidPolicy.ANDROID_PRIVACY_POLICY,
            AndroidPolicy.GOOGLE_PLAY_TOS_POLICY,
            AndroidPolicy.CHROME_TERMS_OF_SERVICE,
            AndroidPolicy.CHROME_PRIVACY_POLICY
    };

    /**
     * Activity that receives showAgreement on click; held for the life of the span.
     */
    private BaseActivity mParent;

    private AndroidPolicy mPolicy;

    /**
     * @param parent activity that shows the agreement
     * @param policy policy to show when the link is clicked
     */
    private LinkSpan(BaseActivity parent, AndroidPolicy policy) {
        mParent = parent;
        mPolicy = policy;
    }

    /**
     * Spans are created only by linkify, since the constructor is private, so mPolicy is always
     * one of ANDROID_POLICIES.
     */
    @Override
    public void onClick(View widget) {
        mParent.showAgreement(mPolicy);
    }

    /**
     * Checks a chunk of text for the policy tags which are links/references to
     * internal policies.
     * 
     * @param parent base activity used to create the link
     * @param stringId string whic contains the link
     */
    static CharSequence linkify(BaseActivity parent, int stringId) {
        // XXX Is there a cleaner way to copy a Text, i.e. copy an instance of
        // SpannableString/SpannableStringBuilder ??
        Resources res = parent.getResources();
        // The annotation spans come from the resource text, such as annotation tags in strings.
        // They are read from this copy while the new spans are written into a separate builder,
        // which still holds the original spans as well.
        SpannableString styledString = new SpannableString(res.getText(stringId));
        Annotation[] policyLinks = styledString.getSpans(0, styledString.length(), Annotation.class);
        SpannableStringBuilder updatedString = new SpannableStringBuilder(styledString);
        for (Annotation annotation : policyLinks) {
            // Annotations with any other key are skipped and stay in the text unchanged.
            if (!"id".equals(annotation.getKey())) {
                continue;
            }
            String value = annotation.getValue();
            try {
                boolean isPolicy = false;
                // The loop does not stop at the first match, but the seven tags are all distinct,
                // so at most one span is added. Example: id="play_tos" over some words gets a
                // LinkSpan for GOOGLE_PLAY_TOS_POLICY across exactly those characters.
                for (int i = 0; i < ANDROID_POLICIES.length; i++) {
                    if (ANDROID_POLICIES[i].getTag().equals(value)) {
                        int start = styledString.getSpanStart(annotation);
                        int end = styledString.getSpanEnd(annotation);
                        LinkSpan span = new LinkSpan(parent, ANDROID_POLICIES[i]);
                        // Reusing the annotation's own flags keeps the link's behaviour at its
                        // edges the same as the annotation's.
                        updatedString.setSpan(span, start, end, styledString.getSpanFlags(annotation));
                        isPolicy = true;
                    }
                }
                // An unknown tag is only logged, and that text remains plain.
                if (!isPolicy) {
                    Log.w("GLSActivity", "No such policy while creating link, id='" +
                            value + "'");
                }
            } catch (NumberFormatException nfe) {
                Log.w("GLSActivity", "Failed to convert value '" + value
                        + "' to a number");
            }
        }
        return updatedString;
    }

    /**
     * Dialog for displaying policies to the user.
     */
    static class WebViewDialog extends AlertDialog {
        /**
         * Owns the URL loading and supplies the view that the dialog shows.
         */
        private GoogleWebContentHelper mHelper;

        /**
         * @param activity activity owning the dialog
         * @param policy policy to display
         */
        protected WebViewDialog(final BaseActivity activity, AndroidPolicy policy) {
            super(activity);
            ContentResolver contentResolver = activity.getContentResolver();

            mHelper = new GoogleWebContentHelper(activity);
            // The load starts here, in the constructor, before the dialog is shown. The failure
            // message uses the wifi-only wording when Compat.isWifiOnlyBuild() returns true.
            mHelper.setUrls(policy.getSecureUrl(contentResolver, activity),
                    policy.getPrettyUrl(contentResolver, activity))
                    .setUnsuccessfulMessage(
                            activity.getString(Compat.isWifiOnlyBuild()
                                    ? R.string.url_load_unsuccessful_message_wifi_only
                                    : R.string.url_load_unsuccessful_message))
                    .loadUrl();

            setTitle(policy.getTitleResId());

            setButton(BUTTON_POSITIVE, activity.getText(R.string.close_button_label),
                    new OnClickListener() {
                        @SuppressWarnings("synthetic-access")
                        public void onClick(DialogInterface dialog, int which) {
                            // dialog.cancel() also fires the OnCancelListener below, so the close
                            // button clears mAgreementView twice. Setting the field here and again
                            // in onCancel covers both the button and back or outside cancels.
                            activity.mAgreementView = null;
                            dialog.cancel();
                        }
                    });
            setOnCancelListener(new OnCancelListener() {
                @SuppressWarnings("synthetic-access")
                public void onCancel(DialogInterface dialog) {
                    activity.mAgreementView = null;
                }
            });

            setView(mHelper.getLayout());
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // The helper sees each key first, and the dialog's default handling runs only when the
            // helper does not consume the key.
            if (mHelper.handleKey(event)) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }
}
