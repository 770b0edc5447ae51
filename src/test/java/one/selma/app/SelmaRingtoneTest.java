/*
 * Robolectric tests that drive SelmaRingtone.start and stop, then inspect the MediaPlayers it
 * built, the ring-stream volume and the newest wake lock. A create listener records every player
 * in creation order, so tests read the first or the newest one. The fallback test swaps that
 * listener to make only the first player fail.
 */
package one.selma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SelmaRingtoneTest extends CallTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // Set before each test so every player created during start, including one built by the
        // Ringtone API, is appended to players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private Uri raw(int id) {
        // Builds the android.resource form of a raw id so the expected source can be compared by
        // Uri equality with what the player received.
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
    }

    private ShadowMediaPlayer lastPlayer() {
        // Fails with an index error if nothing was created yet, so it is only called after a
        // start.
        return shadowOf(players.get(players.size() - 1));
    }

    @Test
    public void namedRingtonePlaysLoopingOnRingStreamAtMaxWithWakeLock() {
        SelmaRingtone.start(app, "Ringtone-Digital.wav");
        ShadowMediaPlayer player = lastPlayer();
        assertEquals(raw(R.raw.ringtone_digital), player.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(players.get(0).isLooping());
        assertEquals(AudioManager.STREAM_RING, player.getTheAudioStreamType());
        AudioManager am = app.getSystemService(AudioManager.class);
        // Starting also raises the ring stream to its maximum volume.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_RING), am.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void unknownOrNoNamePlaysDefaultAndUrlWins() {
        // A name with no matching resource and the no-name overload both fall back to
        // R.raw.ringtone, while a URL argument overrides any name.
        SelmaRingtone.start(app, "Unknown.wav");
        assertEquals(raw(R.raw.ringtone), lastPlayer().getSourceUri());
        SelmaRingtone.start(app);
        assertEquals(raw(R.raw.ringtone), lastPlayer().getSourceUri());
        SelmaRingtone.start(app, "Ringtone-Pulse.wav", "https://example.invalid/ring.mp3");
        assertEquals(Uri.parse("https://example.invalid/ring.mp3"), lastPlayer().getSourceUri());
    }

    @Test
    public void failingMediaPlayerFallsBackToRingtoneThatStopsAfter30s() {
        // SelmaRingtone's own player fails on the source; the Ringtone API's player does not.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Only the first player, SelmaRingtone's own, is left in END with emulated errors, so
            // its calls fail while the fallback's player behaves normally.
            if (players.isEmpty()) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
                shadow.setState(ShadowMediaPlayer.State.END);
            }
            players.add(player);
        });
        // A hyphenated name without an extension still resolves to ringtone_gentle, as the next
        // assertions show.
        SelmaRingtone.start(app, "ringtone-gentle");
        assertEquals(2, players.size());
        MediaPlayer ringtonePlayer = players.get(1);
        assertEquals(raw(R.raw.ringtone_gentle), shadowOf(ringtonePlayer).getSourceUri());
        assertTrue(ringtonePlayer.isPlaying());
        // Advancing the main looper 30 seconds runs the scheduled stop, which halts playback and
        // releases the wake lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(ringtonePlayer.isPlaying());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stopReleasesPlayerAndWakeLockAndNewStartStopsPrevious() {
        SelmaRingtone.start(app, "ringtone_melody");
        MediaPlayer first = players.get(0);
        // Captured now because after the second start getLatestWakeLock returns the new lock.
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
        SelmaRingtone.start(app, "ringtone_pulse");
        // A second start moves the first player to END and releases its lock before playing again.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertFalse(firstLock.isHeld());
        SelmaRingtone.stop();
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
