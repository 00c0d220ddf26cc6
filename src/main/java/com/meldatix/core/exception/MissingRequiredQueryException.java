package com.meldatix.core.exception;

import java.util.List;

/**
 * Queries marked required gave no result, so the database's report is not saved.
 */
public class MissingRequiredQueryException extends Exception {

    public MissingRequiredQueryException(List<String> queryNames) {
        super("Required queries failed: " + String.join(", ", queryNames));
    }
}
