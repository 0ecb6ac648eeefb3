/*
 * A single processing step that maps a value to another value of the same type.
 */
package app.pipeline;

public interface Op<T> {
    public T apply(T input);
}
