/*
 * Checks that refresh fetches the container again, with the server counter showing one request per
 * fetch, and that a second refresh straight after is throttled and sends no request.
 */
package com.nordaza.tagmanager.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    @Test
    public void refreshFetchesOnceWithinTheThrottle() throws Exception {
        ContainerServer server = new ContainerServer();
        server.bodies.put("CT-TEST.json", ContainerServer.defaultContainer(2));
        ContainerLoader loader = ContainerServer.load("CT-TEST");
        ContainerServer.until(() -> "2".equals(loader.getContainer().getVersion()));
        // The initial load alone accounts for the first request.
        assertEquals(1, server.requests.get());

        server.bodies.put("CT-TEST.json", ContainerServer.defaultContainer(3));
        loader.refresh();
        ContainerServer.until(() -> "3".equals(loader.getContainer().getVersion()));
        assertEquals(2, server.requests.get());

        loader.refresh();
        // The pause gives a fetch, if one were started, time to reach the server before the count
        // is read.
        Thread.sleep(500);
        assertEquals("throttled within 5 seconds", 2, server.requests.get());
        server.stop();
    }
}
