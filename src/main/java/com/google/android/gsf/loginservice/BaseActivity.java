package com.google.android.gsf.loginservice;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.firstparty.dataservice.GoogleAccountDataServiceClient;
import com.google.android.gsf.Gservices;

import java.util.Locale;

/**
 * Base class for sign-in activities.
 *
 * This class implements most of the state and logic for a session,
 * or request. This is a session because of the multi-activity nature.
 * Lifecycle of the session is implemented (mostly) in BaseActivity -
 * all other activities are children.
 */
public class BaseActivity extends FragmentActivity {

	// Verbose logging
    protected static final boolean LOCAL_LOGV = Log.isLoggable("GLSActivity", Log.VERBOSE); 
    
	/**
	 * The auth token type extra is stored under the wire name of RequestKey.SERVICE.
	 */
	public static final String EXTRAS_AUTH_TOKEN_TYPE =
	    RequestKey.SERVICE.getWire();

	protected GLSHelper mGlsHelper = null;
   
    /**
     * The captcha data and text response are shared across dialogs
     */
    protected byte[] mCaptchaData;
    protected String mCaptchaToken;

    /**
     * Whether the authenticator response has to be answered when this
     * activity finishes; read from the "isTop" extra.
     */
    protected boolean mCallAuthenticatorResponseOnFinish = false;

    /**
     * The current sign-in session.
     */
    protected GLSSession mSession;

    /** Session id */
    protected String mSessionId;
    
    // From intent
    protected String mService;
    protected boolean mConfirmCredentials = false;
    // User requested an add account - still main activity but few steps will be hidden
    protected boolean mAddAccount = false;

    private boolean mShowingProgressDialog;

    /**
     * True if there are multiple Google accounts on the device.
     */
    protected boolean mHasMultipleUsers;
    
    protected String mThemeType;
    
    /** For debugging */
    public static Object testCheckAuthenticatorResult;
	protected static boolean mTabletLayout;

    /** Replacement for system properties or other global flags, using 
     * public static fields.
     */
    public static TestHooks sTestHooks = new TestHooks();

    /** 
     * Constants used for tests or debugging.
     */ 
    public static class TestHooks {
    	public String mBackupUserSet;
    	
    	public Intent mMarketIntent;
    	
    	public boolean mForceNoNetwork = false;
    	
    	public boolean mSkipExistingAccountCheck = false;
    	
    	public boolean mSkipCreditCard = false;
    	
    	public int mSyncEnabledCount = 0;
    	
    	/**
    	 * Overrides the G+ gservices flag when set
    	 */
    	public String mGPlus = null;
    }
    

	protected BaseActivity() {
	}


	public static void initScreen(Activity me) {
        // Both large and xlarge screens count as tablets. The field is static, so the most
        // recently created activity sets it for all.
        boolean tablet = (me.getResources().
                getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        BaseActivity.mTabletLayout = tablet;        
	}
	
	/**
	 * Called if Intent contains a notification. Returns true if the
	 * activity was finished because the session is gone.
	 */
    private boolean checkNotification(Intent intent) {
        String notificationId = intent.getStringExtra("notificationId");
        if (notificationId != null) {
            String session = intent.getStringExtra("session");
            // The assignment inside the condition stores the live session in mSession when the
            // notification's session still exists.
            if (session != null && (mSession = GLSSession.getSessionOrNull(session)) != null) {
                return false;
            }
            Log.e("GLSActivity", "Notification without session " + notificationId + " " + session);

            // A tag with a dash after its first character was posted with id 1, any other with id
            // 2; a leading dash counts as no dash.
            if (notificationId.indexOf("-") > 0) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .cancel(notificationId, 1);
            } else {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .cancel(notificationId, 2);
            }
        	setResult(Activity.RESULT_CANCELED);        	
            finish();
            return true;
        }
        return false;
    }

