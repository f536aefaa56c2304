/*
 * Checked exception that Utility's file writers throw when a lock wait is interrupted.
 */
package jp.co.evrevan.framework.auth;

class ThreadSleepException extends Exception {
    private static final long serialVersionUID = -2255218756640686281L;

}
