/*
 * Stand-in for the Google Ads conversion tracking library
 * (com.google.ads.conversiontracking.AdWordsConversionReporter), which no registry here serves.
 * Written from the app's one call (application/BaseApplication.reportConversions): it accepts
 * the conversion and reports it nowhere.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
    }
}
