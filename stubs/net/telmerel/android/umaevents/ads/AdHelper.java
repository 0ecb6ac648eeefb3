// Stand-in for the ads library's native/interstitial helper: loads and shows no ad.
package net.telmerel.android.umaevents.ads;

import android.app.Activity;
import android.view.View;

public class AdHelper {
    private View nativeBlock;

    public void init(Activity activity) {
    }

    public void showNative(View block) {
        nativeBlock = block;
    }

    /**
     * No interstitial is shown, so it finishes at once as closed.
     */
    public void showInterstitial(Runnable onClosed, Runnable onFailed) {
        onClosed.run();
    }

    public void hide() {
        nativeBlock.setVisibility(View.GONE);
    }
}
