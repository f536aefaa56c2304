/*
 * Thrown by KeyStorage.refresh when the stored file fails to decrypt, so it can be told apart from
 * other storage errors.
 */
package jp.co.evrevan.framework.auth;

public class KeyStorageDecryptoException extends KeyStorageException {
    private static final long serialVersionUID = -497533038251551392L;

    public KeyStorageDecryptoException(String message) {
	super(message);
    }
}
