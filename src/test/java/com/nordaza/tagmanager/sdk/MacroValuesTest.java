/*
 * Checks how Container.getString resolves names: a braced name backed by a function-call macro
 * runs its registered callback with the container's parameters, {{event}} gives the last pushed
 * event, plain names give built-in app, device and container values, and an empty name gives an
 * empty string.
 */
package com.nordaza.tagmanager.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MacroValuesTest {

    @Test
    public void macrosResolveByTheirType() throws Exception {
        ContainerServer server = new ContainerServer();
        Container container = ContainerServer.load("CT-TEST").getContainer();

        AtomicReference<Map<String, Object>> parameters = new AtomicReference<>();
        // The callback records its parameter map so the test can check that the container passed
        // field set to "first".
        container.registerFunctionCallMacroCallback("userName", (name, p) -> {
            parameters.set(p);
            return "Ada";
        });
        // The parameters are read right after this call with no wait, so getString is expected to
        // run the callback before it returns.
        assertEquals("Ada", container.getString("{{userName}}"));
        assertEquals("first", parameters.get().get("field"));

        TagManager.getInstance(RuntimeEnvironment.getApplication()).getTGDataLayer().pushEvent("login");
        assertEquals("login", container.getString("{{event}}"));

        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        assertEquals(context.getPackageName(), container.getString("appId"));
        assertEquals(pm.getApplicationLabel(context.getApplicationInfo()).toString(),
                container.getString("appName"));
        // The long version code is turned into text, as appVersion is compared as a string.
        assertEquals(String.valueOf(pm.getPackageInfo(context.getPackageName(), 0).getLongVersionCode()),
                container.getString("appVersion"));
        assertEquals("CT-TEST", container.getString("containerId"));
        assertEquals(Build.MODEL, container.getString("deviceName"));
        assertEquals("Android", container.getString("devicePlatform"));
        // versionId is the raw default's 1 because the server serves no fresh copy.
        assertEquals("1", container.getString("versionId"));
        assertEquals("35", container.getString("sdkVersion"));
        assertEquals("", container.getString(""));
        server.stop();
    }
}
