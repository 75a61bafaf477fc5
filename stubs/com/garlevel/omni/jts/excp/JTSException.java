package com.garlevel.omni.jts.excp;

/**
 * Stand-in for the transaction server library's exception: a message with the server's error code.
 */
public class JTSException extends Exception {
    private final int errorCode;

    public JTSException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
