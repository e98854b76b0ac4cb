/*
 * Drives DiskContainerLoader directly against the saved copy and the raw default, recording every
 * callback as text so each test compares the whole sequence. The expected sequences fix the order:
 * a saved copy loads alone, a missing one reports code 2 before the raw default loads, an
 * unparsable one reports 5 and is deleted before that fallback, and a missing or unparsable raw
 * default ends in failure 1 or 5.
 */
package com.nordaza.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.nordaza.tagmanager.R;
import com.nordaza.tagmanager.model.Container;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DiskContainerLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** What the app's callback saw, in order: a version for onLoaded, a code for onFailed. */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * expected counts every callback the scenario should produce, failures included, so until
     * returns only after the last one is recorded.
     */
    private void load(int defaultResId, int expected) throws Exception {
        DiskContainerLoader loader = new DiskContainerLoader(context, "CT-TEST", defaultResId);
        loader.setCallback(new ContainerCallback() {
            public void onLoaded(Container container) {
                seen.add("loaded v" + container.getVersionId());
            }

            public void onRefreshed(Container container) {
                seen.add("refreshed");
            }

            public void onFailed(ResultCode code) {
                seen.add("failed " + code.getCode());
            }
        });
        loader.loadFromDisk();
        ContainerServer.until(() -> seen.size() >= expected);
    }

    @Test
    public void savedCopyIsLoaded() throws Exception {
        // The owner field is changed from a number to a string; the loader is still expected to
        // accept the copy and report only its version 5.
        ContainerServer.save("CT-TEST", ContainerServer.defaultContainer(5)
                .replace("\"owner\": 7", "\"owner\": \"nordaza\""));
        load(R.raw.default_container, 1);
        assertEquals("[loaded v5]", seen.toString());
    }

    @Test
    public void noSavedCopyFallsBackToTheRawDefault() throws Exception {
        load(R.raw.default_container, 2);
        assertEquals("[failed 2, loaded v1]", seen.toString());
    }

    @Test
    public void unparsableSavedCopyIsDeletedAndTheDefaultLoaded() throws Exception {
        File file = ContainerServer.save("CT-TEST", "{\"versionId\": \"not a number\"}");
        load(R.raw.default_container, 3);
        // After failure 5 the sequence matches the no-saved-copy case, code 2 and then the raw
        // default.
        assertEquals("[failed 5, failed 2, loaded v1]", seen.toString());
        // The failed parse is also expected to delete the saved file.
        assertFalse(file.exists());
    }

    @Test
    public void missingRawDefaultFails() throws Exception {
        load(0x7f0fffff, 2);
        // Code 2 comes first because nothing is saved either, and code 1 follows when the raw
        // default cannot be used.
        assertEquals("[failed 2, failed 1]", seen.toString());
    }

    @Test
    public void unparsableRawDefaultFailsOnce() throws Exception {
        load(R.raw.unparsable_container, 2);
        // The pause gives a late duplicate callback time to arrive, so the exact list shows
        // failure 5 was reported only once.
        Thread.sleep(200);
        assertEquals("[failed 2, failed 5]", seen.toString());
    }
}
