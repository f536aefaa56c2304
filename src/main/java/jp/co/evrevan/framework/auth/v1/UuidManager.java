/*
 * Gives the device an app UUID and a shared UUID, each stored through a KeyStorage in files whose
 * names come from hashed device and package data. File paths, digests, device identifiers and
 * storages are each computed on first use and cached in fields, and clearCache resets every one of
 * those caches. getUUID reads the private storage first, then the external backup, and then the
 * shared UUID, and copies whatever it finds into both private stores. Files under the older naming
 * scheme are copied into newly named storage when they are first opened. When the access group is
 * "private", the shared storage reuses the private file.
 */
package jp.co.evrevan.framework.auth.v1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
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
	private String crypt_key = "";
	private byte[] iv = {};
	private String service = "";
	private String access_group = "";
	private String shared_key = "";
	
	/**
	 * Device data is read lazily; an empty string means it has not been fetched yet since the last
	 * clearCache.
	 */
	private String android_id = "";
	private String serial = "";
	private String device_key = "";
	private String package_name = "";
	
	/**
	 * Cached results of getUUID and getSharedUUID; an empty value makes the next call reload from
	 * storage.
	 */
	private String uuid = "";
	private String shared_uuid = "";
	
	// private key
	// new
	private String private_file_path = "";
	/**
	 * A null IV means its digest has not been computed yet; the path fields use an empty string
	 * the same way.
	 */
	private byte[] private_iv = null;
	// old
	private String private_old_file_path = "";
	private byte[] private_old_iv = null;
	
	// private external
	private String private_external_path = "";
	// new
	private String private_external_file_path = "";
	private byte[] private_external_iv = null;
	// old
	private String private_external_old_file_path = "";
	private byte[] private_external_old_iv = null;
	
	// shared key
	private String shared_path = "";
	private String shared_file_path = "";
	
	
	// storage
	private KeyStorage private_key_storage = null;
	private KeyStorage private_external_key_storage = null;
	
	private KeyStorage shared_key_storage = null;
	/**
	 * Guards only the lazy creation in getSharedKeyStorage; the other getters take no lock.
	 */
	private final Object sync_shared_key_storage = new Object();
	
	public UuidManager(
			Context context,
			String crypt_key,
			byte[] iv,
			String service,
			String access_group,
			String shared_key){
		
		init(context,crypt_key,iv,service,access_group,shared_key);
	}
	
	@Override
	public void init(
			Context context,
			String crypt_key,
			byte[] iv,
			String service,
			String access_group,
			String shared_key){
		
		this.context = context;
		this.crypt_key = crypt_key;
		this.iv = iv;
		this.service = service;
		this.access_group = access_group;
		
		this.shared_key = shared_key;
		
		// Stored keys and context change what every derived path and storage should be, so all
		// cached values are dropped here.
		clearCache();
	}
	
	@Override
	public boolean isFindUUIDFile() {
		
		// True if any of the five candidate files exists; with access group "private" the shared
		// path equals the private path, so that file is checked twice.
		return (
				(Utility.getFile(context, getPrivateFilePath()).isFile()) ||
				(Utility.getFile(context, getPrivateOldFilePath()).isFile()) ||
				(Utility.getFile(context, getPrivateExternalFilePath()).isFile()) ||
				(Utility.getFile(context, getPrivateExternalOldFilePath()).isFile()) ||
				(Utility.getFile(context, getSharedFilePath()).isFile())
				);
	}
	
	@Override
	public boolean isFindSharedUUIDFile() {
		
		return (Utility.getFile(context, getSharedFilePath()).isFile());
	}
	
	@Override
	public void clearCache() {
		this.android_id = "";
		this.serial = "";
		this.device_key = "";
		
		this.package_name = "";
		
		this.uuid = "";
		this.shared_uuid = "";
		
		// private
		this.private_file_path = "";
		this.private_iv = null;
		this.private_old_file_path = "";
		this.private_old_iv = null;
		
		// private external
		this.private_external_path = "";
		this.private_external_file_path = "";
		this.private_external_iv = null;
		// old
		this.private_external_old_file_path = "";
		this.private_external_old_iv = null;
		
		// shared
		this.shared_path = "";
		this.shared_file_path = "";
		
		// storage
		this.private_key_storage = null;
		this.private_external_key_storage = null;
		this.shared_key_storage = null;
	}
	
	private String getPrivatePath() {
		
		// The prefix is empty, so private file paths are just the hex name, and Utility.getFile
		// resolves them against the context.
		return "";
	}
	
	private String getPrivateFilePath() {
		
		if(this.private_file_path.equals("")){
			// new filename
			this.private_file_path = getPrivatePath() + Utility.hexString_old(getPrivateIv());
		}
		return this.private_file_path;
	}
	
	// create new iv
	private byte[] getPrivateIv() {
		
		if(this.private_iv == null){
			// file path iv
			this.private_iv = Utility.digestMD5((getPackageName() + getDeviceKey()).getBytes());
		}
		
		return this.private_iv;
	}
	
	private String getPrivateOldFilePath() {
		
		if(this.private_old_file_path.equals("")){
			this.private_old_file_path = getPrivatePath() + Utility.hexString_old(getPrivateOldIv());
		}
		return this.private_old_file_path;
	}
	
	// create old iv
	private byte[] getPrivateOldIv() {
		
		if(this.private_old_iv == null){
			// file path iv
			this.private_old_iv = Utility.digestMD5(this.package_name.getBytes());
		}
		
		return this.private_old_iv;
	}
	
	private String getPrivateExternalPath() {
		
		if(this.private_external_path.equals("")){
			// The directory is the external storage root, then the app's package name, then a
			// trailing slash.
			this.private_external_path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + this.context.getPackageName() + "/";
		}
		return this.private_external_path;
	}
	
	private String getPrivateExternalFilePath() {
		
		if(this.private_external_file_path.equals("")){
			// new filename
			this.private_external_file_path = getPrivateExternalPath() + Utility.hexString_old(getPrivateExternalIv());
		}
		return this.private_external_file_path;
	}
	
	private byte[] getPrivateExternalIv() {
		
		if(this.private_external_iv == null){
			// file path iv
			this.private_external_iv = Utility.digestMD5((getPackageName() + getDeviceKey()).getBytes());
		}
		
		return this.private_external_iv;
	}
	
	private String getPrivateExternalOldFilePath() {
		
		if(this.private_external_old_file_path.equals("")){
			this.private_external_old_file_path = getPrivateExternalPath() + Utility.hexString_old(getPrivateExternalOldIv());
		}
		return this.private_external_old_file_path;
	}
	
	private byte[] getPrivateExternalOldIv() {
		
		if(this.private_external_old_iv == null){
			// file path iv
			this.private_external_old_iv = Utility.digestMD5(this.package_name.getBytes());
		}
		
		return this.private_external_old_iv;
	}
	
	// the "private" access group keeps the shared data in the private storage
	private String getSharedPath() {
		
		if(this.shared_path.equals("")){
			if("private".equals(this.access_group)){
				this.shared_path = getPrivatePath();
			} else {
				this.shared_path = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/" + this.service + "/";
			}
		}
		
		return this.shared_path;
	}
	
	private String getSharedFilePath() {
		
		if(this.shared_file_path.equals("")){
			if("private".equals(this.access_group)){
				this.shared_file_path = getPrivateFilePath();
			} else {
				// The file name hashes shared_key, service, access_group and the device key, in
				// that order, so apps share the file only if all four match.
				this.shared_file_path = getSharedPath() + Utility.hexString_old(
						Utility.digestMD5(this.shared_key + this.service + this.access_group + getDeviceKey()));
			}
		}
		
		return this.shared_file_path;
	}
	
	private KeyStorage tryCreateKeyStorage(
			String path,
			String crypt_key,
			byte[] iv,
			String salt) throws KeyStorageException {
		
		// Every storage built through this helper, and the shared one, is opened with
		// Permission.R; here the package name is passed as the key and the device key as the salt.
		return new KeyStorage(
				this.context,
				path,
				crypt_key,
				iv,
				salt,
				KeyStorage.Permission.R);
	}
	
	@Override
	public KeyStorage getPrivateKeyStorage() throws KeyStorageException {
		
		if(this.private_key_storage == null){
			// Order of checks: the new file is used if it exists; otherwise an old file is
			// migrated; otherwise a fresh storage is created at the new path.
			if(Utility.getFile(this.context, getPrivateFilePath()).isFile()){
				this.private_key_storage = tryCreateKeyStorage(
						getPrivateFilePath(),
						getPackageName(),
						getPrivateIv(),
						getDeviceKey());
			} else if(Utility.getFile(this.context, getPrivateOldFilePath()).isFile()){
				
				// 旧データを移行
				Debug.log("old file: " + getPrivateOldFilePath());
				
				KeyStorage ks_old = tryCreateKeyStorage(
						getPrivateOldFilePath(),
						getPackageName(),
						getPrivateOldIv(),
						getDeviceKey());
				
				KeyStorage ks_new = tryCreateKeyStorage(
						getPrivateFilePath(),
						getPackageName(),
						getPrivateIv(),
						getDeviceKey());
				
				// The old contents go into the new-path storage, which is cached; on the next run
				// the new file exists, so the old branch is skipped.
				ks_old.copyTo(ks_new);
				this.private_key_storage = ks_new;
				
			} else {
				
				this.private_key_storage = tryCreateKeyStorage(
						getPrivateFilePath(),
						getPackageName(),
						getPrivateIv(),
						getDeviceKey());
			}
		}
		
		return this.private_key_storage;
	}
	
	@Override
	public KeyStorage getPrivateExternalKeyStorage() throws KeyStorageException {
		
		if(this.private_external_key_storage == null){
			if(Utility.getFile(this.context, getPrivateExternalFilePath()).isFile()){
				this.private_external_key_storage = tryCreateKeyStorage(
						getPrivateExternalFilePath(),
						getPackageName(),
						getPrivateExternalIv(),
						getDeviceKey());
				
			} else if(Utility.getFile(this.context, getPrivateExternalOldFilePath()).isFile()){
				
				// 旧データを移行
				Debug.log("old file: " + getPrivateExternalOldFilePath());
				
				KeyStorage ks_old = tryCreateKeyStorage(
						getPrivateExternalOldFilePath(),
						getPackageName(),
						getPrivateExternalOldIv(),
						getDeviceKey());
				
				KeyStorage ks_new = tryCreateKeyStorage(
						getPrivateExternalFilePath(),
						getPackageName(),
						getPrivateExternalIv(),
						getDeviceKey());
				
				// Same migration as the private storage, moving from the old external name to the
				// new external name.
				ks_old.copyTo(ks_new);
				this.private_external_key_storage = ks_new;
				
			} else {
				this.private_external_key_storage = tryCreateKeyStorage(
						getPrivateExternalFilePath(),
						getPackageName(),
						getPrivateExternalIv(),
						getDeviceKey());
			}
		}
		
		return this.private_external_key_storage;
	}
	
	@Override
	public KeyStorage getSharedKeyStorage() throws KeyStorageException {
		
		synchronized (this.sync_shared_key_storage) {
			
			if(this.shared_key_storage == null){
				
				if("private".equals(this.access_group)){
					
					Debug.log("load shared key storage: private keychain storage");
					// This is the very same instance as the private storage, so writes under
					// "_uuid" and "_app_uuid" land in one file.
					this.shared_key_storage = getPrivateKeyStorage();
				} else {
					// The IV leaves out shared_key, unlike the file name digest in
					// getSharedFilePath.
					byte[] iv = Utility.digestMD5(this.service + this.access_group + getDeviceKey());
					
					Debug.log("load shared key storage: " + getSharedFilePath());
					this.shared_key_storage = new KeyStorage(
							this.context,
							getSharedFilePath(),
							this.shared_key,
							iv,
							getDeviceKey(),
							KeyStorage.Permission.R);
				}
			}
			
			return this.shared_key_storage;
		}
	}
	
	@Override
	public boolean isFindPrivateFile() {
		
		return (
				(Utility.getFile(context, getPrivateFilePath()).isFile()) ||
				(Utility.getFile(context, getPrivateOldFilePath()).isFile())
				);
	}
	
	@Override
	public boolean isFindPrivateExternalFile() {
		
		return (
				(Utility.getFile(context, getPrivateExternalFilePath()).isFile()) ||
				(Utility.getFile(context, getPrivateExternalOldFilePath()).isFile())
				);
	}
	
	@Override
	public boolean isFindSharedFile() {
		
		return (Utility.getFile(context, getSharedFilePath()).isFile());
	}
	
	@Override
	public boolean isCompatiblePrivateKeyStorage() {
		
		// Each of the three compatibility checks returns false unconditionally.
		return false;
	}
	
	@Override
	public boolean isCompatiblePrivateExternalKeyStorage() {
		
		return false;
	}
	
	@Override
	public boolean isCompatibleSharedKeyStorage() {
		
		return false;
	}
	
	@Override
	public String getUUID(){
		
		if(isEmpty(this.uuid)){
			
			try {
				
				// An unmounted external storage throws, and the catch below then returns the
				// still-empty uuid; later calls try again.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED) == false) {
					throw new KeyStorageException("can't write external storage");
				}
				
				KeyStorage ks = getPrivateKeyStorage();
				String uuid = (isEmpty(ks)) ? "" : ks.get("_app_uuid");
				Debug.log("get uuid: " + uuid);
				Debug.log("    filename: " + ((isEmpty(ks)) ? "(null)" : ks.getFilename()));
				
				// Fallback chain: private "_app_uuid", then external "_app_uuid", then
				// getSharedUUID, which creates and stores a new shared UUID if none exists.
				if(isEmpty(uuid)){
					KeyStorage ks_bkup = getPrivateExternalKeyStorage();
					String uuid_bkup = (isEmpty(ks)) ? "" : ks_bkup.get("_app_uuid");
					Debug.log("    filename bkup: " + ((isEmpty(ks_bkup)) ? "(null)" : ks_bkup.getFilename()));
					
					if(isEmpty(uuid_bkup)){
						uuid_bkup = this.getSharedUUID();
						Debug.log("get shared uuid: " + uuid_bkup);
						
						if(isEmpty(uuid_bkup)){
							// IllegalStateException is not caught here, so it reaches the caller
							// when no source yields a value.
							throw new IllegalStateException("can't get UUID");
						}
					}
					
					uuid = uuid_bkup;
					// 他領域へコピー
					ks.set("_app_uuid", uuid);
					ks_bkup.set("_app_uuid", uuid);
					Debug.log("uuid reset " + uuid);
				}
				
				this.uuid = uuid;
				
			} catch (KeyStorageException e) {
				e.printStackTrace();
			}
		}
		
		return this.uuid;
	}
	
	@Override
	public String getSharedUUID(){
		
		// Unlike isEmpty, this treats only null and the empty string as missing.
		if((this.shared_uuid == null) || (this.shared_uuid.equals(""))){
			
			try {
				
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED) == false) {
					throw new KeyStorageException("can't write external storage");
				}
				
				KeyStorage ks = getSharedKeyStorage();
				
				this.shared_uuid = ks.get("_uuid");
				if(isEmpty(this.shared_uuid)){
					// An absent shared value is replaced with a new random UUID, which
					// resetSharedUUID also saves to the shared storage.
					resetSharedUUID();
				}
				
			} catch (KeyStorageException e) {
				e.printStackTrace();
				
				// On failure the cache stays empty, so the next call retries instead of returning
				// a stale value.
				this.shared_uuid = "";
			}
		}
		
		return this.shared_uuid;
	}
	
	@Override
	public String resetUUID(){
		
		Debug.log("reset uuid");
		Debug.log("old uuid : " + this.uuid);
		
		// 新しい値を生成
		this.uuid = UUID.randomUUID().toString();
		
		Debug.log("new uuid : " + this.uuid);
		
		try {
			// 他領域へコピー
			getPrivateKeyStorage()
				.set("_app_uuid", this.uuid);
			
			// If the private write succeeds but this one throws, the private store keeps the new
			// value while the cached uuid is cleared to empty.
			getPrivateExternalKeyStorage()
					.set("_app_uuid", this.uuid);
			
		} catch (KeyStorageException e) {
			e.printStackTrace();
			
			this.uuid = "";
		}
		
		return this.uuid;
	}
	
	@Override
	public String resetSharedUUID(){
		
		Debug.log("reset shared uuid");
		Debug.log("old shared uuid : " + this.shared_uuid);
		
		// 新しい値を生成
		this.shared_uuid = UUID.randomUUID().toString();
		
		Debug.log("new shared uuid : " + this.shared_uuid);
		
		try {
			// 共通領域へコピー
			setSharedUUID(this.shared_uuid);
			
		} catch (KeyStorageException e) {
			e.printStackTrace();
			
			this.shared_uuid = "";
		}
		
		return this.shared_uuid;
	}
	
	@Override
	public void setUUID(String uuid) throws KeyStorageException {
		
		try {
			// 他領域へコピー
			getPrivateKeyStorage().set("_app_uuid", uuid);
			getPrivateExternalKeyStorage().set("_app_uuid", uuid);
			
		} catch (KeyStorageException e) {
			e.printStackTrace();
			
			// The original exception is printed and replaced with a new one carrying only a
			// message.
			throw new KeyStorageException("set uuid failed exception");
		}
	}
	
	@Override
	public void setSharedUUID(String uuid) throws KeyStorageException {
		
		try {
			// 共通領域へコピー
			KeyStorage ks = getSharedKeyStorage();
			
			ks.set("_uuid", uuid);
			
		} catch (KeyStorageException e) {
			e.printStackTrace();
			
			throw new KeyStorageException("set shared uuid failed exception");
		}
	}
	
	@SuppressLint("HardwareIds")
	private String getAndroidId()
	{
		if(this.android_id.equals("")) {
			// Read once per cache lifetime and reused by getDeviceKey.
			this.android_id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
			Debug.log(android_id);
		}
		
		return this.android_id;
	}
	
	@SuppressLint({"HardwareIds", "MissingPermission"})
	private String getSerial(){
		
		if(this.serial.equals("")) {
			
			// Example: SDK 28 with targetSdkVersion 28 and no READ_PHONE_STATE gives "unknown"; on
			// SDK 29 or later it is "unknown" with no check; below that, Build.SERIAL is used.
			if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT){
				this.serial = "unknown";
				
			} else if(Build.VERSION_CODES.P <= Build.VERSION.SDK_INT &&
					Build.VERSION_CODES.P <= this.context.getApplicationInfo().targetSdkVersion){
				
				if(this.context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
					this.serial = Build.getSerial();
				} else {
					Debug.log("permission not found : READ_PHONE_STATE");
					this.serial = "unknown";
				}
				
			} else {
				this.serial = Build.SERIAL;
			}
		}
		
		return this.serial;
	}
	
	private String getDeviceKey() {
		if(this.device_key.equals("")) {
			// The device key is the hex form of the SHA-1 of the Android ID concatenated with the
			// serial; it feeds the file names, IVs and salts.
			this.device_key = Utility.hexString_old(
					Utility.digestSHA1(getAndroidId() + getSerial()));
		}
		
		return this.device_key;
	}
	
	private String getPackageName() {
		if(this.package_name.equals("")) {
			this.package_name = this.context.getPackageName();
		}
		
		return this.package_name;
	}
	
	private static boolean isEmpty(Object obj){
		
		// Counts as empty when null, equal to "", or equal to Boolean false, so it can test both
		// strings and storage references.
		return (
				(obj == null) ||
				(obj.equals("")) ||
				(obj.equals(false))
				);
	}
	
}
