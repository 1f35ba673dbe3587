/*
 * Utility methods shared across the wrapper: choosing a storage directory for a download and
 * finding an earlier one, reading streams and HTTP responses into strings or files, finding a
 * usable Context and current Activity from static holders and the call stack, reading locale, SIM
 * and identifier values, and showing or cancelling progress dialogs and popups. Most methods are
 * static and swallow exceptions, returning null, false or a partial result instead. Shared static
 * state includes the current progress dialog, the per-event counters used by checkIncrement, and
 * the class-name tables that isWrapperActivity and getForegroundState match against. The instance
 * methods showProgress, showProgressPopup and showScoreToast are called on the object returned by
 * UtilsProvider.getInstance.
 */
package com.mileren.wrapper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.mileren.wrapper.DownloadObbActivity_;
import com.mileren.wrapper.MainActivity_;
import com.mileren.wrapper.MainApplication;
import com.mileren.wrapper.R;
import com.mileren.wrapper.StartActivity;
import com.mileren.wrapper.StartBrowserActivity_;
import com.mileren.wrapper.action.CancelPopup;
import com.mileren.wrapper.action.Popup;
import com.mileren.wrapper.condition.IsAuth_;
import com.mileren.wrapper.BackgroundTaskHelper;
import com.mileren.wrapper.ContextHolder;
import com.mileren.wrapper.HostActivity;
import com.mileren.wrapper.ProxyActivity;
import com.mileren.wrapper.MainActivityContract;
import com.mileren.wrapper.StartBrowserActivity;
import com.mileren.wrapper.WrapperActivity;
import com.mileren.wrapper.billing.BillingState;
import com.mileren.wrapper.preference.PreferenceHelper;
import com.mileren.wrapper.preference.PreferencesMenu_;
import com.mileren.wrapper.preference.Preferences_;
import com.mileren.wrapper.receiver.AlarmReceiver_;
import com.mileren.wrapper.receiver.BootReceiver_;
import com.mileren.wrapper.receiver.CrashReceiver_;
import com.mileren.wrapper.receiver.ConnectivityReceiver;
import com.mileren.wrapper.receiver.GcmBroadcastReceiver_;
import com.mileren.wrapper.receiver.NetworkChangeReceiver_;
import com.mileren.wrapper.receiver.NewtonAlarmReceiver_;
import com.mileren.wrapper.receiver.PackageReceiver;
import com.mileren.wrapper.receiver.ReceiverContextHolder;
import com.mileren.wrapper.receiver.ReceiverContextHolderB;
import com.mileren.wrapper.receiver.ReceiverContextHolderC;
import com.mileren.wrapper.receiver.ServiceReceiver;
import com.mileren.wrapper.receiver.UpdatePackagesReceiver_;
import com.mileren.wrapper.receiver.ScheduleReceiver;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;

import background.BackgroundTask;
import helpers.DeviceConfig;
import helpers.HashUtil;
import helpers.IdentifierProvider;
import helpers.ItHooks;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;

public class Utils {
    /**
     * Holds only the most recently created dialog; showProgressDialog overwrites it and
     * dismissProgressDialog cancels whatever it currently points to.
     */
    protected static ProgressDialog progressDialog;

    /**
     * Creates the directory before adding it so callers can write into it directly; a null
     * directory, as getExternalFilesDir returns when external storage is unavailable, is skipped
     * rather than added.
     */
    private static void addFileToList(ArrayList<File> files, File f) {
        if (files != null && f != null) {
            if (!f.exists()) {
                f.mkdirs();
            }
            files.add(f);
        }
    }

    /**
     * Order matters: external app storage comes before internal, so findExistingFile prefers a
     * copy in external storage. Returns null for a null context or when no directory was
     * collected; an exception partway keeps the entries already added.
     */
    private static File[] getStorageDirectories(Context context) {
        ArrayList<File> files = null;
        try {
            if (context != null) {
                files = new ArrayList();
                addFileToList(files, context.getExternalFilesDir(null));
                addFileToList(files, context.getFilesDir());
            }
        } catch (Exception e) {
        }
        return (files == null || files.size() <= 0) ? null : files.toArray(new File[files.size()]);
    }

    private static void showAlert(Context context, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("OK", null);
        alertDialog.show();
    }

