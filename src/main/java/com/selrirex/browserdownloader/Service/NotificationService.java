/*
 * Keeps a foreground service alive with a single low-importance notification whose text comes from
 * the notifyText extra of each start intent. Every start rebuilds the notification, makes sure its
 * channel exists on Android O and later, and reposts it under id 1 through startForeground, so the
 * text is updated in place. Destroying the service removes the notification.
 */
package com.selrirex.browserdownloader.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.R;

public class NotificationService extends Service {
  public static final int NOTI_ID = 1;
  private final String NOTIFICATION_CHANNEL_ID = "bp_notifychanel_2";
  private String NOTIFICATION_CHANNEL_NAME = "BrowserProxy";

  public NotificationService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The text stays empty when the intent is null, as on a sticky restart, or when it lacks the
    // notifyText extra.
    String notiText = "";
    if( null != intent )
    {
      if( intent.hasExtra("notifyText") )
        notiText = intent.getStringExtra("notifyText");
    }

    updateNotification(notiText);

    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Passing true also removes the foreground notification.
    this.stopForeground(true);
    super.onDestroy();
  }

  private NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, int importance) {
    NotificationCompat.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      prepareChannel(context, channelId, importance);
      builder = new NotificationCompat.Builder(context, channelId);
    } else {
      // Before O there are no channels, so the builder takes no id.
      builder = new NotificationCompat.Builder(context);
    }

    return builder;
  }

  private void prepareChannel(Context context, String id, int importance) {
    final String appName = context.getString(R.string.app_name);
    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // The channel is created only once; after that its importance and name stay as first set, even
    // if a later call passes a different importance.
    if(notificationManager != null && notificationManager.getNotificationChannel(id) == null) {
      NotificationChannel notificationChannel = new NotificationChannel(id, appName, importance);
      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

  private void updateNotification(String notificationText){
    // The title is the app name, read fresh on each update.
    NOTIFICATION_CHANNEL_NAME = getString(R.string.app_name);

    Intent intent = new Intent(this, BrowserActivity.class);
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    // Adds BrowserActivity's declared parent activities beneath it, so pressing back from the
    // opened screen walks that stack.
    stackBuilder.addNextIntentWithParentStack(intent);

    PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder = getNotificationBuilder(this, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
    builder.setContentIntent(pIntent);
    builder.setAutoCancel( true )
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(NOTIFICATION_CHANNEL_NAME)
        .setContentText(notificationText);

    Notification notification = builder.build();

    NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );

    // startForeground and notify use the same id, so repeated starts replace one notification
    // rather than adding more.
    startForeground(NOTI_ID, notification);
    notificationManager.notify(NOTI_ID, notification);
  }
}
