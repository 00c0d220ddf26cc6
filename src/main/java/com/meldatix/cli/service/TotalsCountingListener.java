/*
 * Extends the result-saving probe listener. Each callback records per-connection statistics in a
 * concurrent map, and the listener prints timestamped status lines to the given stream. Most
 * callbacks update the statistics or print first and then delegate to the superclass.
 * onDatabaseProbeFinished delegates first and prints the final status afterward. When the batch
 * finishes, it closes the stream if asked to and terminates the JVM with an exit code derived from
 * the collected statistics. Prototype scope gives each run fresh counters. The atomic counters and
 * the concurrent map tolerate callbacks arriving from several threads.
 */
package com.meldatix.cli.service;

import com.meldatix.cli.utils.ExitCodes;
import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.probe.ProbeState;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.Record;
import com.meldatix.core.model.report.Report;
import com.meldatix.core.service.TimeProvider;
import com.meldatix.core.service.probe.ResultSavingProbeListener;
import com.meldatix.core.service.probe.ResultsSaver;
import com.meldatix.core.service.probe.analysis.ConnectionProbeStats;
import com.meldatix.core.service.probe.analysis.ProbeTotals;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class TotalsCountingListener extends ResultSavingProbeListener {

    /**
     * Fields are the formatted time, the connection name in brackets, and the message.
     */
    private static final String LOG_MESSAGE_FORMAT = "%s [%s] %s";
    /**
     * Used in place of a connection name for messages not tied to one connection, such as the
     * saver's final outcome.
     */
    private static final String NO_CONNECTION_TITLE = "General";

    @Autowired
    private ProbeTotals totals;

    @Autowired
    private TimeProvider timeProvider;

    @Qualifier("status-log")
    @Autowired
    private DateTimeFormatter timeFormatter;

    private final PrintStream printStream;
    private final boolean closeStream;

    private final AtomicInteger succeedConnections = new AtomicInteger(0);
    private final AtomicInteger failedConnections = new AtomicInteger(0);
    /**
     * Counts save failures other than a missing required query. It feeds getFailedSaveCount and
     * hence the SAVE_FAILED exit code.
     */
    private final AtomicInteger failedSave = new AtomicInteger(0);
    /**
     * Keyed by connection model, so lookups depend on the model's equals and hashCode. Its size,
     * meaning the connections that reported any event, is the total that every exit-code rule
     * compares against.
     */
    private final Map<DatabaseConnectionModel, ConnectionProbeStats> logbook = new ConcurrentHashMap<>();

    TotalsCountingListener(@NonNull final PrintStream printStream, final boolean closeStream, @NonNull final ResultsSaver saver) {
        this(printStream, closeStream, saver, null);
    }

    TotalsCountingListener(@NonNull final PrintStream printStream,
                           final boolean closeStream,
                           @NonNull final ResultsSaver saver,
                           final ProbeListener chained) {
        super(saver, chained);
        this.printStream = printStream;
        this.closeStream = closeStream;
    }

    @Override
    public void onConnected(final DatabaseConnectionModel connectionModel) {
        succeedConnections.incrementAndGet();
        getProbeStats(connectionModel).connected();
        super.onConnected(connectionModel);
    }

    @Override
    public void onMissingRequiredQueries(DatabaseConnectionModel connectionModel, MissingRequiredQueryException e) {
        getProbeStats(connectionModel).requiredQueriesMissing(e);
        super.onMissingRequiredQueries(connectionModel, e);
    }

    @Override
    public void onConnectionFailed(SQLException e, DatabaseConnectionModel connectionModel) {
        failedConnections.incrementAndGet();
        getProbeStats(connectionModel).connectionFailed(e);
        // A failed connection gets no probe-finished event, so its final status line is printed
        // here.
        printFinalStatus(connectionModel);
        super.onConnectionFailed(e, connectionModel);
    }

    @Override
    public void onDatabaseProbeFinished(final Report report, final DatabaseConnectionModel connectionModel) {
        super.onDatabaseProbeFinished(report, connectionModel);
        printFinalStatus(connectionModel);
    }

    /**
     * A missing required query is recorded in the connection's statistics rather than counted as a
     * failed save, so it feeds the MISSING_REQUIRED_QUERY_SAVE_FAILED rule. Any other failure
     * increments failedSave and prints a line prefixed with host:port;dbId;. The superclass is not
     * called from this method.
     */
    public void onResultsSaveFailure(DatabaseConnectionModel connectionModel, Report report, Exception e) {
        if (e instanceof MissingRequiredQueryException) {
            getProbeStats(connectionModel).requiredQueriesMissing((MissingRequiredQueryException) e);
        } else {
            failedSave.incrementAndGet();
            StringBuilder statement = prepareLogStatement(connectionModel).append("Could not store results: ").append(e.getMessage());
            printLogLine(statement, connectionModel.getName());
        }
    }

    @Override
    public void onResultsSaved(final DatabaseConnectionModel connectionModel, final Report report, final LogMessageDto storedTo) {
        printLogLine(storedTo.getDatabaseMessage(), connectionModel.getName());
        super.onResultsSaved(connectionModel, report, storedTo);
    }

    @Override
    public void afterQueryExecuted(RemoteQuery query, Record record, DatabaseConnectionModel connectionModel) {
        getProbeStats(connectionModel).querySucceeded();
        super.afterQueryExecuted(query, record, connectionModel);
    }

    @Override
    public void onQueryFailed(QueryFailure queryFailure, DatabaseConnectionModel connectionModel) {
        getProbeStats(connectionModel).queryFailed(queryFailure);
        super.onQueryFailed(queryFailure, connectionModel);
    }

    @Override
    public void afterBatchProbeFinished() {
        try {
            // The finally block closes the stream and exits even if the superclass throws. Because
            // System.exit does not return, that exception never reaches the caller.
            super.afterBatchProbeFinished();
        } finally {
            if (closeStream) {
                printStream.close();
            }
            exit(getStatusCode());
        }
    }

    private void exit(int statusCode) {
        // Ends the JVM; code after the batch-finished callback never runs.
        System.exit(statusCode);
    }

    /**
     * Rules are checked in order and the first match wins; SUCCESS applies when none match.
     * Example with 3 connections: A never connected, B missing a required query, C failed to save.
     * Not connected is 1, zero successes is 1, missing is 1, and failed saves are 1+1=2, so no
     * single count equals 3. Missing plus failed saves is 1+2=3, so the code is SAVE_FAILED. An
     * empty logbook makes every count equal 0, so it yields NO_CONNECTION.
     */
    private int getStatusCode() {
        var exitCode = ExitCodes.SUCCESS;
        final var countExpConnections = this.logbook.size();
        if (getCountIsNotConnectedDB() == countExpConnections) {
            exitCode = ExitCodes.NO_CONNECTION;
        } else if (getCountAllFailureQueriesDB() == countExpConnections) {
            exitCode = ExitCodes.ALL_QUERIES_FAILED_FOR_SOME_DB;
        } else if (getCountMissingRequiredQueryExc() == countExpConnections) {
            exitCode = ExitCodes.MISSING_REQUIRED_QUERY_SAVE_FAILED;
        } else if (getFailedSaveCount() == countExpConnections ||
                getCountMissingRequiredQueryExc() + getFailedSaveCount() == countExpConnections) {
            exitCode = ExitCodes.SAVE_FAILED;
        }
        return exitCode;
    }

    @Override
    public void onSaverFinishSuccess(final String message) {
        printLogLine(message);
        super.onSaverFinishSuccess(message);
    }

    @Override
    public void onSaverFinishFailure(final IOException exception) {
        // printStackTrace writes to System.err, while the summary line goes to the listener's
        // stream.
        exception.printStackTrace();
        printLogLine("Could not finish storing results: " + exception.getMessage());
        super.onSaverFinishFailure(exception);
    }

    /**
     * Marks the statistics complete before ProbeTotals turns them into the final state whose
     * message is printed.
     */
    private void printFinalStatus(DatabaseConnectionModel connectionModel) {
        ConnectionProbeStats stats = getProbeStats(connectionModel);
        stats.complete();
        ProbeState total = totals.getFinalStatus(stats);
        StringBuilder statement = prepareLogStatement(connectionModel).append(total.getMessage());
        printLogLine(statement, connectionModel.getName());
    }

    private ConnectionProbeStats getProbeStats(final DatabaseConnectionModel connectionModel) {
        // computeIfAbsent creates at most one statistics object per connection, built from the
        // model, even under concurrent callbacks.
        return logbook.computeIfAbsent(connectionModel, ConnectionProbeStats::new);
    }

    /**
     * Produces a prefix such as "db.local:5432;orders;", ready for a message to be appended.
     */
    private StringBuilder prepareLogStatement(final DatabaseConnectionModel connectionModel) {
        return new StringBuilder()
                .append(connectionModel.getHost())
                .append(':')
                .append(connectionModel.getPort())
                .append(';')
                .append(connectionModel.getDbId())
                .append(';');
    }

    private void printLogLine(CharSequence message) {
        printLogLine(message, NO_CONNECTION_TITLE);
    }

    private void printLogLine(CharSequence message, String connectionName) {
        // The time comes from TimeProvider and is formatted with the "status-log" formatter, as in
        // "<time> [General] message".
        printStream.println(String.format(LOG_MESSAGE_FORMAT, timeProvider.now().format(timeFormatter), connectionName, message));
    }

    public long getCountIsNotConnectedDB() {
        return this.logbook.values().stream().filter(c -> !c.isConnected()).count();
    }

    public long getCountMissingRequiredQueryExc() {
        return this.logbook.values().stream().filter(cp -> cp.getMissingRequiredQueryExc() != null).count();
    }

    public long getCountAllFailureQueriesDB() {
        // Counts every connection with no successful query, whatever the reason.
        return this.logbook.values().stream().filter(cp -> cp.getSuccessfulQueriesCount() == 0).count();
    }

    public int getFailedSaveCount() {
        // Sums the explicit save failures and the zero-success connections. For example, 1 failed
        // save plus 2 connections with no successful query gives 3.
        return failedSave.get() + (int) getCountAllFailureQueriesDB();
    }

}
