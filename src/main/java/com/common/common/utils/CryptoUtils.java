/*
 * Encryption of the statistics upload: AES/CBC/PKCS5Padding with the 16-byte key and IV below,
 * as Base64 text (util.AesUtil.decrypt reads it back). The signature is the lower-case hex MD5 of
 * the plain text followed by the key.
 */
package com.common.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.UrlSigner;

public class CryptoUtils {

    public static final String KEY = "c0l0r1ngStat2Key";
    public static final String IV = "c0l0r1ngStat2Iv0";

    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String sign(String text) throws Exception {
        return UrlSigner.sign(text + KEY);
    }
}
