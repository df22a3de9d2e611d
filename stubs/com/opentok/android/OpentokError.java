// Stand-in for the OpenTok Android SDK's OpentokError (com.opentok.android video service; no real video).
package com.opentok.android;

public class OpentokError {
    /**
     * Only two codes here; OpenTok's enum has many.
     */
    public enum ErrorCode { AuthorizationFailure, InvalidSessionId }

    private final ErrorCode errorCode;
    private final String message;

    OpentokError(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
