/*
 * Represents one self-managed Telecom incoming call from the moment the service creates it until
 * it is accepted or ended. The constructor marks it as a self-managed VoIP call with hold and
 * mute, and shows the caller name, which defaults to "Selma". When Telecom asks for the ringing
 * UI, it posts a full-screen call notification, tries to start IncomingCallActivity directly, and
 * arms a 30-second auto-reject on the main looper. App-driven accept/reject, system answer/reject,
 * disconnect and abort all end in cleanup(), which the cleanedUp flag limits to one run: it
 * cancels the timer, stops SelmaRingtone, drops the entry from SelmaConnectionService.ACTIVE and
 * cancels the notification.
 */
package one.selma.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Telecom Connection — представление одного входящего звонка в системе Android.
 *
 * Создаётся в SelmaConnectionService.onCreateIncomingConnection(). Ответ/отказ приходит
 * либо из IncomingCallActivity (acceptCall() / rejectCall()), либо от системы
 * (onAnswer() / onReject()). Без ответа за RING_TIMEOUT_MS звонок отклоняется.
 */
public class SelmaConnection extends Connection {

    private static final String TAG = "SelmaConnection";
    /**
     * Android keeps a channel's sound and vibration once it exists, so the settings in
     * ensureChannel take effect only when this id is created for the first time.
     */
    private static final String CHANNEL_ID = "selma_telecom_incoming_v1";
    /**
     * Every connection posts and cancels this same id, so a second ringing connection replaces the
     * first one's notification, and the first cleanup() removes it for both.
     */
    private static final int NOTIFICATION_ID = 2001;

    /**
     * 30_000 ms, so a call with no answer or end is rejected 30 seconds after
     * onShowIncomingCallUi.
     */
    private static final long RING_TIMEOUT_MS = 30_000; // 30 сек max rings

    /**
     * The service passes getApplicationContext(); because it is not an Activity, the launch intent
     * needs FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context appContext;
    /**
     * Bound to the main looper, so the timeout lambda runs on the main thread whichever thread
     * posted it.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final String callerName;
    private final String callerId;
    private final String connectionId;

    /**
     * Set once by cleanup(); the timeout checks it so a call that already ended is not rejected
     * again.
     */
    private boolean cleanedUp = false;

