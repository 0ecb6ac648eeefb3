// Stand-in for the Google Mobile Ads SDK's ad listener base class.
package com.google.android.gms.ads;

public abstract class AdListener {
}
