/*
 * Stands in for Telecom by calling SelmaConnectionService's callbacks directly. ringingCall first
 * starts the ringtone, then asks the service for an incoming connection carrying the caller name
 * inside the incoming-call extras, the same order a push produces; other test classes reuse it.
 * Tests then fire the events a connection receives and check its state, the disconnect cause,
 * ringing() and the ACTIVE map. ACTIVE and the ringtone are static, so CallTestBase resets them
 * around each test.
 */
package one.selma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static one.selma.app.SelmaMessagingServiceTest.ringing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What Telecom asks of the connection service and of a ringing connection. */
@RunWith(RobolectricTestRunner.class)
public class SelmaConnectionTest extends CallTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneAccountHandle handle = handle(app);

    /**
     * Same component and id as the account MainActivity registers, so requests look as if they
     * came for the app's own account.
     */
    private static PhoneAccountHandle handle(Context context) {
        return new PhoneAccountHandle(new ComponentName(context, SelmaConnectionService.class),
                MainActivity.PHONE_ACCOUNT_ID);
    }

    private static SelmaConnectionService service() {
        // A new service for each call; ACTIVE is static, so connections from different service
        // instances share it.
        return Robolectric.buildService(SelmaConnectionService.class).create().get();
    }

    /** A call of "Anna" as a push starts it: the ringtone plays, then Telecom asks for the connection. */
    static SelmaConnection ringingCall(Context context) {
        SelmaRingtone.start(context);
        Bundle push = new Bundle();
        push.putString("caller_name", "Anna");
        Bundle extras = new Bundle();
        // The caller name sits inside EXTRA_INCOMING_CALL_EXTRAS, where Telecom places the extras
        // passed when an incoming call is added.
        extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, push);
        PhoneAccountHandle handle = handle(context);
        return (SelmaConnection) service().onCreateIncomingConnection(handle,
                new ConnectionRequest(handle, Uri.parse("tel:42"), extras));
    }

    /**
     * A cause below zero skips the disconnect-cause check; onAnswer uses -1 because that call
     * stays active.
     */
    private void assertEnded(Consumer<SelmaConnection> event, int state, int cause) {
        SelmaConnection conn = ringingCall(app);
        assertEquals(Connection.STATE_RINGING, conn.getState());
        // Requires exactly one entry, so each assertEnded also depends on the one before it having
        // emptied ACTIVE.
        assertEquals(1, SelmaConnectionService.ACTIVE.size());
        event.accept(conn);
        assertEquals(state, conn.getState());
        if (cause >= 0) assertEquals(cause, conn.getDisconnectCause().getCode());
        assertFalse(ringing());
        assertTrue(SelmaConnectionService.ACTIVE.isEmpty());
    }

    @Test
    public void systemEventsEndRinging() {
        // Four calls in sequence, one per event: answer leaves the call active, while reject,
        // disconnect and abort end it with REJECTED, LOCAL and UNKNOWN.
        assertEnded(SelmaConnection::onAnswer, Connection.STATE_ACTIVE, -1);
        assertEnded(SelmaConnection::onReject, Connection.STATE_DISCONNECTED, DisconnectCause.REJECTED);
        assertEnded(SelmaConnection::onDisconnect, Connection.STATE_DISCONNECTED, DisconnectCause.LOCAL);
        assertEnded(SelmaConnection::onAbort, Connection.STATE_DISCONNECTED, DisconnectCause.UNKNOWN);
    }

    @Test
    public void cleanupRunsOnceSoLaterEndsLeaveNextRingtoneAlone() {
        SelmaConnection answered = ringingCall(app);
        answered.onAnswer();
        SelmaConnection next = ringingCall(app);
        // Hanging up the answered call while a second call rings must not stop the new ringtone or
        // remove the second entry, so a connection's cleanup may only run at its first end.
        answered.onDisconnect();
        assertTrue(ringing());
        assertEquals(1, SelmaConnectionService.ACTIVE.size());
        assertEquals(Connection.STATE_RINGING, next.getState());
    }

    @Test
    public void outgoingCallFailsAndFailedIncomingStopsRingtone() {
        SelmaConnectionService service = service();
        Connection outgoing = service.onCreateOutgoingConnection(handle,
                new ConnectionRequest(handle, Uri.parse("tel:42"), null));
        // Outgoing calls are not placed: the connection comes back already disconnected.
        assertEquals(Connection.STATE_DISCONNECTED, outgoing.getState());
        SelmaRingtone.start(app);
        // Telecom failing to create the incoming connection must stop the ringtone the push
        // started.
        service.onCreateIncomingConnectionFailed(handle, new ConnectionRequest(handle, Uri.parse("tel:42"), null));
        assertFalse(ringing());
    }
}
