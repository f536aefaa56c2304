/*
 * Keeps a per-app random UUID and a shared UUID in encrypted KeyStorage files whose names and IVs
 * come from the package name and a SHA-1 hex of the Android ID. The app UUID is written under
 * "_app_uuid" to two stores, a private one and one in an external-storage directory named after
 * the package. getUUID reads the private copy first, copies the external value back into both
 * stores when the private one is empty, and generates a new UUID when both are empty. Every
 * derived value is computed on first use and cached, with "" or null meaning "not yet computed";
 * init and clearCache reset them. The shared UUID lives under "_uuid" in a store chosen by
 * access_group: "private" reuses the private store, and any other value uses a file in an external
 * directory named after service.
 */
package jp.co.evrevan.framework.auth.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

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
    private String	private_external_path	= "";		// private_external_file path..
    private String	private_external_file_path	= "";		// private_external_key_storage file name
    private byte[]	private_external_iv 	= null;		// private external key storage iv
    private String	shared_path	= "";		// shared_key_storage dir path
    private String	shared_file_path		= "";		// shared_key_storage file name
    private byte[]	shared_iv				= null;		// shared key storage iv

    private KeyStorage	private_key_storage = null;	// private key storage
    private KeyStorage	private_external_key_storage = null;	// private external key storage
    private KeyStorage	shared_key_storage	= null;	// shared key storage
    /**
     * Lock held while getSharedKeyStorage checks and fills shared_key_storage, so concurrent first
     * calls to that method end up with one shared store object.
     */
    private final Object sync_shared_key_storage = new Object();		// shared key storage thread safe

    public UuidManager(Context context, String crypt_key, byte[] iv, String service, String access_group, String shared_key)
    {
        // Delegates to init so that constructing and re-initialising go through the same reset of
        // cached state.
        init(context, crypt_key, iv, service, access_group, shared_key);
    }

    @Override
    public void init(Context context, String crypt_key, byte[] iv, String service, String access_group, String shared_key) {
        this.context = context;
        this.crypt_key			= crypt_key;
        this.iv					= iv;
        this.service      = service;
        this.access_group = access_group;
        this.shared_key   = shared_key;

        // Runs after the assignments because cached paths, IVs and stores depend on service,
        // access_group, shared_key and the device; keeping old ones would keep pointing at files
        // built from earlier values.
        clearCache();
    }

    /**
     * uuidファイルがあるかないか
     * @return
     */
    @Override
    public boolean isFindUUIDFile() {
        // True when either the private or the external copy exists; each path getter builds and
        // caches its file name on its first call.
        return Utility.getFile(context, getPrivateFilePath()).isFile() || Utility.getFile(context, getPrivateExternalFilePath()).isFile();
    }

    /**
     * SharedUuidファイルがあるかないか
     * @return
     */
    @Override
    public boolean isFindSharedUUIDFile(){
        // When access_group is "private" this checks the private file, because getSharedFilePath
        // returns that same path.
        return Utility.getFile(context, getSharedFilePath()).isFile();
    }

    /**
     * The configuration set by init is kept and only derived values are dropped; the next getter
     * call recomputes each one, so a changed Android ID or package name yields new file names.
     */
    @Override
    public void clearCache() {

        android_id				= "";
        device_key				= "";
        package_name			= "";
        uuid					= "";
        shared_uuid				= "";
        private_file_path		= "";
        private_iv				= null;
        private_external_path 	= "";
        private_external_file_path	= "";
        private_external_iv		= null;
        shared_path = "";
        shared_file_path		= "";
        shared_iv				= null;

        private_key_storage					= null;
        private_external_key_storage	= null;
        shared_key_storage					= null;
    }

    /**
     * get uuid
     * @return uuid string
     */
    @Override
    public String getUUID() {
        // "" doubles as "not loaded", so a cached value skips all storage access, and a failed
        // load leaves "" so the next call tries again.
        if (uuid.equals("")) {
            try {
                //外部ストレージが取得できなければ、処理しない
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
                    throw new KeyStorageException("can't write external storage");
                }
                //プライベートストレージ
                if (getPrivateKeyStorage() != null) {
                    // The first getPrivateKeyStorage call opens the store and later calls return
                    // the cached object, so the repeated calls here reuse one store.
                    uuid = getPrivateKeyStorage().get("_app_uuid"); // uuid
                }

                Debug.log("get uuid: " + uuid);
                Debug.log("    filename: " + ((getPrivateKeyStorage() == null) ? "(null)" : getPrivateFilePath()));
                //プライベートストレージが破損

                if(uuid.equals("")) {
                    //外部ストレージを取得してみる
                    if (getPrivateExternalKeyStorage() != null) {
                        uuid = getPrivateExternalKeyStorage().get("_app_uuid"); // uuid
                    }

                    Debug.log("    filename external: " + ((getPrivateExternalKeyStorage() == null) ? "(null)" : getPrivateExternalFilePath()));

                    //外部ストレージが取得できた。外部ストレージの情報を参照してストレージファイルを復旧
                    if(uuid.equals("") == false) {
                        getPrivateKeyStorage().set("_app_uuid", uuid);
                        getPrivateExternalKeyStorage().set("_app_uuid", uuid);

                    } else { // uuid is Empty, get new uuid
                        // Neither store held a value; resetUUID generates one and writes it to
                        // both, and sets uuid to "" if either write fails.
                        resetUUID();
                        Debug.log("uuid reset " + uuid);
                    }
                }
            } catch (KeyStorageException e) {
                e.printStackTrace();
                Debug.logException(e);
                // Every KeyStorageException ends as an empty result, so callers must treat "" as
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
        // Same lazy pattern as getUUID: read "_uuid" from the shared store once, and create a new
        // value only when nothing is stored.
        if (shared_uuid.equals("")) {
            try {
                //外部ストレージが取得できなければ、処理しない
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
                    throw new KeyStorageException("can't write external storage");
                }

                KeyStorage ks = getSharedKeyStorage();
                if (ks != null) {
                    shared_uuid = ks.get("_uuid"); // shared uuid
                }

                if (shared_uuid.equals("")) {
                    resetSharedUUID(); // uuid is Empty, reset uuid
                }
            } catch (KeyStorageException e) {
                e.printStackTrace();
                // An empty string is returned on failure and the next call retries the load.
                shared_uuid = "";
            }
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

        // The new value is assigned before anything is written; if a write throws it becomes "",
        // though a write that already succeeded stays in its file.
        uuid = UUID.randomUUID().toString();
        Debug.log("new uuid : " + uuid);

        try {
            KeyStorage ks = getPrivateKeyStorage(); // private key
            if (ks == null) throw new KeyStorageException("private_key_storage is null");
            ks.set("_app_uuid", uuid);

            ks = getPrivateExternalKeyStorage(); // private_external key
            // Written to the external store only after the private write succeeded, keeping the
            // two copies in step with getUUID's recovery path.
            if (ks == null) throw new KeyStorageException("private_external_key_storage is null");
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
     * @return new shared uuid string
     */
    @Override
    public String resetSharedUUID() {
        Debug.log("reset shared uuid");
        Debug.log("old shared uuid : " + shared_uuid);

        shared_uuid = UUID.randomUUID().toString();
        Debug.log("new shared uuid : " + shared_uuid);

        try {
            KeyStorage ks = getSharedKeyStorage(); // shared key
            ks.set("_uuid", shared_uuid);
        } catch (KeyStorageException e) {
            e.printStackTrace();
            shared_uuid = "";
        }

        return shared_uuid;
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
            getPrivateExternalKeyStorage().set("_app_uuid", uuid); //private external key

            // The cache is updated only after both writes succeed; on failure the original
            // exception is printed and a new KeyStorageException with a fixed message is thrown.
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
        try {
            // Writes the value under "_uuid" in whichever store getSharedKeyStorage selects, so in
            // "private" mode it shares a file with "_app_uuid".
            getSharedKeyStorage().set("_uuid", uuid); // shared key
        } catch (KeyStorageException e) {
            e.printStackTrace();
            throw new KeyStorageException("set shared uuid failed exception");
        }
    }

    /**
     * Read from secure settings once and cached; the annotation silences the lint warning about
     * hardware identifiers.
     */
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
            // SHA-1 of the Android ID rendered as hex; it feeds every file name and IV and is
            // passed as the last KeyStorage argument, so a different Android ID leads to different
            // files.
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

    /**
     * Returns an empty prefix, so the private file name is the hex string alone with no directory
     * part.
     */
    private String getPrivatePath() { return ""; }

    private String getPrivateFilePath() {
        if (private_file_path.equals("")) {
            // The file name is the hex form of the private IV, so name and IV come from the same
            // MD5 digest.
            private_file_path = getPrivatePath() + Utility.hexString(getPrivateIv());
        }
        return private_file_path;
    }

    private byte[] getPrivateIv() {
        if (private_iv == null) {
            // MD5 of the package name concatenated with the device key, converted with
            // String.getBytes and so the platform default charset.
            private_iv =  Utility.digestMD5((getPackageName() + getDeviceKey()).getBytes());
        }
        return private_iv;
    }

    private String getPrivateExternalPath() {
        if (private_external_path.equals("")) {
            // External storage root, then "/", the package name and a trailing "/", so the file
            // path can be appended directly.
            private_external_path =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName() +"/";
        }
        return private_external_path;
    }

    private String getPrivateExternalFilePath() {
        if (private_external_file_path.equals("")) {
            private_external_file_path = getPrivateExternalPath() + Utility.hexString(getPrivateExternalIv());
        }
        return private_external_file_path;
    }

    private byte[] getPrivateExternalIv() {
        if (private_external_iv ==  null) {
            // Same input as the private IV, so both app-UUID stores share one IV and one hex file
            // name and differ only in directory.
            private_external_iv = Utility.digestMD5((getPackageName() + getDeviceKey()).getBytes());
        }
        return private_external_iv;
    }

    private String getSharedPath() {
        if(shared_path.equals("")) {
            // The literal is compared first, so a null access_group takes the external-directory
            // branch instead of throwing.
            if("private".equals(access_group)) {
                // private access group shares the private key storage
                shared_path = getPrivatePath();
            } else {
                shared_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + service +"/";
            }
        }
        return shared_path;
    }

    private String getSharedFilePath() {
        if (shared_file_path.equals("")) {
            if("private".equals(access_group)) {
                // private access group shares the private key storage
                shared_file_path = getPrivateFilePath();
            } else {
                // Name is the hex MD5 of shared_key + service + access_group + device key; the
                // shared IV leaves out shared_key, so here name and IV differ.
                shared_file_path = getSharedPath() + Utility.hexString(Utility.digestMD5(shared_key + service + access_group + getDeviceKey()));
            }
        }
        return shared_file_path;
    }

    private byte[] getSharedIv() {
        if (shared_iv == null) {
            shared_iv = Utility.digestMD5(service + access_group + getDeviceKey());
        }
        return shared_iv;
    }

    private KeyStorage tryCreateKeyStorage(String filename, String secret, byte[] iv, String add) throws KeyStorageException {
        // Every store here is opened with KeyStorage.Permission.R; the secret is the package name
        // for the app-UUID stores and shared_key for the external shared store.
        return new KeyStorage(context, filename, secret, iv, add, KeyStorage.Permission.R);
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
    public boolean isCompatiblePrivateExternalKeyStorage() {
        // All three compatibility checks return true unconditionally in this class.
        return true;
    }

    @Override
    public boolean isCompatiblePrivateKeyStorage() {
        return true;
    }

    @Override
    public boolean isCompatibleSharedKeyStorage() {
        return true;
    }

    @Override
    public KeyStorage getPrivateExternalKeyStorage() throws KeyStorageException {
        if (private_external_key_storage == null) {
            Debug.log("private external key storage file name : " + getPrivateExternalFilePath());
            Debug.log("try create external key storage");
            private_external_key_storage = tryCreateKeyStorage(getPrivateExternalFilePath(), getPackageName(), getPrivateExternalIv(), getDeviceKey());
        }

        return private_external_key_storage;
    }

    @Override
    public KeyStorage getSharedKeyStorage() throws KeyStorageException {
        // Both the null check and the assignment happen under the lock, so two first callers
        // cannot each create a store.
        synchronized (sync_shared_key_storage) {
            if (shared_key_storage == null) {
                if("private".equals(access_group)) {
                    Debug.log("load shared key storage: private keychain storage");

                    // In "private" mode the shared store is the private store object itself, so
                    // both UUID keys live in one file.
                    shared_key_storage = getPrivateKeyStorage();
                } else {
                    Debug.log("load shared key storage: " + getSharedFilePath());
                    shared_key_storage = tryCreateKeyStorage(getSharedFilePath(), shared_key, getSharedIv(), getDeviceKey());
                }
            }
            return shared_key_storage;
        }
    }

    private static boolean isEmpty(Object value) {
        return (value == null || value.equals("") || value.equals(false));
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
        // Only the external copy is checked, unlike isFindUUIDFile which accepts either copy.
        return Utility.getFile(context, getPrivateExternalFilePath()).isFile();
    }

    /**
     * SharedKeychainファイルがあるかないか
     * @return
     */
    @Override
    public boolean isFindSharedFile(){
        return Utility.getFile(context, getSharedFilePath()).isFile();
    }
}
