/*
 * Holds one process-wide ordered list of AlbumController entries behind static methods. Set, both
 * removes and clear destroy any BDWebView they drop before taking it out. Writers are synchronized
 * on the class, while get, indexOf, size and list read without locking.
 */
package com.selrirex.browserdownloader.Browser;

import com.selrirex.browserdownloader.View.BDWebView;

import java.util.LinkedList;
import java.util.List;

public class BrowserContainer {

    private static List<AlbumController> list = new LinkedList<>();

    public static AlbumController get(int index) {
        return list.get(index);
    }

    public synchronized static void set(AlbumController albumController, int index) {
        // An index at or past the end is ignored. Otherwise the old entry is destroyed if it is a
        // BDWebView, even when it is the same object as the new one.
        if (index < list.size()) {
            if (list.get(index) instanceof BDWebView) {
                ((BDWebView) list.get(index)).destroy();
            }

            list.set(index, albumController);
        }
    }

    public synchronized static void add(AlbumController controller) {
        list.add(controller);
    }

    public synchronized static void add(AlbumController controller, int index) {
        list.add(index, controller);
    }

    public synchronized static void remove(int index) {
        // An invalid index throws from get before anything is destroyed.
        if (list.get(index) instanceof BDWebView) {
            // Ensure the WebView is properly destroyed
            ((BDWebView) list.get(index)).destroy();
        }

        list.remove(index);
    }

    public synchronized static void remove(AlbumController controller) {
        // The controller is destroyed even if it is not in the list; only its first equal entry is
        // removed.
        if (controller instanceof BDWebView) {
            // Ensure the WebView is properly destroyed
            ((BDWebView) controller).destroy();
        }

        list.remove(controller);
    }

    public static int indexOf(AlbumController controller) {
        return list.indexOf(controller);
    }

    public static int size() {
        return list.size();
    }

    public synchronized static void clear() {
        for (AlbumController controller : list) {
            if (controller instanceof BDWebView) {
                ((BDWebView) controller).destroy();
            }
        }

        list.clear();
    }

    public static List<AlbumController> list() {
        // Returns the backing list itself, so changes made through it skip both destroy and
        // synchronization.
        return list;
    }

}
