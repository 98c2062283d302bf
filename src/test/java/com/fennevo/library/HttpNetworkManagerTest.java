/*
 * Tests HttpNetworkManager's static request helpers against an in-process JDK HttpServer bound to
 * loopback, which is started before and stopped after each test. Every test hands a Result
 * recorder in as the listener. For the background calls, the test spins the Robolectric main
 * looper through idleUntil until a completion or error arrives, then checks it. The server's
 * contexts echo a request, stall, serve a zero-filled file, or cut a body short. Tests that lower
 * the shared static CONNECTION_TIMEOUT rely on stopServer to restore it.
 */
package com.fennevo.library;

import static com.fennevo.library.HttpNetworkManager.HttpNetworkListener.ERROR_DUPLICATION_URL;
import static com.fennevo.library.HttpNetworkManager.HttpNetworkListener.ERROR_EXCEPTION;
import static com.fennevo.library.HttpNetworkManager.HttpNetworkListener.ERROR_TIMEOUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpNetworkManagerTest {
    /**
     * Just past 3 MiB, at 3145733 bytes, so the size is not a whole number of megabytes, and
     * getFileSize is still expected to report "3".
     */
    private static final int FILE_SIZE = 3 * 1024 * 1024 + 5;

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    /**
     * Set in startServer from the port the OS picked, so each test run gets a free port.
     */
    private String base;

    /** Runs the main looper, where the AsyncTasks deliver their results, until done or 5 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms make the 5 s cap. On timeout it returns quietly, so the test fails
        // on its own assertions instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The sleep gives the worker thread time, and idle then runs whatever result callbacks
            // it posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Both listener types in one: records what reaches it. */
    static class Result implements HttpNetworkManager.HttpNetworkListener, HttpNetworkManager.HttpFileDownLoadListener {
        final List<Integer> progress = new ArrayList<>();
        String result;
        /**
         * Boxed so that null can mean no error has arrived yet.
         */
        Integer error;

        public void onProgress(int value) { progress.add(value); }
        public void onComplete(String value) { result = value; }
        public void onError(int code) { error = code; }
        /**
         * Progress calls alone do not count as finished; only onComplete or onError end the wait.
         */
        boolean done() { return result != null || error != null; }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers a GET with its query and a POST with its body, as received.
        server.createContext("/echo", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // A POST carries no query, so its body is echoed byte for byte instead.
            reply(exchange, query != null ? query.getBytes(StandardCharsets.UTF_8) : exchange.getRequestBody().readAllBytes());
        });
        server.createContext("/slow", exchange -> {
            try {
                // Stalls longer than the 200 ms timeout the slow-server test sets.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            reply(exchange, "late".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/file", exchange -> reply(exchange, new byte[FILE_SIZE]));
        // Promises 100 bytes, sends 4 and drops the connection.
        server.createContext("/cut", exchange -> {
            // The declared length of 100 makes the client wait for more than the 4 bytes sent, so
            // its read fails when the exchange closes.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("part".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @After
    public void stopServer() {
        // CONNECTION_TIMEOUT is static and shared, so it must be reset here after a test lowers
        // it.
        HttpNetworkManager.CONNECTION_TIMEOUT = 10000;
        server.stop(0);
    }

    private static List<NameValuePair> pairs(String... namesAndValues) {
        List<NameValuePair> pairs = new ArrayList<>();
        // Reads arguments two at a time as name then value, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return pairs;
    }

    @Test
    public void postExecuteSendsUtf8FormAndRefusesSameUrlInFlight() throws Exception {
        Result first = new Result();
        Result second = new Result();
        HttpNetworkManager.postExecute(base + "/echo", pairs("q", "한글"), first);
        // Issued while the first request to the same URL is still pending, so it is refused at
        // once, before any looper idling.
        HttpNetworkManager.postExecute(base + "/echo", pairs("q", "again"), second);
        assertEquals((Integer) ERROR_DUPLICATION_URL, second.error);

        idleUntil(first::done);
        // "한글" arrives as its UTF-8 bytes ED 95 9C EA B8 80, percent-encoded. The server echoes
        // the body unchanged, so the trailing newline comes from the manager reading the reply.
        assertEquals("q=%ED%95%9C%EA%B8%80\n", first.result);
    }

    @Test
    public void postExecuteReportsRefusedConnectionAndSlowServer() throws Exception {
        int closedPort;
        // Binding and then closing leaves a port with no listener, so the later connect is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Result refused = new Result();
        HttpNetworkManager.postExecute("http://127.0.0.1:" + closedPort + "/", pairs("a", "1"), refused);
        idleUntil(refused::done);
        assertEquals((Integer) ERROR_EXCEPTION, refused.error);

        // Set to 200 ms, well under the 1000 ms that /slow waits.
        HttpNetworkManager.CONNECTION_TIMEOUT = 200;
        Result slow = new Result();
        HttpNetworkManager.postExecute(base + "/slow", pairs("a", "1"), slow);
        idleUntil(slow::done);
        assertEquals((Integer) ERROR_TIMEOUT, slow.error);
    }

    @Test
    public void postExecuteOfBodyCutShortReachesOnError() throws Exception {
        Result result = new Result();
        HttpNetworkManager.postExecute(base + "/cut", pairs("a", "1"), result);
        idleUntil(result::done);
        assertEquals((Integer) ERROR_EXCEPTION, result.error);
    }

    @Test
    public void postNoneThreadAnswersDecodedOnCallersThread() {
        Result result = new Result();
        HttpNetworkManager.postNoneThread(base + "/echo", pairs("q", "a b&c"), result);
        // No idling is needed, because the result is set before the call returns. The space and
        // ampersand come back plain, so the echoed form body was decoded.
        assertEquals("q=a b&c\n", result.result);
    }

    @Test
    public void getExecuteBuildsQueryFromPairs() throws Exception {
        Result result = new Result();
        HttpNetworkManager.getExecute(base + "/echo", pairs("a", "1", "b", "x y"), result);
        idleUntil(result::done);
        // The query is echoed as received, and "x y" still reads with a space.
        assertEquals("a=1&b=x y\n", result.result);
    }

    @Test
    public void getFileSizeGivesWholeMegabytes() throws Exception {
        Result result = new Result();
        HttpNetworkManager.getFileSize(base + "/file", result);
        idleUntil(result::done);
        assertEquals("3", result.result);
    }

    @Test
    public void getFileDownloadWritesFileWithProgressToHundred() throws Exception {
        File file = new File(folder.getRoot(), "download.bin");
        Result result = new Result();
        HttpNetworkManager.getFileDownload(base + "/file", file.getPath(), result);
        idleUntil(result::done);

        assertNull(result.error);
        assertEquals(FILE_SIZE, file.length());
        assertEquals((Integer) 100, result.progress.get(result.progress.size() - 1));
        Integer[] sorted = result.progress.toArray(new Integer[0]);
        Arrays.sort(sorted);
        // Comparing the list with a sorted copy checks that the reported progress never went down.
        assertEquals(Arrays.asList(sorted), result.progress);
    }

    @Test
    public void getFileDownloadOfMissingFileReachesOnError() throws Exception {
        Result result = new Result();
        // No context is registered for /missing, so the server answers 404, and the manager must
        // turn that into ERROR_EXCEPTION.
        HttpNetworkManager.getFileDownload(base + "/missing", new File(folder.getRoot(), "x").getPath(), result);
        idleUntil(result::done);
        assertEquals((Integer) ERROR_EXCEPTION, result.error);
    }
}
