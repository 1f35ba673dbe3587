/*
 * Removes stale downloaded resources. cleanOldFiles turns an age limit into a cutoff time, then
 * clean walks the resources folder depth first. It deletes files older than the cutoff, then any
 * folder that this pass leaves empty.
 */
package com.mileren.wrapper.parsor;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;

import java.io.File;

/**
 * The process configuration read as a map, for its resource housekeeping. Downloaded resources
 * live under files/resources/ (the "local://" URLs of WrapperActivity).
 */
public class ConfigResourcesParsor extends ConfigRecursiveParsor {

    /**
     * Deletes the downloaded resource files not written for more than maxAgeSeconds, and the
     * folders this leaves empty.
     */
    public void cleanOldFiles(Context context, long maxAgeSeconds, PreferenceStore preferences) {
        File root = new File(context.getFilesDir(), "resources");
        // The cutoff is in epoch milliseconds: with maxAgeSeconds 86400 at time T it is T −
        // 86,400,000, and only files last written before that are deleted.
        long oldest = System.currentTimeMillis() - maxAgeSeconds * 1000L;
        clean(root, oldest);
    }

    private void clean(File dir, long oldest) {
        File[] files = dir.listFiles();
        // listFiles gives null when the folder is missing or is not a folder, so a store with no
        // resources folder yet is left untouched.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clean(file, oldest);
                // This check runs after the recursive call, so a folder whose files were all just
                // deleted is removed in the same pass; folders are judged by emptiness, never by
                // age.
                String[] left = file.list();
                if (left != null && left.length == 0) {
                    file.delete();
                }
            } else if (file.lastModified() < oldest) {
                file.delete();
            }
        }
    }
}
