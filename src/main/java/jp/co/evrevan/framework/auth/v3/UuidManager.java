/*
 * Keeps a per-app random UUID in one encrypted KeyStorage file named from an MD5 of the package
 * name and a SHA-1 hex of the Android ID, and serves the Android ID itself as the shared UUID.
 * getUUID reads "_app_uuid" from that store and writes a fresh random value when none is stored,
 * while resetUUID and setUUID write to the same store. Derived values are computed on first use
 * and cached, with "" or null meaning "not yet computed", and init and clearCache reset them.
 * External and shared storage calls fall back: the external store is the private one, the shared
 * store exists only when access_group is "private", and the shared setters, resetters and file
 * checks only log or return false.
 */
package jp.co.evrevan.framework.auth.v3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.UUID;

import jp.co.evrevan.framework.auth.Debug;
import jp.co.evrevan.framework.auth.IUuidManager;
import jp.co.evrevan.framework.auth.KeyStorage;
import jp.co.evrevan.framework.auth.KeyStorageException;
import jp.co.evrevan.framework.auth.Utility;

public class UuidManager implements IUuidManager {

    private Context context;

    private String	crypt_key				= "";		// KeyStore crypt key
    private byte[]	iv						= {};		// KeyStore iv
    private String	service					= ""; 		// service id
    private String	access_group			= ""; 		// access group
    private String	shared_key				= "";		// shared key storage secret

    private String	android_id				= "";       // android id string
    private String	device_key				= "";       // sha1(android id) string
    private String	package_name 			= "";		// package name string
    private String	uuid					= "";		// uuid string
    private String	shared_uuid				= "";		// shared uuid string

    private String	private_file_path		= "";		// private_key_storage file name
    private byte[]	private_iv 				= null;		// private key storage iv

    private KeyStorage	private_key_storage = null;	// private key storage
    private KeyStorage	shared_key_storage	= null;	// shared key storage
    private final Object sync_shared_key_storage = new Object();		// shared key storage thread safe

    public UuidManager(Context context, String crypt_key, byte[] iv, String service, String access_group, String shared_key)
    {
        init(context, crypt_key, iv, service, access_group, shared_key);
    }

    /**
     * The annotation tells lint that callers need API 23 or higher.
     */
    @Override
    @RequiresApi(Build.VERSION_CODES.M)
    public boolean isCompatiblePrivateExternalKeyStorage() {
        try {
            // True only when both the read and the write external-storage permissions are granted.
            boolean has_write_permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            return has_write_permission;
        } catch(NoSuchMethodError e) {
            Debug.log(e.getMessage());
            return false;
        } catch(Exception e) {
            Debug.logException(e);
            return false;
        }
    }

    @Override
    public void init(Context context, String crypt_key, byte[] iv, String service, String access_group, String shared_key) {
        this.context = context;
        this.crypt_key			= crypt_key;
        this.iv					= iv;
        this.service      = service;
        this.access_group = access_group;
        this.shared_key   = shared_key;

        // Run after the assignments so no cached path or store built for an earlier configuration
        // survives.
        clearCache();
    }

    /**
     * uuidファイルがあるかないか
     * @return
     */
    @Override
    public boolean isFindUUIDFile() {
        // Only the private file can exist here, so this matches isFindPrivateFile.
        return Utility.getFile(context, getPrivateFilePath()).isFile();
    }

    /**
     * SharedUuidファイルがあるかないか
     * @return
     */
    @Override
    public boolean isFindSharedUUIDFile(){
        return false; // not supported
    }

    @Override
    public void clearCache() {

        android_id				= "";
        device_key				= "";
        package_name			= "";
        uuid					= "";
        shared_uuid				= "";
        private_file_path		= "";
        private_iv				= null;

        private_key_storage					= null;
        shared_key_storage					= null;
    }

    /**
     * get uuid
     * @return uuid string
     */
    @Override
    public String getUUID() {
        // "" means "not loaded", so a cached value skips storage and a failed load is retried on
        // the next call.
        if (uuid.equals("")) {
            try {
                //プライベートストレージ
                if (getPrivateKeyStorage() != null) {
                    uuid = getPrivateKeyStorage().get("_app_uuid"); // uuid
                }

                Debug.log("get uuid: " + uuid);
                Debug.log("    filename: " + ((getPrivateKeyStorage() == null) ? "(null)" : getPrivateFilePath()));
                //プライベートストレージが破損

                if(uuid.equals("")) {
                    // Nothing stored yet, or the stored value was empty: resetUUID writes a new
                    // random UUID, or leaves uuid "" if the write fails.
                    resetUUID();
                    Debug.log("uuid reset " + uuid);
                }
            } catch (KeyStorageException e) {
                e.printStackTrace();
                Debug.logException(e);
                // Any KeyStorageException gives an empty result, so callers must treat "" as
                // failure.
                uuid = "";
            }
        }
        return uuid;
    }

    /**
     * get shared uuid
     * @return uuid string
     */
    @Override
    public String getSharedUUID() {
        if (shared_uuid.equals("")) {
            // The shared UUID is just the cached Android ID with no storage behind it, so reset
            // and set cannot change what is returned.
            shared_uuid = getAndroidId();
        }
        return shared_uuid;
    }

