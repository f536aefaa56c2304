/*
 * Presents three versioned IUuidManager implementations (v1, v2, v3) as one, forwarding every
 * interface call to the newest entry of the managers array. At construction and on each init,
 * upgrade copies UUID and shared-UUID storage from older versions into the newest one when the
 * newest has none. The createInstance factories parse JSON key data, derive a signature key from
 * the context and a signature string, and pass the decrypted shared key to the constructor. Every
 * construction or init path records its outcome in initializeResult, which callers read through
 * getInitializeResult, isInitializeSuccess and isInitializeFailed.
 */
package jp.co.evrevan.framework.auth;

import android.content.Context;

import org.json.JSONException;

public class UuidManager implements IUuidManager {
	/**
	 * Stays None until a construction or init run finishes. Each failing stage writes its own
	 * value and returns before Success is written.
	 */
	private InitializeResult initializeResult = InitializeResult.None;
	/**
	 * Ordered oldest to newest. The last index is the active store for all forwarding methods, and
	 * upgrade walks the other entries from newest to oldest.
	 */
	private IUuidManager[] managers;
	/**
	 * These public fields are filled only by createInstance and the object-based init. The
	 * constructor on its own leaves them null.
	 */
	public MFAccessKeyData accessKey;
	public MFAccessKeyData sharedKey;
	public MFServiceGroup serviceGroup;
	public byte[] key_signature;

	/**
	 * Only the three *Failed values count as failure. None is therefore neither success nor
	 * failure.
	 */
	public static enum InitializeResult{
		None, Success, JsonParseFailed, UpgradeFailed, UnknownFailed
	}

