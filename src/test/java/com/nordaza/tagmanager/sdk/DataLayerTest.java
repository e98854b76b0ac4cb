/*
 * Checks how updateDataLayer merges: nested maps combine their keys, lists are overwritten by
 * index while the old tail stays, plain values are replaced, and mapOf rejects an odd number of
 * arguments.
 */
package com.nordaza.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void updatesMergeIntoTheDataLayer() {
        TGDataLayer dataLayer = new TGDataLayer(new NoOpDataLayer());
        dataLayer.updateDataLayer(TGDataLayer.mapOf(
                "user", TGDataLayer.mapOf("id", 1), "items", Arrays.asList(1, 2, 3), "price", 10));
        dataLayer.updateDataLayer(TGDataLayer.mapOf(
                "user", TGDataLayer.mapOf("name", "Ada"), "items", Arrays.asList(9), "price", 12));
        assertEquals(TGDataLayer.mapOf("id", 1, "name", "Ada"), dataLayer.get("user"));
        assertEquals(Arrays.asList(9, 2, 3), dataLayer.get("items"));
        assertEquals(12, dataLayer.get("price"));

        // SENTINEL leaves the element at its index untouched, so [9, 2, 3] merged with [SENTINEL,
        // SENTINEL, 7] becomes [9, 2, 7].
        dataLayer.updateDataLayer("items", Arrays.asList(TGDataLayer.SENTINEL, TGDataLayer.SENTINEL, 7));
        assertEquals(Arrays.asList(9, 2, 7), dataLayer.get("items"));
        // A value that is not a map replaces the whole nested map instead of merging into it.
        dataLayer.updateDataLayer("user", "gone");
        assertEquals("gone", dataLayer.get("user"));

        // mapOf takes key and value pairs, so a single argument leaves a key without a value.
        assertThrows(IllegalArgumentException.class, () -> TGDataLayer.mapOf("odd"));
    }
}
