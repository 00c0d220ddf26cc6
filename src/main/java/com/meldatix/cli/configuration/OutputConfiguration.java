/*
 * Output beans: standard output as the PrintStream, plus two formatters told apart by qualifier,
 * one for status-line times and one for dates in file names.
 */
package com.meldatix.cli.configuration;

import java.io.PrintStream;
import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OutputConfiguration {

	@Bean
	public PrintStream providePrintStream() {
		return System.out;
	}

	@Bean
	@Qualifier("status-log")
	public DateTimeFormatter provideLogTimeFormatter() {
		// Time with milliseconds, e.g. 14:05:09.007.
		return DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
	}

	@Bean
	@Qualifier("filename-date")
	public DateTimeFormatter provideFilenameDateFormatter() {
		// A date of digits only, with no separators.
		return DateTimeFormatter.BASIC_ISO_DATE;
	}

}
