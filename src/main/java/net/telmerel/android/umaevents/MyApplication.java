/*
 * Initializes the ad SDK when the process starts, without reading its completion status, and then
 * creates an app-open ad manager. The manager is kept in a static field for the life of the
 * process.
 */
package net.telmerel.android.umaevents;

import android.app.Application;

import adinit.InitListener;
import adinit.InitStatus;

import net.telmerel.android.umaevents.ads.AdmobAppOpenManager;

import adsdk.AdsSdk;

public class MyApplication extends Application {

    private static AdmobAppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();

        AdsSdk.initialize(this, new InitListener() {
            @Override
            public void onInitialized(InitStatus status) {
            }
        });
        appOpenManager = new AdmobAppOpenManager(this);
    }
}
