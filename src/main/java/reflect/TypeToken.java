package reflect;

import java.lang.reflect.Type;

/**
 * A token for the runtime type of an instance: its class and that class's generic supertype.
 */
public final class TypeToken<T> {
    private final Class<? super T> rawType;
    private final Type supertype;

    private TypeToken(Class<? super T> rawType, Type supertype) {
        this.rawType = rawType;
        this.supertype = supertype;
    }

    public static TypeToken<?> of(Object instance, Class<?> type) {
        Class<?> cls = instance.getClass();
        if (!type.isAssignableFrom(cls)) {
            throw new IllegalArgumentException(cls + " is not a subclass of " + type);
        }
        return new TypeToken<Object>((Class) cls, cls.getGenericSuperclass());
    }

    public Class<? super T> getRawType() {
        return rawType;
    }

    public Type getSupertype() {
        return supertype;
    }
}
