/*
 * Checks, through the package manager, whether the store app exposes an add-payment screen, and
 * records the outcome in the session. The credit-card step is skipped when the session suppresses
 * it.
 */
package com.google.android.gsf.login;

import android.content.Context;
import android.content.Intent;

import com.google.android.gsf.loginservice.GLSSession;

/**
 * Asks the store app on the device whether it has an offer for a new account.
 */
public class MarketHelper {
    /**
     * The action is resolved only within the "com.android.vending" package.
     */
    static final String ACTION_ADD_PAYMENT = "com.android.vending.billing.ADD_CREDIT_CARD";

    /**
     * The application context, as passed by BaseActivity.getMarket.
     */
    private final Context mContext;

    public MarketHelper(Context context) {
        mContext = context;
    }

    /** The credit card screen is offered unless the caller suppressed it. */
    public boolean allowCreditCard(GLSSession session) {
        return !session.mSuppressCreditCardRequestActivity;
    }

    /** Offers the store's add-payment screen only when the store app has one. */
    public void setOffersValues(GLSSession session) {
        Intent intent = new Intent(ACTION_ADD_PAYMENT).setPackage("com.android.vending");
        // mShowOffer is true only when some activity in that package resolves the intent;
        // otherwise mOfferIntent is cleared to null, so the two fields always agree.
        session.mShowOffer = mContext.getPackageManager().resolveActivity(intent, 0) != null;
        session.mOfferIntent = session.mShowOffer ? intent : null;
    }
}
