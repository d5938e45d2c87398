package com.selrirex.browserdownloader;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * The app's process start. No startup provider is declared for WorkManager, so it is initialized
 * here, once a process, before BckgNotifyWorker schedules its work.
 */
public class BDApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Initializing WorkManager a second time throws, so it is initialized only when it is not.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
    }
}
