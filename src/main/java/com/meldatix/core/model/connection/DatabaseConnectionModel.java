package com.meldatix.core.model.connection;

public interface DatabaseConnectionModel {

    String getName();

    /**
     * The JDBC sub-protocol, such as postgresql or mariadb.
     */
    String getType();

    String getHost();

    String getPort();

    String getDbId();

    String getUser();

    String getPassword();

    /**
     * False when the database is to be skipped unless probing is forced.
     */
    boolean isProbe();
}
