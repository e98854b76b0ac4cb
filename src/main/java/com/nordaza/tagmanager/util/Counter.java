/*
 * Holds an int count that starts at zero, with no synchronization.
 */
package com.nordaza.tagmanager.util;

public class Counter {

    private int count;

    public void reset() {
        count = 0;
    }

    public void increment() {
        count++;
    }

    public int getCount() {
        return count;
    }
}
