/*
 * Checked exception built from an integer code and a message string.
 */
package com.ns.greg.library.fasthook.exception;

public class EasyException extends Exception {
    public EasyException(int code, String message) {
        super(message);
    }
}