    /**
     * reset uuid
     * @return new uuid string
     */
    @Override
    public String resetUUID() {
        Debug.log("reset uuid");
        Debug.log("old uuid : " + uuid);

        // Assigned before the write; if opening or writing the store throws, it becomes "" and
        // that is returned.
        uuid = UUID.randomUUID().toString();
        Debug.log("new uuid : " + uuid);

        try {
            KeyStorage ks = getPrivateKeyStorage(); // private key
            if (ks == null) throw new KeyStorageException("private_key_storage is null");
            ks.set("_app_uuid", uuid);
        } catch (KeyStorageException e) {
            e.printStackTrace();
            Debug.logException(e);
            uuid = "";
        }

        return uuid;
    }

    /**
     * reset shared uuid
     * @return current shared uuid string
     */
    @Override
    public String resetSharedUUID() {
        Debug.log("reset sharedUUID not supported");
        // Returns the existing Android ID value instead of generating a new one.
        return getSharedUUID();
    }

    /**
     * set uuid
     * @param uuid
     * @throws KeyStorageException
     */
    @Override
    public void setUUID(String uuid) throws KeyStorageException {
        try {
            getPrivateKeyStorage().set("_app_uuid", uuid); // private key

            // The cache changes only after the write succeeds; a failure rethrows with a fixed
            // message and the original exception only printed.
            this.uuid = uuid;
        } catch (KeyStorageException e) {
            e.printStackTrace();
            throw new KeyStorageException("set uuid failed exception");
        }
    }

    /**
     * set shared uuid
     * @param uuid
     * @throws KeyStorageException
     */
    @Override
    public void setSharedUUID(String uuid) throws KeyStorageException {
        // The argument is ignored; the call only logs.
        Debug.log("set sharedUUID not supported");
    }

    @SuppressLint("HardwareIds")
    private String getAndroidId() {
        if (android_id.equals("")) {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Debug.log(android_id);
        }
        return android_id;
    }

    private String getDeviceKey() {
        if (device_key.equals("")) {
            device_key = Utility.hexString(Utility.digestSHA1(getAndroidId()));
        }
        return device_key;
    }

    private String getPackageName() {
        if (package_name.equals("")) {
            package_name = context.getPackageName();
            Debug.log("package name : " + package_name);
        }
        return package_name;
    }

    private String getPrivatePath() { return ""; }

    private String getPrivateFilePath() {
        if (private_file_path.equals("")) {
            private_file_path = getPrivatePath() + Utility.hexString(getPrivateIv());
        }
        return private_file_path;
    }

    private byte[] getPrivateIv() {
        if (private_iv == null) {
            private_iv =  Utility.digestMD5((getPackageName() + getDeviceKey()).getBytes());
        }
        return private_iv;
    }

    private KeyStorage tryCreateKeyStorage(String filename, String secret, byte[] iv, String add) throws KeyStorageException {
        // Opens the store with the five-argument constructor, passing the package name as secret
        // and the device key as the last argument from getPrivateKeyStorage.
        return new KeyStorage(context, filename, secret, iv, add);
    }

    @Override
    public KeyStorage getPrivateKeyStorage() throws KeyStorageException {
        if (private_key_storage == null) {
            Debug.log("private key storage file name : " + getPrivateFilePath());
            Debug.log("try create key storage");
            private_key_storage = tryCreateKeyStorage(getPrivateFilePath(), getPackageName(), getPrivateIv(), getDeviceKey());
        }

        return private_key_storage;
    }

    @Override
    public boolean isCompatiblePrivateKeyStorage() {
        return true;
    }

    @Override
    public boolean isCompatibleSharedKeyStorage() {
        // Reports false even though getSharedKeyStorage returns the private store when
        // access_group is "private".
        return false;
    }

    @Override
    public KeyStorage getPrivateExternalKeyStorage() throws KeyStorageException {
        // Returns the same private store object, so writes through either getter land in one file.
        return getPrivateKeyStorage();
    }

    @Override
    public KeyStorage getSharedKeyStorage() throws KeyStorageException {
        synchronized (sync_shared_key_storage) {
            // For any access_group other than "private" the field stays null and callers receive
            // null instead of an exception.
            if (shared_key_storage == null && "private".equals(access_group)) {
                Debug.log("load shared key storage: private keychain storage");
                shared_key_storage = getPrivateKeyStorage();
            }
            return shared_key_storage;
        }
    }

    /**
     * プライベートキーチェインファイルがあるかないか
     * @return
     */
    @Override
    public boolean isFindPrivateFile(){
        return Utility.getFile(context, getPrivateFilePath()).isFile();
    }

    /**
     * プライベート外部キーチェインファイルがあるかないか
     * @return
     */
    @Override
    public boolean isFindPrivateExternalFile() {
        return false; //not supported
    }

    /**
     * SharedKeychainファイルがあるかないか
     * @return
     */
    @Override
    public boolean isFindSharedFile(){
        return false; //not supported
    }
}
