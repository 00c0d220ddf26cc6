/*
 * Loads the query list once per run, then probes each chosen database on its own pool thread. The
 * list comes from the stream of the "query" bean and is opened with the vendor key unless the
 * QUERY_SOURCE preference is PLAIN. Each probe opens one JDBC connection, runs the queries in file
 * order, adds each result it reads to that database's report and tells the listener about each
 * step. When onMissingRequiredQueries is due, it comes just before onDatabaseProbeFinished on the
 * same thread.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.Record;
import com.meldatix.core.model.report.Report;
import com.meldatix.core.service.Csv;
import com.meldatix.core.service.encryption.KeyHolder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Runs every query of the queries file on each database, reporting each step to the listener.
 */
@Component
public class QueryScriptRunner {

    /**
     * Each run calls getObject and closes the stream it gets.
     */
    @Autowired
    @Qualifier("query")
    private ObjectFactory<InputStream> queriesStream;

    @Autowired
    private KeyHolder keyHolder;

    @Autowired
    private Preferences prefs;

    /**
     * Probes the connections on a pool of threads; a connection whose probe flag is off is
     * skipped unless forced. afterBatchProbeFinished comes last, on the calling thread.
     */
    public void run(List<DatabaseConnectionModel> connections, ProbeListener listener, boolean forceProbe) {
        // Loading before the pool starts means a bad queries file throws out of run before any
        // database is contacted or any listener is called.
        List<RemoteQuery> queries = loadQueries();
        // The pool size comes from THREADS_COUNT, or 4 when the preference is unset.
        ExecutorService pool = Executors.newFixedThreadPool(prefs.getInt(PreferenceKeys.THREADS_COUNT, PreferenceKeys.THREADS_COUNT_DEFAULT));
        try {
            // invokeAll blocks until every submitted probe is done. A runtime exception inside a
            // probe stays in its Future, which is not read, so the other databases still run.
            pool.invokeAll(connections.stream()
                    .filter(connection -> forceProbe || connection.isProbe())
                    .map(connection -> Executors.callable(() -> probe(connection, queries, listener)))
                    .collect(Collectors.toList()));
        } catch (InterruptedException e) {
            // On interruption invokeAll cancels the probes that have not finished; the flag is set
            // again and afterBatchProbeFinished still runs.
            Thread.currentThread().interrupt();
        } finally {
            pool.shutdown();
        }
        listener.afterBatchProbeFinished();
    }

    private List<RemoteQuery> loadQueries() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(readQueriesFile()), StandardCharsets.UTF_8));
            return Csv.parseConfig(reader).stream()
                    .map(row -> new RemoteQuery(row.get("name"), row.get("sql"), Boolean.parseBoolean(row.get("required"))))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private byte[] readQueriesFile() throws IOException {
        try (InputStream in = queriesStream.getObject()) {
            byte[] data = in.readAllBytes();
            // Any value other than PLAIN, including an unset preference, selects decryption.
            return QuerySource.PLAIN.name().equals(prefs.get(PreferenceKeys.QUERY_SOURCE, QuerySource.DEFAULT.name())) ? data : keyHolder.decrypt(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Cipher refuses data shorter than the key block with IllegalArgumentException.
            throw new IllegalArgumentException("The queries file can't be opened with the shipped key: " + e.getMessage(), e);
        }
    }

    private void probe(DatabaseConnectionModel connectionModel, List<RemoteQuery> queries, ProbeListener listener) {
        String url = String.format("jdbc:%s://%s:%s/%s", connectionModel.getType(), connectionModel.getHost(), connectionModel.getPort(), connectionModel.getDbId());
        try (Connection connection = DriverManager.getConnection(url, connectionModel.getUser(), connectionModel.getPassword())) {
            listener.onConnected(connectionModel);
            Report report = new Report(connectionModel);
            List<String> missing = new ArrayList<>();
            for (RemoteQuery query : queries) {
                // Each query gets its own statement and result set, closed before the next query
                // runs. A failure, even partway through reading rows, is reported, that query
                // stays out of the report and the loop goes on.
                try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(query.getSql())) {
                    Record record = Record.read(query.getName(), resultSet);
                    report.getRecords().add(record);
                    listener.afterQueryExecuted(query, record, connectionModel);
                } catch (SQLException e) {
                    listener.onQueryFailed(new QueryFailure(query, e), connectionModel);
                    // Only required failures are collected: two failed queries, one of them
                    // required, give a missing list with one name.
                    if (query.isRequired()) {
                        missing.add(query.getName());
                    }
                }
            }
            // Sent before onDatabaseProbeFinished so that a listener which saves on finish, such
            // as ResultSavingProbeListener, already knows to refuse this report.
            if (!missing.isEmpty()) {
                listener.onMissingRequiredQueries(connectionModel, new MissingRequiredQueryException(missing));
            }
            listener.onDatabaseProbeFinished(report, connectionModel);
        } catch (SQLException e) {
            // A database whose connection never opens gets no report and no
            // onDatabaseProbeFinished.
            listener.onConnectionFailed(e, connectionModel);
        }
    }
}
