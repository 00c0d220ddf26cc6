package com.meldatix.core.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public final class Csv {
    private static final CSVFormat FORMAT = CSVFormat.DEFAULT.builder()
            .setHeader()
            .setSkipHeaderRecord(true)
            .setIgnoreEmptyLines(true)
            .setTrim(true)
            .get();

    private Csv() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Reads a CSV whose first row names the columns into one map a row, keyed by those names.
     * The reader is closed.
     */
    public static List<Map<String, String>> parseConfig(BufferedReader reader) throws IOException {
        try (CSVParser parser = FORMAT.parse(reader)) {
            return parser.stream().map(CSVRecord::toMap).collect(Collectors.toList());
        }
    }
}
