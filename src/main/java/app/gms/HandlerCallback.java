/*
 * Handles the two message codes that a ClientSupervisor's handler receives about bound service
 * connections. Each message carries a ConnectionKey in msg.obj. Each case holds the supervisor's
 * connection map lock, which is the same lock ServiceConnectionRecord takes in its callbacks. Code
 * 1 is the bind timeout: a record still binding is treated as disconnected. Code 0 unbinds and
 * drops a record that no longer has listeners. Any other code returns false, so the Handler is
 * left to deal with it.
 */
package app.gms;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class HandlerCallback
        implements Handler.Callback {
    /**
     * The owner.
     */
    final ClientSupervisor owner; // package-protected

    /**
     * The second argument is accepted but not kept.
     */
    HandlerCallback(ClientSupervisor gmsClientSupervisor,
                    ClientHelper connectionStatusFactory) {
        this.owner = gmsClientSupervisor;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Timed out waiting for a connection callback while binding
                synchronized (ClientSupervisor.getConnectionMap(owner)) {
                    ConnectionKey connectionKey = (ConnectionKey) msg.obj;
                    ServiceConnectionRecord serviceConnection =
                            ClientSupervisor.getConnectionMap(owner)
                                    .get(connectionKey);
                    // State 3 means still binding. A connect callback cancels message 1, so a
                    // message that still finds a connected record does nothing.
                    if (serviceConnection != null && serviceConnection.getState() == 3) {
                        Log.e("GmsClientSupervisor", "Timeout waiting for ServiceConnection callback " + connectionKey, new Exception());
                        // The component passed to listeners is chosen in a fixed order: the
                        // record's last known component, then the key's component, then the key's
                        // package with the class name "unknown".
                        ComponentName component = serviceConnection.getComponentName();
                        if (component == null) {
                            component = connectionKey.getComponentName();
                        }
                        if (component == null) {
                            String str = connectionKey.getPackageName();
                            Checks.checkNotNull(str);
                            component = new ComponentName(str, "unknown");
                        }
                        serviceConnection.onServiceDisconnected(component);
                    }

                    return true;
                }
            case 0:
                // Unbind and drop the record once no connections remain
                synchronized (ClientSupervisor.getConnectionMap(owner)) {
                    ConnectionKey connectionKey = (ConnectionKey) msg.obj;
                    ServiceConnectionRecord connectionRecord =
                            ClientSupervisor.getConnectionMap(owner).get(connectionKey);
                    // A listener may have been added between the send and the handling of this
                    // message, so the record is kept unless it is empty now.
                    if (connectionRecord != null && connectionRecord.hasNoConnections()) {
                        if (connectionRecord.isBound()) {
                            connectionRecord.unbindService("GmsClientSupervisor");
                        }
                        // The record is removed even when it was never bound, for example after a
                        // failed bind.
                        ClientSupervisor.getConnectionMap(owner).remove(connectionKey);
                    }

                    return true;
                }
            default:
                return false;
        }
    }

}
