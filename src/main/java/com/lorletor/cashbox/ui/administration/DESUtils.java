/*
 * Encrypts bytes with triple DES (DESede) in CBC mode, using eight zero bytes as the IV and no
 * padding. A 16-byte key is first widened to 24 bytes. Any cipher error is printed and the method
 * returns null, which callers must check.
 */
package com.lorletor.cashbox.ui.administration;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESUtils {

    public static byte[] encrypt(byte[] key, byte[] input) {

        try {
            System.out.println("KEY SIZE => " + key.length);
            // A two-part key K1K2 becomes K1K2K1: its first 8 bytes are copied again to bytes 16
            // to 23.
            if (key.length == 16) {
                byte[] tmpKey = new byte[24];
                System.arraycopy(key, 0, tmpKey, 0, 16);
                System.arraycopy(key, 0, tmpKey, 16, 8);
                key = tmpKey;
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "DESede");
            // With NoPadding the input length must be a multiple of 8 bytes; otherwise doFinal
            // throws and null is returned.
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            byte[] ivBytes = new byte[8];
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            return cipher.doFinal(input);

        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | BadPaddingException
                | IllegalBlockSizeException
                | InvalidKeyException
                | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
