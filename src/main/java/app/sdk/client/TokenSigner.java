/*
 * Returns the MD5 digest as a fixed 32-digit string. BigInteger with signum 1 reads the 16 bytes
 * as unsigned, and %032x restores the leading zeros it would drop.
 */
package app.sdk.client;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 请求签名：文本 UTF-8 字节的 MD5，小写十六进制
 */
public class TokenSigner {

    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
