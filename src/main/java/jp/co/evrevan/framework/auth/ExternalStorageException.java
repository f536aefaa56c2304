/*
 * IOException subtype whose message is the path given to its constructor.
 */
package jp.co.evrevan.framework.auth;

import java.io.IOException;

class ExternalStorageException extends IOException {
    private static final long serialVersionUID = -1820886504379075988L;

    ExternalStorageException(String path) {
	super(path);
    }
}
