// Stand-in for the billing library's client manager: reports ready at once, owns nothing and
// fails every purchase.
package billing;

import android.app.Activity;

public class AdManager {
    private AdCallback callback;

    AdManager() {
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    public void start(Activity activity) {
        callback.onReady();
    }

    public boolean isPurchased(String sku) {
        return AdsProvider.isPaid();
    }

    public void purchase(Activity activity, String sku) {
        callback.onPurchaseFailed();
    }
}
