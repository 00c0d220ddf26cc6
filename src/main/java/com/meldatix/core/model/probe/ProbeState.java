/*
 * Each state carries a message for display, and the states are declared in the same order in which
 * ProbeTotals tests them.
 */
package com.meldatix.core.model.probe;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The final state of one database's probe.
 */
@Getter
@RequiredArgsConstructor
public enum ProbeState {
    CONNECTION_FAILED("Could not connect"),
    REQUIRED_QUERIES_MISSING("Required queries failed, results are not saved"),
    ALL_QUERIES_FAILED("All queries failed"),
    SOME_QUERIES_FAILED("Some queries failed"),
    ALL_QUERIES_SUCCEEDED("All queries succeeded");

    private final String message;
}
