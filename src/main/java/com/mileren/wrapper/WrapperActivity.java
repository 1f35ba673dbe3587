/*
 * Hosts the app's HTML screens in a stack of WebViews and links them to the background action
 * threads that install, run and wait on the wrapped game. Pages are opened by URL: asset URLs are
 * redirected to downloaded copies, and the HTML is read and filled with preference values before
 * it is shown, one WebView per URL, with a history stack for back navigation. Lifecycle callbacks
 * flip static flags such as resumed and RunApk.gameRunning, and notify the monitors that action
 * threads wait on. Close and kill state is kept in the "WRPPROC" shared preferences between runs,
 * and onCreate reads it to decide whether to skip startup or treat the launch as a restart.
 */
package com.mileren.wrapper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mileren.sharedatalib.DataContentProvider;
import com.mileren.sharedatalib.debug.DebugActionCallback;
import com.mileren.sharedatalib.debug.DebugModeManager;
import com.mileren.wrapper.BackNavigation.BackPressHandler;
import com.mileren.wrapper.WrapperUtils.HistoryEntry;
import com.mileren.wrapper.WrapperUtils.PreferenceSaver;
import com.mileren.wrapper.WrapperUtils.Session;
import com.mileren.wrapper.WrapperUtils.Timing;
import com.mileren.wrapper.action.ChoosePreference_;
import com.mileren.wrapper.action.InappPurchaseSku;
import com.mileren.wrapper.action.InstallGame;
import com.mileren.wrapper.action.KillApk;
import com.mileren.wrapper.action.RestartApk_;
import com.mileren.wrapper.action.RunApk;
import com.mileren.wrapper.action.RunApk_;
import com.mileren.wrapper.action.RunBrowser;
import com.mileren.wrapper.action.WaitMainActivity;
import com.mileren.wrapper.action.ws.DownloadGame;
import com.mileren.wrapper.billing.BillingState;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.util.DebugLog;
import com.mileren.wrapper.util.Utils;
import com.mileren.wrapper.util.WrapperInfo;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Static fields are shared by every instance and by the action threads, so each lifecycle callback
 * writes them for the whole process rather than for one activity.
 */
public class WrapperActivity extends WrapperWorkflow implements DebugActionCallback{
	//---------------------------------------------
	// Static
	//---------------------------------------------
	private static MainActivityContract mainInstance = null;
	
	// Attribues
	private static boolean resumed = true;
	/**
	 * Set true by onCreate and never cleared here, so isCreated reports whether any instance was
	 * ever created.
	 */
	private static boolean created = false;
	/**
	 * Set by initialize once startup goes past the skipStart check; awaitReady restarts through
	 * RestartApk_ while it is still false.
	 */
	public static boolean wrapperStarted = false;
	/**
	 * Registered by a waiting thread through setPendingResult; a back key press writes "isCanceld"
	 * into it, notifies it and drops the reference, so each map is cancelled at most once.
	 */
	private static HashMap pendingResult;
	/**
	 * Created only on the first onCreate, so it survives later re-creations of the activity.
	 */
	public static Timing createTiming;
	/**
	 * Wall-clock milliseconds of the latest onCreate; it stays -1 until the first one runs.
	 */
	public static long createTime = -1;
	/**
	 * Replaced with a fresh Timing on each initialize that passes the skipStart check.
	 */
	public static Timing mainTiming;
	/**
	 * Read under exitLock by awaitReady, which returns at once when it is already true.
	 */
	public static boolean exitRequested = false;
	/**
	 * Set by onResume when startApkFirst is on but no process is available. The next initialize
	 * then takes the normal startup path instead of launching the game first.
	 */
	private static boolean waitingForProcess = false;
	/**
	 * Monitor that awaitReady waits on with no timeout, so the thread stays blocked until some
	 * code notifies this object.
	 */
	public final static Object exitLock = new Object();

	// Local asset URL patterns
	private static String[] assetPatterns = new String[]{
		"file:///android_asset/dvws_hca/c[_a-zA-Z]+/l[_a-zA-Z]+/(.*)",
		"file:///android_asset/(.*)"
	};
	private static String[] emptyPatterns = new String[0];
	
	//---------------------------------------------
	// Instance
	//---------------------------------------------
    FrameLayout container;
      
	/**
	 * Notified only from onRequestPermissionsResult, and only when it is non-null at that moment.
	 */
	private Object permissionLock;
	/**
	 * Notified on every onResume while it is non-null.
	 */
	private Object resumeLock;

	// Resume check
	public AtomicBoolean resumeEnabled = new AtomicBoolean(true);

	// Reloaded check
	boolean reloaded = false;

	// GUI
	private boolean keepAlive = false;
	/**
	 * Set by onCreate when the last close was under 2 s ago, or when a kill flag is left without a
	 * restart extra; initialize returns right after bootstrap while it is true.
	 */
	boolean skipStart = false;
	
	// Web views
	WebView webView = null;
	/**
	 * URL of the last page opened with record set. showWebView only brings forward a view whose
	 * URL matches it.
	 */
	String currentUrl = null;
	/**
	 * Keyed by the resolved URL and never emptied here. openUrl treats the presence of a key as
	 * "already loaded" and skips reloading that page.
	 */
	HashMap<String, WebView> webViews = new HashMap<String,WebView>();
	
