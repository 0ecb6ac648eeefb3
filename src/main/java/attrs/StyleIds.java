/*
 * Holds one integer style identifier as a compile-time constant.
 */
package attrs;

public final class StyleIds {
    public static final int styleId = 2131886848;
}
