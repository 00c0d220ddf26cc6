/*
 * Spring Boot entry point. main turns off the banner, startup logging and command-line property
 * sources, and registers a Java version check as an initializer. Boot then calls run once the
 * context is ready. run hands control to the dispatcher and turns any throwable into a message on
 * stderr, plus a stack trace for unknown failures, and then an exit code.
 */
package com.meldatix.cli.configuration;

import com.meldatix.cli.service.ExecutionRouteDispatcher;
import com.meldatix.cli.utils.ErrorAppResult;
import com.meldatix.cli.utils.ExceptionToErrorResultMapper;
import com.meldatix.cli.utils.ExitCodes;
import com.meldatix.cli.validation.JavaVersionValidation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Lazy;

@SpringBootApplication
@ComponentScan(basePackages = {"com.meldatix.core", "com.meldatix.cli"}, lazyInit = true)
public class Main implements CommandLineRunner {

	// Lazy injection puts a proxy here, so the real dispatcher is built on its first call inside
	// the try, and failures during its creation are mapped too.
	@Lazy
	@Autowired
	private ExecutionRouteDispatcher dispatcher;

	@Autowired
	private ExceptionToErrorResultMapper exceptionMapper;

	@Autowired
	private ApplicationContext applicationContext;

	@Override
	public void run(String... arguments) {
		try {
			dispatcher.run();
		} catch (Throwable e) {
			ErrorAppResult errorResult = exceptionMapper.map(e);

			System.err.println(errorResult.getException().getMessage());
			if (errorResult.getExitCode() == ExitCodes.UNKNOWN_FAILURE) {
				errorResult.getException().printStackTrace();
			}

			// Closes the context with the mapped code, then System.exit ends the JVM with that
			// same code.
			SpringApplication.exit(applicationContext, errorResult::getExitCode);
			System.exit(errorResult.getExitCode());
		}
	}

	public static void main(String[] args) {
		SpringApplication application = new SpringApplication(Main.class);
		application.setBannerMode(Banner.Mode.OFF);
		application.setLogStartupInfo(false);
		// Stops arguments like --threads from becoming Spring properties; they still reach
		// ApplicationArguments.
		application.setAddCommandLineProperties(false);
		application.addInitializers(new JavaVersionValidation());
		application.run(args);
	}

}
