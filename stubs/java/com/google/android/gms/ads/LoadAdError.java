/*
 * Stand-in for com.google.android.gms.ads.LoadAdError, which the served ads SDK (19.0.1) lacks and
 * no registry here serves a newer one (see AdView). Written from the app's listener: the error
 * AdView hands to onAdFailedToLoad, with a code and a message.
 */
package com.google.android.gms.ads;

public class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError " + code + ": " + message;
    }
}
