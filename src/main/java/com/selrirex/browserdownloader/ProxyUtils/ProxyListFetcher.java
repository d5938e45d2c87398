/*
 * Builds the list of proxy entries off the main thread and hands it to a listener on the main
 * thread. doInBackground first tries a JSON string given through setFbProxyList; if that is empty
 * or fails, it downloads text from the URL in params[0]. Both paths end in parseProxies, which
 * turns comma-separated lines into BDProxyItem objects behind a leading no-proxy entry. setContext
 * must be called before execute, because each item's constructor reads resources from it.
 */
package com.selrirex.browserdownloader.ProxyUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProxyListFetcher extends AsyncTask <String, Integer, ArrayList<BDProxyItem>>{

	private static final String		TAG = FBEmptyProxiesList.class.getSimpleName();
	
	private final String			PROXY_ITEM_DELIMETER = "\n";
	private final String			PROXY_ITEM_DELIMETER_W = "\r\n";			
	private final String			PROXY_FIELD_DELIMETER = ",";
	
	
	protected class FBEmptyProxiesList extends Exception { } 
	
	private ProxyListFetcherResponse delegate = null;
	
	private Context context;
	private String fbProxyList = "";
	
	@Override
	protected ArrayList<BDProxyItem> doInBackground(String... params) {

		Log.d(TAG, "ProxyListFetcher.doInBackground");
		
		// Any exception from the JSON path, including an empty list, is only logged, and control
		// falls through to the download.
		if (!(TextUtils.isEmpty(fbProxyList))) {
			try {
				return parseFBProxyList(fbProxyList);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		
		ArrayList<BDProxyItem> result = null;
		
		InputStream 		inputStream = null;
		HttpURLConnection	urlConnection = null;
		
		try {

			URL url = new URL(params[0]); 
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
            
			
			// A non-200 status returns null, so onPostExecute never calls the listener.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	return null;
			}
			
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
 
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = in.readLine()) != null) {
    		    // readLine strips line endings, so lines are rejoined with \n, the delimiter
    		    // parseProxies splits on; trim then drops the last one.
    		    sb.append(line + "\n");
            }

            result = parseProxies(sb.toString().trim());
			
		} 
		catch (Exception e) {
			// Every failure here, including a null context during parsing, ends as a null result.
			e.printStackTrace();
			result = null;
		}
		finally {
			
			if (inputStream != null)
		    	   try {
		    		   inputStream.close();
		    	   } catch (IOException e) {
				   }
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return result;
	}
	
	/**
	 * Runs on the main thread; a null result or a missing listener is dropped without notice.
	 */
	@Override
	protected void	onPostExecute(ArrayList<BDProxyItem> result) {
		if ((result != null) && (delegate != null)) {
			delegate.onFetchProxies(result);
		}
	}
	
	
	private ArrayList<BDProxyItem> parseProxies(String str) {

		// Curly closing quotes become plain double quotes before the text is split.
		str = str.replace("\u201d", "\"");

		ArrayList<BDProxyItem> resultList 	= new ArrayList<>();

		String proxyHost = "";
		int proxyPort = 0;
		String proxyUser = "";
		String proxyPass = "";
		String countryCode = "0";
		String countryName = "";
		int proxyChance = 100;
		boolean isFreeProxy = true;
		
		// first entry is the "no proxy" option
		resultList.add(new BDProxyItem(this.context, proxyHost, proxyPort, proxyUser, proxyPass, countryCode, countryName, proxyChance));
		
		String[] items = str.split(PROXY_ITEM_DELIMETER);
		String[] fields;
		
		if (items.length == 1) {
			items = str.split(PROXY_ITEM_DELIMETER_W);
		}

		
		for (String item: items) {
			
			// Each line is host,port,user,pass,countryCode,countryName[,chance[,free]]; a line with
			// fewer than six fields is skipped.
			fields = item.trim().split(PROXY_FIELD_DELIMETER);
			if (fields.length < 6) continue;
			
			proxyHost = fields[0].trim();

			try {
				proxyPort = Integer.parseInt(fields[1].trim());
			} catch (Exception e) {
				e.printStackTrace();
				// An unparsable port falls back to 8765 instead of skipping the line.
				proxyPort = 8765;
			}
			
			proxyUser = fields[2].trim();
			proxyPass = fields[3].trim();
			
			countryCode = fields[4].trim();
			countryName = fields[5].trim();
			
			// Example: h,8080,u,p,DE,Germany,30,0 gives chance 30 and a non-free item; a line
			// without a seventh or eighth field gets chance 100 and is free.
			if (fields.length > 6) {
				try {
					proxyChance = Integer.parseInt(fields[6].trim());					
				} catch (Exception e) {
					e.printStackTrace();
					proxyChance = 100;
				}				
			}
			else {
				proxyChance = 100;
			}

			if (fields.length > 7) {
				try {
					// A positive value means free, zero or negative means not free, and an
					// unparsable value means free.
					int free = Integer.parseInt(fields[7].trim());
					if (free > 0) {
						isFreeProxy = true;
					} else {
						isFreeProxy = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					isFreeProxy = true;
				}
			}
			else {
				isFreeProxy = true;
			}
			
			BDProxyItem proxyItem = new BDProxyItem(this.context, proxyHost, proxyPort, proxyUser, proxyPass, countryCode, countryName, proxyChance);
			// This overrides the constructor's empty-host rule, so the CSV flag decides even for a
			// line with a blank host.
			proxyItem.setFree(isFreeProxy);
			resultList.add(proxyItem);
		}
		
		return resultList;
	}
	
	
	/**
	 * Expects an object whose list array holds one CSV line per string. A missing list throws
	 * JSONException and an empty one throws FBEmptyProxiesList; doInBackground catches both.
	 */
	private ArrayList<BDProxyItem> parseFBProxyList(String line) throws FBEmptyProxiesList, JSONException {

		StringBuilder sb = new StringBuilder();
		
		JSONObject jsonObject = new JSONObject(line);
		JSONArray jsonArray = jsonObject.getJSONArray("list");
		
		for (int i = 0; i < jsonArray.length(); i++) {
			sb.append(jsonArray.getString(i) + PROXY_ITEM_DELIMETER);
		}
		
		String proxyLines = sb.toString().trim();
		
		if  (TextUtils.isEmpty(proxyLines))
			throw new FBEmptyProxiesList();
		
		
		return parseProxies(proxyLines);
	}
	
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setFbProxyList(String fbProxyList) {
		this.fbProxyList = fbProxyList;
	}
		
    public void setOnFetchProxies(ProxyListFetcherResponse listener) {
    	this.delegate = listener;
    }	
	
}
