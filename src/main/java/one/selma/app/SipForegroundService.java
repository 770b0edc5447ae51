/*
 * Runs a started (not bound) service that puts itself in the foreground with an ongoing,
 * low-priority "Ready for incoming calls" notification, which keeps the app process running. On
 * API 26 and above, `onCreate` registers two channels. One is a low-importance channel for this
 * service notification. The other is a high-importance, vibrating channel whose id is public so
 * other classes can post call notifications to it. Tapping the service notification opens
 * `MainActivity`.
 */
package one.selma.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground Service — держит SIP-соединение активным для входящих звонков.
 */
public class SipForegroundService extends Service {

    private static final String CHANNEL_SIP = "sip_service";
    /**
     * Public so other classes can post incoming-call notifications to this channel.
     */
    public static final String CHANNEL_CALLS = "incoming_calls";

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before `startForeground` posts a notification on `CHANNEL_SIP`,
        // which is why they are created here, before any start command.
        createNotificationChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildSipNotification();
        // Each start command re-posts under the same id 1001, so repeated starts update one
        // notification rather than adding more. `START_STICKY` asks the system to recreate the
        // service after it is killed; the intent is not read, so a null redelivered intent is
        // harmless.
        startForeground(1001, notification);
        return START_STICKY;
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);

            // Канал для service notification (низкий приоритет)
            NotificationChannel sipChannel = new NotificationChannel(
                    CHANNEL_SIP, "SIP Connection", NotificationManager.IMPORTANCE_LOW);
            sipChannel.setDescription("Keeps SIP registration active for incoming calls");
            sipChannel.setShowBadge(false);
            nm.createNotificationChannel(sipChannel);

            // Канал для входящих звонков (высокий приоритет + вибрация)
            NotificationChannel callChannel = new NotificationChannel(
                    CHANNEL_CALLS, "Incoming Calls", NotificationManager.IMPORTANCE_HIGH);
            callChannel.setDescription("Incoming call notifications with ringtone");
            callChannel.enableVibration(true);
            // Pattern read as off/on pairs in ms: start at once, then three 500 ms pulses
            // separated by 300 ms pauses.
            callChannel.setVibrationPattern(new long[]{0, 500, 300, 500, 300, 500});
            callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(callChannel);
        }
    }

    private Notification buildSipNotification() {
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // `FLAG_CLEAR_TOP` with `NEW_TASK` brings an existing `MainActivity` forward instead of
        // stacking a new one; `FLAG_IMMUTABLE` keeps the wrapped intent from being altered.
        PendingIntent pi = PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_SIP)
                .setContentTitle("Selma")
                .setContentText("Ready for incoming calls")
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs through
        // `startService`-style starts.
        return null;
    }
}
