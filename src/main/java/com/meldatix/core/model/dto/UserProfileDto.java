package com.meldatix.core.model.dto;

import lombok.Data;

/**
 * The API server's answer to a good login.
 */
@Data
public class UserProfileDto {
    private long id;
}
