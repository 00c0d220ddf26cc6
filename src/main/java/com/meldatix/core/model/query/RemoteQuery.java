package com.meldatix.core.model.query;

import lombok.Value;

/**
 * One row of the queries file. A database whose required query fails gets no saved report.
 */
@Value
public class RemoteQuery {
    String name;
    String sql;
    boolean required;
}
