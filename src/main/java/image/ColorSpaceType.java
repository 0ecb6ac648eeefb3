package image;

/**
 * Color space of a TensorImage's pixels.
 */
public enum ColorSpaceType {
    RGB
}
