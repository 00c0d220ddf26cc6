/*
 * Starts the built jar in a child JVM whose working folder is a fresh temporary folder for each
 * test. exec and run feed it standard input and collect its exit code along with its standard
 * output and error, merged. Each test writes connections.csv, and either a plain queries.csv or a
 * queries.enc made by running stubs/EncryptQueries.java. It then checks the console text, the exit
 * code and the results zip, opening .enc entries with the stub private key. Encrypted data is laid
 * out as a 256-byte RSA-wrapped AES key, then a 16-byte IV, then the AES-CBC ciphertext.
 */
package com.meldatix.cli;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged program as users do, in a folder of its own, against the PostgreSQL that
 * .ci/run starts (localhost:5432, database, role and password mgv) and the stand-ins in stubs/.
 */
class MainIT {
    /**
     * Uses the test JVM's own java.home, so the child runs on the same runtime.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Made absolute here because the child runs in the temporary folder, where a relative path
     * would resolve differently; the same holds for STUB_KEY.
     */
    private static final String JAR = new File("target/mgv-cli.jar").getAbsolutePath();
    private static final String STUB_KEY = new File("stubs/private-key.der").getAbsolutePath();
    /**
     * The fields follow the connections.csv header. REFUSED differs only in name and port 1, which
     * gives a failed connection.
     */
    private static final String PG = "pg,postgresql,localhost,5432,mgv,mgv,mgv,true";
    private static final String REFUSED = "refused,postgresql,localhost,1,mgv,mgv,mgv,true";
    /**
     * Required query whose first cell is the database name, so firstValue of its report is "mgv".
     */
    private static final String QUERY = "database,true,select current_database() as name";
    /**
     * Passed only in the runs that read a plain queries file with -pq.
     */
    private static final Map<String, String> DEVELOPMENT = Map.of("SPRING_PROFILES_ACTIVE", "development");

    @TempDir
    Path dir;

    private record Run(int code, String out) {}

