package app.gms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

/**
 * Identifies a service bind: either an action in a package, or an explicit component.
 */
final class ConnectionKey {
    private final String action;
    private final String packageName;
    private final ComponentName componentName;
    private final int flags;

    ConnectionKey(String action, String packageName, int flags) {
        this.action = action;
        this.packageName = packageName;
        this.componentName = null;
        this.flags = flags;
    }

    ConnectionKey(ComponentName componentName, int flags) {
        this.action = null;
        this.packageName = componentName.getPackageName();
        this.componentName = componentName;
        this.flags = flags;
    }

    Intent getBindIntent(Context context) {
        if (action != null) {
            return new Intent(action).setPackage(packageName);
        }
        return new Intent().setComponent(componentName);
    }

    int getFlags() {
        return flags;
    }

    ComponentName getComponentName() {
        return componentName;
    }

    String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionKey)) {
            return false;
        }
        ConnectionKey other = (ConnectionKey) obj;
        return Objects.equals(action, other.action)
                && Objects.equals(packageName, other.packageName)
                && Objects.equals(componentName, other.componentName)
                && flags == other.flags;
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, packageName, componentName, flags);
    }

    @Override
    public String toString() {
        return action != null ? action : componentName.flattenToString();
    }
}
