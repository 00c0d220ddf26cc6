/*
 * Defines Spring beans for the help printer, the error-to-exit-code mapper and two file handles
 * whose paths come from the "cmd" properties. The reader and stream beans are lazy prototypes, so
 * nothing is opened until a consumer asks, and each injection opens a new handle that the consumer
 * must close, since Spring does not destroy prototypes.
 */
package com.meldatix.cli.configuration;

import com.meldatix.cli.utils.ExceptionToErrorResultMapper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.cli.HelpFormatter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;

@Lazy
@Configuration
public class ApplicationConfiguration {

	@Bean
	public HelpFormatter provideHelpFormatter() {
		HelpFormatter formatter = new HelpFormatter();
		// A null comparator makes the help text list options in the order they were added instead
		// of sorting them.
		formatter.setOptionComparator(null);
		// Placeholder shown for option arguments that do not set their own name.
		formatter.setArgName("file");
		formatter.setSyntaxPrefix("Usage: ");
		return formatter;
	}

	@Lazy
	@Bean
	@Scope(BeanDefinition.SCOPE_PROTOTYPE)
	@Qualifier("db-config")
	public BufferedReader providerConfigReader(@Qualifier("cmd") Properties props) throws FileNotFoundException {
		// Decodes the connections file as UTF-8; a missing file raises FileNotFoundException only
		// when this bean is requested.
		return new BufferedReader(new InputStreamReader(new FileInputStream(props.getProperty(CmdProperties.CONNECTIONS_FILE_PROPERTY)), StandardCharsets.UTF_8));
	}

	@Lazy
	@Bean
	@Scope(BeanDefinition.SCOPE_PROTOTYPE)
	@Qualifier("query")
	public InputStream provideQueryInputStream(@Qualifier("cmd") Properties props) throws FileNotFoundException {
		// Returned as raw bytes with no decoding, unlike the connections reader.
		return new FileInputStream(props.getProperty(CmdProperties.QUERIES_FILE_PROPERTY));
	}

	@Bean
	public ExceptionToErrorResultMapper provideExitCodeMapper() {
		return new ExceptionToErrorResultMapper();
	}

}
