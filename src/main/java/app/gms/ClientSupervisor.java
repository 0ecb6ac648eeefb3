package app.gms;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Keeps one ServiceConnectionRecord per ConnectionKey, so all connections under a key share one
 * bind, and releases a record a short while after its last connection goes.
 */
final class ClientSupervisor {
    // Wait before an idle record is unbound, and for a connection callback after binding.
    static final long IDLE_DELAY = 5000L;
    static final long BIND_TIMEOUT = 300000L;

    private final HashMap<ConnectionKey, ServiceConnectionRecord> connectionMap =
            new HashMap<ConnectionKey, ServiceConnectionRecord>();
    private final Context context;
    private final Handler handler;
    private final ClientHelper helper;

    ClientSupervisor(Context context) {
        this.context = context;
        this.helper = new ClientHelper();
        this.handler = new Handler(Looper.getMainLooper(), new HandlerCallback(this, helper));
    }

    static HashMap<ConnectionKey, ServiceConnectionRecord> getConnectionMap(ClientSupervisor owner) {
        return owner.connectionMap;
    }

    static ClientHelper getHelper(ClientSupervisor owner) {
        return owner.helper;
    }

    static Context getContext(ClientSupervisor owner) {
        return owner.context;
    }

    static Handler getHandler(ClientSupervisor owner) {
        return owner.handler;
    }

    static long getBindTimeout(ClientSupervisor owner) {
        return BIND_TIMEOUT;
    }

    /**
     * Adds the connection under the key, binding the service once per key. Returns whether the
     * record is bound.
     */
    boolean bindService(ConnectionKey key, ServiceConnection connection, String serviceAction,
                        Executor executor) {
        synchronized (connectionMap) {
            ServiceConnectionRecord record = connectionMap.get(key);
            if (record == null) {
                record = new ServiceConnectionRecord(this, key);
                record.putConnection(connection, connection, serviceAction);
                record.bindService(serviceAction, executor);
                connectionMap.put(key, record);
            } else {
                record.putConnection(connection, connection, serviceAction);
                if (record.getState() == 1) {
                    // Already connected: the new connection is told at once.
                    connection.onServiceConnected(record.getComponentName(), record.getBinder());
                } else if (!record.isBound()) {
                    record.bindService(serviceAction, executor);
                }
            }
            return record.isBound();
        }
    }

    /**
     * Removes the connection; once the key has none left, the record is released after
     * IDLE_DELAY.
     */
    void unbindService(ConnectionKey key, ServiceConnection connection, String serviceAction) {
        synchronized (connectionMap) {
            ServiceConnectionRecord record = connectionMap.get(key);
            record.removeConnection(connection, serviceAction);
            if (record.hasNoConnections()) {
                handler.sendMessageDelayed(handler.obtainMessage(0, key), IDLE_DELAY);
            }
        }
    }
}
