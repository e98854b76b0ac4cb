/*
 * Checks two behaviours of the container fetch: verbose logging writes the response body to the
 * log and stops when switched off, and a 404 leaves the delivered container in place after a
 * single request.
 */
package com.nordaza.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetLoggingTest {

    @Test
    public void verboseLoggingShowsTheContainerResponse() throws Exception {
        ContainerServer server = new ContainerServer();
        TagManager tagManager = TagManager.getInstance(RuntimeEnvironment.getApplication());
        server.bodies.put("CT-TEST.json", ContainerServer.defaultContainer(2));
        tagManager.setVerboseLogEnabled(true);
        ContainerLoader loader = ContainerServer.load("CT-TEST");
        ContainerServer.until(() -> "2".equals(loader.getContainer().getVersion()));
        // The brace right after the prefix shows that the JSON body itself was logged, not only a
        // status line.
        assertTrue(ContainerServer.logged("container response:{"));

        // Clearing the captured log makes the later check see only lines written with verbose
        // logging off.
        ShadowLog.clear();
        tagManager.setVerboseLogEnabled(false);
        server.bodies.put("CT-TEST.json", ContainerServer.defaultContainer(3));
        ContainerServer.load("CT-TEST");
        // Waits on the first loader, which the test expects to show version 3 after the second
        // load.
        ContainerServer.until(() -> "3".equals(loader.getContainer().getVersion()));
        assertFalse(ContainerServer.logged("container response:"));
        server.stop();
    }

    @Test
    public void notFoundKeepsTheDeliveredContainer() throws Exception {
        ContainerServer server = new ContainerServer();
        ContainerLoader loader = ContainerServer.load("CT-MISSING");
        Container container = loader.getContainer();
        String version = container.getVersion();
        ContainerServer.until(() -> ContainerServer.logged("code=" + ResultCode.LOAD_NET_ERROR.getCode()));
        // Exactly one request shows the 404 was not retried while the test waited.
        assertEquals(1, server.requests.get());
        assertEquals(container, loader.getContainer());
        assertEquals(version, container.getVersion());
        server.stop();
    }
}
