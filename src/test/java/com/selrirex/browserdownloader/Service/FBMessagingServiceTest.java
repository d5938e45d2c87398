/*
 * Checks how FBMessagingService turns an incoming messaging intent into a notification. A
 * data-only message posts nothing under notification id 0. A message with a notification title and
 * body posts a notification at id 0, and tapping it opens SplashActivity with the message's promo
 * extra.
 */
package com.selrirex.browserdownloader.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.selrirex.browserdownloader.Activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FBMessagingServiceTest {

    @Test
    public void aMessageBecomesANotificationThatOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent dataOnly = new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("from", "sender").putExtra("promo", "x");
        // Each buildService call makes a new service instance, and startCommand (flags 0, start id
        // 1) hands it the intent.
        Robolectric.buildService(FBMessagingService.class, dataOnly).create().startCommand(0, 1);
        // Id 0 is where the second message's notification is expected, so null here shows that the
        // data-only message, with no notification.* extras, posted nothing.
        assertNull(shadowOf(nm).getNotification(0));

        // The notification.title and notification.body extras supply the notification's text,
        // while promo is an ordinary data key expected to reach the tap intent.
        Intent message = new Intent(FirebaseMessagingService.MESSAGING_EVENT)
                .putExtra("from", "sender")
                .putExtra("notification.title", "New videos")
                .putExtra("notification.body", "Have a look")
                .putExtra("promo", "spring");
        Robolectric.buildService(FBMessagingService.class, message).create().startCommand(0, 2);

        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("New videos", shadowOf(notification).getContentTitle().toString());
        assertEquals("Have a look", shadowOf(notification).getContentText().toString());
        // getSavedIntent returns the intent wrapped by the notification's PendingIntent, so its
        // target activity and extras can be checked.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("spring", opens.getStringExtra("promo"));
    }
}
