// Stand-in for the Google Mobile Ads SDK's internal ad view delegate: holds the listener, size
// and unit id and loads nothing.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class AdViewDelegate {
    private AdListener listener;
    private AdSize size;
    private String unitId;

    public AdListener getAdListener() {
        return listener;
    }

    public AdSize getAdSize() {
        return size;
    }

    public String getAdUnitId() {
        return unitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    public void setAdUnitId(String unitId) {
        this.unitId = unitId;
    }
}
