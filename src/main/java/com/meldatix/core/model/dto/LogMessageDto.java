package com.meldatix.core.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where one database's report was stored, as a saver or the API server tells it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogMessageDto {
    private String databaseMessage;
}
