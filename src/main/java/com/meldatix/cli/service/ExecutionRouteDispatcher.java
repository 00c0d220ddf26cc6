/*
 * Routes the command-line run to one of three actions based on which option of the run-mode option
 * group was selected: the probe runner, a version printout, or the help printer. The help printer
 * and probe runner are injected lazily, so each is resolved only when first used. The version
 * printout reads its values from the Spring environment and the key holder.
 */
package com.meldatix.cli.service;

import com.meldatix.cli.configuration.CliConfiguration;
import com.meldatix.cli.configuration.CmdArguments;
import com.meldatix.core.service.encryption.KeyHolder;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.cli.OptionGroup;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class ExecutionRouteDispatcher implements Runnable {
    @Autowired
    private KeyHolder keyHolder;

    @Autowired
    @CliConfiguration.RunModeOption
    private OptionGroup modeSwitch;

    @Autowired
    private PrintStream out;

    @Autowired
    @Qualifier("cmd")
    private Properties props;

    @Autowired
    private Environment environment;

    @Lazy
    @Autowired
    private HelpPrinterService helpPrinter;

    @Lazy
    @Autowired
    private ProbeRunner probeRunner;

    @Override
    public void run() {
        // The switch compares the selected option's name. HELP shares its branch with default, so
        // any value not matched above also prints help.
        switch (modeSwitch.getSelected()) {
            case CmdArguments.PROBE:
                probeRunner.run();
                break;
            case CmdArguments.VERSION:
                printVersion();
                break;
            case CmdArguments.HELP:
            default:
                helpPrinter.run();
                break;
        }
    }

    private void printVersion() {
        String version = environment.getProperty("com.meldatix.agent.version", "Unknown");
        String apiBase = environment.getProperty("com.meldatix.api.fullbase", "Unknown");
        String[] profiles = environment.getActiveProfiles();

        // Prints four lines. The key line shows the SHA-256 hash that the key holder computes over
        // its public key material, not the key itself.
        out.printf(
                "CLI version: %s%nCurrent key's hash: %s%nAPI base URL: %s%nProfiles: %s%n",
                version, keyHolder.sha256(keyHolder.getPublicKeyMaterial()), apiBase, Arrays.toString(profiles)
        );
    }

}
