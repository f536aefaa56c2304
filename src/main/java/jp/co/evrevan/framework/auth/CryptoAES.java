/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. Both directions go
 * through one helper that builds a fresh Cipher for each call and turns any failure into null.
 */
package jp.co.evrevan.framework.auth;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoAES {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes; otherwise init fails and null is
     * returned.
     */
    public static byte[] encryptoData(byte[] data, byte[] key, byte[] iv) {
	return doFinal(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decryptoData(byte[] data, byte[] key, byte[] iv) {
	return doFinal(Cipher.DECRYPT_MODE, data, key, iv);
    }

    /* 暗号化/復号に失敗した場合はnullを返す */
    private static byte[] doFinal(int mode, byte[] data, byte[] key, byte[] iv) {
	try {
	    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
	    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
	    return cipher.doFinal(data);
	} catch (GeneralSecurityException | IllegalArgumentException e) {
	    Debug.logException(e);
	    return null;
	}
    }
}