	/**
	 * UuidManager をインスタンス化します。
	 * 
	 * @param context
	 * @param accessKeyJson
	 * @param sharedKeyJson
	 * @param serviceGroupJson
	 * @param signature
	 * @return JSON の解析に失敗した場合、null
	 */
	public static UuidManager createInstance(Context context, String accessKeyJson, String sharedKeyJson, String serviceGroupJson, String signature) {
		// All three JSON strings are parsed before delegating. A JSONException yields null rather
		// than an instance marked JsonParseFailed.
		try {
			return createInstance(context
					, MFAccessKeyData.FromJson(accessKeyJson)
					, MFAccessKeyData.FromJson(sharedKeyJson)
					, MFServiceGroup.FromJson(serviceGroupJson)
					, signature);
		} catch (JSONException e) {
			Debug.logError(e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * UuidManager をインスタンス化します。
	 * 
	 * @param context
	 * @param accessKey
	 * @param sharedKey
	 * @param serviceGroup
	 * @param signature
	 * @return
	 */
	public static UuidManager createInstance(Context context, MFAccessKeyData accessKey, MFAccessKeyData sharedKey, MFServiceGroup serviceGroup, String signature) {
		// The signature key is derived first because sharedKey.getKeyData needs it to produce the
		// shared key string given to the constructor.
		byte[] key_signature = MFAccessKeyData.getKeySignature(context, signature);

		UuidManager uuidManager = new UuidManager(context
				, accessKey.key_crypt
				, accessKey.getKeyIVByte()
				, serviceGroup.service, serviceGroup.accessGroup
				, sharedKey.getKeyData(key_signature));
		// Assigned after construction because the constructor receives only the extracted values,
		// not these objects.
		uuidManager.accessKey = accessKey;
		uuidManager.sharedKey = sharedKey;
		uuidManager.serviceGroup = serviceGroup;
		uuidManager.key_signature = key_signature;

		return uuidManager;
	}

	/**
	 * 初期化結果を取得します。
	 *
	 * @return 初期化結果
	 */
	public InitializeResult getInitializeResult() {
		return this.initializeResult;
	}

	/**
	 * 初期化に成功したか確認します。
	 *
	 * @return 初期化に成功した場合、true
	 */
	public boolean isInitializeSuccess() {
		return (this.initializeResult == InitializeResult.Success);
	}

	/**
	 * 初期化に失敗したか確認します。
	 *
	 * @return 初期化に失敗した場合、true
	 */
	public boolean isInitializeFailed() {
		// While an init run is in progress, or before any run, the result is None, so this and
		// isInitializeSuccess both return false.
		return (initializeResult == InitializeResult.JsonParseFailed
				|| initializeResult == InitializeResult.UpgradeFailed
				|| initializeResult == InitializeResult.UnknownFailed);
	}

	/**
	 * 全バージョンの UuidManager を生成し、旧バージョンの保管場所からアップグレードします。
	 *
	 * @param context Context(Activity)
	 * @param key_crypt accessKey.key_crypt(String)
	 * @param key_iv accessKey の IV(byte[])
	 * @param service serviceGroup.service(String)
	 * @param access_group serviceGroup.accessGroup(String)
	 * @param shared_key 共有キー(String)
	 */
	public UuidManager(Context context, String key_crypt, byte[] key_iv, String service, String access_group, String shared_key) {
		// 全バージョンのインスタンスを生成
		try{
			// The array order matters because upgrade and every forwarding method treat the last
			// index as newest. If the v2 constructor throws, slot 2 stays null and the result
			// becomes UnknownFailed.
			managers = new IUuidManager[3];
			managers[0] = new jp.co.evrevan.framework.auth.v1.UuidManager(context, key_crypt, key_iv, service, access_group, shared_key);
			managers[1] = new jp.co.evrevan.framework.auth.v2.UuidManager(context, key_crypt, key_iv, service, access_group, shared_key);
			managers[2] = new jp.co.evrevan.framework.auth.v3.UuidManager(context, key_crypt, key_iv, service, access_group, shared_key);
		}catch(Exception e){
			Debug.logException(e);
			this.initializeResult = InitializeResult.UnknownFailed;
		}

		// Upgrade is skipped after a construction failure, since some slots may be null.
		if (this.isInitializeFailed()) return;

		// バージョンのアップグレード
		try{
			upgrade();
		}catch(Exception e){
			Debug.logException(e);
			this.initializeResult = InitializeResult.UpgradeFailed;
		}

		if (this.isInitializeFailed()) return;


		// Reached only when neither construction nor upgrade failed.
		this.initializeResult = InitializeResult.Success;
	}

	@Override
	public boolean isCompatiblePrivateKeyStorage() {
		// Storage compatibility is reported for the newest version only.
		return managers[managers.length - 1].isCompatiblePrivateKeyStorage();
	}

	@Override
	public boolean isCompatiblePrivateExternalKeyStorage() {
		return managers[managers.length - 1].isCompatiblePrivateExternalKeyStorage();
	}

	@Override
	public boolean isCompatibleSharedKeyStorage() {
		return managers[managers.length - 1].isCompatibleSharedKeyStorage();
	}

	/**
	 * 初期化を実行します。
	 *
	 * @param context Context(Activity)
	 * @param key_crypt accessKey.key_crypt(String)
	 * @param key_iv accessKey の IV(byte[])
	 * @param service serviceGroup.service(String)
	 * @param access_group serviceGroup.accessGroup(String)
	 * @param shared_key 共有キー(String)
	 */
	@Override
	public void init(Context context, String key_crypt, byte[] key_iv, String service, String access_group, String shared_key)
	{	
		// The result is reset so that an earlier outcome does not linger. Managers are
		// re-initialised in array order, and the first exception stops the loop, leaving the later
		// managers with their old settings.
		this.initializeResult = InitializeResult.None;
		try{
			for (IUuidManager manager : managers) {
				manager.init(context, key_crypt, key_iv, service, access_group, shared_key);
			}
		}catch(Exception e){
			Debug.logException(e);
			this.initializeResult = InitializeResult.UnknownFailed;
		}

		if (this.isInitializeFailed()) return;

		// バージョンのアップグレード
		try{
			upgrade();
		}catch(Exception e){
			Debug.logException(e);
			this.initializeResult = InitializeResult.UpgradeFailed;
		}

		if (this.isInitializeFailed()) return;


		this.initializeResult = InitializeResult.Success;
	}

	/**
	 * 初期化を実行します。
	 * JSON データ(String) を解析し、その結果で初期化します。
	 *
	 * @param context Context(Activity)
	 * @param accessKeyJson アクセスキーの JSON(String)
	 * @param sharedKeyJson 共有キーの JSON(String)
	 * @param serviceGroupJson サービスグループの JSON(String)
	 * @param checksumHex 署名キー取得用のチェックサム(String)
	 */
	public void init(Context context, String accessKeyJson, String sharedKeyJson, String serviceGroupJson, String checksumHex) {
		// On a parse failure the stored key fields are left untouched. Otherwise the object
		// overload runs, which resets the result again.
		this.initializeResult = InitializeResult.None;
		MFAccessKeyData accessKey = null, sharedKey = null;
		MFServiceGroup serviceGroup = null;
		try{
			accessKey = MFAccessKeyData.FromJson(accessKeyJson);
			sharedKey = MFAccessKeyData.FromJson(sharedKeyJson);
			serviceGroup = MFServiceGroup.FromJson(serviceGroupJson);
		}catch(JSONException e){
			Debug.logException(e);
			this.initializeResult = InitializeResult.JsonParseFailed;
		}

		if (this.isInitializeFailed()) return;

		// 初期化
		this.init(context, accessKey, sharedKey, serviceGroup, checksumHex);
	}

	/**
	 * 初期化を実行します。
	 *
	 * @param context Context(Activity)
	 * @param accessKey アクセスキー
	 * @param sharedKey 共有キー
	 * @param serviceGroup サービスグループ
	 * @param checksumHex 署名キー取得用のチェックサム(String)
	 */
	public void init(Context context, MFAccessKeyData accessKey, MFAccessKeyData sharedKey, MFServiceGroup serviceGroup, String checksumHex) {
		this.initializeResult = InitializeResult.None;
		try{
			// 署名キーの取得
			byte[] key_signature = MFAccessKeyData.getKeySignature(context, checksumHex);

			// The fields are replaced before any manager init. If a manager throws, they already
			// hold the new values while the result is UnknownFailed.
			this.accessKey = accessKey;
			this.sharedKey = sharedKey;
			this.serviceGroup = serviceGroup;
			this.key_signature = key_signature;

			// 初期化
			for (IUuidManager manager : managers) {
				manager.init(context
						, accessKey.key_crypt
						, accessKey.getKeyIVByte()
						, serviceGroup.service, serviceGroup.accessGroup
						, sharedKey.getKeyData(key_signature));
			}
		}catch(Exception e){
			Debug.logException(e);
			this.initializeResult = InitializeResult.UnknownFailed;
		}

		if (this.isInitializeFailed()) return;

		// バージョンのアップグレード
		try{
			upgrade();
		}catch(Exception e){
			Debug.logException(e);
			this.initializeResult = InitializeResult.UpgradeFailed;
		}

		if (this.isInitializeFailed()) return;


		this.initializeResult = InitializeResult.Success;
	}

	/**
	 * 旧保管場所からコピーします。
	 *
	 * @throws KeyStorageException
	 */
	private void upgrade() throws KeyStorageException {
		// The newest manager is the copy target. Older managers are only read from, apart from
		// getSharedUUID calls.
		IUuidManager last = managers[managers.length - 1];

		// UUID のコピー
		if (last.isFindPrivateFile() == false && last.isFindPrivateExternalFile() == false) {
			// Starts at the newest older version and goes down to 0. With three managers it checks
			// v2, then v1, so the most recent old data found is the one used.
			for (int oldVersion=managers.length-2; oldVersion >= 0; oldVersion--) {
				// 今と同じ保管場所の旧バージョンが存在する場合はそのまま移行
				KeyStorage oldStorage = null;

				// The private file is preferred. The external file is used only if no private
				// storage was taken from this version. Each applies only where the newest version
				// supports that location.
				if (last.isCompatiblePrivateKeyStorage() && managers[oldVersion].isFindPrivateFile()) {
					oldStorage = managers[oldVersion].getPrivateKeyStorage();

				}
				if (last.isCompatiblePrivateExternalKeyStorage() && oldStorage == null && managers[oldVersion].isFindPrivateExternalFile()) {
					oldStorage = managers[oldVersion].getPrivateExternalKeyStorage();
				}

				// 取得できていれば移行
				if (oldStorage != null) {
					// The found storage is copied into every location the newest version supports,
					// and the break ends the UUID search.
					if (last.isCompatiblePrivateKeyStorage()) {
						oldStorage.copyTo(last.getPrivateKeyStorage());
					}
					if (last.isCompatiblePrivateExternalKeyStorage()) {
						oldStorage.copyTo(last.getPrivateExternalKeyStorage());
					}
					break;
				}

				// Falls back to this version's shared UUID, storing it as the UUID. The loop does
				// not stop here, so an older version's private storage can still be copied
				// afterwards, or its shared UUID stored.
				if (last.isCompatiblePrivateExternalKeyStorage() && managers[oldVersion].isFindSharedFile()) {
					// 旧バージョンの共有 UUID があれば UUID として保存
					String oldSharedUuid = managers[oldVersion].getSharedUUID();
					if (oldSharedUuid != null && !oldSharedUuid.isEmpty()) {
						last.setUUID(oldSharedUuid);
					}
				}
			}
		}

		// 共有UUID のコピー
		if (last.isFindSharedFile() == false) {
			for (int oldVersion=managers.length-2; oldVersion >= 0; oldVersion--) {
				// 今と同じ保管場所の旧バージョンが存在する場合はそのまま移行
				KeyStorage oldStorage = null;

				if (last.isCompatibleSharedKeyStorage() && managers[oldVersion].isFindSharedFile()) {
					oldStorage = managers[oldVersion].getSharedKeyStorage();
				}

				// 取得できていれば移行
				if (oldStorage != null) {
					// A failed shared copy is logged and swallowed, so it never turns into
					// UpgradeFailed. The return ends upgrade after the first older version that
					// has a shared file.
					try {
						if (last.isCompatibleSharedKeyStorage()) {
							oldStorage.copyTo(last.getSharedKeyStorage());
						}
					} catch (KeyStorageException e) {
						Debug.logException(e);
						// コピーに失敗しても継続
					}

					return;
				}
			}
		}
	}

	// KeyStorage メソッド
	@Override
	public KeyStorage getPrivateKeyStorage() throws KeyStorageException {
		// Each method from here on forwards to the newest manager only. Older versions are never
		// read or written through these calls.
		return managers[managers.length - 1].getPrivateKeyStorage();
	}
	@Override
	public KeyStorage getPrivateExternalKeyStorage() throws KeyStorageException {
		return managers[managers.length - 1].getPrivateExternalKeyStorage();
	}
	@Override
	public KeyStorage getSharedKeyStorage() throws KeyStorageException {
		return managers[managers.length - 1].getSharedKeyStorage();
	}
	// 存在チェック
	@Override
	public boolean isFindPrivateFile() {
		return managers[managers.length - 1].isFindPrivateFile();
	}
	@Override
	public boolean isFindPrivateExternalFile() {
		return managers[managers.length - 1].isFindPrivateExternalFile();
	}
	@Override
	public boolean isFindSharedFile() {
		return managers[managers.length - 1].isFindSharedFile();
	}
	@Override
	public boolean isFindUUIDFile() {
		return managers[managers.length - 1].isFindUUIDFile();
	}
	@Override
	public boolean isFindSharedUUIDFile() {
		return managers[managers.length - 1].isFindSharedUUIDFile();
	}
	// 各種生成
	@Override
	public String getUUID() {
		return managers[managers.length - 1].getUUID();
	}
	@Override
	public String getSharedUUID() {
		return managers[managers.length - 1].getSharedUUID();
	}
	@Override
	public String resetUUID() {
		return managers[managers.length - 1].resetUUID();
	}
	@Override
	public String resetSharedUUID() {
		return managers[managers.length - 1].resetSharedUUID();
	}
	
	@Override
	public void setUUID(String uuid) throws KeyStorageException {
		managers[managers.length - 1].setUUID(uuid);
	}
	/**
	 * Converts the checked KeyStorageException into a false return after logging it.
	 */
	public boolean setUUIDSafe(String uuid) {
		try {
			this.setUUID(uuid);
			return true;
		} catch (KeyStorageException e) {
			Debug.logError(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void setSharedUUID(String sharedUuid) throws KeyStorageException {
		managers[managers.length - 1].setSharedUUID(sharedUuid);
	}
	public boolean setSharedUUIDSafe(String sharedUuid) {
		try {
			this.setSharedUUID(sharedUuid);
			return true;
		} catch (KeyStorageException e) {
			Debug.logError(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * キャッシュをクリアします。
	 */
	@Override
	public void clearCache() {
		// Clears the newest manager's cache only.
		managers[managers.length - 1].clearCache();
	}
}
