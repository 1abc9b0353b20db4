/*
 * Gives each test a running console host and a bearer token. Before each test it starts the host
 * on a free port and logs in as admin with an empty password; after each test it stops the client
 * thread and the host. Each call runs on a single background thread while the test thread keeps
 * idling the host, then returns status, body and connection as a Reply. event searches the host's
 * recorded events for text the tests assert on.
 */
package com.norrelio.adapi;

import com.norrelio.console.ConsoleHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the console host with the webapp on a free port, and calls it over HTTP from another
 * thread while the test thread idles the main looper, as the host does when it serves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected ConsoleHost host;
    protected String token;
    /**
     * A single thread, so requests go out one at a time and never overlap.
     */
    private final ExecutorService client = Executors.newSingleThreadExecutor();

    public static class Reply {
        public int status;
        public String body;
        public HttpURLConnection connection;

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }

        public JSONArray array() throws Exception {
            return new JSONArray(body);
        }
    }

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports.
        host = ConsoleHost.start(0);
        // Relies on the admin user that AuthenticationManager seeds with an empty password.
        token = call("POST", "/v2/oauth2/token", "application/x-www-form-urlencoded",
                "grant_type=password&username=admin&password=").json().getString("access_token");
    }

    @After
    public void stopHost() throws Exception {
        // The client thread is stopped first, so no request is still running while the host shuts
        // down.
        client.shutdownNow();
        host.stop();
    }

    /**
     * Calls 127.0.0.1 with the token (a whole Authorization header when it holds a space), or
     * localhost without it when path starts with "//".
     */
    protected Reply call(final String method, final String path, final String contentType, final String body) throws Exception {
        Future<Reply> reply = client.submit(() -> {
            boolean local = path.startsWith("//");
            // "//v2/x" becomes "/v2/x" on localhost, so the leading "//" only selects the host
            // name and the unauthenticated call.
            URL url = new URL("http://" + (local ? "localhost" : "127.0.0.1") + ":" + host.getPort() + (local ? path.substring(1) : path));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // No header is added when the path already carries access_token, so the query token is
            // tested by itself.
            if (!local && token != null && !path.contains("access_token")) {
                // A token containing a space, such as a Basic credential, is sent as the whole
                // header value; otherwise it gets the Bearer prefix.
                connection.setRequestProperty("Authorization", token.contains(" ") ? token : "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Reply r = new Reply();
            r.connection = connection;
            r.status = connection.getResponseCode();
            // getErrorStream can be null for an error reply with no body, which the null check
            // below covers.
            InputStream in = r.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(bytes);
            }
            r.body = bytes.toString(StandardCharsets.UTF_8);
            return r;
        });
        // Keeps the host's looper running until the client thread finishes, because the host does
        // its work there while the request waits.
        while (!reply.isDone()) {
            host.idle();
        }
        // One more idle runs anything the request left queued, so the events are complete before
        // the test reads them.
        host.idle();
        return reply.get();
    }

    /** The last event of the host that contains the text, or null. */
    protected String event(String text) {
        String found = null;
        for (String event : host.events) {
            // Keeps overwriting found, so the last matching event wins.
            found = event.contains(text) ? event : found;
        }
        return found;
    }

    protected Reply form(String path, String body) throws Exception {
        return call("POST", path, "application/x-www-form-urlencoded", body);
    }

    protected Reply get(String path) throws Exception {
        return call("GET", path, null, null);
    }

    protected Reply post(String path, String json) throws Exception {
        return call("POST", path, "application/json", json);
    }
}
