// Stand-in for the Google Mobile Ads SDK's internal logger (play-services-ads is not available).
package com.google.android.gms.internal.ads;

import android.util.Log;

public class AdLogger {
    public static void warn(String message, Throwable throwable) {
        Log.w("Ads", message, throwable);
    }
}
