/*
 * Turns a completed probe's stats into one ProbeState. For example, a connected probe with no
 * required miss, 3 successes and 1 failure gives SOME_QUERIES_FAILED, while a connected probe with
 * no queries at all has 0 successes and gives ALL_QUERIES_FAILED.
 */
package com.meldatix.core.service.probe.analysis;

import com.meldatix.core.model.probe.ProbeState;

import org.springframework.stereotype.Component;

@Component
public class ProbeTotals {

    /**
     * The final state of a completed probe: the first of the states, in their order, that
     * applies.
     */
    public ProbeState getFinalStatus(ConnectionProbeStats stats) {
        if (!stats.isComplete()) {
            throw new IllegalStateException("The probe of " + stats.getConnectionModel().getName() + " has not completed");
        } else if (!stats.isConnected()) {
            return ProbeState.CONNECTION_FAILED;
        } else if (stats.getMissingRequiredQueryExc() != null) {
            return ProbeState.REQUIRED_QUERIES_MISSING;
        } else if (stats.getSuccessfulQueriesCount() == 0) {
            return ProbeState.ALL_QUERIES_FAILED;
        } else if (!stats.getQueryFailures().isEmpty()) {
            return ProbeState.SOME_QUERIES_FAILED;
        }
        return ProbeState.ALL_QUERIES_SUCCEEDED;
    }
}
