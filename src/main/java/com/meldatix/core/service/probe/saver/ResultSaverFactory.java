/*
 * Builds a new ResultsSaver on each call from the STORE_METHOD preference, so a change to it takes
 * effect at the next call. SERVER uploads through ApiClient, BATCH_ZIP writes a plain zip, and
 * every other method writes an encrypted zip.
 */
package com.meldatix.core.service.probe.saver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.service.TimeProvider;
import com.meldatix.core.service.api.ApiClient;
import com.meldatix.core.service.encryption.KeyHolder;
import com.meldatix.core.service.probe.ResultsSaver;

import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.prefs.Preferences;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ResultSaverFactory {

    @Autowired
    private Preferences prefs;

    @Autowired
    private KeyHolder keyHolder;

    @Autowired
    private ObjectMapper mapper;

    @Autowired
    private TimeProvider timeProvider;

    @Autowired
    @Qualifier("filename-date")
    private DateTimeFormatter fileNameDate;

    @Lazy
    @Autowired
    private ApiClient apiClient;

    /**
     * A new saver for the method stored in preferences now.
     */
    public ResultsSaver get() {
        String method = prefs.get(PreferenceKeys.STORE_METHOD, ResultsSaver.Method.DEFAULT.name());
        // Resolved against the working directory and computed even for SERVER, where it goes
        // unused.
        Path zipFile = Path.of("results-" + timeProvider.now().format(fileNameDate) + ".zip");
        // Matching ignores case, so server selects SERVER; a name outside the enum makes valueOf
        // throw IllegalArgumentException.
        return switch (ResultsSaver.Method.valueOf(method.toUpperCase(Locale.ROOT))) {
            case SERVER -> new ServerResultsSaver(apiClient);
            case BATCH_ZIP -> new ZipResultsSaver(zipFile, mapper, null);
            default -> new ZipResultsSaver(zipFile, mapper, keyHolder);
        };
    }
}
