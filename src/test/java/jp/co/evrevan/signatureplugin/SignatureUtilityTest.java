package jp.co.evrevan.signatureplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import jp.co.evrevan.example.Phone;
import jp.co.evrevan.framework.auth.MFAccessKeyData;
import jp.co.evrevan.framework.auth.MFDigestUtility;

/**
 * Checks that SignatureUtility.getKeySignature returns the MD5 of the signing certificate when the
 * token matches and null otherwise. Both targetSdkVersion P and O_MR1 are tested, since the test
 * covers both branches. At P the result is also compared with MFAccessKeyData.getKeySignature for
 * the same token.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureUtilityTest {
    static final byte[] CERTIFICATE = "app signing certificate".getBytes(StandardCharsets.UTF_8);

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app, CERTIFICATE, "9774d56d682e549c", true);
    }

    @Test
    public void keyIsTheMd5OfTheMatchingCertificateInBothBranches() {
        String token = Phone.token(CERTIFICATE);
        byte[] md5 = MFDigestUtility.digestMD5(CERTIFICATE);

        // targetSdkVersion is changed on the live ApplicationInfo, so each following call sees it.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        assertArrayEquals(md5, SignatureUtility.getKeySignature(app, token));
        assertArrayEquals(MFAccessKeyData.getKeySignature(app, token), SignatureUtility.getKeySignature(app, token));
        // A token made from other bytes matches no installed signature, so the result is null.
        assertNull(SignatureUtility.getKeySignature(app, Phone.token("other".getBytes(StandardCharsets.UTF_8))));

        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.O_MR1;
        assertArrayEquals(md5, SignatureUtility.getKeySignature(app, token));
        assertNull(SignatureUtility.getKeySignature(app, Phone.token("other".getBytes(StandardCharsets.UTF_8))));
    }
}
