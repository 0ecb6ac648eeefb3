/*
 * Holds one integer attribute identifier as a compile-time constant.
 */
package attrs;

public final class AttrIds {
    public static final int attrId = 2130968839;
}
