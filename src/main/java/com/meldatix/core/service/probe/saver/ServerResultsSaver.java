package com.meldatix.core.service.probe.saver;

import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.report.Report;
import com.meldatix.core.service.api.ApiClient;
import com.meldatix.core.service.probe.ResultsSaver;

/**
 * Sends each report to the API server, as the user that logged in.
 */
class ServerResultsSaver implements ResultsSaver {
    private final ApiClient apiClient;

    ServerResultsSaver(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public LogMessageDto save(Report report) {
        return apiClient.send(report);
    }

    @Override
    public String finish() {
        return "Results sent to " + apiClient.getBaseUrl();
    }
}
