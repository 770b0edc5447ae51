/*
 * Feeds SelmaMessagingService RemoteMessages built from plain data bundles, as Firebase hands them
 * over. An incoming_call push takes the Telecom path when the registered account is enabled and
 * the shadow TelecomManager allows calls. Otherwise it takes the legacy path, with a notification
 * and a direct screen start. Any other push goes on to the Capacitor push plugin. push and ringing
 * are shared with the other call tests, and the plugin's static fields are reset before each test
 * so a message left from an earlier test can't satisfy the checks.
 */
package one.selma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;

/** Pushes as Firebase hands them to the messaging service; Robolectric's Telecom stands in. */
@RunWith(RobolectricTestRunner.class)
public class SelmaMessagingServiceTest extends CallTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TelecomManager tm = app.getSystemService(TelecomManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private SelmaMessagingService service;

    @Before
    public void setUp() {
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
        service = Robolectric.buildService(SelmaMessagingService.class).create().get();
    }

    /** A data message; "gcm.n.title" gives it a notification with that title. */
    static RemoteMessage push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Keys and values alternate, for example push("type", "incoming_call") gives one entry; an
        // odd count fails on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        // The flag is added only with a title, so pushes without one stay pure data messages.
        if (bundle.containsKey("gcm.n.title")) bundle.putString("gcm.n.e", "1");
        return new RemoteMessage(bundle);
    }

    static boolean ringing() {
        // The latest wake lock is null until something takes one, so a test that never rang reads
        // false.
        return ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void callPushRingsThroughTelecomAndIsRejectedAfter30s() {
        // ALLOW_ALL lets the shadow hand the incoming call to the connection service, and enabling
        // the account makes the service choose Telecom.
        shadowOf(tm).setCallRequestMode(CallRequestMode.ALLOW_ALL);
        PhoneAccountHandle handle = MainActivity.registerSelmaPhoneAccount(app);
        shadowOf(tm).enablePhoneAccount(handle, true);

        service.onMessageReceived(push("type", "incoming_call", "caller", "Anna", "caller_id", "42",
                "ringtone", "Ringtone-Digital.wav"));
        assertTrue(ringing());
        // The push's caller reaches Telecom inside EXTRA_INCOMING_CALL_EXTRAS under caller_name.
        Bundle extras = shadowOf(tm).getOnlyIncomingCall().extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        assertEquals("Anna", extras.getString("caller_name"));
        assertEquals(1, SelmaConnectionService.ACTIVE.size());
        // The connection id is generated by the service, so it is read from the map.
        String id = SelmaConnectionService.ACTIVE.keySet().iterator().next();
        SelmaConnection conn = SelmaConnectionService.ACTIVE.get(id);
        assertEquals(Connection.STATE_RINGING, conn.getState());
        assertEquals("Anna", conn.getCallerDisplayName());

        // Showing the call UI posts the notification with id 2001 and starts the screen with this
        // connection's id and via_telecom set.
        conn.onShowIncomingCallUi();
        assertTrue(shadowOf(nm).getNotification(2001) != null);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(id, screen.getStringExtra("connection_id"));
        assertTrue(screen.getBooleanExtra("via_telecom", false));

        // Advancing the main looper by 30 seconds lets the unanswered call time out; it is
        // rejected and the ringing, the ACTIVE entry and the notification all end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Connection.STATE_DISCONNECTED, conn.getState());
        assertEquals(DisconnectCause.REJECTED, conn.getDisconnectCause().getCode());
        assertFalse(ringing());
        assertTrue(SelmaConnectionService.ACTIVE.isEmpty());
        assertNull(shadowOf(nm).getNotification(2001));
    }

    @Test
    public void callPushWithoutEnabledAccountNotifiesAndOpensScreen() {
        // No account is registered here, so the service falls back to the legacy path.
        service.onMessageReceived(push("type", "incoming_call", "caller", "Anna", "caller_id", "42"));
        assertTrue(ringing());
        assertTrue(shadowOf(tm).getAllIncomingCalls().isEmpty());
        Notification n = shadowOf(nm).getNotification(1001);
        assertEquals("selma_incoming_call_v3", n.getChannelId());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Anna", screen.getStringExtra("caller"));
        assertEquals("42", screen.getStringExtra("caller_id"));

        // Without a caller field the notification title names the caller, and with neither the
        // name is "Selma".
        service.onMessageReceived(push("type", "incoming_call", "gcm.n.title", "Boris"));
        assertEquals("Boris", shadowOf(app).getNextStartedActivity().getStringExtra("caller"));
        service.onMessageReceived(push("type", "incoming_call"));
        assertEquals("Selma", shadowOf(app).getNextStartedActivity().getStringExtra("caller"));
    }

    @Test
    public void otherPushesGoToPushPluginWithoutRinging() {
        // A push with no type, and one with a type other than incoming_call, both reach the push
        // plugin as the same instance.
        RemoteMessage plain = push("text", "hello");
        service.onMessageReceived(plain);
        assertSame(plain, PushNotificationsPlugin.lastMessage);
        RemoteMessage chat = push("type", "chat_message");
        service.onMessageReceived(chat);
        assertSame(chat, PushNotificationsPlugin.lastMessage);
        assertFalse(ringing());
        // Nothing rang and no screen was started for either push.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
