/*
 * Downloads a home page whose link comes from RemoteConfigUnit and caches its HTML in app-private
 * files named by the MD5 of that link plus .html. loadHP serves the cached file if there is one;
 * otherwise it downloads and caches the page, then hands the text to a listener from a worker
 * thread, using an empty HTML document when nothing was loaded. prepareHP downloads in the
 * background and overwrites the cache whenever text comes back, so a later loadHP gets the newer
 * copy. A proxy item set beforehand only adds a Proxy-Authorization header to the request.
 */
package com.selrirex.browserdownloader.Browser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.selrirex.browserdownloader.CryptUtils;
import com.selrirex.browserdownloader.ProxyUtils.BDProxyItem;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HomePageFetcher {
	private static final String TAG = "HomePageFetcher";
	private static final String EMPTY_HTML = "<html><body></body></html>";

	/**
	 * Trimmed link; when empty, internalLoadHp returns an empty string at once.
	 */
	private String hpURL = "";
	private BDProxyItem currentProxyItem = null;

	public void prepareHP(Context context) {
		// Each call starts its own thread and returns at once. An empty result, from a failure or
		// a non-200 status, leaves any existing cache untouched.
		Thread thread = new Thread() {
			@Override
			public void run() {
				String hash = getCurrentHash();
				String remotePage = getHTTPFileContent(hpURL);
				if (!remotePage.equals("")) {
					saveHomePageToCache(context, hash, remotePage);
				}
			}
		};

		thread.start();
	}

	public HomePageFetcher(Context context) {
		hpURL = RemoteConfigUnit.getCurrentHPLink(context);
		hpURL = hpURL.trim();
	}
	
	private String getHTTPFileContent(String sourceURL) {
		// Lines are joined without separators, since readLine drops them. A non-200 status or an
		// IOException yields an empty string, which callers treat as failure.
		StringBuilder buf = new StringBuilder();
		
        HttpURLConnection connection = null;
        try {        	
            URL url = new URL(sourceURL);
            connection = (HttpURLConnection) url.openConnection();
            // Basic credentials are user:pass in Base64 without line wrapping; for example, user a
            // and pass b give the header value Basic YTpi.
            if (currentProxyItem != null && currentProxyItem.getProxyUser() != null && !currentProxyItem.getProxyUser().equals("")) {
            	String authString = currentProxyItem.getProxyUser() + ":" + currentProxyItem.getProxyPass();
            	String encodedAuthString = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedAuthString);
            }
            
            // The same fixed mobile browser user agent is sent with every request.
            String userAgent = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.6045.163 Mobile Safari/537.36";
            connection.setRequestProperty("User-Agent", userAgent);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String line = reader.readLine();
                while (line != null) {
                	buf.append(line);
                	line = reader.readLine();
                }                

                input.close();
            }
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }        
        
		return buf.toString();
	}
	
	private String getCacheFileContent(Context context, String hash) {
		// Joins the lines of hash.html without separators; a missing or unreadable file yields an
		// empty string.
		String filename = hash + ".html";
		StringBuilder buf = new StringBuilder();

		try {            
            FileInputStream file = context.openFileInput(filename);
    		BufferedReader reader = new BufferedReader(new InputStreamReader(file));
    		String line = reader.readLine();
    		while (line != null) {
    			buf.append(line);
    			line = reader.readLine();
    		}
            reader.close();
        } catch (IOException e) {
        	e.printStackTrace();
        	return "";
        }
        
        return buf.toString();
	}
	
	private boolean isCacheExists(Context context, String hash) {
		// An empty hash never counts as cached.
		if (hash.equals("")) {
			return false;
		}
		
		String filename = hash + ".html";
        File file = new File(context.getFilesDir(), filename);
        return file.exists();
	}
	
	private void saveHomePageToCache(Context context, String hash, String content) {
		String filename = hash + ".html";
		
		try {
			// MODE_PRIVATE replaces any previous file. The text is written in the platform default
			// charset, and failures are only printed.
			FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(content.getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
	    }
	}
	
	protected String getCurrentHash() {
		// Tied to the trimmed link, so a changed remote link reads and writes a different cache
		// file.
		return CryptUtils.md5(hpURL);
	}

	protected String internalLoadHp(Context context) {
		// An existing cache file is returned without any freshness check; only a cache miss
		// downloads, and only non-empty text is saved. This performs file and network I/O, so call
		// it off the UI thread.
		if (hpURL.equals("")) {
			return "";
		}

		String hash = getCurrentHash();
		String content = "";
		if (!isCacheExists(context, hash)) {
			content = getHTTPFileContent(hpURL);
			if (!content.equals("")) {
				saveHomePageToCache(context, hash, content);
			}
	    } else {
	    	content = getCacheFileContent(context, hash);
	    }
		
		return content;
	}
	
	public interface HomePageFetcherListener {

		void onLoaded(String content);
	}

	public void loadHP(final Context context, final HomePageFetcherListener delegate) {
		// A null listener means nothing runs. onLoaded is called on the worker thread, not the UI
		// thread.
		if (delegate != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String content = internalLoadHp(context);
					if (TextUtils.isEmpty(content)) {
						content = EMPTY_HTML;
					}
					delegate.onLoaded(content);
				}
			}).start();
		}
	}

	public void setCurrentProxyItem(BDProxyItem currentProxyItem) {
		this.currentProxyItem = currentProxyItem;
	}

}
