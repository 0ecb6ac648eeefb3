/*
 * Shares one service binding per ConnectionKey and fans each connect and disconnect callback out
 * to every registered listener. The owning ClientSupervisor supplies the context, the bind helper,
 * the handler and the timeout. bindService schedules message 1 with the key. Any callback or
 * unbindService cancels that message, which is how HandlerCallback tells a stalled bind apart. The
 * state goes from 2 to 3 on bindService, then to 1 on connect. It drops back to 2 on disconnect, a
 * failed bind or an unbind.
 */
package app.gms;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import com.google.android.gms.common.util.PlatformVersion;

final class ServiceConnectionRecord
        implements ServiceConnection, ConnectionRecordListener {
    /**
     * The owner.
     */
    final ClientSupervisor owner; // package-protected
    private final ConnectionKey key;
    /**
     * Raw map from the caller's connection to the listener that receives callbacks. The keys
     * answer membership checks, and the values are the ones that get called back.
     */
    private final Map connections;
    // 1: connected, 2: not connected, 3: binding
    private int state;
    private IBinder binder;
    private ComponentName componentName;
    private boolean bound;

    public ServiceConnectionRecord(ClientSupervisor owner,
                                   ConnectionKey connectionKey) {
        this.owner = owner;
        this.key = connectionKey;
        connections = new HashMap();

        // A new record starts as not connected until bindService runs.
        state = 2;
    }

    public final int getState() {
        return this.state;
    }

    public final ComponentName getComponentName() {
        return this.componentName;
    }

    public final IBinder getBinder() {
        return this.binder;
    }

    /**
     * serviceAction is ignored here. Putting the same connection again replaces its listener.
     */
    public final void putConnection(ServiceConnection serviceConnection,
                                    ServiceConnection listener, String serviceAction) {
        connections.put(serviceConnection, listener);
    }

    public final void bindService(String serviceAction, Executor executor) {
        // State 3 is set before the bind call, so a timeout that fires later sees the record as
        // still binding.
        state = 3;
        StrictMode.VmPolicy oldVmPolicy = StrictMode.getVmPolicy();
        // Relax the VM policy while binding, restored in finally
        if (PlatformVersion.isAtLeastS()){
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(oldVmPolicy)
                    .permitUnsafeIntentLaunch().build());
        }
        try {
            bound = ClientSupervisor.getHelper(owner).bind(
                    ClientSupervisor.getContext(owner), serviceAction,
                    key.getBindIntent(ClientSupervisor.getContext(owner)),
                    this, key.getFlags(), executor);
            if (bound) {
                // The key is the message object so that removeMessages(1, key) in the callbacks
                // and in unbindService cancels exactly this timeout.
                final Message msg = ClientSupervisor.getHandler(owner)
                        .obtainMessage(1, key);
                // Time out if no connection callback arrives
                ClientSupervisor.getHandler(owner).sendMessageDelayed(msg,
                        ClientSupervisor.getBindTimeout(owner));
            } else
            {
                // When the bind fails the record goes back to not connected. The helper's unbind
                // is still called, and an IllegalArgumentException from it is ignored.
                state = 2;
                try {
                    ClientSupervisor.getHelper(owner).
                            unbind(ClientSupervisor.getContext(owner), this);
                } catch (IllegalArgumentException ex) {
                }
            }
        } finally {
            // The finally block restores the caller's VM policy even if the bind throws.
            StrictMode.setVmPolicy(oldVmPolicy);
        }
    }

    public final void removeConnection(ServiceConnection serviceConnection,
                                       String serviceAction) {
        connections.remove(serviceConnection);
    }

    public final void unbindService(String serviceAction) {
        // The pending timeout is cancelled first so that it cannot fire after the record has been
        // unbound.
        ClientSupervisor.getHandler(owner).removeMessages(1, key);
        ClientSupervisor.getHelper(
                owner).unbind(ClientSupervisor.getContext(owner), this);
        bound = false;
        state = 2;
    }

    public final boolean containsConnection(ServiceConnection serviceConnection) {
        return connections.containsKey(serviceConnection);
    }

    public final boolean hasNoConnections() {
        return connections.isEmpty();
    }

    public final boolean isBound() {
        return bound;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        synchronized (ClientSupervisor.getConnectionMap(owner)) {
            // Cancelling the timeout here is what stops HandlerCallback from reporting a
            // disconnect for a bind that did complete.
            ClientSupervisor.getHandler(owner).removeMessages(1, key);
            this.binder = binder;
            this.componentName = componentName;
            for (Object obj : connections.values()) {
                ((ServiceConnection) obj).
                        onServiceConnected(componentName, binder);
            }
            state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (ClientSupervisor.getConnectionMap(owner)) {
            ClientSupervisor.getHandler(owner).removeMessages(1, key);
            binder = null;
            // The component is kept even on disconnect, and HandlerCallback's timeout path reads
            // it first.
            this.componentName = componentName;
            for (Object obj : connections.values()) {
                ((ServiceConnection) obj)
                        .onServiceDisconnected(componentName);
            }
            // Only the state changes here; the bound flag keeps its value, so a later
            // unbindService still runs.
            state = 2;
        }
    }
}