	// History
	boolean finishRequested = false;
	/**
	 * Top entry is the current page; goBack and getCurrentScreen read it.
	 */
	private Stack<HistoryEntry> history = new Stack<HistoryEntry>();
	/**
	 * One-shot: onSaveInstanceState consumes it and resets it to false.
	 */
	private boolean saveRequested = false;

	/**
	 * Blocks the calling thread until downloadInto has run. The page text is returned, or null
	 * when nothing was read (a non-200 status or an exception), so openUrl can fall back to
	 * loadUrl.
	 */
	private String fetchText(String location) {
		StringBuilder fetched = new StringBuilder();
		synchronized (fetched) {
			// Fetched on another thread: its notifyAll lands only once this wait holds the lock.
			new Thread(() -> downloadInto(location, fetched)).start();
			try {
				fetched.wait();
			} catch (Exception exp) {}
		}
		// An empty builder is the only sign of failure, so a successful but empty response also
		// gives null.
		return fetched.length() > 0 ? fetched.toString() : null;
	}

	/**
	 * Throws rather than returning null so that awaitReady can retry in a loop until onCreate has
	 * set the instance.
	 */
	public static MainActivityContract getInstance() throws Exception {
		MainActivityContract instance = mainInstance;
		if (instance == null) {
			throw new Exception("Can't retrieve MainActivity_ instance");
		} else return instance;
	}

	/**
	 * Exits the VM with status 0 right after Process.killAll, so callers treat it as never
	 * returning.
	 */
	private static void killProcess() {
		Process.killAll();
		System.exit(0);
	}

