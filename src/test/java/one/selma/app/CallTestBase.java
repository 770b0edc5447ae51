/*
 * Resets static call state around each test. Before each test, every media source reports a
 * 60-second clip that prepares without delay, and ACTIVE is emptied. After each test, the ringtone
 * is stopped.
 */
package one.selma.app;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * The static call state that lives on between tests in one sandbox: no connection is left in
 * SelmaConnectionService.ACTIVE, no ringtone plays after a test, and every sound source plays.
 */
abstract class CallTestBase {

    @Before
    public void resetCallState() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60_000, 0));
        SelmaConnectionService.ACTIVE.clear();
    }

    @After
    public void stopRingtone() {
        SelmaRingtone.stop();
    }
}
