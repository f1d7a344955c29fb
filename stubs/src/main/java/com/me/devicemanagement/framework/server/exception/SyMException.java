// Stand-in for the host server's class: a failure with an error code.
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {
    public SyMException(int errorCode, String message, Throwable cause) {
        super(errorCode + ": " + message, cause);
    }
}
