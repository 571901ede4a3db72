/*
 * Encrypts and decrypts strings with AES, with ciphertext written as uppercase hex. Each call
 * reads a stored key through SafeUtil, shifts it with decodeKey and turns it into a 16-byte key
 * with deriveKey. Encrypt and decrypt therefore agree only while that stored key stays the same.
 * Neither method throws: empty input, a missing key or any failure returns the input unchanged.
 */
package com.qualator.boostbus;

import android.text.TextUtils;

import com.geili.fenvolin.util.InsecureSHA1PRNGKeyDerivator;
import com.geili.fenvolin.util.SafeUtil;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AesUtil {
    public static String encrypt(String content) {
        try {
            if (TextUtils.isEmpty(content)) {
                return content;
            }
            // The key is read and derived again on every call; nothing is cached between calls.
            String appSecret = decodeKey(SafeUtil.doReadKey(BoostBusEnv.getInstance().getContext(), BoostBusEnv.getInstance().getKeyName()));
            if (TextUtils.isEmpty(appSecret)) {
                return content;
            }
            byte[] raw = deriveKey(appSecret, 16).getEncoded();
            SecretKeySpec key = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            // getBytes here and new String in decrypt both use the platform default charset, so
            // both sides must run with the same one.
            byte[] byte_content = content.getBytes();
            cipher.init(Cipher.ENCRYPT_MODE, key);//加密模式
            return toHexString(cipher.doFinal(byte_content));
        } catch (Exception e) {
            DebugLogger.getInstance().error("BoostBus", e);
        }
        return content;
    }

    public static String decrypt(String content) {
        try {
            if (TextUtils.isEmpty(content)) {
                return content;
            }
            String appSecret = decodeKey(SafeUtil.doReadKey(BoostBusEnv.getInstance().getContext(), BoostBusEnv.getInstance().getKeyName()));
            if (TextUtils.isEmpty(appSecret)) {
                return content;
            }
            byte[] raw = deriveKey(appSecret, 16).getEncoded();
            SecretKeySpec key = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            byte[] content_bytes = hexToBytes(content);
            cipher.init(Cipher.DECRYPT_MODE, key);//解密模式
            byte[] plain_bytes = cipher.doFinal(content_bytes);
            return new String(plain_bytes);
        } catch (Exception e) {
            DebugLogger.getInstance().error("BoostBus", e);
        }
        return content;
    }

    /**
     * Each byte becomes two uppercase hex digits. Masking with 0xff stops sign extension, so byte
     * -1 gives "FF", and byte 5 gives "05" after padding.
     */
    private static String toHexString(byte[] b) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            String plainText = Integer.toHexString(0xff & b[i]);
            if (plainText.length() == 1)
                plainText = "0" + plainText;
            buffer.append(plainText.toUpperCase());
        }
        return buffer.toString();
    }

    /**
     * 将16进制的字符串 还原成对应的字节数组
     *
     * @param hexString
     * @return byte[]
     */
    private static byte[] hexToBytes(String hexString) {
        // Expects an even number of hex digits; an odd trailing digit is dropped. "3F" gives
        // 3*16+15 = 63, and "FF" gives 255, which the byte cast stores as -1. Non-hex characters
        // make parseInt throw.
        if (hexString.length() < 1)
            return null;
        else {
            //得到字符串最新长度
            int newLen = hexString.length() / 2;
            byte[] result = new byte[newLen];
            int j = 0;
            for (int i = 0; i < hexString.length() / 2; i++) {
                String mid1 = hexString.substring(i * 2, i * 2 + 1);
                String mid2 = hexString.substring(i * 2 + 1, i * 2 + 2);
                result[j] = (byte) (Integer.parseInt(mid1, 16) * 16 + Integer.parseInt(mid2, 16));
                j++;
            }
            return result;
        }
    }

    /**
     * Shifts every byte of the key right by one bit, so 0x62 becomes 0x31. An empty key yields
     * null, which both callers treat as having no key.
     */
    private static String decodeKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            byte[] keyBytes = key.getBytes();
            for (int i = 0; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) (keyBytes[i] >> 1);
            }
            return new String(keyBytes);
        }
        return null;
    }

    /**
     * keyLength counts bytes, so 16 gives a 128-bit AES key derived from the UTF-8 bytes of the
     * password.
     */
    private static SecretKey deriveKey(String password, int keyLength) {
        byte[] passwordBytes = password.getBytes(Charset.forName("UTF-8"));
        byte[] keyBytes = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(passwordBytes,
                keyLength);
        return new SecretKeySpec(keyBytes, "AES");
    }
}
