package codec;

import java.util.Base64;

/**
 * Base64 without line breaks.
 */
public class Codec {

    public static byte[] encode(byte[] bytes) {
        return Base64.getEncoder().encode(bytes);
    }
}
