// Stand-in for the host server's class: a REST error with its HTTP status, code and message key.
package com.me.ems.framework.common.api.utils;

import javax.ws.rs.core.Response;

public class APIException extends Exception {
    private final Response.Status status;
    private final String errorCode;
    private final String messageKey;
    private final Object[] messageArgs;

    public APIException(Response.Status status, String errorCode, String messageKey) {
        this(status, errorCode, messageKey, new String[0]);
    }

    public APIException(Response.Status status, String errorCode, String messageKey, String[] messageArgs) {
        super(messageKey);
        this.status = status;
        this.errorCode = errorCode;
        this.messageKey = messageKey;
        this.messageArgs = messageArgs;
    }

    public Response.Status getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Object[] getMessageArgs() {
        return messageArgs;
    }
}
