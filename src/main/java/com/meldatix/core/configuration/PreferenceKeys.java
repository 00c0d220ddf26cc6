package com.meldatix.core.configuration;

/**
 * Keys of the values that the command line leaves in the user's Preferences for the core.
 */
public final class PreferenceKeys {
    public static final String QUERY_SOURCE = "meldatix.core.query.source";
    public static final String STORE_METHOD = "meldatix.core.results.store.method";
    public static final String THREADS_COUNT = "meldatix.core.probe.threads";
    public static final String USER_ID = "meldatix.core.user.id";
    public static final int THREADS_COUNT_DEFAULT = 4;

    private PreferenceKeys() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
