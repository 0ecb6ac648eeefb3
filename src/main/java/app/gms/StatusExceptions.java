/*
 * Turns a Status into an ApiException, and into the resolvable subclass when the status carries a
 * resolution the caller can act on.
 */
package app.gms;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public class StatusExceptions {
    /**
     * Returns ResolvableApiException when status.hasResolution() is true, otherwise plain ApiException.
     */
    public static ApiException fromStatus(@RecentlyNonNull Status status){
        return status.hasResolution() ? new ResolvableApiException(status)
                : new ApiException(status);
    }
}
