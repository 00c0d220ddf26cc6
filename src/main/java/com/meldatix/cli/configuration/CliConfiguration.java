/*
 * Builds the Commons CLI option set from option beans and parses the process arguments into a
 * CommandLine. Beans are sorted into injected lists by the qualifier annotations declared at the
 * end: run-mode options form one required exclusive group, save-to options an optional exclusive
 * group, and probe-config options are added one by one. Both groups, and those loose options, are
 * then combined into one Options bean for the parser. The file also prompts for the upload
 * password, from the console when there is one, otherwise from standard input.
 */
package com.meldatix.cli.configuration;

import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.ApplicationArguments;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

@Configuration
public class CliConfiguration {
	/**
	 * The %s receives the username from the "cmd" properties.
	 */
	private static final String PASS_PROMPT_FORMAT = "Please, provide password for \"%s\":";

	@Bean
	public CommandLineParser providerCliParser() {
		return new DefaultParser();
	}

	@Bean
	@RunModeOption
	@Qualifier("help")
	public Option provideHelpOption() {
		return new Option(CmdArguments.HELP, CmdArguments.HELP_LONG, false, "Print help");
	}

	@Bean
	@RunModeOption
	@Qualifier("version")
	public Option provideVersionOption() {
		return new Option(CmdArguments.VERSION, CmdArguments.VERSION_LONG, false, "Print version of this DataScout metadata collector");
	}

	@Bean
	@RunModeOption
	@Qualifier("probe")
	public Option provideProbeOption() {
		return new Option(CmdArguments.PROBE, CmdArguments.PROBE_LONG, false, "Gather information about specified databases");
	}

	@Bean
	@ProbeConfigurationOption
	public Option provideConnectionsOption() {
		Option option = new Option(CmdArguments.CONNECTIONS, CmdArguments.CONNECTIONS_LONG, true, "Choose connection configuration list file");
		option.setArgName("file");
		return option;
	}

	@Bean
	@ProbeConfigurationOption
	public Option provideQueriesOption() {
		Option option = new Option(CmdArguments.QUERIES, CmdArguments.QUERIES_LONG, true, "Choose queries to run on specified connections");
		option.setArgName("file");
		return option;
	}

	@Bean
	@ProbeConfigurationOption
	public Option provideForceProbeOption() {
		return new Option(CmdArguments.FORCE_PROBE, CmdArguments.FORCE_PROBE_LONG, false, "Probe remote database even if configuration file says otherwise");
	}

	@Bean
	@SaveResultsOption
	public Option provideSaveEncryptedOption() {
		return new Option(CmdArguments.SAVE_ENCRYPTED, CmdArguments.SAVE_ENCRYPTED_LONG, false, "Save encrypted results to zip file");
	}

	@Bean
	@SaveResultsOption
	public Option provideSaveToServerOption() {
		return new Option(CmdArguments.SAVE_SERVER, CmdArguments.SAVE_SERVER_LONG, false, "Send results directly to server");
	}

	@Bean
	@ProbeConfigurationOption
	public Option provideServerSaveUsernameOption() {
		Option option = new Option(CmdArguments.USERNAME, CmdArguments.USERNAME_LONG, true, "Login for dbcollector.example profile for reports uploading to server");
		option.setArgName("username");
		return option;
	}

	@Bean
	@ProbeConfigurationOption
	public OptionGroup provideSaverSwitcher(@SaveResultsOption List<Option> optionsList) {
		OptionGroup saveMode = new OptionGroup();
		optionsList.forEach(saveMode::addOption);
		return saveMode;
	}

	@Bean
	@SaveResultsOption
	public Option provideSaveToZipOption() {
		return new Option(CmdArguments.SAVE_PLAIN_ZIP, CmdArguments.SAVE_PLAIN_ZIP_LONG, false, "Save results to zip in plain text");
	}

	@Bean
	@ProbeConfigurationOption
	@DevOption
	public Option providePlainQueriesDevOption() {
		return new Option(CmdArguments.DEV_PLAIN_QUERIES, CmdArguments.DEV_PLAIN_QUERIES_LONG, false, "[DEV] Read queries file as plain text without encryption");
	}

