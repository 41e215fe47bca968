// Stand-in for the TurboAd ad SDK's error (not served by any registry): an error code and message.
package com.engine.turbo.tn;

public class MKError {
    private final String errorCode;
    private final String message;

    public MKError(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MKError{" + errorCode + ", " + message + "}";
    }
}
