package com.garvefen.push;

// An HTTP error, with the status kept separate from the message.
public final class HttpError extends Exception {
    /**
     * HTTP status code, kept apart from the exception message so callers can branch on it.
     */
    private final int status;

    public final int getStatus() {
        return this.status;
    }

    public HttpError(int status, String message) {
        super(message);
        this.status = status;
    }
}
