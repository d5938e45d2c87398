/*
 * Bridges page JavaScript and the browser view. getInterceptJSCode builds a script whose BDJSI.*
 * calls expect this class to be exposed to the page under that name. Every path ends in
 * notifyVideoURLFound, which hands the URL and content type to BDWebView.interceptedURL on the
 * view's thread. Sources are og:video meta tags, HTML5 video elements once they start playing, and
 * page markup searched with regular expressions.
 */
package com.selrirex.browserdownloader.Browser;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.formats.AudioVideoFormat;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.formats.Format;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.parser.DefaultParser;
import com.selrirex.browserdownloader.View.BDWebView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BDJavaScriptInterface {

  private Context context;
  private BDWebView webView;

  public BDJavaScriptInterface(BDWebView w) {
    this.webView = w;
    this.context = w.getContext();
  }

  private static final String TAG = "BDJSI";
  @JavascriptInterface
  public void notifyVideoURLFound(final String vUrl, String contentType) {
    Log.d(TAG, "notifyVideoURLFound");
    // Null or blank URLs are dropped; a null content type becomes "".
    if (vUrl == null) return;
    if (vUrl.trim().equals("")) return;
    final String type = contentType==null ? "" : contentType;
    // JavascriptInterface methods run off the UI thread, so the WebView call is posted to the
    // view's thread.
    webView.post(new Runnable() {
      @Override
      public void run() {
        webView.interceptedURL(vUrl,type, true);
      }
    });
  }

  @JavascriptInterface
  public void savePageSource(String ps) {
    // Writes to one fixed file in Downloads and overwrites it on each call.
    File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "test_html.txt");
    try(BufferedWriter bwr = new BufferedWriter(new FileWriter(f, false))){
      bwr.write(ps);
      bwr.flush();
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public void processPageSource_XH(String ps) {
    // pick the "mp4":[...] array out of the page source and parse it as JSON
    Pattern p = Pattern.compile("(\"mp4\":\\[.+?\\])");
    Matcher m = p.matcher(ps);
    if (m.find()) {
      // The match is a bare key and array, for example "mp4":[{"url":"..."}]; braces turn it into
      // a parseable object.
      String jsonString = "{"+m.group(1)+"}";
      JSONObject j = JSON.parseObject(jsonString);
      if (j.containsKey("mp4")) {
        JSONArray qs = j.getJSONArray("mp4");
        for (int i=0;i<qs.size();i++) {
          JSONObject quality = qs.getJSONObject(i);
          if (quality.containsKey("url")) {
            String videoURL = quality.getString("url");
            // Only URLs containing an http: or https: scheme are reported, each as video/mp4.
            if (videoURL.contains("http:") || videoURL.contains("https:"))
              notifyVideoURLFound(videoURL,"video/mp4");
          }
        }
      }
    }
  }

  @JavascriptInterface
  public void processPageSource(String ps) {
    // The lazy group ends at the first "});" after the assignment, so the match is the shortest
    // candidate object.
    Pattern p = Pattern.compile("ytInitialPlayerConfig\\s+=\\s+(\\{.+?\\});");
    Matcher m = p.matcher(ps);
    if (m.find()) {
      try {
        JSONObject j = JSON.parseObject(m.group(1));
        List<Format> formats = new DefaultParser().parseFormats(j);
        for (int i=0;i<formats.size();i++){
          // Audio-only and other format classes are skipped.
          if (formats.get(i) instanceof AudioVideoFormat) {
            AudioVideoFormat format = (AudioVideoFormat)formats.get(i);
            notifyVideoURLFound(format.url(), format.mimeType());
          }
        }
      }catch (Exception e){
        e.printStackTrace();
      }
    }
  }

  public static String getInterceptJSCode() {
    // The whole script is built as one string, and each fragment must end statements itself.
    String js = "bdjsi_javascript:";
    js += "function _bdjsi_getMeta(metaName) {";
    js += "const metas = document.getElementsByTagName('meta');";
    js += "for (let i = 0; i < metas.length; i++) {";
      js += " if ((metas[i].getAttribute('name') === metaName) || (metas[i].getAttribute('property') === metaName)) {";
        js += "return metas[i].getAttribute('content');";
      js += "}";
    js += "}";
    js += "  return '';";
  js += "}";
    js += "function _bdjsi_html5_video_startplaying(e) {";

    // Called with the playing event, it reports each child source of the element that has both src
    // and type.
    js += "var _bdjsi_sources = e.srcElement.children;";
    js += "for(var j = 0; j < _bdjsi_sources.length; j++) {";
    js += "var _bdjs_s = _bdjsi_sources.item(j);";
    js += "if ((_bdjs_s.src != null) && (_bdjs_s.type != null)) {";
    js += "BDJSI.notifyVideoURLFound(_bdjs_s.src, _bdjs_s.type);";
    js += "}";
    js += "}";
    js += "}";

    // og:video and video tag
    js += "function _bdjsi_init() {";

    // xhamster
    js += "if (window.location.href.indexOf(\"xhamster\") > -1) {";
    js += "var ps = document.documentElement.outerHTML;";
    js += "BDJSI.processPageSource_XH(ps);";
    js += "}";

    // The og:video URL is reported with the og:video:type value, or '' when that meta tag is
    // absent.
    js += "var ct = _bdjsi_getMeta('og:video:type');";
    js += "var vurl_ov = _bdjsi_getMeta('og:video');";
    js += "if (vurl_ov != '') {";
      js += "BDJSI.notifyVideoURLFound(vurl_ov, ct);";
    js += "}";

    js += "var videoTags = document.getElementsByTagName('video');";
    js += "for(var i = 0; i < videoTags.length; i++) {";
    // Only video elements present when _bdjsi_init runs get the listener.
    js += "videoTags.item(i).addEventListener('playing', _bdjsi_html5_video_startplaying);";
    js += "}";

    js += "}";

    // The script runs the initialisation immediately when it is evaluated.
    js += "_bdjsi_init();";
    return js;
  }

}
