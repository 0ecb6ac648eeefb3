package app.gms;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.concurrent.Executor;

/**
 * Binds and unbinds services through a Context.
 */
class ClientHelper {

    boolean bind(Context context, String serviceAction, Intent intent,
                 ServiceConnection connection, int flags, Executor executor) {
        // serviceAction is not used.
        if (executor != null) {
            return context.bindService(intent, flags, executor, connection);
        }
        return context.bindService(intent, connection, flags);
    }

    void unbind(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }
}
