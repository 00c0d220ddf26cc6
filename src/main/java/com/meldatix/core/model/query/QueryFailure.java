/*
 * Pairs a failed query with the SQLException that running or reading it raised.
 */
package com.meldatix.core.model.query;

import java.sql.SQLException;

import lombok.Value;

@Value
public class QueryFailure {
    RemoteQuery query;
    SQLException error;
}
