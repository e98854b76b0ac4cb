/*
 * Covers teardown: releasing a loader removes it from TagManager and empties it, an unregistered
 * tag callback is skipped, and a request cancelled before its callback is set delivers nothing and
 * never contacts the server.
 */
package com.nordaza.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.nordaza.tagmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {

    private final TagManager tagManager = TagManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void releasedLoaderIsGone() throws Exception {
        ContainerServer server = new ContainerServer();
        ContainerLoader loader = ContainerServer.load("CT-TEST");
        Container container = loader.getContainer();
        loader.release();
        assertNull(tagManager.getLoader("CT-TEST"));
        assertNull(loader.getContainer());
        // The held container now answers appId with an empty string, not the package name it gives
        // while loaded.
        assertEquals("", container.getString("appId"));
        server.stop();
    }

    @Test
    public void unregisteredTagCallbackIsNotCalled() throws Exception {
        ContainerServer server = new ContainerServer();
        Container container = ContainerServer.load("CT-TEST").getContainer();
        AtomicBoolean called = new AtomicBoolean();
        container.registerFunctionCallTagCallback("track", (name, p) -> called.set(true));
        container.unRegisterFunctionCallTagCallback("track");
        tagManager.getTGDataLayer().pushEvent("purchase");
        // The test takes this log line as the end of tag processing for the event, so the callback
        // check cannot run too early.
        ContainerServer.until(() -> ContainerServer.logged("traversal tags done"));
        assertFalse(called.get());
        server.stop();
    }

    @Test
    public void cancelledRequestDeliversNothing() throws Exception {
        ContainerServer server = new ContainerServer();
        PendingResult<ContainerLoader> request = tagManager.loadContainerPreferFresh("CT-TEST", R.raw.default_container);
        // Cancelling comes before the callback is set, so a result that arrives later must not be
        // delivered at all.
        request.cancel();
        AtomicBoolean delivered = new AtomicBoolean();
        request.setFinalResultCallback(loader -> delivered.set(true));
        // Waits for the disk load to finish, then pauses so a late delivery would show; zero
        // requests means no fetch followed the cancel.
        ContainerServer.until(() -> ContainerServer.logged("container response callback from disk"));
        Thread.sleep(200);
        assertFalse(delivered.get());
        assertEquals(0, server.requests.get());
        server.stop();
    }
}
