package com.selrirex.browserdownloader.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.selrirex.browserdownloader.Unit.BrowserUnit;

/**
 * An activity of the app, shown in the language chosen in settings, its title included.
 */
public class BDBaseActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before anything reads a resource, so every string, the title
        // included, comes in the chosen language.
        super.attachBaseContext(BrowserUnit.languageContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system loads the manifest label in its own language, so it is read again here.
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
            // An activity without its own label (labelRes 0) takes the application's label.
            setTitle(info.labelRes != 0 ? info.labelRes : info.applicationInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
