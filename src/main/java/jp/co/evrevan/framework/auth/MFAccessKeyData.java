/*
 * Holds a key that is either stored plain or encrypted. FromJson reads key_crypt and key_iv, and
 * optString turns a missing field into an empty string. getKeyData treats an empty key_iv as a
 * plain key and returns key_crypt as is. Otherwise it Base64-decodes both fields without line
 * wrapping and decrypts them with passkey through CryptoAES, returning null on a missing passkey
 * or a failed decryption. getKeySignature matches the app's signing certificates against a Base64
 * SHA-1 value.
 */
package jp.co.evrevan.framework.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class MFAccessKeyData {
    public String key_crypt;
    public String key_iv;

    public MFAccessKeyData(String key_crypt) {
	this.key_crypt = key_crypt;
	this.key_iv = "";
    }

    public MFAccessKeyData(String key_crypt, String key_iv) {
	this.key_crypt = key_crypt;
	this.key_iv = key_iv;
    }

    public static MFAccessKeyData FromJson(String json)
	    throws JSONException {
	JSONObject obj = new JSONObject(json);

	String key_crypt = obj.optString("key_crypt");
	String key_iv = obj.optString("key_iv");

	return new MFAccessKeyData(key_crypt, key_iv);
    }

    public String getKeyData(byte[] passkey) {
	if (this.key_iv.equals("")) {
	    return key_crypt;
	}

	if (passkey == null || passkey.length == 0)
	    return null;

	byte []decrypto = CryptoAES.decryptoData(getKeyCryptByte(), passkey, getKeyIVByte());
	if (decrypto == null)
	    return null;

	// The decrypted bytes are decoded with the platform default charset.
	return new String(decrypto);
    }

    public byte[] getKeyCryptByte() {
	return Base64.decode(this.key_crypt, Base64.NO_WRAP);
    }

    public byte[] getKeyIVByte() {
	return Base64.decode(this.key_iv, Base64.NO_WRAP);
    }

    public static byte[] getKeySignature(Context ctxt, String encode_sha1) {
	try {
	    PackageManager pm = ctxt.getPackageManager();
	    // Each signing certificate's SHA-1 is Base64-encoded without wrapping and compared with
	    // encode_sha1. The first match returns the MD5 of that certificate. No match, or a failed
	    // package lookup, returns null.
	    PackageInfo pkginfo = pm.getPackageInfo(ctxt.getPackageName(), PackageManager.GET_SIGNATURES);

	    for (int i = 0; i < pkginfo.signatures.length; i++) {
		Signature sign = pkginfo.signatures[i];
		byte[] sha1sig = MFDigestUtility.digestSHA1(sign.toByteArray());
		String encoded = Base64.encodeToString(sha1sig, Base64.NO_WRAP);
		if (encoded.equals(encode_sha1))
		    return MFDigestUtility.digestMD5(sign.toByteArray());
	    }
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}

	return null;
    }
}
