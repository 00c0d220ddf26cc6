package com.meldatix.core.model.probe;

import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.Record;
import com.meldatix.core.model.report.Report;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Callbacks of one batch probe. Those of one database come from one thread, but different
 * databases may be probed at once.
 */
public interface ProbeListener {

    void onConnected(DatabaseConnectionModel connectionModel);

    /**
     * The last callback for a database that could not be reached.
     */
    void onConnectionFailed(SQLException e, DatabaseConnectionModel connectionModel);

    void afterQueryExecuted(RemoteQuery query, Record record, DatabaseConnectionModel connectionModel);

    void onQueryFailed(QueryFailure queryFailure, DatabaseConnectionModel connectionModel);

    void onMissingRequiredQueries(DatabaseConnectionModel connectionModel, MissingRequiredQueryException e);

    void onDatabaseProbeFinished(Report report, DatabaseConnectionModel connectionModel);

    void onResultsSaved(DatabaseConnectionModel connectionModel, Report report, LogMessageDto storedTo);

    void onResultsSaveFailure(DatabaseConnectionModel connectionModel, Report report, Exception e);

    void onSaverFinishSuccess(String message);

    void onSaverFinishFailure(IOException exception);

    /**
     * The last callback of the batch, once every database is done.
     */
    void afterBatchProbeFinished();
}
