/*
 * Opens IncomingCallActivity from the very intent a ringing call produces: either a Telecom
 * connection's onShowIncomingCallUi, or a push to SelmaMessagingService with no enabled phone
 * account. Each test taps a button, then checks the connection state, ringing() from
 * SelmaMessagingServiceTest, ACTIVE, notifications and the next started activity. CallTestBase
 * clears ACTIVE and stops the ringtone between tests, so the shared static state starts empty.
 */
package one.selma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static one.selma.app.SelmaMessagingServiceTest.push;
import static one.selma.app.SelmaMessagingServiceTest.ringing;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen that a ringing call opens, on the Telecom path and on the legacy one. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest extends CallTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Set by telecomScreen so a test can check the state of the call that the screen acts on.
     */
    private SelmaConnection conn;

    /** A ringing Telecom call and the screen that its connection opens. */
    private IncomingCallActivity telecomScreen() {
        conn = SelmaConnectionTest.ringingCall(app);
        conn.onShowIncomingCallUi();
        // The intent comes from the connection itself, so its extras are the ones SelmaConnection
        // puts there, not ones built by hand.
        return open(shadowOf(app).getNextStartedActivity());
    }

    /** A legacy call, from a push while no PhoneAccount is enabled. */
    private IncomingCallActivity legacyScreen() {
        Robolectric.buildService(SelmaMessagingService.class).create().get()
                .onMessageReceived(push("type", "incoming_call", "caller", "Boris"));
        // getNextStartedActivity removes the intent it returns, so each legacy screen opens from
        // the intent of its own push.
        return open(shadowOf(app).getNextStartedActivity());
    }

    private static IncomingCallActivity open(Intent intent) {
        // setup() brings the activity to resumed, so onCreate has wired both buttons before a test
        // clicks them.
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    @Test
    public void answerActivatesCallAndBringsAppForward() {
        IncomingCallActivity screen = telecomScreen();
        assertEquals("Anna", ((TextView) screen.findViewById(R.id.caller_name)).getText().toString());
        assertTrue(shadowOf(screen).getShowWhenLocked() && shadowOf(screen).getTurnScreenOn());
        screen.findViewById(R.id.btn_answer).performClick();
        assertEquals(Connection.STATE_ACTIVE, conn.getState());
        assertFalse(ringing());
        // Answering removes the connection from ACTIVE, so a later lookup by this screen would
        // give null.
        assertTrue(SelmaConnectionService.ACTIVE.isEmpty());
        // The notification with id 2001, present while the call UI showed, must be gone after
        // answering.
        assertNull(shadowOf(nm).getNotification(2001));
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declineRejectsCall() {
        IncomingCallActivity screen = telecomScreen();
        screen.findViewById(R.id.btn_decline).performClick();
        assertEquals(Connection.STATE_DISCONNECTED, conn.getState());
        assertEquals(DisconnectCause.REJECTED, conn.getDisconnectCause().getCode());
        assertFalse(ringing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answerOfEndedCallJustCloses() {
        IncomingCallActivity screen = telecomScreen();
        // Ending the call before the tap makes activeConnection() return null, so answer()
        // finishes without starting MainActivity.
        conn.onDisconnect();
        screen.findViewById(R.id.btn_answer).performClick();
        assertEquals(Connection.STATE_DISCONNECTED, conn.getState());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void legacyButtonsStopRingtoneAndNotification() {
        // Two screens in turn: Answer stops the first push's ringtone, so the second push must
        // ring again before Decline is checked.
        IncomingCallActivity answer = legacyScreen();
        assertEquals("Boris", ((TextView) answer.findViewById(R.id.caller_name)).getText().toString());
        answer.findViewById(R.id.btn_answer).performClick();
        assertFalse(ringing());
        assertNull(shadowOf(nm).getNotification(1001));
        assertTrue(answer.isFinishing());

        IncomingCallActivity decline = legacyScreen();
        // Confirms the second push rang; otherwise the false check after Decline would prove
        // nothing.
        assertTrue(ringing());
        decline.findViewById(R.id.btn_decline).performClick();
        assertFalse(ringing());
        assertNull(shadowOf(nm).getNotification(1001));
        assertTrue(decline.isFinishing());
    }
}