	@Bean
	@ProbeConfigurationOption
	public Option provideThreadsCountOption() {
		return new Option(CmdArguments.THREADS_COUNT, CmdArguments.THREADS_COUNT_LONG, true, "Number of threads to use");
	}

	@Bean
	@RunModeOption
	public OptionGroup provideModeSwitchGroup(@RunModeOption List<Option> options) {
		OptionGroup mode = new OptionGroup();
		// Required, so parsing fails unless exactly one of help, version or probe is given.
		mode.setRequired(true);
		options.forEach(mode::addOption);
		return mode;
	}

	@Bean
	public Options provideSupportedOptions(List<OptionGroup> switches, @ProbeConfigurationOption List<Option> probeConfiguration) {
		Options options = new Options();
		probeConfiguration.forEach(options::addOption);
		switches.forEach(options::addOptionGroup);
		return options;
	}

	@Lazy
	@Bean
	public CommandLine parseArguments(Options supportedOptions, CommandLineParser parser, ApplicationArguments arguments) {
		try {
			return parser.parse(supportedOptions, arguments.getSourceArgs());
		} catch (ParseException wrongInputException) {
			try {
				// On any ParseException the arguments are parsed again as a bare -h, so bad input
				// produces a command line that selects help instead of an error; the inner catch
				// only covers the checked exception from this fixed input.
				return parser.parse(supportedOptions, new String[]{"-h"});
			} catch (ParseException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Lazy
	@Bean
	@Scope(BeanDefinition.SCOPE_PROTOTYPE)
	@Qualifier("api-password")
	public char[] provideApiUserPassword(@Qualifier("cmd") Properties props) {
		String username = props.getProperty(CmdProperties.USERNAME_PROPERTY);
		Console con = System.console();
		if (con != null) {
			// Console.readPassword turns off echo while the password is typed.
			return con.readPassword(PASS_PROMPT_FORMAT, username);
		} else {
			InputStream in = System.in;
			if (in == null) {
				throw new UnsupportedOperationException("Headless server uploading is not implemented yet");
			}
			// Without a console, falls back to reading one line from standard input.
			return readPasswordFallback(in, PASS_PROMPT_FORMAT, username);
		}
	}

	/**
	 * Reads bytes until end of stream, LF or CR, turning each byte into one char. The buffer
	 * doubles when full, from 128 to 256 to 512 and so on. Each outgrown buffer is zeroed before
	 * it is dropped, and the last one is zeroed in finally, so only the returned array of exactly
	 * count chars keeps the text. Empty input gives an empty array.
	 */
	private char[] readPasswordFallback(InputStream in, String format, Object... arguments) {
		char[] tmp = new char[128];
		int count = 0;
		try {
			System.out.printf(format, arguments);
			for (int read = in.read(); read != -1 && read != '\n' && read != '\r'; read = in.read()) {
				if (count == tmp.length) {
					char[] larger = Arrays.copyOf(tmp, count * 2);
					Arrays.fill(tmp, '\0');
					tmp = larger;
				}
				tmp[count++] = (char) read;
			}
			char[] result = new char[count];
			System.arraycopy(tmp, 0, result, 0, count);
			return result;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			Arrays.fill(tmp, '\0');
			// Ends the prompt line on every path, including after an IOException.
			System.out.println();
		}
	}

	/**
	 * Qualifier annotations: marking a bean method and an injected List parameter with the same
	 * one selects just those beans.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER})
	@Qualifier("run-mode")
	public @interface RunModeOption {}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER})
	@Qualifier("probe-config")
	public @interface ProbeConfigurationOption {}

	/**
	 * Also carries the development profile, so a bean marked with it is registered only when that
	 * profile is active.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER})
	@Qualifier("dev")
	@Profile("development")
	public @interface DevOption {}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER})
	@Qualifier("save-to")
	public @interface SaveResultsOption {}
}
