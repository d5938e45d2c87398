/*
 * Forwards long presses to the web view, except right after a double tap. The double tap clears
 * the flag, and the next onShowPress sets it again.
 */
package com.selrirex.browserdownloader.Browser;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.selrirex.browserdownloader.View.BDWebView;

public class BDGestureListener extends GestureDetector.SimpleOnGestureListener {
  private BDWebView webView;
  private boolean longPress = true;

  public BDGestureListener(BDWebView webView) {
    this.webView = webView;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    if (longPress) webView.onLongPress();
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e) {
    // Returning false leaves the double-tap event unconsumed for other handlers.
    longPress = false;
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
    longPress = true;
  }
}
