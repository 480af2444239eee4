/*
 * Turns each incoming FCM message into a system notification. onMessageReceived takes the message
 * value from the data payload, and showNotification shows it under a fixed title and icon, removed
 * when tapped.
 */
package testing.fcm;

import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = remoteMessage.getData().get("message");
        showNotification(message);
    }

    private void showNotification(String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentTitle("SMFF FCM")
                .setContentText(message)
                .setSmallIcon(R.mipmap.logga);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Using the fixed id 0 means each new message replaces the previous notification instead
        // of adding another.
        manager.notify(0, builder.build());
    }
}
