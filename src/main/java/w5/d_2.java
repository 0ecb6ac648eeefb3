package w5;

import java.lang.reflect.Type;

/**
 * A token for the runtime type of an instance: its class and that class's generic supertype.
 */
public final class d_2<T> {
    private final Class<? super T> rawType;
    private final Type supertype;

    private d_2(Class<? super T> rawType, Type supertype) {
        this.rawType = rawType;
        this.supertype = supertype;
    }

    public static d_2<?> j(Object instance, Class<?> type) {
        Class<?> cls = instance.getClass();
        if (!type.isAssignableFrom(cls)) {
            throw new IllegalArgumentException(cls + " is not a subclass of " + type);
        }
        return new d_2<Object>((Class) cls, cls.getGenericSuperclass());
    }

    public Class<? super T> getRawType() {
        return rawType;
    }

    public Type getSupertype() {
        return supertype;
    }
}
