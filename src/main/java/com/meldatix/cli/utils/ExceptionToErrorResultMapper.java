/*
 * Turns a throwable into an exit code plus cause, testing types in a fixed order so the first
 * matching branch wins. Spring bean failures get a second look through their cause chain for a
 * wrapped I/O error.
 */
package com.meldatix.cli.utils;

import com.meldatix.core.exception.BadCredentialsException;

import java.io.IOException;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.BeansException;

public class ExceptionToErrorResultMapper {

    public ErrorAppResult map(Throwable ex) {
        if (ex == null) {
            return new ErrorAppResult(ExitCodes.SUCCESS, null);
        } else if (ex instanceof BadCredentialsException) {
            return new ErrorAppResult(ExitCodes.UNABLE_TO_LOGIN, ex);
        } else if (ex instanceof IllegalArgumentException) {
            return new ErrorAppResult(ExitCodes.INVALID_PARAMETERS, ex);
        } else if (ex instanceof IOException) {
            return new ErrorAppResult(ExitCodes.IO_ERROR, ex);
        } else if (ex instanceof BeansException) {
            return getIOErrorResult(ex)
                    .orElseGet(() -> new ErrorAppResult(ExitCodes.UNKNOWN_FAILURE, ex));
        } else {
            return new ErrorAppResult(ExitCodes.UNKNOWN_FAILURE, ex);
        }
    }

    // Looks for an IOException within the first 20 entries of the cause chain
    private Optional<ErrorAppResult> getIOErrorResult(Throwable ex) {
        // After getCause returns null the stream keeps yielding null, which the instanceof filter
        // drops; limit(20) bounds both that and any cyclic cause chain.
        return Stream.iterate(ex, throwable -> throwable == null ? null : throwable.getCause())
                .limit(20)
                .filter(cause -> cause instanceof IOException)
                .findFirst().map(ioExc -> new ErrorAppResult(ExitCodes.IO_ERROR, ioExc));
    }

}
