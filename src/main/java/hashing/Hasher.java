package hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string's UTF-8 bytes.
 */
public class Hasher {

    public static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lower-case hex of the MD5. */
    public static String hash(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest(text)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
