package app.wrapper;

import android.os.IBinder;

/**
 * Proxy for an ObjectWrapper binder that lives in another process.
 */
public final class ObjectWrapperImpl implements ObjectWrapper {
    private final IBinder remote;

    ObjectWrapperImpl(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
