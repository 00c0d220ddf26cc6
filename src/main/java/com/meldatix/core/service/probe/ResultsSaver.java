package com.meldatix.core.service.probe;

import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.report.Report;

import java.io.IOException;

/**
 * Stores the reports of one batch; save may be called from several threads.
 */
public interface ResultsSaver {

    LogMessageDto save(Report report) throws IOException;

    /**
     * Ends the batch and tells where its results went.
     */
    String finish() throws IOException;

    /**
     * DEFAULT and OFFLINE_FALLBACK save like BATCH_ZIP_ENCRYPTED.
     */
    enum Method {
        DEFAULT,
        BATCH_ZIP_ENCRYPTED,
        BATCH_ZIP,
        SERVER,
        OFFLINE_FALLBACK
    }
}
