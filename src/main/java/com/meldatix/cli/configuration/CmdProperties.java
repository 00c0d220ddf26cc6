/*
 * Turns the parsed command line into two outputs. The first is a Properties bean qualified "cmd"
 * that carries file paths, the username and the force flag. The second is a set of values written
 * to the injected Preferences: query source, save method and thread count. The properties start
 * from the bundled defaults file and options override them key by key, while the preferences start
 * from core defaults. The file handle beans and the password prompt read the property keys
 * declared here.
 */
package com.meldatix.cli.configuration;

import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.service.probe.QuerySource;
import com.meldatix.core.service.probe.ResultsSaver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CmdProperties {
	private static final String ROOT = "com.meldatix.cli";
	public static final String CONNECTIONS_FILE_PROPERTY = ROOT + ".connections.file";
	public static final String QUERIES_FILE_PROPERTY = ROOT + ".queries.file";
	public static final String USERNAME_PROPERTY = ROOT + ".credentials.username";
	public static final String FORCE_PROBE_PROPERTY = ROOT + ".probe.force";

	@Bean
	@Qualifier("cmd")
	public Properties provideCmdProperties(CommandLine cmd, Preferences prefs) throws IOException {
		Properties props = new Properties();
		URL defaults = getClass().getResource(CmdArguments.DEFAULTS_FILE);
		try(InputStream stream = defaults.openStream()) {
			// Loaded before the loop, so values from options replace the defaults.
			props.load(stream);
		}
		QuerySource querySource = QuerySource.DEFAULT;
		ResultsSaver.Method saveMethod = ResultsSaver.Method.DEFAULT;
		int threadsCount = PreferenceKeys.THREADS_COUNT_DEFAULT;
		// Visits only the options actually present; help, version and probe match no case and are
		// skipped.
		for (Iterator<Option> iter = cmd.iterator(); iter.hasNext();) {
			Option option = iter.next();
			switch (option.getLongOpt()) {
				case CmdArguments.CONNECTIONS_LONG:
					props.put(CONNECTIONS_FILE_PROPERTY, option.getValue(0));
					break;
				case CmdArguments.QUERIES_LONG:
					props.put(QUERIES_FILE_PROPERTY, option.getValue(0));
					break;
				case CmdArguments.USERNAME_LONG:
					props.put(USERNAME_PROPERTY, option.getValue(0));
					break;
				case CmdArguments.FORCE_PROBE_LONG:
					// Stored as the text "true"; when the option is absent, the defaults file
					// decides.
					props.put(FORCE_PROBE_PROPERTY, "true");
					break;
				case CmdArguments.SAVE_ENCRYPTED_LONG:
					// The save options share an exclusive group, so at most one of these three
					// cases runs.
					saveMethod = ResultsSaver.Method.BATCH_ZIP_ENCRYPTED;
					break;
				case CmdArguments.SAVE_PLAIN_ZIP_LONG:
					saveMethod = ResultsSaver.Method.BATCH_ZIP;
					break;
				case CmdArguments.SAVE_SERVER_LONG:
					saveMethod = ResultsSaver.Method.SERVER;
					break;
				case CmdArguments.THREADS_COUNT_LONG:
					// Non-numeric text such as "-t four" throws NumberFormatException.
					threadsCount = Integer.parseInt(option.getValue(0));
					break;
				case CmdArguments.DEV_PLAIN_QUERIES_LONG:
					querySource = QuerySource.PLAIN;
					break;
			}
		}
		// Written every time, so each key is reset to its default when its option is absent.
		prefs.put(PreferenceKeys.QUERY_SOURCE, querySource.name());
		prefs.put(PreferenceKeys.STORE_METHOD, saveMethod.name());
		prefs.putInt(PreferenceKeys.THREADS_COUNT, threadsCount);
		return props;
	}

}
