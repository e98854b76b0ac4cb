/*
 * Tests the prefer-fresh path: the first load delivers the raw default, then the fetched version 2
 * replaces it and notifies the container listener, its renamed tag fires on the next event, and
 * once the server has nothing to serve a new load delivers the saved version 2 instead of the raw
 * default.
 */
package com.nordaza.tagmanager.sdk;

import static org.junit.Assert.assertEquals;

import com.nordaza.tagmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FreshContainerTest {

    @Test
    public void freshCopyReplacesTheDefaultAndIsSavedForTheNextLoad() throws Exception {
        ContainerServer server = new ContainerServer();
        // Renaming the track tag shows which container a fired tag came from.
        server.bodies.put("CT-TEST.json", ContainerServer.defaultContainer(2)
                .replace("\"name\": \"track\"", "\"name\": \"trackV2\""));
        ContainerLoader loader = ContainerServer.load("CT-TEST");
        AtomicReference<String> told = new AtomicReference<>();
        // The listener gets the version as a string, which the wait below compares with "2".
        loader.setContainerListener((l, version) -> told.set(version));

        ContainerServer.until(() -> "2".equals(told.get()));
        assertEquals("2", loader.getContainer().getVersion());
        AtomicReference<String> fired = new AtomicReference<>();
        loader.getContainer().registerFunctionCallTagCallback("trackV2", (name, p) -> fired.set(name));
        TagManager tagManager = TagManager.getInstance(RuntimeEnvironment.getApplication());
        tagManager.getTGDataLayer().pushEvent("purchase");
        ContainerServer.until(() -> fired.get() != null);

        // An empty map makes every later fetch a 404, so version 2 on the next load can only come
        // from the copy saved after the fetch.
        server.bodies.clear();
        AtomicReference<String> versionOnLoad = new AtomicReference<>();
        tagManager.loadContainerPreferFresh("CT-TEST", R.raw.default_container)
                .setFinalResultCallback(l -> versionOnLoad.set(l.getContainer().getVersion()));
        ContainerServer.until(() -> versionOnLoad.get() != null);
        assertEquals("saved copy, not the raw default", "2", versionOnLoad.get());
        server.stop();
    }
}
