/*
 * IOException subtype with no message and a fixed serial id.
 */
package jp.co.evrevan.framework.auth;

import java.io.IOException;

class FileLockException extends IOException {
    private static final long serialVersionUID = 2957601022984847506L;
}
