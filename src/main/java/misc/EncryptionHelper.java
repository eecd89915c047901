package misc;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class to Encrypt and Decrypt strings.
 * <p/>
 * The String methods wrap the byte[] methods and
 * add Base 64 encoding and decoding, which
 * make it easier to work with Strings.
 * <p/>
 * The DES methods need an 8 byte key (which must be the same for
 * decrypting, of course).
 */
public class EncryptionHelper {
    /**
     * Encrypt a String and return the encrypted data as a Base64 string.
     *
     * @param key      8-byte Key
     * @param dataText String Data to Encrypt
     * @return Base 64 version of encrypted text
     */
    public static String encrypt(String dataText, String key)
            throws NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            UnsupportedEncodingException,
            IllegalBlockSizeException,
            BadPaddingException,
            NoSuchAlgorithmException, InvalidKeyException {
        byte[] data = dataText.getBytes();
        byte[] keyBytes = key.getBytes();
        byte[] encrypted = encrypt(keyBytes, data);
        String base64_encrypted = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        return base64_encrypted;
    }

    /**
     * Encrypt data
     *
     * @param key  8-byte Key
     * @param data Data to Encrypt
     * @return encrypted data
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static byte[] encrypt(byte[] key, byte[] data)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {
        AlgorithmParameterSpec iv = new IvParameterSpec(key);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "DES");
        String algorithm = "DES/ECB/PKCS5Padding";
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(data);
        return encrypted;
    }

    /**
     * Decrypt data
     *
     * @param key  8-byte Key
     * @param data Data to decrypt
     * @return decrypted data
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchAlgorithmException
     */
    public static byte[] decrypt(byte[] key, byte[] data)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {
        AlgorithmParameterSpec iv = new IvParameterSpec(key);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "DES");
        String algorithm = "DES/ECB/PKCS5Padding";
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(data);
        return decrypted;
    }

    /**
     * Take a Base64 encoded String and decrypt it, returning
     * the unencrypted String.
     *
     * @param key      8-byte Key used to decrypt
     * @param cypherText Encrypted String to be decrypted
     * @return decrypted version of encrypted String
     */
    public static String decrypt(String cypherText, String key)
            throws NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            UnsupportedEncodingException,
            IllegalBlockSizeException,
            BadPaddingException,
            NoSuchAlgorithmException,
            InvalidKeyException {
        byte[] dataBytes = Base64.decode(cypherText, Base64.NO_WRAP);
        byte[] keyBytes = key.getBytes();
        byte[] dataDecrypted = decrypt(keyBytes, dataBytes);
        String result = new String(dataDecrypted);
        return result;
    }

    public static String encryptAES(String dataText, String key)
            throws NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            UnsupportedEncodingException,
            IllegalBlockSizeException,
            BadPaddingException,
            NoSuchAlgorithmException, InvalidKeyException {
        byte[] data = dataText.getBytes();
        byte[] keyBytes = key.getBytes();
        byte[] encrypted = encryptAES(keyBytes, data);
        String base64_encrypted = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        return base64_encrypted;
    }

    public static String decryptAES(String cypherText, String key)
            throws NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            UnsupportedEncodingException,
            IllegalBlockSizeException,
            BadPaddingException,
            NoSuchAlgorithmException,
            InvalidKeyException {
        byte[] dataBytes = Base64.decode(cypherText, Base64.NO_WRAP);
        byte[] keyBytes = key.getBytes();
        byte[] dataDecrypted = decryptAES(keyBytes, dataBytes);
        String result = new String(dataDecrypted);
        return result;
    }


    public static byte[] encryptAES(byte[] key, byte[] data)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {
        AlgorithmParameterSpec iv = new IvParameterSpec(key);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        String algorithm = "AES/CBC/PKCS7Padding";
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(data);
        return encrypted;
    }

    public static byte[] decryptAES(byte[] key, byte[] data)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {
        AlgorithmParameterSpec iv = new IvParameterSpec(key);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        String algorithm = "AES/CBC/PKCS7Padding";
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        byte[] decrypted = cipher.doFinal(data);
        return decrypted;
    }
}
