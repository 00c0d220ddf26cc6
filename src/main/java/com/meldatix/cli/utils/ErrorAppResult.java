/*
 * Immutable pairing of a process exit code with the throwable that caused it; the throwable is
 * null for success results.
 */
package com.meldatix.cli.utils;

public class ErrorAppResult {

    private final int exitCode;
    private final Throwable exception;

    public int getExitCode() {
        return exitCode;
    }

    public Throwable getException() {
        return exception;
    }

    public ErrorAppResult(int exitCode, Throwable exception) {
        this.exitCode = exitCode;
        this.exception = exception;
    }
}
