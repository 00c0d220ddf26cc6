package com.meldatix.core.service.probe;

/**
 * How the queries file is read: DEFAULT is the vendor's encrypted form, PLAIN a CSV as it is.
 */
public enum QuerySource {
    DEFAULT,
    PLAIN
}
