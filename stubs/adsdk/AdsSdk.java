// Stand-in for the mobile ads SDK entry point: shows no ad and reports its start as done at once.
package adsdk;

import android.content.Context;

import adinit.InitListener;
import adinit.InitStatus;

public class AdsSdk {
    public static void initialize(Context context, InitListener listener) {
        listener.onInitialized(new InitStatus());
    }
}
