/*
 * Checked error for key storage operations. The wrapping constructor appends the cause's message
 * after a colon: "write error: IOException" with cause message "x" becomes "write error:
 * IOException:x".
 */
package jp.co.evrevan.framework.auth;

public class KeyStorageException extends Exception {
    private static final long serialVersionUID = 8100548917283040158L;

    public KeyStorageException(String message) {
	super(message);
    }

    public KeyStorageException(String message, Exception e) {
	super(message + ":" + e.getMessage(), e);
    }
}
