/*
 * Checks background notice scheduling under Robolectric with a synchronous WorkManager. A JSON
 * list of sources and a stored install source in the default preferences decide which entries
 * BckgNotifyWorker.sheduleAll enqueues as tagged work. The test reads the work states back by tag,
 * releases the pending entry's delay, and collects the NotificationService starts that the runs
 * made. It then passes the captured start intent through the service and reads the text of the
 * posted notification.
 */
package com.selrirex.browserdownloader.analytic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.selrirex.browserdownloader.Service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BckgNotifyWorkerTest {

    /**
     * Drains Robolectric's queue of started services, so each call returns only the texts started
     * since the last call; an empty queue gives an empty list.
     */
    private static List<String> startedTexts(Application app) {
        List<String> texts = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            texts.add(i.getStringExtra("notifyText"));
        }
        return texts;
    }

    @Test
    public void sourcesListSchedulesWorkAndARunShowsTheNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The synchronous executor runs work on the calling thread, so states and service starts
        // can be checked as soon as each call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The stored source is "Google" and the entry is "google", so the test expects case to be
        // ignored. "other" matches nothing, and "any" is forced, so it is scheduled whatever the
        // source. commit writes the values before sheduleAll reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sp_utm_source", "Google")
                .putString("RC_SOURCES_PUSH", "{\"sources\":["
                        + "{\"name\":\"google\",\"idSuf\":\"_g\",\"text\":\"Videos are waiting\",\"repeatInterval\":60},"
                        + "{\"name\":\"other\",\"idSuf\":\"_o\",\"text\":\"Not for you\"},"
                        + "{\"name\":\"any\",\"idSuf\":\"_f\",\"isForce\":true,\"text\":\"For all\",\"initalDelay\":0}]}")
                .commit();

        BckgNotifyWorker.sheduleAll(app);

        WorkManager workManager = WorkManager.getInstance(app);
        // Each tag is the fixed prefix plus the entry's idSuf; for example "_o" gives
        // periodicBckgWorkerRequest_o.
        assertTrue(workManager.getWorkInfosByTag("periodicBckgWorkerRequest_o").get().isEmpty());
        assertEquals(1, workManager.getWorkInfosByTag("periodicBckgWorkerRequest_f").get().size());
        List<WorkInfo> google = workManager.getWorkInfosByTag("periodicBckgWorkerRequest_g").get();
        assertEquals(WorkInfo.State.ENQUEUED, google.get(0).getState());

        // Scheduling again replaces the work instead of adding a second one.
        BckgNotifyWorker.sheduleAll(app);
        // Only enqueued entries are counted, so a replaced entry that is still listed in another
        // state does not fail the check.
        long enqueued = 0;
        for (WorkInfo info : workManager.getWorkInfosByTag("periodicBckgWorkerRequest_g").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) enqueued++;
        }
        assertEquals(1, enqueued);
        google = workManager.getWorkInfosByTag("periodicBckgWorkerRequest_g").get();
        java.util.UUID id = null;
        // Keeps the id of the live entry, which the test driver needs in order to release its
        // delay.
        for (WorkInfo info : google) if (info.getState() == WorkInfo.State.ENQUEUED) id = info.getId();

        // The entry without an initial delay has run already; the other runs once its delays are met.
        List<String> texts = startedTexts(app);
        assertTrue(texts.contains("For all"));
        assertFalse(texts.contains("Videos are waiting"));
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(id);
        // Peek leaves the intent in the queue, so startedTexts still sees it, and started keeps it
        // for the service run.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(List.of("Videos are waiting"), startedTexts(app));

        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 make the built service handle the captured intent as one ordinary
        // start.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(NotificationService.NOTI_ID);
        assertEquals("Videos are waiting", shadowOf(notification).getContentText().toString());
    }
}
