/*
 * Copies the connection's identifying fields when built and starts with an empty records list.
 * QueryScriptRunner then adds to that list through the getter, in query order, and only for
 * queries that succeeded.
 */
package com.meldatix.core.model.report;

import com.meldatix.core.model.connection.DatabaseConnectionModel;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * One database's records, saved as JSON. The credentials stay out of it.
 */
@Getter
public class Report {
    private final String name;
    private final String type;
    private final String host;
    private final String port;
    private final String database;
    private final List<Record> records = new ArrayList<>();

    public Report(DatabaseConnectionModel connectionModel) {
        name = connectionModel.getName();
        type = connectionModel.getType();
        host = connectionModel.getHost();
        port = connectionModel.getPort();
        database = connectionModel.getDbId();
    }
}
