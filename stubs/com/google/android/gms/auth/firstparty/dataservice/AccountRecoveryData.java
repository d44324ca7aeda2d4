/*
 * Stand-in for the account service's recovery options answer (outside code that can't be had
 * here): the countries a recovery phone may be in, or the error.
 */
package com.google.android.gms.auth.firstparty.dataservice;

import com.google.android.gms.auth.Country;
import com.google.android.gms.auth.firstparty.shared.Status;

import java.util.List;

public class AccountRecoveryData {
    /** Null when the lookup worked. */
    public Status error;
    public List<Country> countries;
    public String allowedRecoveryOption;
    public String defaultCountryCode;
}
