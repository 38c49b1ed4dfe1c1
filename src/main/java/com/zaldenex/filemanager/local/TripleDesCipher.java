/*
 * Encrypts and decrypts strings with a Triple DES key built from a text key. Plain text is UTF-8
 * encoded, encrypted with DESede in ECB mode with PKCS5 padding and returned as Base64; decrypt
 * reverses each of those steps. Errors are printed and swallowed, so callers get their input back
 * instead of an exception.
 */
package com.zaldenex.filemanager.local;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDesCipher {

    SecretKey key;

    public TripleDesCipher(String encryptionKey) {
        try {
            // DESedeKeySpec needs at least 24 key bytes and uses the first 24. A shorter key
            // throws here and leaves key null, so every later encrypt or decrypt fails at init and
            // returns its input.
            DESedeKeySpec ks = new DESedeKeySpec(encryptionKey.getBytes("UTF8"));
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
            key = skf.generateSecret(ks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String encrypt(String pText) {
        // on failure the input is returned unchanged
        String encryptedString = pText;
        try {
            byte[] plainTextBytes = pText.getBytes("UTF8");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedText = cipher.doFinal(plainTextBytes);
            // Base64.DEFAULT inserts line breaks into long output and ends it with a newline;
            // decoding with DEFAULT accepts that form.
            encryptedString = Base64.encodeToString(encryptedText, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedString;
    }

    public String decrypt(String codedText) {
        // on failure the input is returned unchanged
        String decryptedText = codedText;
        try {
            byte[] encryptedText = Base64.decode(codedText, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Decrypting with a different key usually fails the padding check here, which also
            // ends in the input being returned.
            byte[] plainText = cipher.doFinal(encryptedText);
            decryptedText = new String(plainText, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedText;
    }

}
