/*
 * Finds the app's own signing certificate whose SHA-1 digest, Base64-encoded without line breaks,
 * equals a given string, and returns that certificate's MD5 digest. getKeySignature reads the
 * signers from the package manager, choosing the signing-info API or the older signatures field by
 * API level. It passes each certificate's bytes through the two private digest helpers. The first
 * matching certificate wins, and no match or a failed lookup gives null.
 */
package jp.co.evrevan.signatureplugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureUtility
{
    /**
     * Returns the 16-byte MD5 digest of the signing certificate whose Base64 SHA-1 digest equals
     * base64Sha1, or null when none matches or the package lookup fails.
     */
    public static byte[] getKeySignature(Context context,String base64Sha1)
    {
        // The newer API is used only when both the device and the app's target SDK are at least P;
        // otherwise the older GET_SIGNATURES flag is used, even on newer devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.P)
        {
            try
            {
                PackageInfo packageInfo=context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNING_CERTIFICATES);
                Signature[] signatures=packageInfo.signingInfo.getApkContentsSigners();
                
                for(int i=0;i<signatures.length;i++)
                {
                    byte[] signatureBytes=signatures[i].toByteArray();
                    byte[] sha1=digestSHA1(signatureBytes);
                    // A 20-byte SHA-1 digest encodes to 28 Base64 characters, so base64Sha1 must
                    // use that form; NO_WRAP keeps a trailing newline out of the comparison.
                    String encoded=Base64.encodeToString(sha1,Base64.NO_WRAP);
                    if(encoded.equals(base64Sha1))
                    {
                        // The MD5 digest is taken over the same certificate bytes and yields 16
                        // bytes.
                        return digestMD5(signatureBytes);
                    }
                }
            }
            catch(PackageManager.NameNotFoundException e)
            {
                // A lookup failure is only logged, and control falls through to the null return.
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                PackageInfo packageInfo=context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
                
                for(int i=0;i<packageInfo.signatures.length;i++)
                {
                    Signature signature=packageInfo.signatures[i];
                    byte[] sha1=digestSHA1(signature.toByteArray());
                    String encoded=Base64.encodeToString(sha1,Base64.NO_WRAP);
                    if(encoded.equals(base64Sha1))
                    {
                        return digestMD5(signature.toByteArray());
                    }
                }
            }
            catch(PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        
        return null;
    }
    private static byte[] digestSHA1(byte[] src)
    {
        try
        {
            MessageDigest sha1=MessageDigest.getInstance("SHA-1");
            sha1.update(src);
            return sha1.digest();
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            // A missing algorithm yields a zero-length array rather than an exception.
            return new byte[0];
        }
    }
    
    private static byte[] digestMD5(byte[] src)
    {
        try
        {
            MessageDigest md5=MessageDigest.getInstance("MD5");
            md5.update(src);
            return md5.digest();
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            // Likewise, a zero-length array when MD5 is unavailable, which getKeySignature returns
            // unchanged.
            return new byte[0];
        }
    }
}
