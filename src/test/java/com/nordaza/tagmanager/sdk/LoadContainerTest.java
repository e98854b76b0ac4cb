/*
 * Loads CT-TEST with nothing saved and an empty server, and checks that the container has the
 * requested id and the raw default's version 1.
 */
package com.nordaza.tagmanager.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadContainerTest {

    @Test
    public void loadsTheRawDefaultWhenNothingIsSaved() throws Exception {
        ContainerServer server = new ContainerServer();
        ContainerLoader loader = ContainerServer.load("CT-TEST");
        assertEquals("CT-TEST", loader.getContainer().getContainerId());
        assertEquals("1", loader.getContainer().getVersion());
        server.stop();
    }
}
