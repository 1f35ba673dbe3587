/*
 * Gets a binary update file and, if asked, hands it to the activity for installation, then blocks
 * until that install is reported done. execute reads its options from the action params, then
 * takes a stored URL path (downloadFromUrl, which can resume a partial file using an ETag and size
 * kept in preferences) or a token path (downloadFromServer, which posts to the web service).
 * Progress and the final file path are written to preferences as the download runs. Static state
 * ties runs together: stopDownload aborts the read loop from outside, and installPending together
 * with the instance monitor forms the wait-for-install handshake.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.MainApplication;
import com.mileren.wrapper.WrapperActivity;
import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.preference.Preferences_;
import com.mileren.wrapper.util.Utils;
import com.mileren.wrapper.util.WrapperInfo;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Downloads the binary update, either from a stored URL or from the web service,
 * and optionally installs it.
 */
public class DownloadGame extends WebServiceAbstract {
	
	/**
	 * Set by the constructor, so it always points to the most recently built object; execute waits
	 * on its monitor.
	 */
	private static DownloadGame_ instance;
	/**
	 * Checked before each buffer read; setting it to true from another thread ends the loop and
	 * leaves a partial file behind.
	 */
	public static boolean stopDownload = false;
	
	/**
	 * Cleared elsewhere; after it is cleared, instance must be notified so the waiting execute can
	 * return.
	 */
	public static boolean installPending = false;
	
	/**
	 * The params map can override these three flags on each execute. A missing key unboxes null
	 * and throws, which is ignored, so the field keeps its value from an earlier run.
	 */
	public boolean useWebview = false;
	public boolean install = true;
	public boolean cleanAfterDownload = false;
	
		
	/**
	 * Keep time is read in seconds and converted to milliseconds. With the default 604800 seconds,
	 * a file modified more than seven days ago is deleted.
	 */
	static public void deleteExpiredApk(Context context) {
		File file =  Utils.findExistingFile(context, getApkFileName());
		if (file != null) {
			if (file.exists()) {
				// delete if it is older than the configured keep time (one week by default)
				if ((file.lastModified()+Preferences_.getInstance_(MainApplication.context)
						.getInt("binaryUpdateApkKeepTime", 604800)*1000L) < System.currentTimeMillis()) {
					try {
						file.delete();
					}
					catch (Exception ignore) {}
				}
			}
		}
	}
	
	
	public DownloadGame(Context context) {
		instance = (DownloadGame_) this;
	}
		
	@Override
	String getEndpoint() {
		return "downloadGame";
	}
	
	
	/**
	 * Returns true only when a file was obtained and, if install is set, the install wait has
	 * ended. Any exception, including an interrupt during the wait, falls through to return false.
	 */
	@Override
  	public boolean execute(Context context) throws Exception {
      try {
    	  
      // Cleared first so that a failed run never leaves the path of an earlier download behind.
      try { preferences.removeValue("wrapper-download-file"); } catch (Exception ignore) {};
      try {
    	  stopDownload = false;
    	  
    	  try { useWebview = (Boolean)((LinkedTreeMap)this.getParams()).get("webview"); } catch (Exception ignore) {};
    	  try { install = (Boolean)((LinkedTreeMap)this.getParams()).get("install"); } catch (Exception ignore) {};
    	  try { cleanAfterDownload = (Boolean)((LinkedTreeMap)this.getParams()).get("clean"); } catch (Exception ignore) {};
    	  
    	  preferences.put("wrapperIdUniqBeforeUpdate", WrapperInfo.WrapperIdUniq);
      
  	  	  if (!isBackground()) {
  	  		  Utils.refreshTracking();
  	  	  }
  	  	  
	  	  File downloadedFile = null;
	  	  String url = "";
	  	  // A missing key throws PreferenceNotFoundException and leaves url empty. An empty or
	  	  // null URL selects the token-based server download.
	  	  try { url = preferences.getString("wrapper-download-url"); } catch (PreferenceNotFoundException ignore) {};
	  	
	  	  if (url != null && url.length() > 0) {
	  		downloadedFile = downloadFromUrl(context, url);
	  	  }
	  	  else {
	  		downloadedFile = downloadFromServer(context);
	  	  }
	  	  if (downloadedFile != null) {
	  		 
	  		 
	  		 // Stored before installing so the path stays available even if the install never
	  		 // finishes.
	  		 preferences.put("wrapper-download-file", downloadedFile.getAbsolutePath());
	  		 
	  		 if (install) {
	  			WrapperActivity.getInstance().installFile(downloadedFile);
	  			
	  			if (cleanAfterDownload) {
	  				try { preferences.removeValue("jsonConfig"); } catch (Exception ignore) {};
	  				// With clean set, the stored jsonConfig and the first_run flag are removed
	  				// before the wait starts.
	  				try { context.getSharedPreferences("NEWTON_STATS", Context.MODE_PRIVATE).edit().remove("first_run").commit(); } catch (Exception ignore) {};
	  			}
	  			
	  			installPending = true;
	  			
	  			// A standard guarded wait: the loop re-checks installPending after each wakeup, so
	  			// a spurious wakeup cannot end it early.
	  			synchronized(instance) {
	  				while (installPending) {
	  					instance.wait();
	  				}
	  			}
	  		 }
	  	    return true;
	  	  }
	  	  return false;
      }
      catch (Exception e) {}
      }
      finally {
    	  // The finally block runs on every exit, including the early returns inside the try.
    	  if (!isBackground()) {
    		  Utils.cancelPopup();
    	  }
      }
      return false;
  	}
	
