package com.meldatix.core.configuration;

import java.util.prefs.Preferences;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CoreConfiguration {

    /**
     * One user node, so the values under PreferenceKeys outlive a run.
     */
    @Bean
    public Preferences providePreferences() {
        return Preferences.userNodeForPackage(PreferenceKeys.class);
    }
}
