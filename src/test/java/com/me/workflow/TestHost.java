/*
 * Boots the program inside the test JVM with a fresh temporary server home and an in-memory H2
 * database. It then gives tests small helpers to talk to it over HTTP and to its database
 * directly. start writes a workflow-general.properties copied from the shipped conf with
 * overrides, sets the server.home and db.url system properties, and starts the host on port 0,
 * keeping the returned port in the static base URL that every call uses. Because base and home are
 * static, start has to run before any other helper.
 */
package com.me.workflow;

import com.adventnet.persistence.DataAccess;
import com.me.devicemanagement.framework.server.HostServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Starts the program as its start joins it, with an in-memory database and a server home of its
 * own, and calls it over HTTP. Each test class runs in a JVM of its own.
 */
public final class TestHost {
    /**
     * Set by start; call prefixes every request path with it.
     */
    public static String base;
    /**
     * Server home of the running program; tests read files the program writes under it, such as
     * the client-data output.
     */
    public static File home;

    private TestHost() {
    }

    /** Makes a server home whose workflow settings are the shipped ones with the given overrides. */
    public static File newHome(String... settings) throws Exception {
        File newHome = Files.createTempDirectory("wf-home").toFile();
        File conf = new File(newHome, "conf/EndpointIntelligence/UEMSWorkflow/workflow-general.properties");
        conf.getParentFile().mkdirs();
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream("conf/EndpointIntelligence/UEMSWorkflow/workflow-general.properties")) {
            properties.load(in);
        }
        // Settings come in key and value pairs, so "limit", "3" sets one property; an odd count
        // throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(conf)) {
            // Properties.store escapes the values and writes its own header comment, so the result
            // is not a byte copy of the shipped file.
            properties.store(out, null);
        }
        return newHome;
    }

    public static void start(String... settings) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive while no connection is
        // open, so data lasts between requests for the life of the JVM.
        start(newHome(settings), "jdbc:h2:mem:workflow;DB_CLOSE_DELAY=-1");
    }

    public static void start(File serverHome, String dbUrl) throws Exception {
        home = serverHome;
        // Both properties are set before HostServer.start, so they are in place when the host
        // starts.
        System.setProperty("server.home", home.getPath());
        System.setProperty("db.url", dbUrl);
        base = "http://127.0.0.1:" + HostServer.start(0);
    }

    /**
     * Runs one parameterized statement on a connection from DataAccess; the values bind in order
     * to the ? placeholders.
     */
    public static void sql(String statement, Object... values) throws Exception {
        DataAccess.execute(connection -> {
            try (PreparedStatement prepared = DataAccess.prepare(connection, statement, Arrays.asList(values))) {
                return prepared.execute();
            }
        });
    }

    public static String sample(String name) throws Exception {
        // Reads the shared sample afresh on each call and replaces only its name, so every copy
        // has the same stages.
        JSONObject workflow = new JSONObject(new String(Files.readAllBytes(new File("src/test/resources/workflow.json").toPath()), StandardCharsets.UTF_8));
        return workflow.put("name", name).toString();
    }

    /** Saves the sample workflow under a name and returns its id. */
    public static long save(String body) throws Exception {
        // A body carrying an existing workflowID saves a new version of that workflow instead of a
        // new workflow, which the definition tests rely on.
        Reply reply = call("POST", "/api/v1/workflow/flow", "application/WorkflowMeta.v1+json", body);
        // Any status other than 200 fails the test, with the server's reply body as the message.
        if (reply.status != 200) {
            throw new AssertionError(reply.body);
        }
        return reply.json().getLong("workflowID");
    }

    public static Reply call(String method, String path, String contentType, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        // GET calls pass a null body, so no content type or output stream is set and the request
        // goes without a body.
        if (body != null) {
            connection.setRequestProperty("Content-Type", contentType);
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on error codes, so 4xx and 5xx bodies are
        // read from the error stream, which is null when the server sent no body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; the loop stops on 0 as well.
            for (int read; (read = in.read(buffer)) > 0; ) {
                content.write(buffer, 0, read);
            }
        }
        return new Reply(status, content.toString("UTF-8"));
    }

    public static Reply get(String path) throws Exception {
        return call("GET", path, null, null);
    }

    /** Waits up to ten seconds for a background step of the program to show its result. */
    public static <T> T await(Callable<T> check) throws Exception {
        // Deadline of 10000 ms; with the 100 ms sleep below the check runs about a hundred times,
        // plus once after the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            T result = check.call();
            // Both null and Boolean.FALSE mean not ready yet, so a check may return an object to
            // hand back or a boolean condition.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(100);
        }
    }

    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /**
         * Parses the body on each call; a body that is not a JSON object, such as an empty one,
         * throws JSONException.
         */
        public JSONObject json() {
            return new JSONObject(body);
        }
    }
}
