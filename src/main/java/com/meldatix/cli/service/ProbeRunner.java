/*
 * Runs a database probe. It reads connection descriptions from a CSV configuration and turns each
 * row into an immutable connection model. If the stored save method is SERVER, it first validates
 * the user's credentials and logs in, storing the returned user id in preferences. If the login
 * fails with a REST error, it rewrites the stored method to OFFLINE_FALLBACK instead of aborting.
 * It then builds a fresh TotalsCountingListener around System.out and a saver from the factory,
 * and hands the connections and listener to the query script runner. The preference is rewritten
 * before the saver is obtained from the factory.
 */
package com.meldatix.cli.service;

import com.meldatix.cli.configuration.CmdProperties;
import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.model.CredentialsValidation;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.connection.ImmutableDatabaseConnection;
import com.meldatix.core.model.dto.LoginCredentialsDto;
import com.meldatix.core.model.dto.UserProfileDto;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.service.Csv;
import com.meldatix.core.service.api.ApiClient;
import com.meldatix.core.service.probe.QueryScriptRunner;
import com.meldatix.core.service.probe.ResultsSaver;
import com.meldatix.core.service.probe.saver.ResultSaverFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

@Lazy
@Service
class ProbeRunner implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ProbeRunner.class);

    @Autowired
    private ApplicationContext context;

    @Autowired
    private QueryScriptRunner runner;

    @Autowired
    private ResultSaverFactory resultsSaverFactory;

    @Autowired
    @Qualifier("db-config")
    private ObjectFactory<BufferedReader> connectionsReader;

    @Autowired
    private PrintStream out;

    @Autowired
    @Qualifier("cmd")
    private Properties props;

    @Autowired
    private Preferences prefs;

    @Autowired
    @Qualifier("api-password")
    private ObjectFactory<char[]> passwordProvider;

    @Lazy
    @Autowired
    private ApiClient apiClient;

    @Override
    public void run() {
        List<Map<String, String>> connectionDescriptions;

        try {
            // The reader comes from an ObjectFactory, so it is obtained on each run. An
            // IOException is rethrown unchecked and ends the run.
            connectionDescriptions = Csv.parseConfig(connectionsReader.getObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        List<DatabaseConnectionModel> connections = connectionDescriptions.stream()
                .map(ImmutableDatabaseConnection::new)
                .collect(Collectors.toList());

        // Falls back to the DEFAULT method's name when nothing is stored. The SERVER comparison
        // below ignores case.
        String store = prefs.get(PreferenceKeys.STORE_METHOD, ResultsSaver.Method.DEFAULT.name());

        // If user wants to store results on server, let's double-check that they provided the proper password
        if (store.equalsIgnoreCase(ResultsSaver.Method.SERVER.name())) {
            try {
                // Only RestClientException triggers the fallback. The IllegalArgumentException
                // thrown for a missing or malformed username is not caught here and aborts the
                // run.
                validateCredentials();
            } catch (RestClientException rce) {
                log.error("Can't login: {}", rce.getMostSpecificCause().getMessage());

                // issue a warning and switch saving to offline-fallback mode
                final String fallback = ResultsSaver.Method.OFFLINE_FALLBACK.name();
                log.warn("Falling back to {} saver", fallback);
                // Written to the java.util.prefs store, so later reads of this key see the
                // fallback method, not only the rest of this method.
                prefs.put(PreferenceKeys.STORE_METHOD, fallback);
            }
        }

        // The flag is false when absent, and also for any value other than "true" in any letter
        // case.
        boolean forceProbe = Boolean.parseBoolean(props.getProperty(CmdProperties.FORCE_PROBE_PROPERTY, "false"));

        // Passing arguments to getBean for this prototype bean selects the three-argument
        // constructor. closeStream is false, so System.out is not closed when the batch ends.
        ProbeListener listener = context.getBean(TotalsCountingListener.class, System.out, false, resultsSaverFactory.get());

        runner.run(connections, listener, forceProbe);
    }

    /**
     * Reads the username from the command properties. It then asks for a password repeatedly until
     * the local format check passes, printing the reason after each rejected attempt. Finally it
     * logs in and stores the profile id. Any exception from the login propagates to run, which
     * handles RestClientException.
     */
    private void validateCredentials() {
        String username = props.getProperty(CmdProperties.USERNAME_PROPERTY);

        if (!CredentialsValidation.isLoginFormatValid(username)) {
            throw new IllegalArgumentException(CredentialsValidation.USERNAME_NOT_SPECIFIED.getMessage());
        }

        // Starts as an empty array so the first clear in the loop has nothing to wipe. Each retry
        // zeroes the previous password before fetching a new one.
        char[] pass = new char[0];
        try {
            CharBuffer password;
            CredentialsValidation validation;
            do {
                clear(pass);
                pass = passwordProvider.getObject();

                // CharBuffer.wrap shares the array, so clearing pass in the finally block also
                // blanks the buffer held by the credentials object once login returns or fails.
                password = CharBuffer.wrap(pass);

                // validate
                validation = CredentialsValidation.check(username, password);
                if (validation != CredentialsValidation.VALID) out.println(validation.getMessage());
            } while (validation != CredentialsValidation.VALID);

            LoginCredentialsDto credentials = new LoginCredentialsDto(username, password);
            UserProfileDto profile = apiClient.login(credentials);
            prefs.putLong(PreferenceKeys.USER_ID, profile.getId());
        } finally {
            clear(pass);
        }
    }

    /**
     * Tolerates null, since the provider's result is cleared without a null check.
     */
    private static void clear(char[] pass) {
        if (pass != null) {
            Arrays.fill(pass, '\0');
        }
    }
}
