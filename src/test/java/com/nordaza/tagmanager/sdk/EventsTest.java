/*
 * Pushes an event through the data layer and checks that the raw default container fires its track
 * tag with parameters resolved from a macro callback, while the tag named blockedTag stays silent.
 */
package com.nordaza.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void eventFiresMatchingTagsWithMacroParameters() throws Exception {
        // With the server running but no body stored, the fetch for CT-TEST gets a 404, so the
        // loaded raw default stays in use.
        ContainerServer server = new ContainerServer();
        Container container = ContainerServer.load("CT-TEST").getContainer();
        // The macro callback supplies "Ada", which is expected to reach the track tag as its user
        // parameter.
        container.registerFunctionCallMacroCallback("userName", (name, p) -> "Ada");
        AtomicReference<Map<String, Object>> tracked = new AtomicReference<>();
        Set<String> blocked = ConcurrentHashMap.newKeySet();
        container.registerFunctionCallTagCallback("track", (name, p) -> tracked.set(p));
        container.registerFunctionCallTagCallback("blockedTag", (name, p) -> blocked.add(name));

        TagManager.getInstance(RuntimeEnvironment.getApplication()).getTGDataLayer()
                .pushEvent("purchase", TGDataLayer.mapOf("price", 10));
        // The track callback is awaited rather than assumed to have run by the time pushEvent
        // returns.
        ContainerServer.until(() -> tracked.get() != null);
        assertEquals("Ada", tracked.get().get("user"));
        // The test never sets "sale", so it has to come from the container's own tag parameters.
        assertEquals("sale", tracked.get().get("kind"));
        assertFalse(blocked.contains("blockedTag"));
        server.stop();
    }
}
