// Stand-in for the QuickBlox Android SDK (com.quickblox.core.exception): a failed request and its HTTP status.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {
    private final int httpStatusCode;

    public QBResponseException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
