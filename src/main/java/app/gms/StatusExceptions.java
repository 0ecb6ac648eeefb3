package app.gms;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.Status;

public class StatusExceptions {
    /**
     * Returns s3.i_2 when status.v() is true, otherwise plain s3.b_2.
     */
    public static s3.b_2 fromStatus(@RecentlyNonNull Status status){
        return status.v() ? new s3.i_2(status)
                : new s3.b_2(status);
    }
}
