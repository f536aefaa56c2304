/*
 * Computes SHA-1 and MD5 digests and formats bytes as hex; String overloads encode with the
 * platform default charset. If an algorithm is unavailable, the error is printed and an empty
 * array comes back, which formats as an empty string. hexString pads every byte to two digits. The
 * _old variants use Integer.toHexString without padding, so bytes below 0x10 give one digit: 0x0A
 * and 0xFF yield "0aff" from hexString but "aff" from hexString_old. Strings from the two styles
 * can therefore differ for the same input and can't be compared.
 */
package jp.co.evrevan.framework.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MFDigestUtility {
    public static byte[] digestSHA1(String data) {
	return digestSHA1(data.getBytes());
    }

    public static byte[] digestSHA1(byte[] data) {
	MessageDigest digest;
	try {
	    digest = MessageDigest.getInstance("SHA-1");
	    digest.update(data);
	    return digest.digest();
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	}
	// This empty-array fallback matches digestMD5's.
	return new byte[0];
    }

    public static byte[] digestMD5(String data) {
	return digestMD5(data.getBytes());
    }

    public static byte[] digestMD5(byte[] data) {
	MessageDigest digest;
	try {
	    digest = MessageDigest.getInstance("MD5");
	    digest.update(data);
	    return digest.digest();
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	}
	return new byte[0];
    }

    public static String digestMD5String(String data) {
	return digestMD5String(data.getBytes());
    }

    public static String digestMD5String(byte[] data) {
	return hexString(digestMD5(data));
    }

    public static String hexString(byte[] data) {
	return hexString(data, false);
    }

    public static String hexString(byte[] data, boolean space) {
	StringBuilder sb = new StringBuilder();
	if (data != null) {
	    for (int i = 0; i < data.length; i++) {
		// A negative byte prints as its unsigned value, so 0xFF gives "ff".
		sb.append (String.format("%02x", data[i]));
		// The space is added after every byte, the last one too, so the output is "0a ff ".
		if (space)
		    sb.append(" ");
	    }
	}
	return sb.toString();
    }

    public static String hexString_old(byte[] data) { return hexString_old(data, false); }
    public static String hexString_old(byte[] data, boolean space) {
	StringBuilder sb = new StringBuilder();
	if (data != null) {
	    for (int i = 0; i < data.length; i++) {
		// Masking with 0xFF keeps the sign from spreading, so 0xFF gives "ff" rather than
		// "ffffffff".
		sb.append(Integer.toHexString(data[i] & 0xFF));
		if (space)
		    sb.append(" ");
	    }
	}
	return sb.toString();

    }

    public static String digestSHA1String_old(byte[] data) {
	return hexString_old(digestSHA1(data));
    }

    public static String digestSHA1String_old(String data) {
	return digestSHA1String_old(data.getBytes());
    }

    public static String digestMD5String_old(byte[] data) {
	return hexString_old(digestMD5(data));
    }

    public static String digestMD5String_old(String data) {
	return digestMD5String_old(data.getBytes());
    }

    public static String digestMD5String_old(long data) {
	// The number is hashed as its decimal text, so 42 hashes the string "42".
	return digestMD5String_old("" + data);
    }

}