    /**
     * Input is written and the pipe closed first, so a prompt reading standard input sees end of
     * stream after the given text. All output is read before waitFor so the child can't block on a
     * full pipe.
     */
    private Run exec(Map<String, String> env, String input, String... command) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().putAll(env);
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), UTF_8);
        return new Run(process.waitFor(), out);
    }

    private Run run(Map<String, String> env, String input, String... args) throws Exception {
        return exec(env, input, Stream.concat(Stream.of(JAVA, "-jar", JAR), Stream.of(args)).toArray(String[]::new));
    }

    private void write(String file, String header, String... rows) throws IOException {
        // Overwrites any file of that name, so a test can swap rows between runs.
        Files.write(dir.resolve(file), Stream.concat(Stream.of(header), Stream.of(rows)).toList());
    }

    private void connections(String... rows) throws IOException {
        write("connections.csv", "name,type,host,port,database,user,password,probe", rows);
    }

    private void queries(String... rows) throws IOException {
        write("queries.csv", "name,required,sql", rows);
    }

    /**
     * Writes queries.enc, the default queries file, as the vendor would with the given key.
     */
    private void encryptedQueries(String privateKey, String... rows) throws Exception {
        // The plain queries.csv is written first and stays in the folder next to queries.enc.
        queries(rows);
        // Runs the script in source-file mode with the test folder as working folder, so
        // "queries.csv" and "queries.enc" resolve there.
        Run run = exec(Map.of(), "", JAVA, new File("stubs/EncryptQueries.java").getAbsolutePath(), privateKey, "queries.csv", "queries.enc");
        assertEquals(0, run.code(), run.out());
    }

    private byte[] zipEntry(String name) throws IOException {
        // Takes the first file named results-*; the listing order is unspecified, so this relies
        // on one run per test writing results. orElseThrow fails the test when none exists.
        try (Stream<Path> files = Files.list(dir); ZipFile zip = new ZipFile(files.filter(f -> f.getFileName().toString().startsWith("results-")).findFirst().orElseThrow().toFile())) {
            ZipEntry entry = zip.getEntry(name);
            assertNotNull(entry, name);
            return zip.getInputStream(entry).readAllBytes();
        }
    }

    private static String firstValue(byte[] reportJson) throws IOException {
        // The pointer selects the first cell of the first row of the first record; a missing path
        // gives "" rather than an exception.
        return new ObjectMapper().readTree(reportJson).at("/records/0/rows/0/0").asText();
    }

    /**
     * Opens a results entry as the vendor does, with the private key.
     */
    private static byte[] decrypt(byte[] data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Path.of(STUB_KEY)))));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // 256 bytes is the size of one block from a 2048-bit RSA key. For example, the ciphertext
        // starts at 256 + 16 = 272.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(data, 0, 256), "AES"), new IvParameterSpec(data, 256, 16));
        return aes.doFinal(data, 272, data.length - 272);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose a port. The socket is closed on return, so nothing listens
        // there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void wrongArgumentPrintsHelp() throws Exception {
        // An unknown option still exits with 0 after printing the help.
        Run run = run(Map.of(), "", "-x");
        assertEquals(0, run.code(), run.out());
        for (String line : List.of("Usage: java -jar mgv-cli.jar -p", "java -jar mgv-cli.jar -v", "java -jar mgv-cli.jar -h", "Options:", "-sZ,--zip")) {
            assertTrue(run.out().contains(line), run.out());
        }
    }

    @Test
    void versionPrintsHashOfShippedKey() throws Exception {
        // Lowercase hex SHA-256 of the key file in the source tree, which the -v output must show
        // verbatim.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Path.of("src/main/resources/public-key.der"))));
        Run run = run(Map.of(), "", "-v");
        assertEquals(0, run.code(), run.out());
        // (?s) lets .* cross line breaks; the hash must be followed directly by a newline.
        assertTrue(run.out().matches("(?s).*CLI version: \\d.*Current key's hash: " + hash + "\nAPI base URL: .*Profiles: .*"), run.out());
    }

    @Test
    void startRefusedWithoutStrongAes() throws Exception {
        write("limited.security", "crypto.policy=limited");
        // The JVM reads JAVA_TOOL_OPTIONS at startup. The extra security file then caps AES at
        // 128-bit keys, which makes Utils.isValidJavaVersion false, so even -h fails.
        Run run = run(Map.of("JAVA_TOOL_OPTIONS", "-Djava.security.properties=" + dir.resolve("limited.security")), "", "-h");
        assertNotEquals(0, run.code(), run.out());
        assertTrue(run.out().contains("Please use java version at least"), run.out());
    }

    @Test
    void probeSavesEncryptedReports() throws Exception {
        connections(PG, REFUSED);
        encryptedQueries(STUB_KEY, QUERY);
        // With no -q, the default queries.enc in the working folder is read.
        Run run = run(Map.of(), "", "-p");
        assertEquals(0, run.code(), run.out());
        // One refused connection out of two still gives exit code 0.
        assertTrue(run.out().contains("[refused] localhost:1;mgv;Could not connect"), run.out());
        assertTrue(run.out().contains("[pg] localhost:5432;mgv;All queries succeeded"), run.out());
        assertEquals("mgv", firstValue(decrypt(zipEntry("pg.json.enc"))));
    }

    @Test
    void probeWithPlainQueriesSavesPlainZip() throws Exception {
        connections(PG);
        queries(QUERY);
        // With the plain-zip flag the entry name has no .enc suffix, and its JSON is read
        // directly.
        Run run = run(DEVELOPMENT, "", "-p", "-pq", "-sZ", "-q", "queries.csv");
        assertEquals(0, run.code(), run.out());
        assertEquals("mgv", firstValue(zipEntry("pg.json")));
    }

    @Test
    void exitCodeTellsWhatFailed() throws Exception {
        queries(QUERY, "broken,true,select * from no_such_table");
        connections(PG);
        Run missingRequired = run(DEVELOPMENT, "", "-p", "-pq", "-q", "queries.csv");
        // A parent sees only the low 8 bits of the exit status: -3 & 0xff = 253, and -2 below
        // gives 254.
        assertEquals(-3 & 0xff, missingRequired.code(), missingRequired.out());
        assertTrue(missingRequired.out().contains("[pg] localhost:5432;mgv;Required queries failed"), missingRequired.out());
        assertTrue(missingRequired.out().contains("No results to save"), missingRequired.out());

        // Reuses the folder, and so the queries.csv already written, with only the unreachable
        // connection.
        connections(REFUSED);
        Run noConnection = run(DEVELOPMENT, "", "-p", "-pq", "-q", "queries.csv");
        assertEquals(-2 & 0xff, noConnection.code(), noConnection.out());
    }

    @Test
    void queriesOfAnotherKeyAreRefused() throws Exception {
        // A fresh 2048-bit pair that does not match the shipped public key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Path otherKey = Files.write(dir.resolve("other.der"), generator.generateKeyPair().getPrivate().getEncoded());
        connections(PG);
        encryptedQueries(otherKey.toString(), QUERY);
        Run run = run(Map.of(), "", "-p");
        // The shipped key cannot open the queries file, and exit code 128 marks that case.
        assertEquals(128, run.code(), run.out());
        assertTrue(run.out().contains("can't be opened with the shipped key"), run.out());
    }

    @Test
    void serverSavingLogsInAndUploads() throws Exception {
        int port = freePort();
        Path reports = dir.resolve("reports");
        // Runs the stub in source-file mode with one user, probe-user, whose password is secret
        // and whose id is 42.
        Process server = new ProcessBuilder(JAVA, "stubs/ApiServer.java", String.valueOf(port), reports.toString(), "probe-user:secret:42").redirectErrorStream(true).start();
        try {
            // The stub prints this line only after start, so reading it waits until the server
            // accepts requests.
            assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8)).readLine().startsWith("Listening"));
            connections(PG);
            encryptedQueries(STUB_KEY, QUERY);
            // Points the program at the stub instead of its default API base.
            Map<String, String> env = Map.of("COM_MELDATIX_API_FULLBASE", "http://localhost:" + port);

            // The password comes from standard input; the stub rejects it and the program exits
            // with 126.
            Run wrong = run(env, "wrong\n", "-p", "-sS", "-u", "probe-user");
            assertEquals(126, wrong.code(), wrong.out());
            assertTrue(wrong.out().contains("Wrong login or password"), wrong.out());

            Run good = run(env, "secret\n", "-p", "-sS", "-u", "probe-user");
            assertEquals(0, good.code(), good.out());
            // The stub's reply names the stored file after user id 42.
            assertTrue(good.out().contains("[pg] Stored as report-42-"), good.out());
            try (Stream<Path> stored = Files.list(reports)) {
                // The uploaded body is read without decrypt, so the server saver sends the report
                // as plain JSON.
                assertEquals("mgv", firstValue(Files.readAllBytes(stored.findFirst().orElseThrow())));
            }
        } finally {
            // In finally so a failed assertion does not leave the server running.
            server.destroy();
        }
    }

    @Test
    void unreachableServerFallsBackToEncryptedZip() throws Exception {
        connections(PG);
        encryptedQueries(STUB_KEY, QUERY);
        // Nothing listens on a port just released by freePort, so the upload fails and the run
        // must still exit with 0 through the fallback.
        Run run = run(Map.of("COM_MELDATIX_API_FULLBASE", "http://localhost:" + freePort()), "secret\n", "-p", "-sS", "-u", "probe-user");
        assertEquals(0, run.code(), run.out());
        assertTrue(run.out().contains("Falling back to OFFLINE_FALLBACK saver"), run.out());
        assertTrue(zipEntry("pg.json.enc").length > 0);
    }
}
