/*
 * Handles incoming push messages: a data message whose type is "incoming_call" starts the ringtone
 * at once and presents the call, and any other message goes to the Capacitor plugin's handler. The
 * caller name comes from the data field "caller", else the notification title, else "Selma". It
 * first tries Telecom on Android 8+, needing a registered and enabled phone account, which leads
 * to SelmaConnectionService and SelmaConnection showing the UI. If that step returns false, it
 * posts its own full-screen notification and starts IncomingCallActivity directly.
 */
package one.selma.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Extends Capacitor's MessagingService instead of FirebaseMessagingService, so messages
 * that are not incoming calls still go through the plugin's onMessageReceived.
 */
public class SelmaMessagingService extends MessagingService {

    private static final String TAG = "SelmaMessaging";
    /**
     * A different channel id from SelmaConnection's, so each path has its own channel settings.
     */
    private static final String CHANNEL_INCOMING_CALL = "selma_incoming_call_v3";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A missing type gives null, which the constant-first equals below treats as not a call.
        String type = data.get("type");

        if ("incoming_call".equals(type)) {
            Log.d(TAG, "Incoming call push — ringtone + full-screen activity");
            // Сами запускаем мелодию сразу.
            String ringtone = data.get("ringtone");
            String ringtoneUrl = data.get("ringtone_url");
            // Started before either path, so ringing begins even when the Telecom attempt then
            // fails and the legacy path takes over.
            SelmaRingtone.start(getApplicationContext(), ringtone, ringtoneUrl);
            showIncomingCall(message);
            return;
        }

        super.onMessageReceived(message);
    }

    /**
     * Пытаемся доставить incoming call через TelecomManager (Android 8+).
     * Если не вышло — fallback на notification + прямой Activity start.
     */
    private void showIncomingCall(RemoteMessage message) {
        String caller = message.getData().get("caller");
        // An empty caller string is treated like a missing one, e.g. "" becomes the notification
        // title or "Selma".
        if (caller == null || caller.isEmpty()) {
            RemoteMessage.Notification n = message.getNotification();
            caller = (n != null && n.getTitle() != null) ? n.getTitle() : "Selma";
        }

        // Telecom path: создаём Connection + показываем incoming-call UI
        if (tryTelecomIncomingCall(caller, message.getData().get("caller_id"))) {
            // Успех — дальше incoming-call UI показывает SelmaConnection.
            return;
        }

        // Fallback: классический путь с notification + Activity
        showIncomingCallLegacy(caller, message);
    }

    /**
     * Android 8+ : addNewIncomingCall через self-managed PhoneAccount.
     */
    private boolean tryTelecomIncomingCall(String caller, String callerId) {
        // Self-managed phone accounts need Android 8 (API 26), so older versions go straight to
        // the legacy path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;

        try {
            TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
            if (tm == null) return false;

            // Registers the account if needed and returns its handle, or null when Telecom is
            // missing or registration throws.
            PhoneAccountHandle handle = MainActivity.registerSelmaPhoneAccount(getApplicationContext());
            if (handle == null) {
                Log.w(TAG, "Telecom: PhoneAccount handle null, fallback");
                return false;
            }

            PhoneAccount pa = tm.getPhoneAccount(handle);
            // The call is only handed to Telecom when the account exists and is enabled; otherwise
            // the legacy path runs.
            if (pa == null || !pa.isEnabled()) {
                Log.w(TAG, "Telecom: PhoneAccount not enabled, fallback");
                return false;
            }

            Bundle extras = new Bundle();
            // These keys are the ones onCreateIncomingConnection reads, so both sides must use the
            // same names.
            extras.putString("caller_name", caller);
            if (callerId != null) extras.putString("caller_id", callerId);

            // Outer extras bundle — передаётся в onCreateIncomingConnection сервиса
            Bundle outerExtras = new Bundle();
            // With caller id "42" the address is tel:42; with no id the literal "selma" is used.
            outerExtras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts("tel", callerId != null ? callerId : "selma", null));
            outerExtras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras);

            // Returning true only means the request reached Telecom; if the system later fails to
            // create the call, SelmaConnectionService.onCreateIncomingConnectionFailed runs
            // instead of this fallback.
            tm.addNewIncomingCall(handle, outerExtras);
            Log.d(TAG, "Telecom: addNewIncomingCall delivered to system");
            return true;
        } catch (SecurityException se) {
            Log.w(TAG, "Telecom: SecurityException — " + se.getMessage());
            return false;
        } catch (Exception e) {
            Log.w(TAG, "Telecom: failed — " + e.getMessage());
            return false;
        }
    }

    private void showIncomingCallLegacy(String caller, RemoteMessage message) {
        ensureIncomingCallChannel();

        Intent activityIntent = new Intent(this, IncomingCallActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra("caller", caller);
        activityIntent.putExtra("caller_id", message.getData().get("caller_id"));

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every legacy call,
        // updating its extras to the latest caller.
        PendingIntent fullScreen = PendingIntent.getActivity(this, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_INCOMING_CALL)
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setContentTitle("\uD83D\uDCDE Входящий звонок")
                .setContentText(caller)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(fullScreen)
                .setFullScreenIntent(fullScreen, true);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed, so a new legacy call replaces the previous notification.
        // SelmaConnection cancels its own id, not this one.
        nm.notify(IncomingCallActivity.LEGACY_NOTIFICATION_ID, builder.build());

        // Direct launch next to the full-screen notification, so the call UI appears even if one
        // of the two is blocked.
        startActivity(activityIntent);
    }

    private void ensureIncomingCallChannel() {
        // Channels exist only from Android 8 on; older versions show the notification without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_INCOMING_CALL) != null) return;

        NotificationChannel ch = new NotificationChannel(
                CHANNEL_INCOMING_CALL,
                "Входящие звонки Selma",
                NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Звонки от AI-секретаря");
        Uri ringtone = Uri.parse(
                "android.resource://" + getPackageName() + "/" + R.raw.ringtone);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        ch.setSound(ringtone, attrs);
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500, 1000});
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        ch.setBypassDnd(true);
        ch.enableLights(true);
        ch.setLightColor(0xFF6366F1);
        nm.createNotificationChannel(ch);
    }
}
