/*
 * Spring context initializer that aborts startup with an IllegalStateException when the running
 * Java version fails the check in Utils, before the context is refreshed and beans exist.
 */
package com.meldatix.cli.validation;

import com.meldatix.core.utils.Utils;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public class JavaVersionValidation implements ApplicationContextInitializer {
    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        if (!Utils.isValidJavaVersion()) {
            throw new IllegalStateException("Please use java version at least 1.8.0_151 or install Unlimited JCE policy https://www.oracle.com/java/technologies/javase-jce8-downloads.html");
        }
    }
}
