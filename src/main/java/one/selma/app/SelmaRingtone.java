package one.selma.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

/**
 * SelmaRingtone.java — управление звонком входящего вызова.
 *
 * Источник звука:
 * - customUrl, если задан;
 * - иначе встроенный рингтон из res/raw по имени (по умолчанию ringtone).
 *
 * Рингтон:
 * - WakeLock — будит экран и CPU
 * - STREAM_RING на максимум — ставит громкость рингтона в телефоне на 100%
 *   (MediaPlayer.setVolume просто масштабирует внутри уже заданного уровня,
 *   а не поднимает "железную" громкость)
 */
public class SelmaRingtone {

    private static final String TAG = "SelmaRingtone";
    private static final long AUTO_STOP_MS = 30000; // авто-стоп через 30 сек

    /**
     * All state is static and changed only in synchronized methods, so at most one sound plays
     * across the process.
     */
    private static MediaPlayer player = null;
    private static Ringtone ringtone = null;
    private static Handler handler = null;
    private static Runnable autoStop = null;
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Построить raw resID по имени ringtone
     * "ringtone" → R.raw.ringtone, "ringtone-digital" → R.raw.ringtone_digital
     */
    private static int resolveRingtoneRes(String name) {
        if (name == null) return R.raw.ringtone;
        // Example: "Ringtone-Digital.wav" becomes "ringtone_digital". Unknown names fall back to
        // R.raw.ringtone.
        String key = name.toLowerCase().replace(".wav", "").replace("-", "_").replace("/", "");
        switch (key) {
            case "ringtone_digital": return R.raw.ringtone_digital;
            case "ringtone_gentle":  return R.raw.ringtone_gentle;
            case "ringtone_pulse":   return R.raw.ringtone_pulse;
            case "ringtone_melody":  return R.raw.ringtone_melody;
            default:                 return R.raw.ringtone;
        }
    }

    /**
     * Запускает рингтон.
     * Приоритет: customUrl > ringtoneName (res/raw) > ringtone default.
     */
    public static synchronized void start(Context context, String ringtoneName, String customUrl) {
        // Releases any previous player, ringtone, auto-stop and wake lock before the new sound
        // starts.
        stop();

        try {
            // Будим CPU и экран — нужно чтобы рингтон играл с выключенного экрана
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE,
                    "Selma:Ringtone"
                );
                // Not reference-counted, so one release() frees it however often it was acquired.
                // The 30 s timeout frees it even if stop() is never called.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(AUTO_STOP_MS);
            }

            // STREAM_RING на страховку: MediaPlayer.setVolume(1,1) это только 100%
            // внутри уже заданного уровня канала. Если у пользователя рингтон на
            // минимуме — без этого звук всё равно очень тихий.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                try {
                    // Flag 0 — без показа UI громкости
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, 0);
                } catch (SecurityException se) {
                    // Изменение громкости может быть запрещено (например, режим "Не беспокоить") — игнорируем.
                }
                Log.d(TAG, "STREAM_RING volume set to max=" + maxVolume);
            }

            Uri ringtoneUri;

            if (customUrl != null && !customUrl.isEmpty()) {
                // Custom URL
                ringtoneUri = Uri.parse(customUrl);
                Log.d(TAG, "Playing custom ringtone from URL: " + customUrl);
            } else {
                // Встроенный рингтон из res/raw (по имени или default)
                int resId = resolveRingtoneRes(ringtoneName);
                ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                Log.d(TAG, "Playing builtin ringtone: " + ringtoneName + " → res=" + resId);
            }

            // Пробуем MediaPlayer; если он выдаёт исключение,
            // используем Ringtone API.
            try {
                player = new MediaPlayer();
                // The stream type must be set before prepare() to take effect.
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setDataSource(context, ringtoneUri);
                player.setLooping(true);
                player.setVolume(1f, 1f);
                // prepare() is synchronous. For a network customUrl, the calling thread waits,
                // holding the class lock, until the source is ready.
                player.prepare();
                player.start();
                Log.d(TAG, "Ringtone via MediaPlayer OK");
                return;
            } catch (Exception e) {
                Log.w(TAG, "MediaPlayer failed, fallback to Ringtone API: " + e.getMessage());
                if (player != null) {
                    try { player.release(); } catch (Exception ignored) {}
                    player = null;
                }
            }

            // Fallback: Ringtone (системный API).
            ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            if (ringtone != null) {
                // Looping and volume exist only from API 28. Below that, the ringtone plays once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                    ringtone.setVolume(1f);
                }
                ringtone.play();
                Log.d(TAG, "Ringtone via Ringtone API OK");
            } else {
                Log.w(TAG, "Ringtone API returned null — no sound");
            }

            // Авто-стоп через 30 сек (только для пути через Ringtone API)
            handler = new Handler(context.getMainLooper());
            autoStop = () -> stop();
            handler.postDelayed(autoStop, AUTO_STOP_MS);
        } catch (Exception e) {
            Log.w(TAG, "Ringtone start failed: " + e.getMessage());
        }
    }

    /** Запускает рингтон по умолчанию из raw ресурсов (ringtone) */
    public static synchronized void start(Context context) {
        start(context, null, null);
    }

    /** Запускает встроенный рингтон по имени */
    public static synchronized void start(Context context, String ringtoneName) {
        start(context, ringtoneName, null);
    }

    public static synchronized void stop() {
        try {
            if (handler != null && autoStop != null) {
                // The pending auto-stop is removed first, so it cannot stop a ringtone started
                // later.
                handler.removeCallbacks(autoStop);
            }

            if (player != null) {
                try {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                } catch (Exception e) {
                    // ignore cleanup errors
                }
                player = null;
            }

            if (ringtone != null) {
                try {
                    if (ringtone.isPlaying()) ringtone.stop();
                } catch (Exception ignored) {}
                ringtone = null;
            }

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Ringtone stop failed: " + e.getMessage());
        }
    }
}
