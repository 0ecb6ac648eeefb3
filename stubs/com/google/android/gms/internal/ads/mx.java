// Stand-in for the Google Mobile Ads SDK's internal ad view delegate: holds the listener, size
// and unit id and loads nothing.
package com.google.android.gms.internal.ads;

import w2.c_2;
import w2.g_2;

public class mx {
    private c_2 listener;
    private g_2 size;
    private String unitId;

    public c_2 e() {
        return listener;
    }

    public g_2 f() {
        return size;
    }

    public String h() {
        return unitId;
    }

    public void m(c_2 listener) {
        this.listener = listener;
    }

    public void o(g_2 size) {
        this.size = size;
    }

    public void q(String unitId) {
        this.unitId = unitId;
    }
}
