/*
 * Prints command-line help to standard output. It first prints one usage line per run mode: probe
 * with its configuration options and switch groups, then version, then help. After that it prints
 * the full option table. The version and help lines use a syntax prefix of spaces with the same
 * length as the real prefix, so they line up under the probe line. The prefix is changed on the
 * shared HelpFormatter bean and restored before the option table is printed, so other users of
 * that formatter see the padded prefix until then.
 */
package com.meldatix.cli.service;

import com.meldatix.cli.configuration.CliConfiguration;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
class HelpPrinterService implements Runnable {
    /**
     * Resolved once, when the class is loaded. When the code is not running from a jar, the
     * default name is used instead.
     */
    private static final String JAR_NAME = getMyJarNameOrDefault("mgv-cli.jar");
    private static final String CMD_LINE_SYNTAX = "java -jar " + JAR_NAME;

    // width includes width of left padding
    private static final int WIDTH = 80;

    @Autowired
    private HelpFormatter helpFormatter;

    @Autowired
    private Options options;

    @Autowired
    @Qualifier("help")
    private Option help;

    @Autowired
    @Qualifier("version")
    private Option version;

    @Autowired
    @Qualifier("probe")
    private Option probe;

    @CliConfiguration.ProbeConfigurationOption
    @Autowired
    private List<Option> probeConfigOptions;

    @CliConfiguration.ProbeConfigurationOption
    @Autowired
    private List<OptionGroup> probeConfigSwitches;

    @Override
    public void run() {
        // Wraps System.out rather than the injected stream. The writer is flushed at the end but
        // not closed, so System.out stays open.
        PrintWriter writer = new PrintWriter(System.out);

        printUsage(writer, probe, probeConfigOptions, probeConfigSwitches);

        String oldPrefix = helpFormatter.getSyntaxPrefix();
        // With the commons-cli default prefix "usage: " (7 characters), this yields seven spaces.
        String padPrefix = makePadPrefix(oldPrefix);

        helpFormatter.setSyntaxPrefix(padPrefix);
        printUsage(writer, version, Collections.emptyList(), Collections.emptyList());
        printUsage(writer, help, Collections.emptyList(), Collections.emptyList());

        // The real prefix is restored before the option table. The table is indented by the prefix
        // length, with 4 spaces before each description.
        helpFormatter.setSyntaxPrefix(oldPrefix);
        helpFormatter.printWrapped(writer, WIDTH,"Options:");
        helpFormatter.printOptions(writer, WIDTH, options, padPrefix.length(), 4);

        writer.flush();
    }

    private String makePadPrefix(String oldPrefix) {
        int padding = oldPrefix.length();
        char[] padChars = new char[padding];
        Arrays.fill(padChars, ' ');
        return new String(padChars);
    }

    private void printUsage(PrintWriter writer, Option switcher, List<Option> optionsList, List<OptionGroup> switchersList) {
        // Works on a copy so the shared option bean is not changed. Marking the copy required
        // makes commons-cli print it without the square brackets it uses for optional options.
        Option switcherOption = new Option(switcher.getOpt(), switcher.getLongOpt(), switcher.hasArg(), switcher.getDescription());
        switcherOption.setRequired(true);

        Options options = new Options();
        options.addOption(switcherOption);
        // Each usage line gets its own Options set, so it lists only that mode's switch plus the
        // extras passed in. Version and help pass empty lists.
        optionsList.forEach(options::addOption);
        switchersList.forEach(options::addOptionGroup);

        // narrower than the full width to leave room for the syntax prefix
        helpFormatter.printUsage(writer, 74, CMD_LINE_SYNTAX, options);
    }

    /**
     * Takes the last path element of this class's code source location. For example,
     * /opt/app/mgv-cli.jar gives "mgv-cli.jar", while a classes directory gives "classes" and
     * falls back to the default. A SecurityException leaves the name null, and endsWithIgnoreCase
     * returns false for null, so the default is used then too.
     */
    private static String getMyJarNameOrDefault(String defaultName) {
        String fileName = null;
        try {
            fileName = new File(HelpPrinterService.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();
        } catch (SecurityException seme) {
            // can't obtain reflection permissions; just keep going with fileName == null
        }
        if (!StringUtils.endsWithIgnoreCase(fileName, "jar")) {
            fileName = defaultName;
        }
        return fileName;
    }
}