	/**
	 * Acts only while resumed. It clears RunApk.gameRunning inside the RunApk monitor before
	 * notify, so the woken thread reads false.
	 */
	private void notifyGameThread() {
		if (resumed) {
			RunApk runApk = RunApk.getInstance();
			if (runApk != null) {
				synchronized (runApk) {
					RunApk.gameRunning = false;
					runApk.notify();
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void startProcess() {
		// Does nothing unless the activity is resumed; every exception inside, including one from
		// a null process, is swallowed.
		if (isResumedState()) {
			Utils.refreshTracking();
			try {
				setUpWorkflow();
				if(!workflow.isReady()) {
				    workflow.start();
				}
				Process main = null;
				// Defaults when a key is missing: BuiltIn true, Name null, Cond true, Indx -1,
				// which selects the built-in root process.
				SharedPreferences closeInfos = getSharedPreferences("WRPPROC", Context.MODE_PRIVATE);
				boolean useHardcodedProcess = closeInfos.getBoolean("WRPPROC.BuiltIn", true);
				String processName = closeInfos.getString("WRPPROC.Name", null);
				boolean useCondition = closeInfos.getBoolean("WRPPROC.Cond", true);
				int processIndex = closeInfos.getInt("WRPPROC.Indx", -1);
				Process builtin = getBuiltinProcess();
				MainApplication.builtinProcess = builtin;
				// The config is parsed from the "jsonConfig" preference when the built-in process
				// is turned off or missing: by name if one is stored, else by position 1. Only
				// this branch updates MainApplication.mainProcess.
				if (!useHardcodedProcess || builtin == null) {
					if (processName != null) {
						main = ConfigParsor.parseProcessList(
							this,
							preferences.getString("jsonConfig"), processName,
							new ConfigParsor.ParseInfo("resume_wrapper"));
					} else {
						main = ConfigParsor.parseProcessList(
							this,
							preferences.getString("jsonConfig"), 1,
							new ConfigParsor.ParseInfo("resume_wrapper"));
					}
					MainApplication.mainProcess = main;
				} else {
					if (processName != null) {
						main = findProcessByName(builtin,processName, new ArrayList<Process>());
					}
					// A stored name that is not found in the built-in tree falls back to the
					// built-in root. Example: BuiltIn true and Name "x" absent gives main =
					// builtin.
					if (main == null) {
						main = MainApplication.builtinProcess;
					}
				}
				Utils.cancelPopup();
				// Any popup is cancelled first; the stored condition flag and index are passed on
				// to the chosen process.
				main.start(this, useCondition, processIndex);
			} catch (Exception exp) {
			}
        }
	}

	//---------------------------------------------
	// Utilities
	//---------------------------------------------
	
	private String replacePlaceholders(String content) {
		// String.replace swaps every occurrence; a null app label becomes an empty string.
		CharSequence appName = Utils.getAppLabel(MainApplication.context);
		return content.replace(
			"$APPLICATION_NAME$",
			appName == null ? "" : appName
		)
		.replace(
			"$PACKAGENAME$",
			MainApplication.context.getPackageName()
		);
	}
	/**
	 * Divides by 1024 at most three times, and only while the value is strictly above 1024.
	 * Example: 1536000 becomes 1500 Ko/s, then 1.46484375 Mo/s, and 3 significant digits give
	 * "1.46 Mo/s".
	 */
	private String formatSpeed(double speed) {
		String unit = "o";
		if (speed > 1024) {
			speed /= 1024;
			unit = "Ko/s";
		}
		if (speed > 1024) {
			speed /= 1024;
			unit = "Mo/s";
		}
		if (speed > 1024) {
			speed /= 1024;
			unit = "Go/s";
		}
		// Values of 100 or more keep 4 significant digits so the integer part is not cut: 512.34
		// gives 512.3.
		int digits = speed >= 100 ? 4 : 3;
		return new BigDecimal(speed).round(
			new MathContext(digits)
		).doubleValue() + " " + unit;
	}
	/**
	 * Returns "" for negative input. Otherwise it drops leading zero units, always prints seconds
	 * and truncates milliseconds. Example: 3725000 ms is 0 j, 1 h, 2 min, 5 s and gives "1 h 2 min
	 * 5 s"; 0 gives "0 s".
	 */
	public static String formatDuration(long duration) {
		String names[] = {" j", " h", " min", " s"};
		Long units[] = new Long [4];
		if (duration < 0) return "";
		units[3] = (duration / (1000)) % 60;
		units[2] = (duration / (1000 * 60)) % 60;
		units[1] = (duration / (1000 * 60 * 60)) % 24;
		units[0] = (duration / (1000 * 60 * 60 * 24));
		StringBuilder durationStr = new StringBuilder(64);
		boolean started = false;
		for (int unit = 0; unit < 4; ++unit) {
			// Once a non-zero unit starts output, later zero units still print: 3605000 gives "1 h
			// 0 min 5 s".
			if ((!started && units[unit] != 0) || unit == 3) started = true;
			if (started) {
				durationStr.append(units[unit]);
				durationStr.append(names[unit]);
				if (unit != 3) durationStr.append(" ");
			}
		}
		return durationStr.toString();
	}
	public static String resolveUrl(Context context, String url) {
		if (url != null) {
			for (int index = 0; index < assetPatterns.length; ++index) {
				Pattern localUrlPattern = Pattern.compile(
					assetPatterns[index]
				);
				Matcher matcher = localUrlPattern.matcher(url);
				if (matcher.matches() && matcher.groupCount() > 0) {
					String newUrl = (
						context.getFilesDir().getAbsolutePath() +
						"/resources/" +
						matcher.group(1)
					);
					if (new File(newUrl).exists()) {
						url = "file://" + newUrl;
					}
					break;
				}
			}
		}
		return url;
	}
	/**
	 * Holds exitLock the whole time it polls, up to 25 tries 100 ms apart, roughly 2.5 s. The
	 * process is killed if no instance appears or any step throws. The wrapper is restarted if it
	 * never started. The final wait releases exitLock to other threads.
	 */
	public static void awaitReady() {
		synchronized (exitLock) {
			if (!exitRequested) {
				MainActivityContract contract = null;
				try {
					for (int iter = 0; (iter < 25) && (contract == null); ++iter) {
						try {
							contract = getInstance();
						} catch (Exception exp) {
							Thread.sleep(100);
						}
					}
					if (contract == null) {
						killProcess();
					}
					if (!wrapperStarted) {
						RestartApk_.getInstance_(contract).restart(
							contract
						);
					}
				} catch(Exception exp) {
					killProcess();
				}
				try {
					exitLock.wait();
				} catch (InterruptedException exc) {}
			}
		}
	}
	/**
	 * Same scaling as formatSpeed without the "/s". Example: 5000000 becomes 4882.8125 Ko, then
	 * 4.768 Mo, giving "4.77 Mo".
	 */
	private String formatSize(double size) {
		String unit = "o";
		if (size > 1024) {
			size /= 1024;
			unit = "Ko";
		}
		if (size > 1024) {
			size /= 1024;
			unit = "Mo";
		}
		if (size > 1024) {
			size /= 1024;
			unit = "Go";
		}
		int digits = size >= 100 ? 4 : 3;
		return new BigDecimal(size).round(
			new MathContext(digits)
		).doubleValue() + " " + unit;
	}

	//---------------------------------------------
	// History
	//---------------------------------------------
	public boolean goBack() {
		// Steps back only when the top entry is a back link and something is below it. Example:
		// [A, B(backLink)] pops B and A, then reopens A with record true, which pushes it again,
		// leaving [A]. A HistoryBack event is sent with BackURL A and OriginURL B.
		if (history.size() > 0) {
			 HistoryEntry entry = history.pop();
			 if (entry.backLink && history.size() > 0) {
				 HistoryEntry poped = history.pop();
				 // clearCache is false, so a page that still has its WebView is only shown again,
				 // not reloaded. Reopening re-runs resolveUrl on an already resolved URL, which no
				 // asset pattern matches.
				 openUrl(
					 poped.url, poped.source,
					 poped.placeholders,
					 false, true, poped.reset, poped.backLink,
					 poped.observerActions,
					 poped.screenName
				 );
				 LinkedTreeMap<String,Object> map = new LinkedTreeMap<String, Object>();
				 map.put("BackURL", poped.url);
				 map.put("OriginURL", entry.url);
				 WrapperEvents.getInstance().sendMapEvent("HistoryBack", map);
				 return true;
			 } else history.push(entry);
		} 
		return false;
	}
	
	//---------------------------------------------
	// Web view
	//---------------------------------------------

    WebView createWebView(String url){
    	
        // The new view starts invisible at full size, and container must already be set. It is
        // registered under url before any page loads, so hasWebView reports true from here on.
        WebView newWebView = new WebView(this);
    	
    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        newWebView.setLayoutParams(lp);
        newWebView.setVisibility(View.INVISIBLE);
        container.addView(newWebView);
        
        webViews.put(url, newWebView);
        
        return newWebView;
    }
    
    
	//---------------------------------------------
	// Downloader
	//---------------------------------------------
	
	protected void downloadInto(String urlString, StringBuilder content) {
		// Holds the builder's monitor for the whole request, and notifyAll runs even after a
		// non-200 status or an exception, so fetchText's waiter is always released.
		synchronized(content) {
			try {
				HttpGet get = new HttpGet(urlString);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream stream = response.getEntity().getContent();
					Utils.readStreamInto(stream, content);
					stream.close();
				}
			} catch (Exception exp) {}
			content.notifyAll();
		}
	}
	
	
	//---------------------------------------------
	// Page opener
	//---------------------------------------------
	
	public String getCurrentScreen(){
    	// An empty history throws from peek and is caught, leaving both values null.
    	String screenName = null;
    	String url = null;
    	try{
    		HistoryEntry he = history.peek();
    		screenName = he.screenName;
    		url = he.url;
    	}catch(Exception e){}
    	
    	if(screenName == null && url != null && !url.isEmpty()){
    		try{
    			screenName = url.substring(url.lastIndexOf('/')+1, url.lastIndexOf('.'));
    		}catch(Exception e){}
    		
    	}
    	// "SplashScreen" is reported unless a name was found and the current WebView is visible.
    	return (screenName != null && webView != null && webView.getVisibility()==View.VISIBLE) ? screenName : "SplashScreen";
    }
	
	/**
	 * An existing view is shown only when show is set, and only then if showWebView's URL check
	 * passes; a newly created view is returned invisible.
	 */
	WebView getOrCreateWebView(String url, boolean show) {
		WebView webView;
        if( hasWebView( url )){
            webView = webViews.get(url);
            if(show)showWebView(webView, url);
        } else {
            webView = createWebView(url);
        }
        
        return webView;
    }

	/**
	 * The InstallFile event carrying the absolute path is sent before the package is handed to the
	 * installer.
	 */
	public void installFile(File file) {
		LinkedTreeMap<String,Object> map = new LinkedTreeMap<String, Object>();
		map.put("FileURL", file.getAbsolutePath());
		WrapperEvents.getInstance().sendMapEvent("InstallFile", map);
		DataContentProvider.installPackage(this, file);
	}
	
	public void openUrl(
		String url, final String source,
		ArrayList<String> placeholders,
		boolean clearCache, boolean record, boolean reset, boolean backLink,
		final String[] observerActions,
		String screenName
	) {
		// Prepare for open
		url = resolveUrl(this, url);
		// currentUrl must be set before getOrCreateWebView, or showWebView's match check would
		// reject the view.
		if (record) history.push(new HistoryEntry(url, source, placeholders, reset, backLink, observerActions, screenName ));
		if (record) currentUrl = url;
		// Checked before getOrCreateWebView, which would otherwise register the URL and make every
		// page look already loaded.
		final boolean fetched = hasWebView( url );
		final WebView webView = getOrCreateWebView( url, record );
		if (!clearCache && fetched) return;
		if (clearCache) webView.clearCache(true);
		webView.stopLoading();
		boolean isActive = isResumedState();
		String newUrl = url.replace(
			"local://",
			"file://" + getFilesDir().getAbsoluteFile() + "/resources/"
		);
		DebugLog.attach(webView);
		// Setup webview
		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName(("utf-8"));
		settings.setUseWideViewPort(true);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(webView, true);
		// Exposed to page scripts under the name "Android" on every open, together with the
		// observer actions.
		MyJavascriptInterface javascriptInterface = new MyJavascriptInterface(this, webView, observerActions);
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		    WebView.setWebContentsDebuggingEnabled(true);
		}
		webView.addJavascriptInterface(javascriptInterface, "Android");
		
		WrapperWebViewClient wrapperWebViewClient = null;
		// The client is told whether observer actions were given, and reset turns on opening links
		// externally.
		wrapperWebViewClient = new WrapperWebViewClient(this,webView,url, source, record,observerActions!=null);
		
		wrapperWebViewClient.setOpenExternal(reset);
		webView.setWebViewClient(wrapperWebViewClient);
		// Returning false leaves console messages to the default handling.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		        return false;
			}
		});

