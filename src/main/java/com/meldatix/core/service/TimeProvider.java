/*
 * Returns the system clock's current local date and time; ResultSaverFactory stamps zip names with
 * it.
 */
package com.meldatix.core.service;

import java.time.LocalDateTime;

import org.springframework.stereotype.Component;

@Component
public class TimeProvider {

    public LocalDateTime now() {
        return LocalDateTime.now();
    }
}
