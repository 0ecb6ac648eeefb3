/*
 * Runs the app's one-time startup steps with a non-null context, guarded by an instance flag so
 * that repeat calls do nothing.
 */
package app.init;

import android.content.Context;

public class Initializer {
    private boolean initialized;

    private void checkContext(Context context) {
        preconditions.Preconditions.checkNotNull(context, "Application Context cannot be null");
    }

    void initialize(Context context) {
        checkContext(context);

        if (!isInitialized()) {
            // The flag is set before the steps run, so if one of them throws, a later call does
            // not retry any of them.
            setInitialized(true);

            y1.f_2.b().c(context);
            lifecycle.ForegroundDetector.getInstance().register(context);
            a2.b_2.c(context);
            lifecycle.AppVisibilityController.getInstance().startMonitor(context);
        }
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    boolean isInitialized() {
        return this.initialized;
    }

}