		// A read failure is treated the same as having no translation keys.
		ArrayList<String> translationsKeys = null;
		if (preferences.containsKey("translationsKeys")) {
			try {
				translationsKeys = preferences.getStringArrayList("translationsKeys");
			} catch (Exception exp) {
				translationsKeys = null;
			}
		}
		// Load URL
		if (
			(
				placeholders == null ||
				placeholders.size() == 0
			) && (
				newUrl.startsWith("http://") ||
				newUrl.startsWith("https://") ||
				newUrl.startsWith("sms:")
			)
		) {
			// Loaded directly only when there are no placeholders and the URL is http, https or
			// sms. In every other case the HTML is read here so it can be filled in first.
			webView.loadUrl(newUrl);
		} else {
			String content = null;
			try {
				if ((
					newUrl.startsWith("http://") ||
					newUrl.startsWith("https://")
				)) {
					// An http or https page with placeholders is downloaded synchronously,
					// blocking this thread until fetchText returns.
					content = fetchText(newUrl);
				} else if (newUrl.startsWith("file:///android_asset/")) {
					// Asset paths are made relative to the assets root before being opened.
					InputStream stream = getAssets().open(
						newUrl.replace(
							"file:///android_asset/",
							""
						)
					);
					content = Utils.readStream(stream);
					stream.close();
				} else {
					InputStream stream = new FileInputStream(new File(
						newUrl.replace("file://","")
					));
					content = Utils.readStream(stream);
					stream.close();		
				}
			} catch (Exception exp) {}
			// If reading fails or returns nothing, the page is loaded by URL with no substitution.
			if (content == null) {
				webView.loadUrl(newUrl);
			} else {
				// Placeholders
				if (placeholders != null) {
					// Each key replaces "$key$" with its preference value, or with "" when the key
					// is missing. Example: key "score" set to "42" turns "$score$" into "42".
					for(String key : placeholders) {
						String value;
						try {
							value = preferences.getString(key);
						} catch (PreferenceNotFoundException exp) {
							value = "";
						}
						content = content.replace("$" + key + "$", value);
					}
				}
				if (translationsKeys != null) {
					// Translation keys are replaced as bare text, with no dollar delimiters, using
					// the non-encrypted value.
					for(String key : translationsKeys) {
						String value = preferences.getStringNonCrypted(key);
						content = content.replace(key, value);
					}
				}
				// These run after preference substitution, so a preference value that contains
				// $PACKAGENAME$ or $ICON_PATH$ is expanded as well.
				content = replacePlaceholders(content);
				content = injectIconPath(content);
				// The page URL serves as the base, so relative links and assets resolve against
				// the page's own location.
				webView.loadDataWithBaseURL(
					newUrl,
					content, "text/html", "utf-8", null
				);
			}
		}
	}
	
	//---------------------------------------------
	// Start workflow
	//---------------------------------------------
	
	protected void initialize() {
		// Bootstrap always runs, even when skipStart makes the method return on the next lines.
		WrapperBootstrap.attach(this);
		WrapperBootstrap.init();
		if (preferences.getBoolean("dontExitIfWrapperResumed", true)) {
			MainApplication.exitIfNotRestarted = false;
		}
		if (skipStart) return;
		DebugLog.init(this);
		Timing.start("wrapperTiming");
		mainTiming = new Timing("main");
		// The preference, when present, overrides the feature-flag default.
		boolean startApkFirst = FeatureFlags.isStartApkFirstDefault();
		try {
			startApkFirst = preferences.getBoolean("startApkFirst");
		} catch (PreferenceNotFoundException exp) {}
		wrapperStarted = true;
		if (startApkFirst) {
			RunApk.gameRunning = false;
			if (!waitingForProcess) {
				// resumed is cleared so that startProcess and notifyGameThread stay idle until
				// onResume sets it again.
				resumed = false;
				if (WrapperInfo.hasDownloadObb()) {
					startWrapperDownload(false);
				} else {
					openUrlForStart(false, false);
				}
			    startGame();
				return;
			} else {
				// Clearing both flags sends control to the non-reloaded branch below, which then
				// starts the wrapper normally.
				reloaded = false;
				startApkFirst = false;
			}
		}
		if (reloaded) {
			// A reload that finds the game neither running nor restarted just closes the activity.
			if (!RunApk.gameRunning && !RunApk.restarted) finish();
			else {
				Date now = new Date();
				long timeSinceStart = now.getTime() - RunApk.startTime;
				// Under 1000 ms since RunApk.startTime takes startProcessDelayed; both paths
				// currently end in startProcess.
				if (timeSinceStart < 1000) {
					startProcessDelayed();
				} else {
					startProcess();
				}
			}
		} else {
			PreferenceSaver.load(
			    this,
                preferences
		    );
			// The early download is chosen only when debug mode and its avoid-main-process option
			// are both on.
			boolean downloadApkEarly = (
				DebugModeManager.getDebugEnabled(this) &&
				DebugModeManager.getDebugAvoidMainProcess(this)
			);
			if (!downloadApkEarly) {
				// startApkFirst is always false by this point, since the true case either returned
				// or was reset, so the argument is true.
				startWrapper(!startApkFirst);
			} else {
				startWrapperDownload(false);
				// Back presses are no longer claimed by the handler set in onCreate.
				disableResumeCheck();
			}
		}
	}
	
	//---------------------------------------------
	// Download preview handling
	//---------------------------------------------
	
	public void updateProgress(
		final long progress,
		final long current,
		final long total,
		final long speed
	) {
		// Example: total 10485760, current 5242880 and speed 524288 give "50% (5.0 Mo / 10.0 Mo)",
		// 10000 ms remaining and "10 s (512.0 Ko/s)". A speed of zero passes -1, giving an empty
		// duration. The page must define showProgress; all errors are ignored.
		try {
			final String progressStr = (
				progress + "% (" +
				formatSize(current) + " / " +
				formatSize(total) +
				")"
			);
			final String durationStr = (
				formatDuration(
					speed > 0 ? Math.round((total - current) * 1000 / speed) : -1
				) + " (" +
				formatSpeed(speed) + ")"
			);
			if (webView != null) {
				webView.loadUrl(
					"javascript:showProgress('" +
					progress +
					"','" +
					progressStr +
					"','" +
					durationStr +
					"')"
				);
			}
		} catch (Exception exp) {}
	}
	
	protected String injectIconPath(String content) {
		try {
			Bitmap bimg = null;
			PackageInfo info = MainApplication.context.getPackageManager().getPackageInfo(
				MainApplication.context.getPackageName(),
				PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
			// Uses the application icon, or when it has none, the first activity icon that is
			// non-zero.
			int res = info.applicationInfo.icon;
			if (res == 0) {
				for (int i = 0; i < info.activities.length; i++) {
					res = info.activities[i].icon;
					if (res != 0)
						break;
				}
			}
			TypedValue value = new TypedValue();
			MainApplication.context.getResources().getValue(res, value, true);
			// Keeps the resource's file extension: "res/mipmap/ic.png" gives "wrappedIcon.png".
			String fileName = "wrappedIcon"+ value.string.toString().substring(value.string.toString().lastIndexOf("."));
			File path = getFilesDir();
			if (!path.exists()) {
				path.mkdirs();
			}
			File file = new File(path, fileName);
			// The file is written only when absent, so later calls reuse the copy in filesDir.
			if (!file.exists()) {
				bimg = BitmapFactory.decodeResource(MainApplication.context.getResources(), res);
				// When decoding gives no bitmap, the drawable is drawn onto an ARGB canvas at its
				// intrinsic size.
				if (bimg == null) {
					try {
						WrapperActivity wrapperActivity = getInstance();
						Drawable drawable = wrapperActivity.getResources().getDrawable(res);
						bimg = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bimg); 
						drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						drawable.draw(canvas);
					} catch (Exception e) {
					}
				}
				if (bimg != null) {
					FileOutputStream output = null;
					try {
						output = new FileOutputStream(file);
					} catch (FileNotFoundException e) {
					}
					if (output != null) {
						// Always encoded as PNG at quality 100, whatever extension the name
						// carries.
						bimg.compress(Bitmap.CompressFormat.PNG, 100, output);
						output.close();
					}
				}
			}
			// The path is substituted whether or not the file was written in this call; any
			// exception leaves the content unchanged.
			content =  content.replace("$ICON_PATH$", file.getAbsolutePath());
		} catch (Exception exp) {}
		return content;
	}
	
	//---------------------------------------------
	// Observer
	//---------------------------------------------
	
	protected void startGame() {
		try {
			RunApk_.getInstance_(this).run(this);
		} catch(Exception exp) {}
	}
	
	/**
	 * Acts on the registered static instance, which need not be this object.
	 */
	public void hideWebView() {
		try {
			MainActivityContract wrapperActivity = getInstance();
			if(wrapperActivity.webView != null)wrapperActivity.webView.setVisibility(View.INVISIBLE);
		}catch (Exception exp) {}
	}
	
	public void showWebView(WebView webView, String url) {
	    // Reset current webview and showed this one
	    try {
	        // Swaps views only when url equals currentUrl ignoring case. The old view is hidden,
	        // the new one shown, and back-press handling is turned off.
	        if(url != null && currentUrl != null && url.equalsIgnoreCase(currentUrl)){
	            if(this.webView != null)this.webView.setVisibility(View.INVISIBLE);
	            this.webView = webView;
	            this.webView.setVisibility(View.VISIBLE);
	            this.disableResumeCheck();
	        }
	    }catch (Exception exp) {}
	}
	
	//---------------------------------------------
	// Android API
	//---------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 wakes a thread waiting on the ChoosePreference_ instance; every result is
		// then forwarded to the dispatcher.
		if (requestCode == 1) {
			ChoosePreference_ choosePreference = ChoosePreference_.getInstance_(this);
			synchronized (choosePreference) {
				choosePreference.notify();
			}
		}
		ActivityResultDispatcher.Handler.dispatchResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle instanceState) {
		created = true;
		createTime = System.currentTimeMillis();
		BackPressHandler backHandler = BackPressHandler.getInstance(this);
		backHandler.setListener(
			new BackPressHandler.Callback() {
				@Override
				public boolean handleBackPress() {
					// Back presses are reported as handled only until disableResumeCheck runs.
					return resumeEnabled.get();
				}
			}
		);
		try {
			// A missing extra compares unequal, so both flags end up false.
			MainApplication.HIDE_COMPANION = "hide".equalsIgnoreCase(getIntent().getStringExtra("compagnon"));
			MainApplication.ZERO_COMPANION = "zero".equalsIgnoreCase(getIntent().getStringExtra("compagnon"));
			MainApplication.OVERRIDE_OPERATOR = getIntent().getStringExtra("vm-operator");
			MainApplication.OVERRIDE_NETWORK_CONNECTED = getIntent().getStringExtra("vm-network-connected");
			// With no extras, getExtras returns null and the exception is caught, while the four
			// assignments above are kept.
			for (String key : getIntent().getExtras().keySet()) {
				// Any app may start this one, so only a debuggable build takes preferences from it.
				if (key.startsWith("vm-pref-") && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
					preferences.put(
						key.substring("vm-pref-".length()),
						getIntent().getStringExtra(key)
					);
				}
			}
		} catch(Exception exp) {}

		ActivityResultDispatcher.Handler.restoreState(instanceState);
		skipStart = false;
		SharedPreferences closeInfos = getSharedPreferences("WRPPROC", Context.MODE_PRIVATE);
		// A close less than 2000 ms ago skips startup and finishes, but the rest of onCreate still
		// runs.
		if (System.currentTimeMillis() - closeInfos.getLong("WRPPROC.CloseTime",0) < 2000) {
			skipStart = true;
			finish();
		}
		if (createTiming == null) {
			createTiming = new Timing("onCreate");
		}
		// Assigned before super.onCreate so that getInstance and awaitReady succeed from here on.
		mainInstance = (MainActivityContract) this;
		super.onCreate(instanceState);
		if (instanceState != null) {
			reloaded = instanceState.getBoolean("isActivityReloaded");
			RunApk.gameRunning = instanceState.getBoolean("isGameRunning");
			// A recorded close overrides the saved game-running state.
			if (closeInfos.getBoolean("WRPPROC.Close", false)) {
				RunApk.gameRunning = false;
			}
		}
		RunApk.restarted = false;
		// The KILL.RESTART extra comes from the alarm set in onDestroy. A kill flag left without
		// this extra skips startup instead.
		if (getIntent().getBooleanExtra("KILL.RESTART", false)) {
			reloaded = true;
			RunApk.restarted = true;
			RunApk.gameRunning = false;
			resumed = true;
		} else {
			if (closeInfos.getBoolean("WRPPROC.Kill", false)) {
				skipStart = true;
			}
		}
		// Both flags are removed on every create so they act only once; commit writes them
		// synchronously.
		SharedPreferences.Editor closeInfosEd = closeInfos.edit();
		closeInfosEd.remove("WRPPROC.Kill");
		closeInfosEd.remove("WRPPROC.Close");
		closeInfosEd.commit();
		Session.reset();
		DebugModeManager.reset();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		String buildPropertiesName = "orangeWithCrashliticsWithNewton";
		if( buildPropertiesName.toLowerCase().contains("huawei") && BillingState.billingWithVisibleActivityInProgress ){
		    return;
		}
		// A pending kill records WRPPROC.Kill and schedules MainActivity_ to relaunch 250 ms later
		// with KILL.RESTART. The commit finishes before the process is killed.
		if (KillApk.waiting) {
			SharedPreferences closeInfos = this.getSharedPreferences("WRPPROC", Context.MODE_PRIVATE);
			SharedPreferences.Editor closeInfosEd = closeInfos.edit();
			closeInfosEd.putBoolean("WRPPROC.Kill", true);
			closeInfosEd.commit();
			Intent restart = new Intent(this, MainActivity_.class);
			restart.putExtra("KILL.RESTART", true);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
			PendingIntent pendingIntent = PendingIntent.getActivity(
				MainApplication.context,
				750416, restart,
				PendingIntent.FLAG_CANCEL_CURRENT
			);
			AlarmManager alarm = (AlarmManager)this.getSystemService(
				Context.ALARM_SERVICE
			);
			alarm.set(
				AlarmManager.RTC,
				System.currentTimeMillis() + 250,
				pendingIntent
			);
			killProcess();
			return;
		}
		BackgroundExecutor.cancelAll("main", true);
		DebugLog.release(this);
		// The process is spared when it is kept alive, the game is running or debug logging is on.
		// keepAlive is reset, so it spares only one destroy.
		if (keepAlive || RunApk.gameRunning || DebugLogger.enabled) {
			// Close (finish) only main activity but don't kill process
			keepAlive = false;
		} else {
			// Kill all
			MainApplication.finishActivities(false);
			killProcess();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) 
	{
		// A back press cancels a registered pending result and still passes the key on to the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(pendingResult != null) {
				try {
					synchronized(pendingResult){
						pendingResult.put("isCanceld", true);
						pendingResult.notify();
					}
				} catch (Exception e) {}
				pendingResult = null;
			}
		}
		return super.onKeyDown(keyCode, event);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Threads waiting on the instance monitor are woken on every pause and resume so they can
		// re-check resumed.
		resumed = false;
		synchronized (mainInstance) {
			mainInstance.notify();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults
	) {
		// Only this request code wakes the permission waiter.
		if (requestCode == 0x1010) {
			for (int index = 0; index < permissions.length; ++index) {
			}
			if (permissionLock != null) {
				synchronized(permissionLock) {
					permissionLock.notify();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The waiting flags are cleared before resumed is set, so a later initialize does not take
		// the waiting path.
		KillApk.waiting = false;
		waitingForProcess = false;
		resumed = true;
		synchronized (mainInstance) {
			mainInstance.notify();
		}
		if(RunApk.gameRunning) {
			// A resume within 1500 ms of the game's start takes the quick path; both paths call
			// notifyGameThread.
			if ( new Date().getTime() - RunApk.startTime < 1500 ) {
				resumeGameQuick();
			} else {
				resumeGame();
			}
			if (preferences.getBoolean("startApkFirst", Boolean.FALSE)) {
				try {
					Process main = null;
					boolean useHardcodedProcess = preferences.getBoolean("useHardcodedProcess", true);
					boolean useHardcodedProcessAfterUpdate = preferences.getBoolean("useHardcodedProcessAfterUpdate", true);
					Process builtin = null;
					// The built-in process is used only when both preferences are true; their
					// defaults are true.
					if (useHardcodedProcess && useHardcodedProcessAfterUpdate) {
						builtin = getBuiltinProcess();
						MainApplication.builtinProcess = builtin;
					}
					if (builtin != null) {
						main = builtin; 
					} else {
						main = MainApplication.mainProcess;
					}
					if (main != null) {
						main.launch(this);
					} else {
						// With no process yet, the next initialize takes the normal startup path.
						waitingForProcess = true;
					}
				} catch (Exception exp) {}
			}
		}
		// Each action waiting for the activity to return has its flag cleared inside its monitor
		// before it is notified.
		if (DownloadGame.installPending) {
			DownloadGame downloadGame = DownloadGame.getInstance();
			synchronized (downloadGame) {
				DownloadGame.installPending = false;
				downloadGame.notify();
			}
		}
		if (InstallGame.waiting) {
			InstallGame installGame = InstallGame.getInstance();
			synchronized (installGame) {
				InstallGame.waiting = false;
				installGame.notify();
			}
		}
		if (RunBrowser.waiting) {
			RunBrowser runBrowser = RunBrowser.getInstance();
			synchronized (runBrowser) {
				RunBrowser.waiting = false;
				runBrowser.notify();				
			}
		}
		if (WaitMainActivity.waiting) {
			WaitMainActivity waitMainActivity = WaitMainActivity.getInstance();
			synchronized (waitMainActivity) {
				WaitMainActivity.waiting = false;
				waitMainActivity.notify();
			}
		}
		if (InappPurchaseSku.waiting) {
			InappPurchaseSku purchaseSku = InappPurchaseSku.getInstance();
			synchronized (purchaseSku) {
				InappPurchaseSku.waiting = false;
				purchaseSku.notify();
			}
		}
		if(resumeLock != null) {
			synchronized (resumeLock) {
				resumeLock.notify();
			}
		}
		DebugModeManager.setupActivity(this);
		try{
			// A null webView throws and is caught.
			webView.setVisibility(View.VISIBLE);
		}catch(Exception e){}
		// A pending finish request ends both the activity and the VM.
		if(finishRequested) {
			finish();
			System.exit(0);
		}
		finishRequested = false;
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A requested save stores the preferences and leaves out the reload marker, so the next
		// onCreate does not treat the launch as a reload.
		if (saveRequested) {
			saveRequested = false;
			PreferenceSaver.save(preferences);
		} else {
			outState.putBoolean("isActivityReloaded", true);
		}
		// The game state is always saved and is read back in onCreate.
		outState.putBoolean("isGameRunning", RunApk.gameRunning);
	}
    @Override
    public void onBackPressed() {

    	// The default back action runs only when there is no back link to follow.
    	if(!goBack()){
    		MainApplication.setLifecycleLastReason("backkey");
    		super.onBackPressed();
    	}
    }

	//---------------------------------------------
	// Helpers
	//---------------------------------------------
	
	public static boolean isCreated() {
		return created;
	}
	
	public static boolean isResumedState() {
		return resumed;
	}
    
	public static void setPendingResult(HashMap pResult) {
		pendingResult = pResult;
	}
	
	/**
	 * Nothing shown here sets the flag back to true.
	 */
	public void disableResumeCheck() {
		resumeEnabled.set(false);
	}

	protected void resumeGame() {
		notifyGameThread();
	}
	protected void resumeGameQuick() {
		notifyGameThread();
	}
	public void startMainProcess() {
		startWrapper(true);
	}
	protected void startProcessDelayed() {
		startProcess();
	}
	
	//---------------------------------------------
	// Setters / getters
	//---------------------------------------------

	public void setReloaded(boolean value) {
		reloaded = value;
	}
	
	public void setKeepAlive(boolean value) {
		keepAlive = value;
	}
	
	public void setSaveRequested(boolean value) {
		saveRequested = value;
	}

	/**
	 * Matches keys by exact case, unlike the case-insensitive check in showWebView.
	 */
	boolean hasWebView( String url ){
		return  this.webViews.containsKey( url );
	}

	@Override
	public void onDebugActionOpenUrl(String url, boolean backLink) {
		// clearCache is true, so the page reloads even when its WebView already exists.
		openUrl(url, "debug", null, true, true, false, backLink, null, "DEBUG");
	}

	@Override
	public void onDebugStartMainProcess() {
		startMainProcess();
	}
}