	/**
	 * Initialize the activity. For the activity that is the result of an intent
	 * a new session will be not created.
	 * 
	 * After an orientation change the previous state will be preserved in icicle.
	 */
    @Override
    protected void onCreate(Bundle icicle) {
    	// LOCAL_LOGV is read once when the class loads, so changing the log level later does not
    	// affect it.
    	if (LOCAL_LOGV) {
    		Log.v("GLSActivity", "onCreate(" + icicle + ")" +
    				getClass().getName() + " " + getIntent());
    	}
        super.onCreate(icicle);
        BaseActivity.initScreen(this);

        mGlsHelper = new GLSHelper(new GoogleAccountDataServiceClient(this), this);

    	if (icicle != null) {
    		String sessionKey = icicle.getString("session");
        	if (sessionKey != null) {
        		mSession = GLSSession.getSessionOrNull(sessionKey);
        		if (mSession == null) {
        		   mSession = GLSSession.fromBundle(this, sessionKey, icicle);
        		  }
        	} else {
        		// Should not happen - need a session
        		mSession  = GLSSession.getOrCreateSession(icicle);
        	}
    	} else {
	        Intent intent = getIntent();
	        icicle = intent.getExtras();
	        if (icicle == null) {
	        	icicle = new Bundle();
	        }
	        
	        // When this returns true the activity has already finished, so the rest of onCreate is
	        // skipped and mSession may stay null; finish() checks for that.
	        if (checkNotification(intent)) {
	        	return;
	        }
	    
	    	mSession  = GLSSession.getOrCreateSession(icicle);
	    		    	
	        // only needed when started from an intent, not when restoring the icicle
	        multiProcessHopFix(icicle);    	    
    	}
    	
        // Parse intent args or bundle
        mCallAuthenticatorResponseOnFinish = icicle.getBoolean("isTop");
        mSessionId = mSession.mKey;
        mSession.mActivities.add(this);
        
        // The account name from the extras only fills an empty session username.
        if (mSession.mUsername == null) {
        	mSession.mUsername = icicle.getString(AccountManager.KEY_ACCOUNT_NAME);
        }
        // An error from the extras fills the session only when it has none, so the session's own
        // error takes precedence.
        String err = icicle.getString(ResponseKey.STATUS.getWire());
        if (mSession.mError == null && err != null) {
        	mSession.mError = StatusHelper.fromWire(err);
        }

        mService = icicle.getString(EXTRAS_AUTH_TOKEN_TYPE);
        mConfirmCredentials = icicle.getBoolean("confirmCredentials", false); 
        mAddAccount = icicle.getBoolean("addAccount", false);     
        
        // Each activity created for the session tells the caller the request is still in progress.
        if (mSession.mAccountAuthenticatorResponse != null) {
          // send a message that the request is continuing
          mSession.mAccountAuthenticatorResponse.onRequestContinued();
        }
        
  	    mCaptchaData = icicle.getByteArray(ResponseKey.CAPTCHA_DATA.getWire());        
  	    mCaptchaToken = icicle.getString(ResponseKey.CAPTCHA_TOKEN_RES.getWire());
  	    mShowingProgressDialog = icicle.getBoolean("showingProgressDialog", false);
  	    
  	    mHasMultipleUsers = icicle.getBoolean("hasMultipleUsers", false);
  	    
  	    mThemeType = icicle.getString("theme", "holo");
  	    
  	    // Options from the account manager take precedence; the intent extra only fills a missing
  	    // "allowSkip".
  	    if (!mSession.mAccountManagerOptions.containsKey("allowSkip") &&
  	    		icicle.containsKey("allowSkip")) {
  	    	Log.w("GLSActivity", "Accepting legacy allowSkip from intent");
  	        mSession.mAccountManagerOptions.putBoolean("allowSkip",
  	        		icicle.getBoolean("allowSkip"));
  	    }
  	    if (icicle.containsKey("firstRun")) {
  	    	mSession.mSetupWizard = icicle.getBoolean("firstRun", false);
  	    	// Setup wizard always adds an account
  	    	if (mSession.mSetupWizard) {
  	    		mAddAccount = true; // skip list of accounts
  	    	}
  	    }

        // this is the default reply to the main intent - until success or error this will be sent
        // as result (without any token).

        Intent intent = new Intent();
        // Until a success or error replaces it, the caller receives RESULT_CANCELED carrying the
        // caller's options.
        intent.putExtra("callerExtras", mSession.mAccountManagerOptions);
        setResult(Activity.RESULT_CANCELED, intent);

        // Theme support
        if( mThemeType.equalsIgnoreCase("holo_light") ) {
        	// setTheme takes effect only for views inflated afterwards, so subclasses must call
        	// super.onCreate before building their layout.
        	int id = getResources().getIdentifier("AuthTheme.Light", "style", getPackageName());
        	setTheme(id);
        }

  	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putByteArray(ResponseKey.CAPTCHA_DATA.getWire(), mCaptchaData);        
        outState.putString(ResponseKey.CAPTCHA_TOKEN_RES.getWire(), mCaptchaToken);

        outState.putBoolean("showingProgressDialog", mShowingProgressDialog);
        // Persisting isTop keeps a recreated activity answering the authenticator on finish.
        outState.putBoolean("isTop", mCallAuthenticatorResponseOnFinish);
        outState.putBoolean("hasMultipleUsers", mHasMultipleUsers);
        
        outState.putString("theme", mThemeType);
        
        // The "session" key written here is what onCreate reads back after a restore; toBundle
        // lets fromBundle rebuild the session if it is no longer in memory.
        copyParams(outState);
        mSession.toBundle(outState);
	}

