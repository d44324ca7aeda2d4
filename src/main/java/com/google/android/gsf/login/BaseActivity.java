/*
 * Shared base for the sign-in and account-creation screens; each subclass overrides start() as its
 * Next action and updateWidgetState() to enable buttons. setDefaultButton wires a Next button and
 * a text field's Enter key to start(), and setBackButton routes a view's click through
 * onBackPressed, which obeys mAllowBackHardKey. The class is registered as a TextWatcher on
 * subclasses' fields, so every edit calls updateWidgetState(). Helpers read and write the shared
 * mSession: the username, user data, setup-wizard flag and error status. The error status is saved
 * by createErrorIntent and is later shown by ShowErrorActivity.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.UserManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.firstparty.shared.Status;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.loginservice.StatusHelper;

import java.util.HashMap;

/**
 * Base of the sign-in screens: the Next and Back buttons, the back key, and the checks the
 * screens share.
 */
public class BaseActivity extends com.google.android.gsf.loginservice.BaseActivity
        implements TextWatcher {

    /** Request code of the step most recently started. */
    protected int mNextRequest;
    protected TextView mTitle;
    /** The back key is ignored while this is false. */
    protected boolean mAllowBackHardKey = true;
    /** The policy dialog on screen, if any. */
    LinkSpan.WebViewDialog mAgreementView;

    /**
     * Set only by setDefaultButton(view, true); the Enter key on a text field acts only while this
     * view exists and is enabled.
     */
    private View mDefaultButton;
    /**
     * Static, so every screen of the flow shares one MarketHelper; getMarket builds it with the
     * application context so it keeps no activity alive.
     */
    private static MarketHelper sMarket;

    /** The screen's Next. */
    public void start() {
    }

    /** Enables the screen's buttons for what has been typed. */
    public void updateWidgetState() {
    }

    /**
     * A button: its click calls start(). A text field: its Enter key does what the enabled
     * default button does.
     */
    protected void setDefaultButton(View view, boolean isButton) {
        // A screen calls this once for its Next button and once for its last text field, so the
        // key path can check that button's enabled state.
        if (isButton) {
            mDefaultButton = view;
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    start();
                }
            });
        } else {
            view.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Other keys return false so they still reach the field as typing.
                    if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                        return false;
                    }
                    // Both key down and key up are consumed, but start() runs only on up, so one
                    // press gives one start().
                    if (event.getAction() == KeyEvent.ACTION_UP && mDefaultButton != null
                            && mDefaultButton.isEnabled()) {
                        start();
                    }
                    return true;
                }
            });
        }
    }

    /** A click on the view is the back key. */
    protected void setBackButton(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * True when the starting intent carries the boolean extra "noBack".
     */
    protected boolean disableBackKey() {
        return getIntent().getBooleanExtra("noBack", false);
    }

    protected void overrideAllowBackHardkey() {
        // Subclasses call this in onCreate so the back key follows the caller's "noBack" extra.
        mAllowBackHardKey = !disableBackKey();
    }

    @Override
    public void onBackPressed() {
        // When the back key is blocked the press is dropped silently, and so is a click on a view
        // wired by setBackButton.
        if (mAllowBackHardKey) {
            super.onBackPressed();
        }
    }

    /** support-v4's FragmentActivity inflates {@code <fragment>} only in this form. */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Other tags still go through the normal four-argument path.
        if ("fragment".equals(name)) {
            return onCreateView(name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    public boolean isSetupWizard() {
        return mSession.mSetupWizard;
    }

    public HashMap<String, String> getUserData() {
        return mSession.mUserData;
    }

    /** Called once the flow has ended, with whether an account was added. */
    protected void onSetupComplete(boolean accountAdded) {
        // The base only logs; subclasses override to react.
        Log.i("GLSActivity", "Setup complete, account added: " + accountAdded);
    }

    /** True for an e-mail address. */
    public boolean isUsernameValid(String username) {
        return username != null && Patterns.EMAIL_ADDRESS.matcher(username).matches();
    }

    /** True when the device has no Google account other than the session's. */
    public boolean isFirstAccount() {
        // The name comparison ignores case. With no Google accounts on the device the result is
        // true. With a null session username, equalsIgnoreCase(null) is false, so any account
        // makes the result false.
        for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
            if (!account.name.equalsIgnoreCase(mSession.mUsername)) {
                return false;
            }
        }
        return true;
    }

    public boolean isPrimaryUser() {
        // True only for the system user; secondary and other users get false.
        return ((UserManager) getSystemService(USER_SERVICE)).isSystemUser();
    }

    public boolean backupPackageExists() {
        try {
            // Only whether the package is installed matters; the returned info is discarded.
            getPackageManager().getPackageInfo("com.google.android.backuptransport", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the Play e-mail opt-in starts checked. */
    public boolean getGooglePlayCheckBoxDefault() {
        // Reads the Gservices flag and defaults to unchecked when the flag is unset.
        return Gservices.getBoolean(getContentResolver(), "google_setup:play_email_opt_in", false);
    }

    /** An intent for the error screen showing the status. */
    public Intent createErrorIntent(Status status) {
        // Stored in the session because ShowErrorActivity reads mSession.mError, not the intent,
        // to pick its message and result.
        mSession.mError = status;
        Intent intent = new Intent(this, ShowErrorActivity.class);
        StatusHelper.get(status).toIntent(intent);
        return intent;
    }

    public MarketHelper getMarket() {
        // Built on the first call and reused by every activity after that.
        if (sMarket == null) {
            sMarket = new MarketHelper(getApplicationContext());
        }
        return sMarket;
    }

    /** Shows the policy in a dialog. */
    public void showAgreement(LinkSpan.AndroidPolicy policy) {
        // Kept in a field so subclasses can reach the dialog that is showing.
        mAgreementView = new LinkSpan.WebViewDialog(this, policy);
        mAgreementView.show();
    }

    /** The screen's text has been scrolled to its end. */
    public void onScrolledToBottom() {
    }

    /** The screen's text is longer than the screen. */
    public void onRequiresScroll() {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        // Every watched field funnels here, so a subclass only needs to override
        // updateWidgetState.
        updateWidgetState();
    }
}
