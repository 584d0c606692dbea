package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class UrlSigner {

    /**
     * The lower-case hex MD5 of the text: stable, and safe as a file name.
     */
    public static String sign(String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
