/*
 * Receives Firebase Cloud Messaging pushes and turns each notification payload into a local
 * notification that opens SplashActivity. The message's data pairs are copied into that activity's
 * intent extras. Token refreshes are logged and handed to sendRegistrationToServer.
 */
package com.selrirex.browserdownloader.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.selrirex.browserdownloader.Activity.SplashActivity;
import com.selrirex.browserdownloader.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FBMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FBMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message){
        Log.d(TAG, "From: " + message.getFrom());

        // Only messages carrying a notification part are shown; data-only messages are just logged
        // by sender.
        if(message.getNotification()!=null){
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());

            sendNotification(message.getNotification().getTitle(), message.getNotification().getBody(), message.getData());
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token){
    }

    private void scheduleJob(){
        Log.d(TAG, "scheduleJob");
    }

    private void handleNow(){
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(String messageTitle, String messageBody, Map<String, String> msgData){
        Intent intent = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the task, the activities above it are cleared when the
        // notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if( msgData != null ) {
            for ( String key: msgData.keySet()) {
                String val = msgData.get(key);
                Log.d(TAG, "Key: " + key + " Value: "+val );
                // Each data pair becomes a string extra under the same key.
                intent.putExtra(key, val);
            }
        }

        // FLAG_IMMUTABLE exists from API 23, so older devices get only UPDATE_CURRENT.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        // Request code 0 and the same target make every message reuse one PendingIntent;
        // UPDATE_CURRENT replaces its extras with the newest data.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        String channelId = getString(R.string.fcm_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Channels are required from Android O; creating one with an id that already exists
            // does not duplicate it.
            NotificationChannel channel = new NotificationChannel( channelId, getString(R.string.app_name) + " notify channel", NotificationManager.IMPORTANCE_DEFAULT );
            notificationManager.createNotificationChannel( channel );
        }

        // The fixed id 0 means each new message replaces the notification shown before it.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