	/**
	 * Returns a file whose length reaches the expected total. It returns null when no cache file
	 * is available, when the server answers with an unexpected status, or when the stream ends
	 * short.
	 */
	File downloadFromUrl(Context context, String url) throws Exception {
		LinkedTreeMap m = new LinkedTreeMap();
		m.put("FileURL", url);
		
		WrapperEvents.getInstance().sendMapEvent("DownloadFile", m);
		
	    URL u = new URL(url);
	    String filename = getApkFileName();
  	    
	    // This first connection supplies only the content length and ETag of the whole file.
	    HttpURLConnection c = (HttpURLConnection) u.openConnection();
	    long binaryPreviousSize = 0;
	    long binaryUpdateAlreadyDownloadedSize = 0;
	    long binaryUpdateSize = c.getContentLength();
	    
	    long binaryUpdateIncomingSize = binaryUpdateSize;
	    boolean resumeDownload = false;
	    
	    String eTag = c.getHeaderField("ETag");
	    
	   
		// get existing file from cache
		File file = Utils.getDownloadFile(context, filename, binaryUpdateSize);
		if (file != null) {
			
			// Number of bytes already on disk, which is where a resume would start.
			binaryPreviousSize = file.length();
			
			OutputStream fos;
			// ETag and size remembered from the previous attempt; -1 and null mean nothing was
			// recorded.
			String lastUpdateTag = preferences.getString("lastBinaryUpdateEtag", null);
			int binaryPreviousSizeFromPreferences = preferences.getInt("lastBinaryUpdateSize", -1);
			
		    // getContentLength has already connected the first connection, and a Range header must
		    // be set before connecting, so a fresh connection is opened.
		    c.disconnect();
		    c = (HttpURLConnection) u.openConnection();
			
			// check if file is valid for resuming
			if (binaryPreviousSize > 0) {
				// The partial file is dropped when the stored ETag differs from the current one,
				// when the stored size differs from the reported size, or when nothing was stored
				// at all. In any of these cases the bytes on disk cannot be trusted to match.
				if (
					 (
						lastUpdateTag != null &&
						!lastUpdateTag.equals(eTag)
					 ) || (
						binaryPreviousSizeFromPreferences > 0 &&
						binaryPreviousSizeFromPreferences != binaryUpdateSize
					 ) || (
						binaryPreviousSizeFromPreferences <= 0 &&
						lastUpdateTag == null
					 )
					) {
					// With binaryPreviousSize at 0, no Range header is sent and the download
					// starts from scratch.
					file.delete();
					binaryPreviousSize = 0;
				}
				else if (binaryUpdateSize == binaryPreviousSize && binaryUpdateSize > 0) {
					// file exists, and server confirms it, no need for other download,
					// return immediately the file
					return file;
				}
				else {
					// it is safe to resume the download
				
					// send req header to resume download
					c.setRequestProperty("Range", "bytes=" + binaryPreviousSize + "-");
					
		
				}
			}
			
			/*
			 * store headers to check if next download can be resumed
			 */
			
			if (eTag != null) {
				// Saved now so that an interrupted download can be checked for resume on the next
				// attempt.
				preferences.put("lastBinaryUpdateEtag", eTag);
			}
			if (binaryUpdateSize > 0) {
				preferences.put("lastBinaryUpdateSize", binaryUpdateSize);
		    }
		    
		    c.setConnectTimeout(10000);
		    c.setReadTimeout(5000);
		    c.connect();
		    
		    // open urlconnection
		    int responseCode = c.getResponseCode();
		    // A 200 reply means the server ignored the Range header. Resetting binaryPreviousSize
		    // makes the write at 316 overwrite the file instead of appending.
		    if (responseCode == HttpURLConnection.HTTP_OK) {
		    	// can't resume, server returned 200
		    	resumeDownload = false;
		    	binaryPreviousSize = 0;
		    } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
		      	// ok to resume previous download
		    	resumeDownload = binaryPreviousSize > 0;
		    
		    } else if (responseCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
				try {
					// unless the request is out of range!
					// range is reported in Content-Range header (e.g. 555/555)
					String range = c.getHeaderField("Content-Range");
					// Content-Range gives the total after the slash; for example, 555 on the
					// server and 555 bytes on disk means the file is already complete.
					long fileLength = Long.parseLong(range.split("/")[1]);
					// if the server rightly complains because resume is out of range,
					// it is ok anyway
					if (fileLength == binaryPreviousSize) {
						return file;
					}
				}
				catch (Exception ignore) {}
		    
		    	// Reached when the header is missing or unparsable, or when the sizes differ.
		    	return null;
		    }
		    else {
		    	return null;
		    }
		    
	
		    
		    if (resumeDownload) {
		    	// On a 206 reply the content length counts only the remaining bytes, not the whole
		    	// file.
		    	binaryUpdateIncomingSize = c.getContentLength();
		    }
		    
		    
		    // For example, 400 bytes on disk plus 600 incoming gives a total of 1000.
		    binaryUpdateSize = binaryPreviousSize+binaryUpdateIncomingSize;
		    
		    InputStream is = c.getInputStream();
		    
			// Opens in append mode only when resuming; otherwise the file is truncated.
			fos = new FileOutputStream(file, resumeDownload);
	    	preferences.put("binaryUpdateTotalSize", binaryUpdateSize);
	    	
			byte[] buffer = new byte[5000];
			int bufferSize = 0;
			
			long startDownloadTimeMillis = System.currentTimeMillis();
			long downloadTimeMillis = 0;
			long downloadSpeed = 0;
			long binaryUpdateAlreadyDownloadedSpeedReference = 0;
			
			long previousPerc = 0;
			long updatePerc = 0;
			
			try {
				while (!stopDownload) {
					bufferSize = is.read(buffer);
				
					// end of stream
					if (bufferSize < 0) break;
				
					binaryUpdateAlreadyDownloadedSize += bufferSize;
					binaryUpdateAlreadyDownloadedSpeedReference += bufferSize;
				
					downloadTimeMillis = System.currentTimeMillis() - startDownloadTimeMillis;	
					if (downloadTimeMillis > 0) {
						// Bytes per second since this session started; for example, 100 bytes in
						// 200 ms gives 500.
						downloadSpeed = (binaryUpdateAlreadyDownloadedSpeedReference*1000)/downloadTimeMillis;
					}
					else {
						downloadSpeed = 0;
					}
				
					// Counts the bytes that were already on disk. With 400 previous and 100 new
					// out of 1000, this gives 50. Integer division means the UI and preferences
					// update only when the whole percent changes.
					updatePerc = ((binaryPreviousSize+binaryUpdateAlreadyDownloadedSize)*100)/binaryUpdateSize;
					if (previousPerc != updatePerc) {
						if (useWebview) {
							WrapperActivity.getInstance().updateProgress(updatePerc, binaryPreviousSize+binaryUpdateAlreadyDownloadedSize, binaryUpdateSize, downloadSpeed);
						}
					
						previousPerc = updatePerc;
						preferences.put("binaryUpdateDownloadedSize", binaryPreviousSize+binaryUpdateAlreadyDownloadedSize);
						preferences.put("binaryUpdateDownloadedPercentage", updatePerc);
					}
        		
					fos.write(buffer, 0, bufferSize);
				}
				fos.flush();
			} finally {
				fos.close();
				is.close();
			}
			
			
			
			// A short file, for example after stopDownload, is kept on disk for a later resume but
			// is not returned.
			if (file.length() < binaryUpdateSize) {
				return null;
			}
			else {
				return file;
			}
		}
		return null;
	}
	
	/**
	 * Requires a stored download token; without one, it returns null before any request is made.
	 */
	File downloadFromServer(Context context) throws Exception {
		  	 JSONObject jsonObject = new JSONObject();
		  	 
		  	 addBaseParams(jsonObject);
		  	 addRequestParams(jsonObject);
		  	 
		  	 addContextParams(context, jsonObject);
		  	 
		  	 String downloadToken = "";
		  	 try { downloadToken = preferences.getString("wrapper-download-token"); } catch (PreferenceNotFoundException e) { return null; }
		  	 
		  	 jsonObject.accumulate("wrapper-download-token", downloadToken);
		  	 
		  	 String msisdn = "";
		  	 try { msisdn = preferences.getString("buongiorno_wrap_proto_msisdn"); } catch (PreferenceNotFoundException ignore) {};
		  	 
		  	 // Execute Query
		  	 HttpResponse response =  request(msisdn, jsonObject, context);
		  	 
		  	 // Throws if the response has no entity or no Content-Type; execute catches this as a
		  	 // failure.
		  	 String contentType = response.getEntity().getContentType().getValue();
		  	 
		  	
		    // Only non-JSON application types count as the binary, so an application/json error
		    // body is rejected.
		    if (contentType.startsWith("application") && !contentType.contains("json")) {
		    	 // The file name includes the token, so each token gets its own file, separate
		    	 // from the name used by the URL path.
		    	 File file = Utils.getDownloadFile(context, context.getPackageName()+"."+downloadToken+".apk", response.getEntity().getContentLength());
		    	 if (file != null) {
			    	 if (file.exists()) {
			    		 // Removed first so that a stale or partial file is never mixed with the
			    		 // new body.
			    		 file.delete();
			    	 }
			    	 if (Utils.writeResponseToFile(response, file)) {
		  	    		 return file;
		  	    	 }
		    	 }
		    }
		    return null;
	}
	
	public static String getApkFileName() {
		return MainApplication.context.getPackageName()+".apk";
	}
	
	/**
	 * Returns null until a DownloadGame has been constructed.
	 */
	public static DownloadGame getInstance() {
		return instance;
	}
	

  }
