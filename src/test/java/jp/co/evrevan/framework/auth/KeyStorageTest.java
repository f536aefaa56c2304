/*
 * Exercises KeyStorage, an encrypted key-value file in the app's files directory, and the PackSF2
 * format it holds. A storage is opened with a file name, key seed, IV and access string. Reopening
 * with the same arguments reads back what was written, while a different seed is refused as a
 * decryption error. Read-only permission refuses every write, and content that decrypts but holds
 * no pack is refused with the base exception.
 */
package jp.co.evrevan.framework.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class KeyStorageTest {
    /**
     * Sixteen bytes, the AES block size a CBC IV must have.
     */
    static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Every storage here shares the IV and access string, so only the file name and seed vary.
     */
    private KeyStorage open(String filename, String keySeed) throws KeyStorageException {
        return new KeyStorage(app, filename, keySeed, IV, "access");
    }

    @Test
    public void valuesAreKeptCopiedAndCleaned() throws Exception {
        KeyStorage storage = open("store", "seed");
        storage.set("_app_uuid", "uuid-1");
        storage.set("_uuid", "uuid-2");
        // Writing an existing key replaces its value instead of adding a second entry.
        storage.set("_app_uuid", "uuid-3");

        KeyStorage reopened = open("store", "seed");
        assertEquals("uuid-3", reopened.get("_app_uuid"));
        assertEquals("uuid-2", reopened.get("_uuid"));
        // A missing key reads as an empty string, not null.
        assertEquals("", reopened.get("missing"));

        KeyStorage copy = open("copy", "other-seed");
        // The copy is readable through a fresh instance with the target's own seed, so entries are
        // written under the target's key.
        reopened.copyTo(copy);
        assertEquals("uuid-2", open("copy", "other-seed").get("_uuid"));

        // clean deletes the file, but a later get creates it again, as the last two assertions
        // show.
        storage.clean();
        assertFalse(new File(app.getFilesDir(), "store").exists());
        assertEquals("", storage.get("_app_uuid"));
        assertTrue(new File(app.getFilesDir(), "store").isFile());
    }

    @Test
    public void readOnlyStorageRefusesWrites() throws Exception {
        // Opening a missing file read-only throws instead of creating it.
        assertThrows(KeyStorageException.class,
                () -> new KeyStorage(app, "absent", "seed", IV, "access", KeyStorage.Permission.R));

        open("store", "seed").set("_app_uuid", "uuid-1");
        KeyStorage readOnly = new KeyStorage(app, "store", "seed", IV, "access", KeyStorage.Permission.R);
        assertEquals("uuid-1", readOnly.get("_app_uuid"));
        assertThrows(KeyStorageException.class, () -> readOnly.set("_app_uuid", "uuid-2"));
        assertThrows(KeyStorageException.class, readOnly::clean);
        // A read-only target refuses copyTo as well; the final read confirms that none of the
        // refused writes changed the file.
        assertThrows(KeyStorageException.class, () -> open("copy", "seed").copyTo(readOnly));
        assertEquals("uuid-1", open("store", "seed").get("_app_uuid"));
    }

    @Test
    public void fileReadWithAnotherKeyIsRefused() throws Exception {
        open("store", "seed").set("_app_uuid", "uuid-1");
        // Under another seed the file fails to decrypt, which surfaces as the
        // KeyStorageDecryptoException subclass.
        assertThrows(KeyStorageDecryptoException.class, () -> open("store", "another-seed"));
    }

    @Test
    public void onePackReadsPacksOfAnySizeAndLeavesOutEntriesWithoutData() {
        PackSF2 one = new PackSF2("key");
        one.addFile("_app_uuid", "uuid-1");
        PackSF2 three = new PackSF2("key");
        // An entry added with null data is left out when packing, so its index lookup later
        // returns -1.
        three.addFile("unset", (byte[]) null);
        three.addFile("_app_uuid", "uuid-2");
        three.addFile("_uuid", "uuid-3");
        three.addFile("flag", true);
        byte[] packOfThree = three.PutFiles();

        PackSF2 reader = new PackSF2("key");
        // One reader parses packs in turn, first a pack of one entry, then a pack of three.
        assertTrue(reader.parsePackdata(one.PutFiles()));
        assertEquals("uuid-1", reader.getPackDataString("_app_uuid"));
        assertTrue(reader.parsePackdata(packOfThree));
        assertEquals(-1, reader.getPackDataIndex("unset"));
        assertEquals("uuid-2", reader.getPackDataString("_app_uuid"));
        assertEquals("uuid-3", reader.getPackDataString("_uuid"));
        assertTrue(reader.getPackDataBool("flag"));
        // Two null arrays count as equal.
        assertTrue(Utility.equalBytes(null, null));
    }

    @Test
    public void decryptedFileThatHoldsNoPackIsRefused() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The file is encrypted with the MD5 of the access string followed by the seed, so it
        // decrypts when opened with seed "seed" and only the pack parsing fails.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Utility.digestMD5("accessseed"), "AES"), new IvParameterSpec(IV));
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "store"))) {
            out.write(cipher.doFinal("no pack in here, just text".getBytes(StandardCharsets.UTF_8)));
        }

        KeyStorageException refused = assertThrows(KeyStorageException.class, () -> open("store", "seed"));
        // A plain KeyStorageException separates content that is not a pack from a wrong key.
        assertFalse(refused instanceof KeyStorageDecryptoException);
    }
}
