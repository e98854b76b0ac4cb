/*
 * Runs a local HTTP server in place of the container service and points SdkConfig at it, and gives
 * the tests shared helpers: a default container with another version, a written saved copy, a
 * blocking load through TagManager, and a loop that drives the main looper until a condition
 * holds. Each request looks its body up afresh, so a test can change the map between fetches and
 * read the counter to see how many fetches happened.
 */
package com.nordaza.tagmanager.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordaza.tagmanager.R;
import com.nordaza.tagmanager.util.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the container service on 127.0.0.1, serving "/<id>.json" from bodies (404 for
 * others) and counting requests; SdkConfig's base URL points at it.
 */
final class ContainerServer {

    final Map<String, String> bodies = new ConcurrentHashMap<>();
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    ContainerServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the base URL, so
        // tests never compete for a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The leading slash is dropped, so a request for "/CT-TEST.json" looks up the key
            // "CT-TEST.json".
            String body = bodies.get(exchange.getRequestURI().getPath().substring(1));
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // A length of -1 sends the 404 with no body; for 200 the exact byte count is declared
            // before the body is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            // Closing the response body ends the exchange, the empty 404 one included.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        SdkConfig.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    void stop() {
        server.stop(0);
    }

    /** The raw default container with another versionId. */
    static String defaultContainer(int versionId) {
        InputStream in = RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.default_container);
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one token.
        String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // Relies on the raw text spelling exactly "versionId": 1 with one space; versionId 5 then
        // yields "versionId": 5.
        return json.replace("\"versionId\": 1", "\"versionId\": " + versionId);
    }

    /** Writes the saved copy of a container, where the SDK keeps it. */
    static File save(String containerId, String json) throws IOException {
        File file = FileUtils.getResourceFile(RuntimeEnvironment.getApplication(), containerId);
        // FileOutputStream truncates the file, so an earlier saved copy is fully replaced.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes("UTF-8"));
        }
        return file;
    }

    /** Loads a container as an app does and waits for its loader. */
    static ContainerLoader load(String containerId) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<ContainerLoader> result = new AtomicReference<>();
        TagManager.getInstance(RuntimeEnvironment.getApplication())
                .loadContainerPreferFresh(containerId, R.raw.default_container)
                .setFinalResultCallback(loader -> {
                    result.set(loader);
                    done.countDown();
                });
        // Fails the test if no final result arrives within ten seconds, instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    /** Whether the SDK has logged a line containing the text. */
    static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested before each idle, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs whatever was posted to the paused main looper, such as SDK callbacks,
            // and the short sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