    // Picks the storage directory with the most free space; alerts the user when the file does not fit.
    private static File selectDownloadDirectory(Context context, long fileLength) {
        File[] dirs = getStorageDirectories(context);
        if (dirs == null || dirs.length <= 0) {
            showAlert(context, "Can't update game. No storage available to download file " + ((fileLength / 1024) / 1024) + "MB !");
            return null;
        }
        // The comparator passes o2 first, so the array sorts in descending order of free space and
        // dirs[0] is the roomiest directory.
        Arrays.sort(dirs, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return Utils.compareLong(o2.getFreeSpace(), o1.getFreeSpace());
            }
        });
        // Strict comparison: a file exactly equal in size to the free space is treated as not
        // fitting.
        if (fileLength < dirs[0].getFreeSpace()) {
            return dirs[0];
        }
        // Shortfall in bytes; e.g. a 300 MB file with 200 MB free on the best directory gives 100
        // MB, shown in the alert below after integer division to whole megabytes.
        long free = fileLength - dirs[0].getFreeSpace();
        Arrays.sort(dirs, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return Utils.compareLong(o2.getTotalSpace(), o1.getTotalSpace());
            }
        });
        // If the file fits in the largest volume's total capacity, the user can free space;
        // otherwise no volume could ever hold it and the final alert is shown. Every failing
        // branch returns null.
        if (fileLength < dirs[0].getTotalSpace()) {
            showAlert(context, "To update game please clean up some spaces " + ((free / 1024) / 1024) + "MB !");
            return null;
        }
        showAlert(context, "Can't update game. File too long for storage " + ((fileLength / 1024) / 1024) + "MB !");
        return null;
    }

    /**
     * Gives the same ordering as Long.compare; callers swap the arguments to get a descending
     * sort.
     */
    private static int compareLong(long value1, long value2) {
        return value1 < value2 ? -1 : value1 == value2 ? 0 : 1;
    }

    /**
     * Checks the directories in the order getStorageDirectories returns them and returns the first
     * existing file with that name, or null if none exists or no directory is available.
     */
    public static File findExistingFile(Context context, String fileName) {
        File[] dirs = getStorageDirectories(context);
        if (dirs == null || dirs.length <= 0) {
            return null;
        }
        int i = 0;
        while (i < dirs.length) {
            File downloadFile = new File(dirs[i], fileName);
            if (downloadFile == null || !downloadFile.exists()) {
                i++;
            } else {
                return downloadFile;
            }
        }
        return null;
    }

    /**
     * Reuses an existing partial or complete download when the bytes still missing fit in its
     * directory's free space; e.g. a 100 MB file with 40 MB present needs 60 MB, so with only 50
     * MB free the old file is deleted and a new directory is chosen. Returns null when no
     * directory can hold the file, after selectDownloadDirectory has shown an alert.
     */
    public static File getDownloadFile(Context context, String fileName, long fileLength) {
        File ret = findExistingFile(context, fileName);
        if (ret != null && fileLength - ret.length() > ret.getParentFile().getFreeSpace()) {
            ret.delete();
            ret = null;
        }
        if (ret == null) {
            File selected = selectDownloadDirectory(context, fileLength);
            if (selected != null) {
                ret = new File(selected, fileName);
            }
        }
        return ret;
    }

    /**
     * An interrupt ends the sleep early without being reported to the caller.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Cancels the dialog last stored by showProgressDialog; if none was ever shown, the resulting
     * exception is swallowed.
     */
    public static void dismissProgressDialog() {
        try {
            progressDialog.cancel();
        } catch (Exception e) {
        }
    }

    public static void cancelPopup() {
        try {
            // Auto-close is disabled before execution; the popup runs against the application
            // context of the WrapperActivity instance, and any failure, including a missing
            // instance, is ignored.
            CancelPopup cancelPopup = new CancelPopup();
            cancelPopup.disableAutoClose();
            cancelPopup.execute2(WrapperActivity.getInstance().getApplicationContext());
        } catch (Exception e) {
        }
    }

    // Rejects entries that resolve outside the target directory.
    public static String sanitizePath(File dir, String file) throws Exception {
        // Both paths are canonicalized, resolving ".." segments and symbolic links, so the prefix
        // test compares real locations; e.g. dir /data/x with file "a/b.bin" gives
        // "/data/x/a/b.bin", which passes and returns "a/b.bin", while "../y" resolves to
        // "/data/y" and throws.
        String destPath = dir.getCanonicalPath();
        String sanitizedPath = new File(dir, file).getCanonicalPath();
        // The stripped name is used only in the exception message; the check itself relies on the
        // canonical path computed above.
        while (file.contains("..")) {
            file = file.replace("..", "");
        }
        // Appending the separator keeps a sibling such as /data/xy from passing as inside /data/x,
        // and also rejects the directory itself.
        if (sanitizedPath.startsWith(destPath + File.separator)) {
            // the name as checked, relative to dir
            return sanitizedPath.substring(destPath.length() + 1);
        }
        throw new Exception("File is outside of the target dir: " + file);
    }

    /**
     * Every line, including the last, ends with "\n" in the result, whatever line endings the
     * stream used.
     */
    public static String readStream(InputStream stream) throws Exception {
        StringBuilder sbResult = new StringBuilder();
        readStreamInto(stream, sbResult);
        return sbResult.toString();
    }

    public static void readStreamInto(InputStream stream, StringBuilder out) throws Exception {
        // Decodes with the platform default charset and closes the reader, and with it the stream,
        // after the last line; an exception while reading leaves both open.
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        while (true) {
            String line = br.readLine();
            if (line == null) {
                break;
            }
            out.append(line);
            out.append("\n");
        }
        br.close();
    }

    /**
     * Joins language and country with a hyphen, e.g. "en-US"; a locale without a country gives a
     * trailing hyphen such as "en-".
     */
    public static String getLocaleTag() {
        Locale locale = getAnyContext().getResources().getConfiguration().locale;
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * Copies the entity body in 1 KB chunks; try-with-resources closes both streams even when a
     * read or write fails.
     */
    public static boolean writeResponseToFile(HttpResponse response, File file) throws IOException {
        try (FileOutputStream fileOutput = new FileOutputStream(file);
             InputStream inputStream = new BufferedInputStream(response.getEntity().getContent())) {
            byte[] buffer = new byte[1024];
            while (true) {
                int bufferLength = inputStream.read(buffer);
                if (bufferLength == -1) {
                    break;
                }
                fileOutput.write(buffer, 0, bufferLength);
            }
            fileOutput.flush();
        }
        // Reports success only when the written size equals the declared Content-Length; an entity
        // of unknown length reports -1, so the result is then false.
        return file.length() == response.getEntity().getContentLength();
    }

    /**
     * Expands a shorter string to the full package name when it occurs anywhere inside it; e.g.
     * with package "org.sample.game", "sample" becomes "org.sample.game", while an equal or longer
     * string, a non-matching one, or a missing application context returns the input unchanged. A
     * null str throws.
     */
    public static String addPackageNameSuffix(String str) {
        if (MainApplication.context == null || str.length() >= MainApplication.context.getPackageName().length() || !MainApplication.context.getPackageName().contains(str)) {
            return str;
        }
        return MainApplication.context.getPackageName();
    }

    /**
     * Starts from the last resumed activity and overrides it with the wrapper activity when that
     * is resumed, else with the billing screen when visible; an exception from either check keeps
     * the value chosen so far.
     */
    public static Activity getCurrentActivity() {
        Activity ret = MainApplication.getLastResumedActivity();
        try {
            if (WrapperActivity.isResumedState()) {
                ret = WrapperActivity.getInstance();
            } else if (BillingState.isActivityVisible()) {
                ret = BillingState.getInstance();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    // Falls back to the label of the first non-wrapper activity, then to the package manager's label.
    public static CharSequence getAppLabel(Context context) {
        CharSequence ret = null;
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A label resource wins over the literal label; only when both give null are the
        // activities searched.
        ret = applicationInfo.labelRes > 0 ? context.getString(applicationInfo.labelRes) : applicationInfo.nonLocalizedLabel;
        PackageManager packageManager;
        if (ret == null) {
            try {
                packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                int activityCount = packageInfo.activities.length;
                int i = 0;
                while (true) {
                    if (i >= activityCount) {
                        break;
                    }
                    ActivityInfo activityInfo = packageInfo.activities[i];
                    // Wrapper activities are skipped so the label comes from the game's own
                    // activity; the first one with a resolvable label ends the loop.
                    if (!isWrapperActivityName(activityInfo.name) && activityInfo.labelRes > 0) {
                        ret = context.getString(activityInfo.labelRes);
                        if (ret != null) {
                            break;
                        }
                    }
                    i++;
                }
                // Last resort; any exception in this block, such as an unknown package, leaves ret
                // null.
                if (ret == null) {
                    ret = packageManager.getApplicationLabel(applicationInfo);
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Presence check for a fixed package: getPackageInfo throws NameNotFoundException when it is
     * not installed, which maps to false.
     */
    public static boolean isOrangeUpdateInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.orange.update", PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    // Chooses a usable context depending on which component is on the call stack.
    public static Context getAnyContext() {
        // Frames are scanned from the innermost call outward, and the first frame matching a known
        // class with a usable context decides the result; a match whose holder is empty lets the
        // scan continue outward. Only exact class names match, so anonymous or inner classes of
        // those components are not recognized.
        for (StackTraceElement traceElement : Thread.currentThread().getStackTrace()) {
            String className = traceElement.getClassName();
            if ("com.mileren.wrapper.CommonMainActivity".equals(className)) {
                try {
                    return WrapperActivity.getInstance();
                } catch (Exception e) {
                }
            }
            if ("com.mileren.wrapper.BackgroundProcess".equals(className)) {
                // Receiver holders are tried in fixed order, ReceiverContextHolder, then B, then
                // C; a holder counts only when both its context and that context's application
                // context are non-null.
                if (ReceiverContextHolder.receiverContext != null && ReceiverContextHolder.receiverContext.getApplicationContext() != null) {
                    return ReceiverContextHolder.receiverContext;
                }
                if (ReceiverContextHolderB.receiverContext != null && ReceiverContextHolderB.receiverContext.getApplicationContext() != null) {
                    return ReceiverContextHolderB.receiverContext;
                }
                if (ReceiverContextHolderC.receiverContext != null && ReceiverContextHolderC.receiverContext.getApplicationContext() != null) {
                    return ReceiverContextHolderC.receiverContext;
                }
            }
            if ("com.mileren.wrapper.MainApplication".equals(className) && MainApplication.context != null && MainApplication.context.getApplicationContext() != null) {
                return MainApplication.context;
            }
        }
        // No decisive frame: fall back to the application context, then the receiver holders in
        // the same order, then the wrapper activity, and finally null if that lookup throws.
        if (MainApplication.context != null && MainApplication.context.getApplicationContext() != null) {
            return MainApplication.context;
        }
        if (ReceiverContextHolder.receiverContext != null && ReceiverContextHolder.receiverContext.getApplicationContext() != null) {
            return ReceiverContextHolder.receiverContext;
        }
        if (ReceiverContextHolderB.receiverContext != null && ReceiverContextHolderB.receiverContext.getApplicationContext() != null) {
            return ReceiverContextHolderB.receiverContext;
        }
        if (ReceiverContextHolderC.receiverContext != null && ReceiverContextHolderC.receiverContext.getApplicationContext() != null) {
            return ReceiverContextHolderC.receiverContext;
        }
        try {
            return WrapperActivity.getInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCountryIso(Context context) {
        String simCountry = null;
        try {
            Context anyContext;
            // Uses the given context, or getAnyContext when it is null.
            if (context == null) {
                anyContext = getAnyContext();
            } else {
                anyContext = context;
            }
            // When telephony is skipped or the SIM reports nothing, the locale country stands in;
            // the result is upper-cased, e.g. "fr" becomes "FR". "phone" is the telephony service
            // name.
            if (!DeviceConfig.skipTelephony) {
                simCountry = ((TelephonyManager) anyContext.getSystemService("phone")).getSimCountryIso();
            }
            if (simCountry == null || simCountry.length() == 0) {
                simCountry = getCountry(anyContext);
            }
            if (simCountry != null) {
                simCountry = simCountry.toUpperCase();
            }
            return simCountry;
        } catch (Exception e) {
            // An exception returns whatever was obtained so far, which may be null or not yet
            // upper-cased.
            return simCountry;
        }
    }

    public static String getIdentifier(Context context) {
        return IdentifierProvider.getIdentifier(context);
    }

    public static String[] getOperatorInfo(Context context) {
        // Index 0 holds the SIM operator code and index 1 its display name.
        String[] ret = new String[2];
        // A non-empty override fills both slots with the same string; otherwise a telephony
        // failure leaves the unfilled slots null.
        if (MainApplication.OVERRIDE_OPERATOR == null || MainApplication.OVERRIDE_OPERATOR.length() <= 0) {
            try {
                TelephonyManager tm = (TelephonyManager) (context == null ? getAnyContext() : context).getSystemService("phone");
                ret[0] = tm.getSimOperator();
                ret[1] = tm.getSimOperatorName();
            } catch (Exception e) {
            }
        } else {
            ret[1] = MainApplication.OVERRIDE_OPERATOR;
            ret[0] = MainApplication.OVERRIDE_OPERATOR;
        }
        return ret;
    }

    public static String getAndroidId() {
        // Requires MainApplication.context to be set; otherwise this throws.
        return Settings.Secure.getString(MainApplication.context.getContentResolver(), "android_id");
    }

    public static String getHashedAndroidId() {
        String androidid = getAndroidId();
        try {
            return HashUtil.hash(getAndroidId());
        } catch (Exception e) {
            // If hashing throws, the unhashed id is returned instead.
            return androidid;
        }
    }

    public static String getCurrencyCode() {
        // The currency follows the configured locale's country, e.g. a US locale yields "USD";
        // Currency.getInstance throws for a locale without a supported country.
        return Currency.getInstance(MainApplication.context.getResources().getConfiguration().locale).getCurrencyCode();
    }

    public static void itActivity() {
        ItHooks.onActivity();
    }

    public static void itReceiver() {
        ItHooks.onReceiver();
    }

    public static void itApplication() {
        ItHooks.onApplication();
    }

    public static int getSdkVersionMax() {
        // Caps the reported SDK level at API 22 (LOLLIPOP_MR1); lower device levels pass through
        // unchanged.
        return Math.min(Build.VERSION.SDK_INT, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public static boolean isAuthenticated() {
        Context context = getAnyContext();
        try {
            // Evaluates the IsAuth_ condition with the context from getAnyContext; any exception
            // counts as not authenticated.
            return IsAuth_.getInstance_(context).evaluate(context);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean checkIncrement(String event) {
        // Allows a single pass per event.
        return checkIncrement(event, 1);
    }

    /**
     * Counts every call per event, including rejected ones, and passes only the first
     * allowedNumber calls; e.g. with allowedNumber 2 the calls return true, true, false, false.
     * Counts persist in the static map until resetCache.
     */
    public static boolean checkIncrement(String event, int allowedNumber) {
        int counter = checkCounts.containsKey(event) ? checkCounts.get(event).intValue() : 0;
        checkCounts.put(event, Integer.valueOf(counter + 1));
        return counter + 1 <= allowedNumber;
    }

    public static void resetCache() {
        // Replaces the map, so every event starts counting again from zero.
        checkCounts = new HashMap();
    }

    /**
     * Matches the exact runtime class name against activityClassNames; subclasses of listed
     * activities do not match, and null returns false.
     */
    public static boolean isWrapperActivity(Activity activity) {
        if (activity != null) {
            String activityClassName = activity.getClass().getName();
            int i = 0;
            while (i < activityClassNames.length) {
                if (!activityClassNames[i].equals(activityClassName)) {
                    i++;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as isWrapperActivity for a class name already in hand, as getAppLabel uses it.
     */
    public static boolean isWrapperActivityName(String activityClassName) {
        if (activityClassName != null) {
            int i = 0;
            while (i < activityClassNames.length) {
                if (!activityClassNames[i].equals(activityClassName)) {
                    i++;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    // Reports "back" whenever a background component is on the call stack.
    public static String getForegroundState(boolean foregroundState) {
        // Any frame whose class appears in receiverClassNames forces "back" regardless of the
        // argument; otherwise the argument decides, true giving "front".
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            int i = 0;
            while (i < receiverClassNames.length) {
                if (!receiverClassNames[i].equals(className)) {
                    i++;
                } else {
                    return "back";
                }
            }
        }
        return foregroundState ? "front" : "back";
    }

    public static String getBackgroundState() {
        // Passing true means the result is "front" unless a background component is on the stack.
        return getForegroundState(true);
    }

    /**
     * Exact class names treated as wrapper activities by isWrapperActivity, isWrapperActivityName
     * and getAppLabel.
     */
    private static String[] activityClassNames = new String[]{MainActivityContract.class.getName(), MainActivity_.class.getName(), WrapperActivity.class.getName(), HostActivity.class.getName(), ProxyActivity.class.getName(), DownloadObbActivity_.class.getName(), PreferenceHelper.class.getName(), PreferencesMenu_.class.getName(), StartBrowserActivity.class.getName(), StartBrowserActivity_.class.getName()};
    /**
     * Classes whose presence on the call stack makes getForegroundState report "back".
     */
    private static String[] receiverClassNames = new String[]{ReceiverContextHolder.class.getName(), AlarmReceiver_.class.getName(), ContextHolder.class.getName(), BackgroundTaskHelper.class.getName(), ReceiverContextHolderB.class.getName(), BootReceiver_.class.getName(), BackgroundTask.class.getName(), CrashReceiver_.class.getName(), ServiceReceiver.class.getName(), GcmBroadcastReceiver_.class.getName(), ReceiverContextHolderC.class.getName(), NetworkChangeReceiver_.class.getName(), ConnectivityReceiver.class.getName(), NewtonAlarmReceiver_.class.getName(), PackageReceiver.class.getName(), ScheduleReceiver.class.getName(), UpdatePackagesReceiver_.class.getName()};
    /**
     * Per-event call counts for checkIncrement, keyed by event name; resetCache swaps in a new
     * map.
     */
    private static HashMap<String, Integer> checkCounts = new HashMap();

    public static String getCurrentCountry() {
        // Reads the application context directly, unlike getCurrentLanguage, which goes through
        // getAnyContext.
        return getCountry(MainApplication.context);
    }

    public static String getCurrentLanguage() {
        return getLanguage(getAnyContext());
    }

    public static void loadUrlDelayed(final WebView webView, final String url) {
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, normally the main thread; the URL loads about 500 ms later on that thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        }, 500);
    }

    public static String getWrapperVersion() {
        // Value read once from the wrapper configuration when WrapperInfo is initialized.
        return WrapperInfo.VersionWrapper;
    }

    protected void showProgress(Context activity) {
        showProgressDialog(activity);
    }

    protected void showProgressPopup() {
        // popup must be assigned before this call, since only the final execution step is guarded.
        this.popup.setData(new Gson().fromJson("{'isProgressPopup' => true, 'isCancelable' => false }", Object.class));
        this.popup.prepare();
        try {
            this.popup.execute2(WrapperActivity.getInstance().getApplicationContext());
        } catch (Exception e) {
        }
    }

    public static void showProgressDialog(Context context) {
        try {
            // A new dialog replaces the stored one on each call; any failure, such as an unusable
            // context, is swallowed and no dialog appears.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            // The dialog is shown before setContentView because ProgressDialog builds its own
            // layout when first shown, which would otherwise replace the custom loading bar.
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_bar);
            // A transparent window background leaves only the loading_bar layout visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    public static void showProgressFor(Context context) {
        UtilsProvider.getInstance(context).showProgress(context);
    }

    Popup popup;

    public static String getEmptyValue(Context context) {
        return null;
    }

    public static boolean isFeatureDisabled() {
        return false;
    }

    public static void refreshTracking() {
        try {
            // Any failure, including a missing wrapper activity or popup, is swallowed.
            UtilsProvider.getInstance(WrapperActivity.getInstance().getApplicationContext()).showProgressPopup();
        } catch (Exception e) {
        }
    }

    public void showScoreToast(Object gamesClient, String id, long score, String tag) {
        try {
            // Shows a long toast with the score on the current activity; a null activity or other
            // failure is ignored.
            Toast.makeText(getCurrentActivity(), "Wrapper: Submit score: " + score, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    public static void exit(final int errorCode) {
        // Delay in milliseconds from preferences, default 5000; a non-numeric value throws
        // NumberFormatException to the caller. With a positive delay, game activities are finished
        // first and the process exits only if exitIfNotRestarted is still true when the timer
        // fires, so clearing the flag in time cancels the exit. A zero or negative delay, or a
        // scheduling failure, exits at once.
        long delay = Long.parseLong(Preferences_.getInstance_(MainApplication.context).getString("gameKillDelay", "5000"));
        if (delay > 0) {
            MainApplication.exitIfNotRestarted = true;
            MainApplication.finishAllGameActivities();
            try {
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        if (MainApplication.exitIfNotRestarted) {
                            System.exit(errorCode);
                        }
                    }
                }, delay);
            } catch (Exception e) {
                System.exit(errorCode);
            }
        } else {
            System.exit(errorCode);
        }
    }

    public static void kill(final int pid) {
        // Same delayed, cancellable flow as exit, but kills the given process id instead of
        // calling System.exit.
        long delay = Long.parseLong(Preferences_.getInstance_(MainApplication.context).getString("gameKillDelay", "5000"));
        if (delay > 0) {
            MainApplication.exitIfNotRestarted = true;
            MainApplication.finishAllGameActivities();
            try {
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        if (MainApplication.exitIfNotRestarted) {
                            Process.killProcess(pid);
                        }
                    }
                }, delay);
            } catch (Exception e) {
                Process.killProcess(pid);
            }
        } else {
            Process.killProcess(pid);
        }
    }

    /**
     * Tries an exact integer first, then a decimal truncated toward zero: "42" gives 42, "-3.9"
     * gives -3, "1e3" gives 1000; out-of-range decimals clamp to the int limits, and null or
     * unparsable text gives 0.
     */
    public static int parseInt(String str) {
        int ret;
        try {
            ret = Integer.parseInt(str);
        } catch (Exception e) {
            try {
                ret = (int) Double.parseDouble(str);
            } catch (Exception e2) {
                ret = 0;
            }
        }
        return ret;
    }

    public static void startAppFromPush(Context context, Intent pushIntent) {
        Intent startActivity = new Intent();
        startActivity.setClass(context, MainActivity_.class);
        startActivity.setAction(MainActivity_.class.getName());
        // NEW_TASK with CLEAR_TASK clears any existing task and starts MainActivity_ as its new
        // root; NEW_TASK is also needed when context is not an activity.
        startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        StartActivity.startActivity(context, startActivity);
    }

    public static void submitLeaderboardScore(Object gamesClient, String id, long score) {
        // Delegates with no account name.
        submitLeaderboardScore(gamesClient, id, score, null);
    }

    public static void submitLeaderboardScore(Object gamesClient, String id, long score, String currentAccountName) {
        try {
            UtilsProvider.getInstance(MainApplication.getContext()).showScoreToast(gamesClient, id, score, currentAccountName);
        } catch (Exception e) {
        }
    }

    public static void logMessage(String tag, String msg) {
    }

    /**
     * Permissions removed from package info by filterPackageInfo.
     */
    private static List<String> ignoredPermissions = Arrays.asList(new String[]{"android.permission.QUERY_ALL_PACKAGES", "android.permission.REQUEST_INSTALL_PACKAGES"});

    /**
     * Edits the given PackageInfo in place, replacing requestedPermissions with a new array that
     * omits the ignored permissions and keeps the rest in order; a null package info or a null or
     * empty permission array is left untouched.
     */
    public static void filterPackageInfo(PackageInfo packageInfo) {
        ArrayList<String> filteredPermissions = new ArrayList();
        if (packageInfo != null) {
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null && permissions.length > 0) {
                int i = 0;
                while (i < permissions.length) {
                    String perm = permissions[i];
                    if (!ignoredPermissions.contains(perm)) {
                        filteredPermissions.add(perm);
                    }
                    i++;
                }
                packageInfo.requestedPermissions = filteredPermissions.toArray(new String[filteredPermissions.size()]);
            }
        }
    }


    public static void keepGcmAdsIdClient(Context context) {
        try {
            // getAdvertisingIdInfo blocks and throws when called on the main thread, so this needs
            // a worker thread; that failure and any other is swallowed. The id is read only when
            // limit-ad-tracking is off.
            AdvertisingIdClient.Info data = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (!data.isLimitAdTrackingEnabled()) {
                data.getId();
            }
        } catch (Exception e) {
        }
    }
}