    /**
     * Takes the authenticator response, pending intent and account manager
     * options from the launching extras if the session does not have them yet.
     */
    private void multiProcessHopFix(Bundle options) {
    	if (options.getParcelable("accountAuthenticatorResponse") != null &&
    		mSession.mAccountAuthenticatorResponse == null) {
    		mSession.mAccountAuthenticatorResponse =
    			options.getParcelable("accountAuthenticatorResponse");
    	}
    	if (options.getParcelable("pendingIntent") != null &&
        		mSession.mPendingIntent == null) {
    		mSession.mPendingIntent = options.getParcelable("pendingIntent");
    	}
    	if (options.getBoolean("hasAccountManagerOptions") &&
    		mSession.mAccountManagerOptions == null) {
          // The launching extras bundle itself becomes the options, so it also carries keys such
          // as "session" and "isTop".
          mSession.mAccountManagerOptions = options;
        }  		
	}

	private void copyParams(Bundle intent) {
        intent.putString(AccountManager.KEY_ACCOUNT_NAME, mSession.mUsername);
    	if (mSessionId == null) {
    		Log.w("GLSActivity", "Start intent without session");
    	}
    	intent.putString("session", mSessionId);
        intent.putString(EXTRAS_AUTH_TOKEN_TYPE, mService);
        intent.putBoolean("confirmCredentials", mConfirmCredentials);
        intent.putBoolean("addAccount", mAddAccount);

        intent.putBoolean("hasMultipleUsers", mHasMultipleUsers);
        intent.putString("theme", mThemeType);
	}

