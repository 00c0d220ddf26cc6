/*
 * Holds the short and long option names used both by the option beans and by the switch that turns
 * parsed options into properties, plus the classpath path of the defaults file. That switch
 * matches on long names, so each long name must stay unique, and renaming one changes both sides.
 */
package com.meldatix.cli.configuration;

public final class CmdArguments {
	public static final String HELP = "h";
	public static final String VERSION = "v";
	public static final String PROBE = "p";
	public static final String CONNECTIONS = "c";
	public static final String QUERIES = "q";
	public static final String FORCE_PROBE = "f";
	public static final String SAVE_ENCRYPTED = "sE";
	public static final String SAVE_SERVER = "sS";
	public static final String SAVE_PLAIN_ZIP = "sZ";
	public static final String USERNAME = "u";
	public static final String THREADS_COUNT = "t";
	public static final String HELP_LONG = "help";
	public static final String VERSION_LONG = "version";
	public static final String PROBE_LONG = "probe";
	public static final String CONNECTIONS_LONG = "connections";
	public static final String QUERIES_LONG = "queries";
	public static final String FORCE_PROBE_LONG = "force-probe";
	public static final String SAVE_ENCRYPTED_LONG = "encrypted";
	public static final String SAVE_SERVER_LONG = "server";
	public static final String SAVE_PLAIN_ZIP_LONG = "zip";
	public static final String USERNAME_LONG = "username";
	public static final String THREADS_COUNT_LONG = "threads";

	/**
	 * Used only by the option bean tied to the development profile.
	 */
	public static final String DEV_PLAIN_QUERIES = "pq";
	public static final String DEV_PLAIN_QUERIES_LONG = "plain-query";
	/**
	 * Package-private; the leading slash makes Class.getResource look it up from the classpath
	 * root.
	 */
	static final String DEFAULTS_FILE = "/defaults.properties";

	/**
	 * Throws even when called through reflection.
	 */
	private CmdArguments() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
