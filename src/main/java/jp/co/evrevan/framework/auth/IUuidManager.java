/*
 * Defines a manager for two identifiers, a shared UUID and an app UUID, with probes and KeyStorage
 * getters for three locations: shared, private and private external. init takes the context, crypt
 * key, IV, service, access group and shared key. Only the setters and the storage getters declare
 * KeyStorageException; the other getters, the reset methods and the probes do not.
 */
package jp.co.evrevan.framework.auth;

import android.content.Context;

public interface IUuidManager {
    public void init(Context context, String crypt_key, byte[] iv,
	    String service, String access_group, String shared_key);

    public String getSharedUUID();
    public String getUUID();
    public void setUUID(String uuid) throws KeyStorageException;
    public void setSharedUUID(String uuid) throws KeyStorageException;

    public boolean isFindSharedUUIDFile();
    public boolean isFindUUIDFile();

    public boolean isFindSharedFile();
    public boolean isCompatibleSharedKeyStorage();

    public boolean isFindPrivateFile();
    public boolean isCompatiblePrivateKeyStorage();

    public boolean isFindPrivateExternalFile();
    public boolean isCompatiblePrivateExternalKeyStorage();

    public String resetSharedUUID();
    public String resetUUID();

    public KeyStorage getSharedKeyStorage() throws KeyStorageException;
    public KeyStorage getPrivateKeyStorage() throws KeyStorageException;
    public KeyStorage getPrivateExternalKeyStorage() throws KeyStorageException;

    public void clearCache();
}
