/*
 * Encrypts a string with a hybrid scheme. A fresh 256-bit AES key and a random 12-byte IV encrypt
 * the text under AES-GCM. The AES key is then encrypted with the embedded RSA public key using
 * OAEP. All parts are packed into one length-prefixed buffer and returned as unwrapped Base64, so
 * the same input gives different output on each call.
 */
package com.branerix.ln.qualityinspections.helper;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class EncryptionUtils {

    private static final int INT_SIZE = 4;
    private static final int BYTE_SIZE = 1;
    private static final String RSA = "RSA";
    private static final String MGF1 = "MGF1";
    private static final String SHA_512 = "SHA-512";
    private static final String RSA_ECB_OEAP_WITH_SHA512 = "RSA/ECB/OAEPwithSHA-512andMGF1Padding";
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtfzyIAz08a/wWQ7vvxWwpRWjGw1ASuF78LrkbOQt3kdprUoReJjMYQMZjBN/HGT3v72wCyZDWokFkZYmXYmChqkqCK1++52Dvhe2iI7gsHFKOlvVS4QwzNKbSm+FOPMbpASiiYFkh4i6D/97CyKNLOqQOHZmR3X2EinpjOg/csGLRHig5Qf8k9Q4KZqZawFYDXw+bJqMnhqwwDx41VthnEyihjecj0laTqpW2Qqrl2Vq8x9Z57K1TYZ3ohTMg0ZKfwbK7iwi++mIUTtCR/PLds7GJSR1kOerjOYwRglfrPLNwZ/S+teNcFYWOKQRHyixEmBrHhU6O8So1zSyDva9cQIDAQAB";
    private static final int IV_LENGTH_BYTE = 12;//GCM RFC 5116
    private static final int TAG_LENGTH_BIT = 128;//GCM RFC 5116 authentication tag length in bits with ranges 32-128
    private static final String AES_GCM_NOPADDING = "AES/GCM/NoPadding";
    private static final String AES = "AES";
    private static final int KEY_SIZE = 256;
    private static final String RSA_ECB_OEAP_WITH_SHA1 = "RSA/ECB/OAEPwithSHA-1andMGF1Padding";

    /*
    This method is used to encrypt the given plain string and return the encrypted string

     */
    public static String encrypt(String inputString) {

        byte[] iv = new byte[IV_LENGTH_BYTE];
        SecureRandom ran = new SecureRandom();
        ran.nextBytes(iv);
        try {
            KeyGenerator kg = KeyGenerator.getInstance(AES);
            kg.init(KEY_SIZE);
            SecretKey secretKey = kg.generateKey();

            //aes encryption
            final Cipher ci = Cipher.getInstance(AES_GCM_NOPADDING);
            GCMParameterSpec ivSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);
            ci.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            // getBytes uses the platform default charset, so the receiver must decode with the
            // same one; a null input throws here.
            byte[] cipherText = ci.doFinal(inputString.getBytes());

            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT));
            PublicKey publicKey = KeyFactory.getInstance(RSA).generatePublic(keySpec);

            //rsa algorithm
            Cipher cipher = Cipher.getInstance(RSA_ECB_OEAP_WITH_SHA512);

            final OAEPParameterSpec oaepParameterSpec;
            // This spec sets SHA-512 as the OAEP digest and SHA-1 for MGF1, overriding the
            // defaults of the transformation name, so the decrypting side must use the same pair.
            oaepParameterSpec = new OAEPParameterSpec(SHA_512, MGF1, MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParameterSpec);

            final byte[] secretKeyencodedKey = cipher.doFinal(secretKey.getEncoded());

            // getAlgorithm returns the transformation string given to getInstance, 37 bytes here,
            // and it is stored in the payload.
            final byte[] algorithm = cipher.getAlgorithm().getBytes();
            // The buffer holds the IV length byte, the IV, the name length byte, the name, a
            // 4-byte big-endian wrapped-key length, the wrapped key, then the GCM output with its
            // 16-byte tag. For example, a 10-byte input gives 1+12+1+37+4+k+26 bytes for a wrapped
            // key of k bytes.
            final int size = BYTE_SIZE + IV_LENGTH_BYTE + BYTE_SIZE + algorithm.length + INT_SIZE + secretKeyencodedKey.length + cipherText.length;
            final ByteBuffer byteBuffer = ByteBuffer.allocate(size);
            byteBuffer.put((byte) IV_LENGTH_BYTE);
            byteBuffer.put(iv);
            byteBuffer.put((byte) algorithm.length);
            byteBuffer.put(algorithm);
            byteBuffer.putInt(secretKeyencodedKey.length);
            byteBuffer.put(secretKeyencodedKey);
            byteBuffer.put(cipherText);
            return Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, a null input included, yields null instead of an exception, so callers must
        // check the result.
        return null;
    }

}
