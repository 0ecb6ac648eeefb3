// Stand-in for the app-open ad manager of the ads library: shows no ad.
package net.telmerel.android.umaevents.ads;

import android.app.Application;

public class AdmobAppOpenManager {
    public AdmobAppOpenManager(Application application) {
    }
}
