/*
 * Makes the playback notification's channel and a builder on it.
 */
package app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class ForegroundServiceStarter {
    public static final String CHANNEL_ID = "playback";

    private ForegroundServiceStarter() {
    }

    public static Notification.Builder createNotificationBuilder(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "\u540e\u53f0\u64ad\u653e", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
