/*
 * Holds one SDK call's state as volatile flags, so a host thread and an SDK thread see each
 * other's writes. The flags are independent and never reset. An error code of 0 with a null
 * message means no details were given.
 */
package com.gardafen.members.sdk;

/**
 * Handle for one asynchronous SDK call (Gardafen's public routes). The host may cancel it; the SDK
 * checks isCancelled before starting its UI, and marks the task complete or failed.
 */
public class TDTask {
    private final String name;
    private volatile boolean cancelled;
    private volatile boolean completed;
    private volatile boolean failed;
    private volatile int errorCode;
    private volatile String errorMessage;

    public TDTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void complete() {
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setError() {
        failed = true;
    }

    /**
     * The code and message are written before the flag, so a reader that sees hasError true also
     * sees them.
     */
    public void setError(int code, String message) {
        errorCode = code;
        errorMessage = message;
        failed = true;
    }

    public boolean hasError() {
        return failed;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
