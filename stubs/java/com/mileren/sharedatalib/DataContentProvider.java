// Stand-in for the maker's shared-data library (com.mileren.sharedatalib): keeps the keys shared
// between the maker's apps in ONE properties file in a fixed place on the device, the folder
// holding the apps' data folders (sharedatalib/shared.properties there; the app's files folder if
// that one cannot be written), and hands APKs to the system installer.
package com.mileren.sharedatalib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class DataContentProvider {

    private static final String FOLDER = "sharedatalib";
    private static final String FILE = "shared.properties";

    public static synchronized String getPreference(Context context, String key) {
        return load(context).getProperty(key);
    }

    public static synchronized void setPreference(Context context, String key, String value) {
        Properties store = load(context);
        if (value == null) {
            store.remove(key);
        } else {
            store.setProperty(key, value);
        }
        save(context, store);
    }

    public static synchronized void deletePreference(Context context, String key) {
        Properties store = load(context);
        if (store.remove(key) != null) {
            save(context, store);
        }
    }

    /**
     * Asks the system installer to install the APK.
     */
    public static void installPackage(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    private static File storeFile(Context context) {
        File dataDir = new File(context.getApplicationInfo().dataDir);
        File shared = new File(dataDir.getParentFile(), FOLDER);
        if (dataDir.getParentFile() == null || !(shared.isDirectory() || shared.mkdirs()) || !shared.canWrite()) {
            shared = new File(context.getFilesDir(), FOLDER);
            shared.mkdirs();
        }
        return new File(shared, FILE);
    }

    private static Properties load(Context context) {
        Properties store = new Properties();
        File file = storeFile(context);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in);
            } catch (IOException e) {
                // unreadable: treated as empty
            }
        }
        return store;
    }

    private static void save(Context context, Properties store) {
        try (OutputStream out = new FileOutputStream(storeFile(context))) {
            store.store(out, "shared preferences of the maker's apps");
        } catch (IOException e) {
            throw new IllegalStateException("shared store not writable", e);
        }
    }
}
