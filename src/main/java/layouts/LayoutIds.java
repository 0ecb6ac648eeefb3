/*
 * Holds one integer layout identifier as a compile-time constant.
 */
package layouts;

public final class LayoutIds {
    public static final int layoutId = 2130969362;
}
