/*
 * Keeps a mutable tally for one database, filled one event at a time and then read by ProbeTotals.
 * Fields start as false, null, zero and empty. connected and connectionError are set separately,
 * and complete must be set before ProbeTotals judges the stats. Nothing here is synchronized;
 * ProbeListener delivers one database's callbacks on one thread.
 */
package com.meldatix.core.service.probe.analysis;

import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.query.QueryFailure;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * What happened while one database was probed.
 */
@Getter
@RequiredArgsConstructor
public class ConnectionProbeStats {
    private final DatabaseConnectionModel connectionModel;
    private final List<QueryFailure> queryFailures = new ArrayList<>();
    private boolean connected;
    private SQLException connectionError;
    private MissingRequiredQueryException missingRequiredQueryExc;
    private int successfulQueriesCount;
    private boolean complete;

    public void connected() {
        connected = true;
    }

    public void connectionFailed(SQLException e) {
        connectionError = e;
    }

    public void querySucceeded() {
        successfulQueriesCount++;
    }

    public void queryFailed(QueryFailure queryFailure) {
        queryFailures.add(queryFailure);
    }

    public void requiredQueriesMissing(MissingRequiredQueryException e) {
        missingRequiredQueryExc = e;
    }

    public void complete() {
        complete = true;
    }
}
