/*
 * Posts one low-importance notification telling the user their vehicle is being tracked, creating
 * its channel first where the platform needs one.
 */
package mobile.techglobal.trackpro.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import mobile.techglobal.trackpro.R;
import mobile.techglobal.trackpro.StartActivity;

public class NotificationUtils {
    private static final String CHANNEL_ID = "trackpro";

    /**
     * Shows the app's notification, which opens the app when tapped.
     */
    public static void displayNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android 8; creating one again with the same id does not add a
            // second.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping starts StartActivity; the immutable flag is required on newer Android versions.
        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, StartActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Fixed id 1, so each call replaces the earlier notification rather than stacking.
        manager.notify(1, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Đang theo dõi xe của bạn")
                .setContentIntent(intent)
                .build());
    }
}
