/*
 * Reports a failed Synchronizable.synchronize call by wrapping its cause, with an optional
 * message.
 */
package com.miretra.mea2.models;

public class SynchronizeException extends Exception {

    public SynchronizeException(Throwable cause) {
        super(cause);
    }

    public SynchronizeException(String message, Throwable cause) {
        super(message, cause);
    }
}
