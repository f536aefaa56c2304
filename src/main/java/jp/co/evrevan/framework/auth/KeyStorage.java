/*
 * Keeps string key/value pairs in one file that is encrypted through CryptoAES and held in memory
 * as a PackSF2. Construction calls refresh, which loads and decrypts an existing file or, if none
 * exists, creates an empty store and writes it. get and set both re-read the file first, and set
 * writes the file back straight away. With permission R, any write, delete, or creation of a
 * missing file throws KeyStorageException.
 */
package jp.co.evrevan.framework.auth;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class KeyStorage {
    private PackSF2 storage;
    private String filename;
    private boolean is_external;

    private byte []iv;
    private String cryptoKey;    
    private byte []hash;
    private Permission permission = Permission.RW;

    private Context context;
    
    public enum Permission {
	R,
	RW
    };

    public KeyStorage(Context context, String filename, String key_seed, byte[] iv,
	    String access_key) throws KeyStorageException {
	Debug.log("filename: " + filename);

	/* Storageを作った端末でしか読めない暗号鍵を用意する */
	String key = access_key + key_seed;
	// The digest is the cipher key passed to CryptoAES, while the undigested concatenation is kept
	// as cryptoKey for PackSF2.
	byte []hash = Utility.digestMD5(key.getBytes());

	// is_external picks which Utility write routine write() uses.
	is_external = Utility.isExternalFilepath(filename);
	this.filename = filename;
	cryptoKey = key;
	this.iv = iv;
	this.hash = hash;
	this.context = context;

	refresh();
    }
    
    public KeyStorage(Context context, String filename, String key_seed, byte[] iv,
	    String access_key, Permission perm) throws KeyStorageException {
	// Permission is set before refresh, so an R storage whose file is missing throws instead of
	// creating the file.
	this.permission = perm;
	Debug.log("filename: " + filename);

	/* Storageを作った端末でしか読めない暗号鍵を用意する */
	String key = access_key + key_seed;
	byte []hash = Utility.digestMD5(key.getBytes());

	is_external = Utility.isExternalFilepath(filename);
	this.filename = filename;
	cryptoKey = key;
	this.iv = iv;
	this.hash = hash;
	this.context = context;

	refresh();
    }
    
    public void clean() throws KeyStorageException {
	if (permission != Permission.RW) {
	    throw new KeyStorageException("permissions is read only.");
	}
	// A missing file is not an error here. The in-memory storage is kept, and the next refresh on
	// an RW instance writes a new empty file.
	File ref = Utility.getFile(context, filename);
	if (ref.isFile() == true) {
	    if (ref.delete() == false) {
		throw new KeyStorageException("can't delete file " + filename);
	    }
	}
    }
    
    public void refresh() throws KeyStorageException {
	File ref = Utility.getFile(context, filename);
	if (ref.isFile() == true) {
	    Debug.log("load file: " + filename);
	    byte []filedata = null;
	    // An IOException is only printed; filedata then stays null and is reported by the check
	    // below.
	    try {
		filedata = Utility.readFiledata(ref);
	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    if (filedata == null)
		throw new KeyStorageException("refresh error: can't read " + ref.getAbsolutePath());

	    // Decryption failure raises the KeyStorageDecryptoException subclass, so callers can tell
	    // a wrong key or IV apart from an unreadable file.
	    filedata = CryptoAES.decryptoData(filedata, hash, iv);
	    if (filedata == null)
		throw new KeyStorageDecryptoException("refresh error: decrypto data failed " + ref.getAbsolutePath());

	    PackSF2 ps = new PackSF2(cryptoKey);
	    if(!ps.parsePackdata(filedata))
		throw new KeyStorageException("refresh error: pack data loading failed " + ref.getAbsolutePath());

	    // storage is replaced only after parsing succeeds, so a failed refresh leaves the previous
	    // contents in place.
	    storage = ps;
	} else {
	    if (permission != Permission.RW) {
		throw new KeyStorageException("permissions is read only.");
	    }
	    /* ファイルが無いのでkeyを初期化する */
	    storage = new PackSF2(cryptoKey);
	    // Writing right away means the file exists after construction.
	    write();
	}
    }

    public void write() throws KeyStorageException {
	if (permission != Permission.RW) {
	    throw new KeyStorageException("permissions is read only.");
	}
	// storage is set only by refresh, so there is nothing to write before that.
	if (storage == null)
	    return ;

	Debug.log("write store to " + filename);
	try {
	    boolean write_result = false;
	    if (is_external) {
		write_result = Utility.writeExtralFiledata(filename,
			CryptoAES.encryptoData(storage.PutFiles(), hash, iv));
	    } else {
		write_result = Utility.writeInnerFiledata(context, filename,
			CryptoAES.encryptoData(storage.PutFiles(), hash, iv));
	    }
	    Debug.log("is_external: " + is_external + " write file: " + write_result);


	    // Success needs both the write routine's result and an existing file afterwards.
	    File ref = Utility.getFile(context, filename);
	    if (write_result == false ||
		    ref.isFile() == false) {
		throw new KeyStorageException("write error: no create file " + filename);
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	    throw new KeyStorageException("write error: IOException", e);
	} catch (ThreadSleepException e) {
	    e.printStackTrace();
	    throw new KeyStorageException("write error: ThreadSleepException", e);
	}
    }

    public void set(String key, String data) throws KeyStorageException {
	if (permission != Permission.RW) {
	    throw new KeyStorageException("permissions is read only.");
	}
	// refresh, modify and write run under this instance's lock, so concurrent set calls on the
	// same object cannot overwrite each other's changes.
	synchronized (this) {
	    refresh();
	    Debug.log("set " + key + " to " + data);
	    storage.addFile(key, data);
	    write();
	}
    }

    public String get(String keyname) throws KeyStorageException {
	synchronized (this) {
	    refresh();
	    return storage.getPackDataString(keyname);
	}
    }

    public String getFilename() {
	return filename;
    }

    public void copyTo(KeyStorage destination) throws KeyStorageException {
	// Only the destination's permission is checked, because this instance is only read.
	if (destination.permission != Permission.RW) {
	    throw new KeyStorageException("permissions is read only.");
	}
	// This instance's in-memory contents are copied without a refresh first. The destination is
	// then written and re-read so its memory matches its file.
	storage.copyTo(destination.storage);
	destination.write();
	destination.refresh();
    }
}
