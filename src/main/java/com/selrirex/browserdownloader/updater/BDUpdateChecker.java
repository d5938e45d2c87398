/*
 * Checks on a background thread whether a newer build is published. It downloads a JSON file from
 * the update host, pulls the first versionCode out with a regular expression and compares it with
 * the version code built into this class. doInBackground stores the fetched and built-in versions
 * in fields, and onPostExecute hands them with the result to the delegate on the main thread. When
 * a proxy item with a user is given, its credentials are sent as a Basic Proxy-Authorization
 * header.
 */
package com.selrirex.browserdownloader.updater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.selrirex.browserdownloader.ProxyUtils.BDProxyItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BDUpdateChecker extends AsyncTask<String, Integer, Boolean> {

    /**
     * The host can be overridden by the bdu.host system property. The JSON and APK URLs are built
     * by plain concatenation, so the host must end with a slash.
     */
    public static final String BDU_HOST = System.getProperty("bdu.host", "https://updates.example/");
    public static final String BDU_APK_JSON_URL = BDU_HOST + "output.json";
    public static final String BDU_APK_FILENAME = "app-browseralldownload-minify.apk";
    public static final String BDU_APK_URL = BDU_HOST+BDU_APK_FILENAME;

    public interface OnUpdateCheckerResult {
        void onNeedUpdate(Boolean needUpdate, String currentVersion, String serverVersion);
    }

    private WeakReference<Context> context;
    private OnUpdateCheckerResult delegate;
    private BDProxyItem currentProxyItem = null;

    /**
     * Both stay "none" when the download is empty or no versionCode is found, and the delegate
     * then receives "none".
     */
    private String currentVersionString = "none";
    private String serverVersionString = "none";

    public BDUpdateChecker(Context context, BDProxyItem proxyItem, OnUpdateCheckerResult delegate) {
        this.delegate = delegate;
        this.context = new WeakReference<>(context);
        this.currentProxyItem = proxyItem;
    }

    /**
     * Shows a titled dialog whose two buttons both just close it. Needs a context able to host
     * dialogs and must be called on the main thread.
     */
    public static void showDebugMes(Context context, String mess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("New Version Downloaded");
        builder.setMessage(mess);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * Returns the body with each line followed by a newline. It returns an empty string when the
     * status is not 200 or an I/O error occurs, and the connection is disconnected in finally
     * either way.
     */
    private String getHTTPFileContent(String fileURL) {
        StringBuilder result = new StringBuilder();
        HttpURLConnection ucon = null;
        try {
            URL url = new URL(fileURL);
            ucon = (HttpURLConnection) url.openConnection();

            if (currentProxyItem != null) {
                // The header is sent only for a non-empty user; the credentials are user:pass
                // encoded in Base64 without line wrapping, using the default charset.
                if ((currentProxyItem.getProxyUser() != null) &&
                        (!currentProxyItem.getProxyUser().equals(""))) {
                    String proxyUserPassStr = currentProxyItem.getProxyUser()+":"+currentProxyItem.getProxyPass();
                    ucon.setRequestProperty("Proxy-Authorization", "Basic "+new String(Base64.encode(proxyUserPassStr.getBytes(), Base64.NO_WRAP)));
                }
            }


            if (ucon.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream is = new BufferedInputStream(ucon.getInputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String inputLine = "";
                while ((inputLine = br.readLine()) != null) {
                    result.append(inputLine);
                    result.append("\n");
                }
                is.close();
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (ucon != null) {
                ucon.disconnect();
            }
        }
        return result.toString();
    }

    @Override
    protected Boolean doInBackground(String... fileUrl) {
        Boolean result = false;

        String outputJson = getHTTPFileContent(BDU_APK_JSON_URL);
        if (!TextUtils.isEmpty(outputJson)) {
            // The pattern needs the digits to be followed directly by a comma. So
            // "versionCode":5077, matches, while a space after the colon, or a final field with no
            // comma, does not. A digit run beyond int range makes parseInt throw.
            String pattern = "\"versionCode\":([0-9]+),";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(outputJson);
            if (m.find( )) {
                // version code of this build
                int curVersionCode = 5076;
                int serverVersionCode = Integer.parseInt(m.group(1));
                currentVersionString = String.valueOf(curVersionCode);
                serverVersionString = m.group(1);
                // Strictly greater only: a server value of 5077 against 5076 returns true, and
                // 5076 returns false.
                if (serverVersionCode > curVersionCode) {
                    return true;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground; with a null delegate the result is
        // dropped.
        if (delegate != null) {
            delegate.onNeedUpdate(result,
                    currentVersionString,
                    serverVersionString);
        }
    }
}
