/*
 * Stand-in for the account service's client (outside code that can't be had here): a plain
 * in-process sign-in server. Accounts live in a static table that createAccount fills; names are
 * compared case-insensitively. While the device has no active network every call answers
 * NETWORK_ERROR. After three wrong passwords in a row an account asks for a captcha.
 */
package com.google.android.gms.auth.firstparty.dataservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.google.android.gms.auth.Country;
import com.google.android.gms.auth.firstparty.shared.AccountCredentials;
import com.google.android.gms.auth.firstparty.shared.CaptchaSolution;
import com.google.android.gms.auth.firstparty.shared.Status;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

public class GoogleAccountDataServiceClient {
    /**
     * Accounts, with their failure counts and issued tokens, are held only in this process's
     * static memory, so they vanish when the process ends and no other process sees them, unlike a
     * real account server, which keeps them.
     */
    private static final HashMap<String, Entry> sAccounts = new HashMap<String, Entry>();
    /** The answer of each captcha handed out, by its token. */
    private static final HashMap<String, String> sCaptchas = new HashMap<String, String>();
    private static final SecureRandom sRandom = new SecureRandom();

    private final Context mContext;

    private static class Entry {
        String mPassword;
        String mFirstName;
        String mLastName;
        String mSecondaryEmail;
        String mPhoneNumber;
        String mPhoneCountryCode;
        String mSecurityQuestion;
        String mSecurityAnswer;
        int mFailures;
        /** The access tokens issued to this account. */
        final HashSet<String> mTokens = new HashSet<String>();
    }

    public GoogleAccountDataServiceClient(Context context) {
        mContext = context;
    }

    public TokenResponse confirmCredentials(ConfirmCredentialsRequest request) {
        return signIn(request.getAccountCredentials(), request.getCaptchaSolution());
    }

    /** Checks the password; the captcha solution counts only once one was asked for. */
    public TokenResponse signIn(AccountCredentials credentials, CaptchaSolution captcha) {
        if (!isOnline()) {
            return new TokenResponse(Status.NETWORK_ERROR);
        }
        synchronized (sAccounts) {
            Entry entry = sAccounts.get(key(credentials.getAccountName()));
            if (entry == null) {
                return new TokenResponse(Status.BAD_AUTHENTICATION);
            }
            if (entry.mFailures >= 3 && !solved(captcha)) {
                return newCaptcha();
            }
            if (!entry.mPassword.equals(credentials.getPassword())) {
                entry.mFailures++;
                return new TokenResponse(Status.BAD_AUTHENTICATION);
            }
            entry.mFailures = 0;
            return success(entry);
        }
    }

    /** Trades an access token this service issued to the account for a fresh one. */
    public TokenResponse exchangeToken(String accountName, String accessToken) {
        if (!isOnline()) {
            return new TokenResponse(Status.NETWORK_ERROR);
        }
        synchronized (sAccounts) {
            Entry entry = sAccounts.get(key(accountName));
            if (entry == null || !entry.mTokens.contains(accessToken)) {
                return new TokenResponse(Status.BAD_AUTHENTICATION);
            }
            return success(entry);
        }
    }

    public TokenResponse checkAvailability(String accountName) {
        if (!isOnline()) {
            return new TokenResponse(Status.NETWORK_ERROR);
        }
        synchronized (sAccounts) {
            TokenResponse res = checkName(accountName);
            return res != null ? res : new TokenResponse(Status.SUCCESS);
        }
    }

    public TokenResponse createAccount(AccountCredentials credentials, String firstName,
            String lastName, String secondaryEmail, String phoneNumber, String phoneCountryCode,
            String securityQuestion, String securityAnswer) {
        if (!isOnline()) {
            return new TokenResponse(Status.NETWORK_ERROR);
        }
        synchronized (sAccounts) {
            TokenResponse res = checkName(credentials.getAccountName());
            if (res != null) {
                return res;
            }
            String password = credentials.getPassword();
            if (password == null || password.length() < 8) {
                return new TokenResponse(Status.BAD_PASSWORD);
            }
            Entry entry = new Entry();
            entry.mPassword = password;
            entry.mFirstName = firstName;
            entry.mLastName = lastName;
            entry.mSecondaryEmail = secondaryEmail;
            entry.mPhoneNumber = phoneNumber;
            entry.mPhoneCountryCode = phoneCountryCode;
            entry.mSecurityQuestion = securityQuestion;
            entry.mSecurityAnswer = securityAnswer;
            sAccounts.put(key(credentials.getAccountName()), entry);
            return success(entry);
        }
    }

    /** The countries of the JVM's locale data, the default one from the default locale. */
    public AccountRecoveryData getRecoveryCountryInfo() {
        AccountRecoveryData data = new AccountRecoveryData();
        if (!isOnline()) {
            data.error = Status.NETWORK_ERROR;
            return data;
        }
        data.countries = new ArrayList<Country>();
        for (String code : Locale.getISOCountries()) {
            data.countries.add(new Country(code, new Locale("", code).getDisplayCountry()));
        }
        data.allowedRecoveryOption = "email,phone";
        data.defaultCountryCode = Locale.getDefault().getCountry();
        return data;
    }

    private boolean isOnline() {
        NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String key(String accountName) {
        return accountName == null ? null : accountName.toLowerCase(Locale.ROOT);
    }

    /** Null when the name is a free e-mail address; a taken one comes with free variants. */
    private static TokenResponse checkName(String name) {
        if (name == null || !Patterns.EMAIL_ADDRESS.matcher(name).matches()) {
            return new TokenResponse(Status.BAD_USERNAME);
        }
        if (!sAccounts.containsKey(key(name))) {
            return null;
        }
        TokenResponse res = new TokenResponse(Status.USERNAME_UNAVAILABLE);
        res.mSuggestions = new ArrayList<String>();
        int at = name.lastIndexOf('@');
        for (int i = 1; res.mSuggestions.size() < 3; i++) {
            String suggestion = name.substring(0, at) + i + name.substring(at);
            if (!sAccounts.containsKey(key(suggestion))) {
                res.mSuggestions.add(suggestion);
            }
        }
        return res;
    }

    private static TokenResponse success(Entry entry) {
        TokenResponse res = new TokenResponse(Status.SUCCESS);
        res.mToken = UUID.randomUUID().toString();
        entry.mTokens.add(res.mToken);
        return res;
    }

    private static boolean solved(CaptchaSolution captcha) {
        String answer = captcha == null ? null : sCaptchas.remove(captcha.getToken());
        return answer != null && answer.equalsIgnoreCase(captcha.getAnswer());
    }

    /** A fresh captcha: five random letters, drawn into a small PNG. */
    private static TokenResponse newCaptcha() {
        char[] letters = new char[5];
        for (int i = 0; i < letters.length; i++) {
            letters[i] = (char) ('a' + sRandom.nextInt(26));
        }
        String answer = new String(letters);
        Bitmap bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(28);
        canvas.drawText(answer, 10, 30, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        TokenResponse res = new TokenResponse(Status.CAPTCHA);
        res.mCaptchaToken = UUID.randomUUID().toString();
        res.mCaptchaData = out.toByteArray();
        sCaptchas.put(res.mCaptchaToken, answer);
        return res;
    }
}