    public SelmaConnection(Context context, String connectionId,
                            String callerName, String callerId) {
        this.appContext = context;
        this.connectionId = connectionId;
        // A null name becomes "Selma" here, so the notification text and the activity extra are
        // never null.
        this.callerName = callerName != null ? callerName : "Selma";
        this.callerId = callerId;

        // Self-managed means the app draws its own call UI, which is why Telecom then calls
        // onShowIncomingCallUi.
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setAudioModeIsVoip(true);
        setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_MUTE);
        setCallerDisplayName(this.callerName, TelecomManager.PRESENTATION_ALLOWED);
    }

    /**
     * Telecom вызывает это, когда incoming call должен быть показан:
     * показываем full-screen notification, запускаем IncomingCallActivity
     * и ставим таймаут автоотклонения.
     */
    @Override
    public void onShowIncomingCallUi() {
        Log.d(TAG, "onShowIncomingCallUi — full-screen activity + notification");
        ensureChannel();

        Intent fullScreen = new Intent(appContext, IncomingCallActivity.class);
        fullScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        fullScreen.putExtra("caller", callerName);
        fullScreen.putExtra("caller_id", callerId);
        fullScreen.putExtra("connection_id", connectionId);
        // connection_id and via_telecom tell this launch apart from the legacy path in
        // SelmaMessagingService, which sets neither extra.
        fullScreen.putExtra("via_telecom", true);

        // Using the connection id's hash as request code gives each connection its own
        // PendingIntent, so FLAG_UPDATE_CURRENT only overwrites extras for an intent with the same
        // code.
        PendingIntent pi = PendingIntent.getActivity(appContext, connectionId.hashCode(),
                fullScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing and not auto-cancelled, so the notification stays until cleanup() cancels
        // NOTIFICATION_ID.
        NotificationCompat.Builder b = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setContentTitle("\uD83D\uDCDE Входящий звонок")
                .setContentText(callerName)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true);

        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, b.build());

        // Прямой запуск Activity; если система не даст — остаётся full-screen intent notification.
        try {
            // The system may block a direct launch from the background; the catch keeps the posted
            // full-screen intent as the way in.
            appContext.startActivity(fullScreen);
            Log.d(TAG, "Activity start direct — OK (Telecom privilege)");
        } catch (Throwable t) {
            Log.w(TAG, "Direct startActivity failed (ok, notification как fallback): " + t.getMessage());
        }

        // Auto-timeout если никто не answer-ит за 30 сек
        timeoutHandler.postDelayed(() -> {
            // cleanup() also removes this callback, so this check covers a callback that was
            // already running.
            if (!cleanedUp) {
                Log.w(TAG, "Ring timeout — auto reject");
                rejectCall();
            }
        }, RING_TIMEOUT_MS);
    }

    /** Юзер тапнул Accept. Связь поднимается. */
    public void acceptCall() {
        Log.d(TAG, "acceptCall (от Activity)");
        try {
            // The call moves to active while cleanup() stops ringing and drops the id from ACTIVE;
            // the connection itself stays alive until Telecom calls onDisconnect.
            setActive();
        } catch (Throwable t) {
            Log.w(TAG, "setActive: " + t);
        }
        cleanup();
    }

    /** Юзер тапнул Decline. Связь рвётся. */
    public void rejectCall() {
        Log.d(TAG, "rejectCall (от Activity)");
        try {
            // Used by the activity and by the ring timeout; each step has its own try so a failure
            // in one still lets destroy() and cleanup() run.
            setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        } catch (Throwable t) {
            Log.w(TAG, "setDisconnected: " + t);
        }
        try {
            destroy();
        } catch (Throwable t) {
            Log.w(TAG, "destroy: " + t);
        }
        cleanup();
    }

    /**
     * Если Android сам позвал answer через Telecom — принимаем.
     */
    @Override
    public void onAnswer() {
        Log.d(TAG, "onAnswer (system) — accepting");
        try {
            // Same steps as acceptCall, for an answer that comes from the system instead of the
            // app UI.
            setActive();
        } catch (Throwable t) {
            Log.w(TAG, "setActive: " + t);
        }
        cleanup();
    }

    @Override
    public void onReject() {
        Log.d(TAG, "onReject (system)");
        try {
            setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        } catch (Throwable t) {
            Log.w(TAG, "setDisconnected: " + t);
        }
        try {
            destroy();
        } catch (Throwable t) {
            Log.w(TAG, "destroy: " + t);
        }
        cleanup();
    }

    @Override
    public void onDisconnect() {
        Log.d(TAG, "onDisconnect");
        try {
            // LOCAL marks the hang-up as coming from this side, unlike REJECTED in the reject
            // paths.
            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        } catch (Throwable t) {
            Log.w(TAG, "setDisconnected: " + t);
        }
        try {
            destroy();
        } catch (Throwable t) {
            Log.w(TAG, "destroy: " + t);
        }
        cleanup();
    }

    @Override
    public void onAbort() {
        Log.d(TAG, "onAbort");
        try {
            // UNKNOWN cause; unlike the other paths, a destroy() failure below is not logged.
            setDisconnected(new DisconnectCause(DisconnectCause.UNKNOWN));
        } catch (Throwable t) {
            Log.w(TAG, "setDisconnected: " + t);
        }
        try { destroy(); } catch (Throwable t) {}
        cleanup();
    }

    private void cleanup() {
        // Several end paths can follow one another (for example reject then onDisconnect); this
        // early return makes the later calls no-ops.
        if (cleanedUp) return;
        cleanedUp = true;
        // A null token removes every pending callback and message on this handler, which here is
        // only the ring timeout.
        timeoutHandler.removeCallbacksAndMessages(null);
        // The ringtone is started by SelmaMessagingService before the connection exists, so it is
        // stopped here on every end path.
        SelmaRingtone.stop();
        SelmaConnectionService.releaseConnection(connectionId);
        // Убираем incoming-call notification
        try {
            NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFICATION_ID);
        } catch (Throwable ignored) {}
    }

    private void ensureChannel() {
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Checking first keeps the original channel rather than recreating it on each ring.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Входящие звонки (Telecom)",
                NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Входящие через ConnectionService");
        // Builds an android.resource URI from the package name and the numeric id of
        // R.raw.ringtone.
        Uri ringtoneUri = Uri.parse(
                "android.resource://" + appContext.getPackageName() + "/" + R.raw.ringtone);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        ch.setSound(ringtoneUri, attrs);
        ch.enableVibration(true);
        // Pattern is off/on pairs in ms: wait 0, buzz 1000, pause 500, buzz 1000, pause 500, buzz
        // 1000, about 4 seconds in all.
        ch.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500, 1000});
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        ch.setBypassDnd(true);
        nm.createNotificationChannel(ch);
    }
}
