/*
 * Package-private IOException subtype that carries only a message string.
 */
package jp.co.evrevan.framework.auth;

import java.io.IOException;

class MakeDirectoryException extends IOException {
    private static final long serialVersionUID = 8151827501553018650L;

    MakeDirectoryException(String message) {
	super(message);
    }
}
