/*
 * Sits between the probe runner and an optional next listener, passing every callback on unchanged
 * while two of them do extra work first. onMissingRequiredQueries records the failure for that
 * connection, and onDatabaseProbeFinished then tries to save the report; a recorded failure or an
 * error from the saver leads to onResultsSaveFailure instead of onResultsSaved.
 * afterBatchProbeFinished ends the saver and reports its message or error before passing the call
 * on. A connection that fails gets no onDatabaseProbeFinished, so nothing is saved for it.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.Record;
import com.meldatix.core.model.report.Report;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Saves each database's report when its probe finishes, and the batch when it ends, and forwards
 * every callback to the chained listener, if there is one.
 */
public class ResultSavingProbeListener implements ProbeListener {
    private final ResultsSaver saver;
    private final ProbeListener chained;
    /**
     * Concurrent because databases are probed on several threads. Entries are keyed by the
     * connection model, so they depend on its equals, and each lasts only from a missing-queries
     * callback until that database's finish.
     */
    private final Map<DatabaseConnectionModel, MissingRequiredQueryException> missingRequired = new ConcurrentHashMap<>();

    public ResultSavingProbeListener(ResultsSaver saver, ProbeListener chained) {
        this.saver = saver;
        this.chained = chained;
    }

    /**
     * With no chained listener every forward does nothing, so saving still works on its own.
     */
    private void forward(Consumer<ProbeListener> callback) {
        if (chained != null) {
            callback.accept(chained);
        }
    }

    @Override
    public void onConnected(DatabaseConnectionModel connectionModel) {
        forward(l -> l.onConnected(connectionModel));
    }

    @Override
    public void onConnectionFailed(SQLException e, DatabaseConnectionModel connectionModel) {
        forward(l -> l.onConnectionFailed(e, connectionModel));
    }

    @Override
    public void afterQueryExecuted(RemoteQuery query, Record record, DatabaseConnectionModel connectionModel) {
        forward(l -> l.afterQueryExecuted(query, record, connectionModel));
    }

    @Override
    public void onQueryFailed(QueryFailure queryFailure, DatabaseConnectionModel connectionModel) {
        forward(l -> l.onQueryFailed(queryFailure, connectionModel));
    }

    @Override
    public void onMissingRequiredQueries(DatabaseConnectionModel connectionModel, MissingRequiredQueryException e) {
        missingRequired.put(connectionModel, e);
        forward(l -> l.onMissingRequiredQueries(connectionModel, e));
    }

    /**
     * A report that misses a required query is refused with that query's exception.
     */
    @Override
    public void onDatabaseProbeFinished(Report report, DatabaseConnectionModel connectionModel) {
        try {
            // Goes through this object's own onResultsSaved and onResultsSaveFailure, so the
            // chained listener learns the save outcome before it hears onDatabaseProbeFinished.
            onResultsSaved(connectionModel, report, save(report, connectionModel));
        } catch (Exception e) {
            // Catches the MissingRequiredQueryException thrown by save, an IOException, or any
            // runtime error from the saver, such as a failed upload.
            onResultsSaveFailure(connectionModel, report, e);
        }
        forward(l -> l.onDatabaseProbeFinished(report, connectionModel));
    }

    private LogMessageDto save(Report report, DatabaseConnectionModel connectionModel) throws IOException, MissingRequiredQueryException {
        // remove rather than get, so the entry is cleared whether or not the save is refused.
        MissingRequiredQueryException missing = missingRequired.remove(connectionModel);
        if (missing != null) {
            throw missing;
        }
        return saver.save(report);
    }

    @Override
    public void onResultsSaved(DatabaseConnectionModel connectionModel, Report report, LogMessageDto storedTo) {
        forward(l -> l.onResultsSaved(connectionModel, report, storedTo));
    }

    @Override
    public void onResultsSaveFailure(DatabaseConnectionModel connectionModel, Report report, Exception e) {
        forward(l -> l.onResultsSaveFailure(connectionModel, report, e));
    }

    @Override
    public void onSaverFinishSuccess(String message) {
        forward(l -> l.onSaverFinishSuccess(message));
    }

    @Override
    public void onSaverFinishFailure(IOException exception) {
        forward(l -> l.onSaverFinishFailure(exception));
    }

    @Override
    public void afterBatchProbeFinished() {
        try {
            // finish runs once, after every database is done, and sees the whole batch.
            onSaverFinishSuccess(saver.finish());
        } catch (IOException e) {
            onSaverFinishFailure(e);
        }
        // Forwarded last, after the saver's outcome has been reported.
        forward(ProbeListener::afterBatchProbeFinished);
    }
}
