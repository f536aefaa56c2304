/*
 * Package-wide string constants naming an access group and the two UUID keys.
 */
package jp.co.evrevan.framework.auth;

public class Define {
    public static final String PRIVATE_ACCESS_GROUP = "private";
    public static final String FRAMEWORK_KEY_SHARED_UUID = "_uuid";
    public static final String FRAMEWORK_KEY_UUID = "_app_uuid";
}
