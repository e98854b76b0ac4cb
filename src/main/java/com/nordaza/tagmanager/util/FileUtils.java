/*
 * Maps a container id to its file in the app's private files directory, where ContainerRequest
 * saves and deletes copies.
 */
package com.nordaza.tagmanager.util;

import android.content.Context;

import java.io.File;

/**
 * Where the saved copy of a container is kept: one file per container id in the app's private
 * files.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static File getResourceFile(Context context, String containerId) {
        // The id is used as the file name unchanged, so an id containing "/" points into a
        // subdirectory.
        return new File(context.getFilesDir(), containerId);
    }

    public static void deleteResourceFile(Context context, String containerId) {
        // The boolean result of delete is not checked, so deleting a missing file is no error.
        getResourceFile(context, containerId).delete();
    }
}
