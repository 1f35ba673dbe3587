// Stand-in for the maker's shared-data library log collector: logcat() gathers the log lines of
// the app's process (from `logcat -d --pid=<pid>` where that command exists; on a host without it,
// from what android.util.Log recorded in the Robolectric host, ShadowLog, if present), and send()
// hands the gathered lines to a share (ACTION_SEND) intent.
package com.mileren.sharedatalib.debug;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;

public class DebugLogManager {

    private static final StringBuilder logs = new StringBuilder();

    public static void logcat(Context context, int pid) {
        String lines = fromLogcat(pid);
        if (lines == null) {
            lines = fromHostLog();
        }
        synchronized (logs) {
            logs.setLength(0);
            if (lines != null) {
                logs.append(lines);
            }
        }
    }

    public static void send(Context context) {
        String text;
        synchronized (logs) {
            text = logs.toString();
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "Logs " + context.getPackageName());
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, "Send logs");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static String fromLogcat(int pid) {
        try {
            java.lang.Process process = new ProcessBuilder("logcat", "-d", "--pid=" + pid)
                    .redirectErrorStream(true).start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append('\n');
                }
            }
            return process.waitFor() == 0 ? out.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String fromHostLog() {
        try {
            Class<?> shadowLog = Class.forName("org.robolectric.shadows.ShadowLog");
            List<?> items = (List<?>) shadowLog.getMethod("getLogs").invoke(null);
            StringBuilder out = new StringBuilder();
            for (Object item : items) {
                out.append(field(item, "type")).append(' ')
                   .append(field(item, "tag")).append(": ")
                   .append(field(item, "msg")).append('\n');
            }
            return out.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static Object field(Object item, String name) throws Exception {
        Field field = item.getClass().getField(name);
        return field.get(item);
    }
}