    private void copyParams(Intent intent) {
    	if (intent != null) {
            // An account name already in the intent wins; the session id and flags below always
            // overwrite.
            if (!intent.hasExtra(AccountManager.KEY_ACCOUNT_NAME)) {
            	intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mSession.mUsername);
            }
        	if (mSessionId == null) {
        		Log.w("GLSActivity", "Start intent without session");
        	}

          intent.putExtra("session", mSessionId);
          // The session error travels with the intent; onCreate copies it back only if the session
          // has no error yet.
          if (mSession != null && mSession.mError != null) {          
        	    StatusHelper.get(mSession.mError).toIntent(intent);
          }
          intent.putExtra(EXTRAS_AUTH_TOKEN_TYPE, mService);
          intent.putExtra("confirmCredentials", mConfirmCredentials);
          intent.putExtra("addAccount", mAddAccount);

          intent.putExtra("hasMultipleUsers", mHasMultipleUsers);
          intent.putExtra("theme", mThemeType);
    	}
	}


    // Used by subactivities to avoid losing the session params.

    public void startSessionActivity(Intent i) {
    	copyParams(i);
    	super.startActivity(i);
    }

    public void startSessionActivityForResult(Intent i, int code) {
    	// A null intent is ignored instead of starting anything.
    	if (i == null) {
    		return;
    	}
    	copyParams(i);
    	startActivityForResult(i, code);
    }

    /**
     * Return whether the device is currently online.
     */
    public boolean hasNetworkConnection() {
        if (sTestHooks.mForceNoNetwork) {
        	return false;
        } else {
        	ConnectivityManager connectivityManager =
        		(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        	return networkInfo != null && networkInfo.isConnected();
        }
    }

	/**
	 * Ends the session and reports the result, or a cancellation if result is null.
	 * 
	 * @param result
	 */
	protected void accountAuthenticatorResult(Bundle result) {
		// The session is cleaned up once; nulling the id stops later calls from cleaning it again,
		// and later copyParams calls log a warning.
		if (mSessionId != null) {
			GLSSession.cleanUp(mSessionId);
			mSessionId = null;
		}
		if (result == null) {
			accountAuthenticatorResult(null, AccountManager.ERROR_CODE_CANCELED, "canceled");
		} else {
			accountAuthenticatorResult(result, 0 , null);
		}
	}

	/**
	 * Return a result or an error to the caller.
	 * @param result
	 */
	protected void accountAuthenticatorResult(Bundle result, int code, String msg) {
		// Clearing this first keeps finish() from sending a second, cancelling reply after a real
		// result.
		mCallAuthenticatorResponseOnFinish = false;

		if (mSession.mAccountAuthenticatorResponse != null) {
			if (result != null) {
				mSession.mAccountAuthenticatorResponse.onResult(result);
				if (Log.isLoggable("GLSActivity", Log.DEBUG)) {
					Log.d("GLSActivity", "AccountAuthenticatorResult: " + result);
				}
				testCheckAuthenticatorResult = result;
			} else {
				mSession.mAccountAuthenticatorResponse.onError(code, msg);
				if (Log.isLoggable("GLSActivity", Log.DEBUG)) {
					Log.d("GLSActivity", "AccountAuthenticatorResult: " + code + " " + msg);
				}
				testCheckAuthenticatorResult = msg;
			}
			// Dropping the response means the authenticator gets exactly one onResult or onError
			// per session.
			mSession.mAccountAuthenticatorResponse = null;
		}
		if (mSession.mPendingIntent != null) {
			Intent intent = new Intent();
			if (result != null) {
				intent.putExtras(result);
	        }
			try {
				mSession.mPendingIntent.send(this,
						result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
			} catch (PendingIntent.CanceledException e) {
				Log.w("GLSActivity", "Pending intent canceled", e);
			}
			mSession.mPendingIntent = null;
		}
	}

	protected void accountAuthenticatorRetryResult() {
		// Retry request.
		Intent intent = new Intent();
		intent.putExtra("retry", true);
		setResult(Activity.RESULT_OK, intent);
		// The result holds only "retry" = true and goes back as a successful result, not an error.
		Bundle result = intent.getExtras();
		accountAuthenticatorResult(result);
	}

	protected void accountAuthenticatorResultForAdd(String selectedAccountName) {
		Bundle result = new Bundle();
		// selected an account that has already been created
		result.putString(AccountManager.KEY_ACCOUNT_NAME, selectedAccountName);
		// The account is reported with the fixed type "com.google".
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
		accountAuthenticatorResult(result);
	}

	protected void accountAuthenticatorResultForSkip() {
		Bundle result = new Bundle();
		// KEY_ACCOUNT_NAME is null here and we signal to GLS that we want to skip

		result.putBoolean("setupSkipped", true);
		accountAuthenticatorResult(result);
	}


	/*
	 * This function tests whether we are on a device with a large
	 * screen, such as on a tablet.
	 */
    public static boolean isTabletLayout() {
        return mTabletLayout;
    }

	@Deprecated
    public boolean isXLargeScreen() {
        return mTabletLayout;
    }  
    
    @Override
    public void finish() {
         // If no result was sent yet, finishing still sends a cancellation so the caller is not
         // left waiting.
         super.finish();
         if (mSession != null) {
        	 mSession.mActivities.remove(this);
         }
         if (mCallAuthenticatorResponseOnFinish) {
	     	if (Log.isLoggable("GLSActivity", Log.DEBUG)) {
	     		Log.d("GLSActivity", 
	     			"AccountAuthenticatorResult: finish on " + getClass());
	     	}
             // The caller expect an immediate reply
             accountAuthenticatorResult(null);
             // Activities still registered are only logged; they are not finished here.
             if (mSession != null && mSession.mActivities.size() > 0) {
            	 Log.d("GLSActivity", 
            			 "Remaining GLS activities after end: " + mSession.mActivities);
             }             
         }
    }
    
    public GLSSession getSession() {
    	return mSession;
    }
    
    /** 
     * GPlus is not enabled for all requests.
     * There is a backend gservices switch that can enable/disable it
     */
    public boolean isESEnabled() {
        // The test hook overrides the gservices flag; in both cases only the value "1" enables it.
        if (BaseActivity.sTestHooks.mGPlus != null) {
          return "1".equals(BaseActivity.sTestHooks.mGPlus);
        }
        return "1".equals(Gservices.getString(getContentResolver(),
                "google_login_gplus",
                ""));
    }
    
    public String getCountry() {
        return Gservices.getString(getContentResolver(),
                "device_country");
    }

    public boolean shouldDisplayLastNameFirst() {
        String hints = Gservices.getString(getContentResolver(),
                "google_setup:lastnamefirst_countries");
        // Japanese, Korean, Hungarian, Chinese.
        if(TextUtils.isEmpty(hints)) {
            hints = "*ja*ko*hu*zh*";
        }
        // The stars make only a whole language code match: "ja" becomes "*ja*", which matches the
        // default list.
        String locale = "*" + Locale.getDefault().getLanguage().toLowerCase() + "*";
        return hints.contains(locale);
    }

    /**
     * Verbose logging with secrets masked.
     */
    public void log(String xml) {
      if (xml == null) {
        return;
      }
      // Sanitize the logs - mask tokens and passwords.
      String msg = xml
              .replaceAll("Token=[^&\n;]*", "Token=SECRET")
              .replaceAll("LSID=[^&\n;]*", "LSID=SECRET")
              .replaceAll("SID=[^&\n;]*", "SID=SECRET")
              .replaceAll("auth=[^&\n;]*", "auth=SECRET")
              .replaceAll("EncryptedPasswd=[^&\n;]*", "EncryptedPasswd=SECRET")
              .replaceAll("Passwd=[^&\n;]*", "Passwd=SECRET");
      // Masking runs even when verbose logging is off; only the output is gated.
      if (Log.isLoggable("GLSActivity", Log.VERBOSE)) {
        Log.v("GLSActivity", msg);
      }
    }

}
