/*
 * Reads a whole result set into lists, taking the column labels first and then one list per row in
 * cursor order.
 */
package com.meldatix.core.model.report;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Value;

/**
 * One query's result: its column labels and its rows, each value as text.
 */
@Value
public class Record {
    String query;
    List<String> columns;
    List<List<String>> rows;

    public static Record read(String query, ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            // Labels follow aliases, so SELECT count(*) AS n gives the column n.
            columns.add(metaData.getColumnLabel(i));
        }
        List<List<String>> rows = new ArrayList<>();
        while (resultSet.next()) {
            List<String> row = new ArrayList<>();
            for (int i = 1; i <= columns.size(); i++) {
                // getString turns SQL NULL into null, and an empty result keeps its columns but
                // has no rows.
                row.add(resultSet.getString(i));
            }
            rows.add(row);
        }
        return new Record(query, columns, rows);
    }
}
