// Stand-in for the Pushwoosh Firebase helper (com.pushwoosh.firebase), which no registry here serves: only what this app calls.
package com.pushwoosh.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushwooshFcmHelper {
    private static final String CHANNEL_ID = "pushwoosh";

    /** A Pushwoosh push carries "pw_msg" = "1" in its data. */
    public static boolean isPushwooshMessage(RemoteMessage remoteMessage) {
        return "1".equals(remoteMessage.getData().get("pw_msg"));
    }

    /** Shows the push as a notification: title from data "header" (else the app label), text from data "title". */
    public static void onMessageReceived(Context context, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        CharSequence appLabel = context.getApplicationInfo().loadLabel(context.getPackageManager());
        String header = data.get("header");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appLabel, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(header != null ? header : appLabel)
                .setContentText(data.get("title"))
                .setAutoCancel(true);
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
