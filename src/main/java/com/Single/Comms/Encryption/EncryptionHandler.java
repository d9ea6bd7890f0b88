package com.Single.Comms.Encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHandler
{
    /** The AES key shared with the chat server. */
    private static final byte[] REQUEST_KEY = "ChatRequestKey16".getBytes(StandardCharsets.UTF_8);

    /** @return the text AES-encrypted with the request key, in Base64, or null if that fails */
    public static String encryptAESRequest(String text)
    {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(REQUEST_KEY, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
