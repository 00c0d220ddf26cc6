package com.meldatix.core.model.connection;

import java.util.Map;

import lombok.ToString;
import lombok.Value;

/**
 * One row of the connections CSV. Equal rows give equal models.
 */
@Value
public class ImmutableDatabaseConnection implements DatabaseConnectionModel {
    String name;
    String type;
    String host;
    String port;
    String dbId;
    String user;
    @ToString.Exclude
    String password;
    boolean probe;

    public ImmutableDatabaseConnection(Map<String, String> row) {
        name = row.get("name");
        type = row.get("type");
        host = row.get("host");
        port = row.get("port");
        dbId = row.get("database");
        user = row.get("user");
        password = row.get("password");
        // Only an explicit "false" turns probing off.
        probe = !"false".equalsIgnoreCase(row.get("probe"));
    }
}
