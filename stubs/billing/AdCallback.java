// Stand-in for the billing library's listener interface.
package billing;

public interface AdCallback {
    default void onReady() {
    }

    default void onError() {
    }

    default void onUpdated() {
    }

    default void onPurchaseSuccess() {
    }

    default void onPurchaseFailed() {
    }

    default void onSetupFinished() {
    }
}
