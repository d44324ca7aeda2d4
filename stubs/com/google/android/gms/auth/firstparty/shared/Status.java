/*
 * Stand-in for the account service's status type (outside code that can't be had here): the
 * outcomes of the stand-in account service, each with the name it travels under.
 */
package com.google.android.gms.auth.firstparty.shared;

public enum Status {
    SUCCESS("Ok"),
    BAD_AUTHENTICATION("BadAuthentication"),
    CAPTCHA("CaptchaRequired"),
    NEED_PERMISSION("NeedPermission"),
    NEEDS_BROWSER("NeedsBrowser"),
    NETWORK_ERROR("NetworkError"),
    SERVICE_UNAVAILABLE("ServiceUnavailable"),
    BAD_USERNAME("BadUsername"),
    EXISTING_USERNAME("ExistingUsername"),
    USERNAME_UNAVAILABLE("UsernameUnavailable"),
    BAD_PASSWORD("BadPassword"),
    BAD_REQUEST("BadRequest"),
    GPLUS_INTERSTITIAL("GPlusInterstitial"),
    GPLUS_INVALID_CHAR("GPlusInvalidChar"),
    GPLUS_NICKNAME("GPlusNickname"),
    GPLUS_OTHER("GPlusOther"),
    UNKNOWN_ERROR("UnknownError");

    /** The extra that carries a status on intents, bundles and messages. */
    public static final String EXTRA_KEY_STATUS = "Error";

    private final String mWire;

    Status(String wire) {
        mWire = wire;
    }

    public String getWire() {
        return mWire;
    }

    /** The status sent under the given name; an unknown name is UNKNOWN_ERROR, null is null. */
    public static Status fromWire(String wire) {
        if (wire == null) {
            return null;
        }
        for (Status status : values()) {
            if (status.mWire.equals(wire)) {
                return status;
            }
        }
        return UNKNOWN_ERROR;
    }
}
