/*
 * Drives UuidManager on a device that Phone.setUp prepares with a fixed certificate and
 * ANDROID_ID. The tests cover how the app UUID is made, stored encrypted in the files directory,
 * and read back by later instances. Each start call builds a new manager from the same JSON keys
 * and token, the way a restarted game would. Further tests cover bad JSON, the shared UUID,
 * decryption of an encrypted shared key with the MD5 of the signing certificate, and carrying
 * UUIDs over from files kept under older naming and keying schemes.
 */
package jp.co.evrevan.framework.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.evrevan.example.Phone;

@RunWith(RobolectricTestRunner.class)
public class UuidManagerTest {
    /**
     * Signature accepts any bytes; only their SHA-1 token and MD5 digest are compared.
     */
    static final byte[] CERTIFICATE = "app signing certificate".getBytes(StandardCharsets.UTF_8);
    static final String ANDROID_ID = "9774d56d682e549c";
    static final String ACCESS_KEY = "{\"key_crypt\":\"access-key\"}";
    static final String SHARED_KEY = "{\"key_crypt\":\"shared-key\"}";
    static final String SERVICE_GROUP = "{\"service\":\"game\",\"group\":\"private\"}";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app, CERTIFICATE, ANDROID_ID, true);
    }

    private UuidManager start() {
        return UuidManager.createInstance(app, ACCESS_KEY, SHARED_KEY, SERVICE_GROUP, Phone.token(CERTIFICATE));
    }

    @Test
    public void appUuidIsMadeOnceAndKeptEncryptedForLaterInstances() throws Exception {
        UuidManager manager = start();
        assertEquals(UuidManager.InitializeResult.Success, manager.getInitializeResult());
        String uuid = manager.getUUID();
        // The pattern requires version digit 4 at the start of the third group, the form of a
        // random UUID.
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(uuid, manager.getPrivateKeyStorage().get(Define.FRAMEWORK_KEY_UUID));

        // Exactly one file is written. It is read as Latin-1, so each byte maps to one char, and
        // its raw content never contains the UUID text.
        File[] files = app.getFilesDir().listFiles();
        assertEquals(1, files.length);
        assertFalse(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1).contains(uuid));

        assertEquals(uuid, start().getUUID());
    }

    @Test
    public void setUuidAndResetUuidReachLaterInstances() {
        UuidManager manager = start();
        String first = manager.getUUID();
        // setUUIDSafe returns true once the given value is stored.
        assertTrue(manager.setUUIDSafe("given-uuid"));
        assertEquals("given-uuid", manager.getUUID());
        assertEquals("given-uuid", start().getUUID());

        // resetUUID makes a new UUID that differs from both the set value and the first one, and
        // stores it for later instances.
        String reset = manager.resetUUID();
        assertNotEquals("given-uuid", reset);
        assertNotEquals(first, reset);
        assertEquals(reset, start().getUUID());
    }

    @Test
    public void badJsonGivesNoInstanceAndFailsInit() {
        // Access-key JSON that cannot be parsed yields null instead of an instance.
        assertNull(UuidManager.createInstance(app, "not json", SHARED_KEY, SERVICE_GROUP, Phone.token(CERTIFICATE)));

        UuidManager manager = start();
        String uuid = manager.getUUID();
        // Calling init on an existing manager replaces its state; a broken shared-key JSON sets
        // JsonParseFailed.
        manager.init(app, ACCESS_KEY, "{broken", SERVICE_GROUP, Phone.token(CERTIFICATE));
        assertEquals(UuidManager.InitializeResult.JsonParseFailed, manager.getInitializeResult());
        assertTrue(manager.isInitializeFailed());

        // A later good init recovers and still reads the same stored UUID, so the failed init did
        // not lose it.
        manager.init(app, ACCESS_KEY, SHARED_KEY, SERVICE_GROUP, Phone.token(CERTIFICATE));
        assertEquals(UuidManager.InitializeResult.Success, manager.getInitializeResult());
        assertEquals(uuid, manager.getUUID());

        // This overload takes the keys, service and group as plain strings instead of JSON; with
        // an empty byte array it still succeeds and reads the same UUID.
        manager.init(app, "access-key", new byte[0], "game", "private", "shared-key");
        assertEquals(UuidManager.InitializeResult.Success, manager.getInitializeResult());
        assertEquals(uuid, manager.getUUID());
    }

    @Test
    public void sharedUuidIsTheAndroidIdAndCannotBeSet() {
        UuidManager manager = start();
        // The shared UUID follows ANDROID_ID: reset returns it, and set reports true, yet a new
        // instance still reads ANDROID_ID.
        assertEquals(ANDROID_ID, manager.resetSharedUUID());
        assertEquals(ANDROID_ID, manager.getSharedUUID());
        assertTrue(manager.setSharedUUIDSafe("other"));
        assertEquals(ANDROID_ID, start().getSharedUUID());
    }

    @Test
    public void encryptedSharedKeyIsReadWithTheSigningKey() throws Exception {
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The shared key is encrypted with AES-CBC under the MD5 of the certificate, the value the
        // manager exposes as key_signature; the ciphertext and IV go into the JSON as unwrapped
        // Base64.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MFDigestUtility.digestMD5(CERTIFICATE), "AES"), new IvParameterSpec(iv));
        String sharedKeyJson = "{\"key_crypt\":\"" + Base64.encodeToString(cipher.doFinal("the shared key".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)
                + "\",\"key_iv\":\"" + Base64.encodeToString(iv, Base64.NO_WRAP) + "\"}";

        UuidManager manager = UuidManager.createInstance(app, ACCESS_KEY, sharedKeyJson, SERVICE_GROUP, Phone.token(CERTIFICATE));
        assertArrayEquals(MFDigestUtility.digestMD5(CERTIFICATE), manager.key_signature);
        assertEquals("the shared key", manager.sharedKey.getKeyData(manager.key_signature));

        // With any other key, or with a token that names no installed certificate so that
        // key_signature is null, getKeyData returns null.
        assertNull(manager.sharedKey.getKeyData(MFDigestUtility.digestMD5("another certificate")));
        UuidManager unsigned = UuidManager.createInstance(app, ACCESS_KEY, sharedKeyJson, SERVICE_GROUP, Phone.token("another certificate".getBytes(StandardCharsets.UTF_8)));
        assertNull(unsigned.key_signature);
        assertNull(unsigned.sharedKey.getKeyData(unsigned.key_signature));
    }

    @Test
    public void upgradeCarriesTheV1PrivateFileIntoTheCurrentVersion() throws Exception {
        // Builds the file as the older scheme did. The device key is hexString_old of SHA-1 over
        // ANDROID_ID plus "unknown", the IV is the MD5 of the package name plus that device key,
        // and the file is named by hexString_old of the IV.
        String deviceKey = MFDigestUtility.hexString_old(MFDigestUtility.digestSHA1(ANDROID_ID + "unknown"));
        byte[] iv = MFDigestUtility.digestMD5(app.getPackageName() + deviceKey);
        new KeyStorage(app, MFDigestUtility.hexString_old(iv), app.getPackageName(), iv, deviceKey).set("_app_uuid", "v1-uuid");

        assertEquals("v1-uuid", start().getUUID());
    }

    @Test
    public void upgradeCarriesV2ExternalCopyOnlyWithStoragePermissions() throws Exception {
        String deviceKey = MFDigestUtility.hexString(MFDigestUtility.digestSHA1(ANDROID_ID));
        byte[] iv = MFDigestUtility.digestMD5(app.getPackageName() + deviceKey);
        // This scheme keeps the file on external storage in a folder named after the package,
        // keyed by the plain hexString of SHA-1 over ANDROID_ID.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + app.getPackageName() + "/" + MFDigestUtility.hexString(iv);
        new KeyStorage(app, path, app.getPackageName(), iv, deviceKey).set("_app_uuid", "v2-uuid");

        // Without storage permissions the external file is not read and a new UUID is made;
        // deleting that new private file lets the next start try the carry-over again.
        assertNotEquals("v2-uuid", start().getUUID());
        new File(app.getFilesDir(), MFDigestUtility.hexString(iv)).delete();

        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("v2-uuid", start().getUUID());
    }
}
