package one.selma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static one.selma.app.SelmaMessagingServiceTest.ringing;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** What Telecom asks of the connection service and of a ringing connection. */
@RunWith(RobolectricTestRunner.class)
public class SelmaConnectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneAccountHandle handle = new PhoneAccountHandle(
            new ComponentName(app, SelmaConnectionService.class), MainActivity.PHONE_ACCOUNT_ID);
    private SelmaConnectionService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60_000, 0));
        SelmaConnectionService.ACTIVE.clear();
        service = Robolectric.buildService(SelmaConnectionService.class).create().get();
    }

    @After
    public void tearDown() {
        SelmaRingtone.stop();
    }

    /** A call as a push starts it: the ringtone plays, then Telecom asks for the connection. */
    private SelmaConnection ringingCall() {
        SelmaRingtone.start(app);
        Bundle push = new Bundle();
        push.putString("caller_name", "Anna");
        Bundle extras = new Bundle();
        extras.putBundle(android.telecom.TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, push);
        return (SelmaConnection) service.onCreateIncomingConnection(handle,
                new ConnectionRequest(handle, Uri.parse("tel:42"), extras));
    }

    private void assertEnded(Consumer<SelmaConnection> event, int state, int cause) {
        SelmaConnection conn = ringingCall();
        assertEquals(Connection.STATE_RINGING, conn.getState());
        assertEquals(1, SelmaConnectionService.ACTIVE.size());
        event.accept(conn);
        assertEquals(state, conn.getState());
        if (cause >= 0) assertEquals(cause, conn.getDisconnectCause().getCode());
        assertFalse(ringing());
        assertTrue(SelmaConnectionService.ACTIVE.isEmpty());
    }

    @Test
    public void systemEventsEndRinging() {
        assertEnded(SelmaConnection::onAnswer, Connection.STATE_ACTIVE, -1);
        assertEnded(SelmaConnection::onReject, Connection.STATE_DISCONNECTED, DisconnectCause.REJECTED);
        assertEnded(SelmaConnection::onDisconnect, Connection.STATE_DISCONNECTED, DisconnectCause.LOCAL);
        assertEnded(SelmaConnection::onAbort, Connection.STATE_DISCONNECTED, DisconnectCause.UNKNOWN);
    }

    @Test
    public void cleanupRunsOnceSoLaterEndsLeaveNextRingtoneAlone() {
        SelmaConnection answered = ringingCall();
        answered.onAnswer();
        SelmaConnection next = ringingCall();
        answered.onDisconnect();
        assertTrue(ringing());
        assertEquals(1, SelmaConnectionService.ACTIVE.size());
        assertEquals(Connection.STATE_RINGING, next.getState());
    }

    @Test
    public void outgoingCallFailsAndFailedIncomingStopsRingtone() {
        Connection outgoing = service.onCreateOutgoingConnection(handle,
                new ConnectionRequest(handle, Uri.parse("tel:42"), null));
        assertEquals(Connection.STATE_DISCONNECTED, outgoing.getState());
        SelmaRingtone.start(app);
        service.onCreateIncomingConnectionFailed(handle, new ConnectionRequest(handle, Uri.parse("tel:42"), null));
        assertFalse(ringing());
    }
}
