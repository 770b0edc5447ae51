/*
 * Telecom-bound service that builds a SelmaConnection for each incoming call the system reports on
 * the app's phone account, and keeps live connections in a static map keyed by a random id. Caller
 * name and id come from the nested incoming-call extras bundle that SelmaMessagingService packs,
 * defaulting to "Selma" and null. Each connection removes itself through releaseConnection during
 * its cleanup. Outgoing calls are refused with a failed connection.
 */
package one.selma.app;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Telecom ConnectionService — entry point для Android self-managed call UI.
 *
 * Для работы нужен PhoneAccount, зарегистрированный через
 * MainActivity.registerSelmaPhoneAccount().
 *
 * Цепочка звонка:
 *   FCM "incoming_call" → SelmaMessagingService
 *     → MainActivity.registerSelmaPhoneAccount()
 *     → TelecomManager.addNewIncomingCall(handle, extras)
 *     → Android → SelmaConnectionService.onCreateIncomingConnection()
 *     → создаём SelmaConnection и переводим его в ringing
 */
public class SelmaConnectionService extends ConnectionService {

    private static final String TAG = "SelmaConnSvc";

    // Активные соединения по connectionId.
    public static final ConcurrentHashMap<String, SelmaConnection> ACTIVE = new ConcurrentHashMap<>();

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle handle,
                                                  ConnectionRequest request) {
        Bundle extras = request.getExtras();
        String callerName = "Selma";
        String callerId = null;
        if (extras != null) {
            // Telecom hands back the bundle given to addNewIncomingCall; the app's own keys sit
            // inside EXTRA_INCOMING_CALL_EXTRAS, not at the top level.
            Bundle pushExtras = extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
            if (pushExtras != null) {
                callerName = pushExtras.getString("caller_name", "Selma");
                callerId = pushExtras.getString("caller_id", null);
            }
        }
        // A fresh UUID per call, so two calls from the same caller get separate map entries and
        // notification request codes.
        String id = UUID.randomUUID().toString();
        Log.d(TAG, "onCreateIncomingConnection: id=" + id + " caller=" + callerName);

        SelmaConnection conn = new SelmaConnection(
                getApplicationContext(), id, callerName, callerId);
        ACTIVE.put(id, conn);

        // Переводим соединение в состояние ringing
        conn.setRinging();
        // The connection is already put into ringing before it is returned.
        return conn;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle handle,
                                                  ConnectionRequest request) {
        Log.w(TAG, "onCreateIncomingConnectionFailed");
        // The push handler started the ringtone before asking Telecom, and no SelmaConnection
        // exists here to stop it.
        SelmaRingtone.stop();
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle handle,
                                                   ConnectionRequest request) {
        Log.d(TAG, "onCreateOutgoingConnection (no-op)");
        // Any outgoing request fails at once with cause UNKNOWN.
        return Connection.createFailedConnection(
                new DisconnectCause(DisconnectCause.UNKNOWN));
    }

    public static void releaseConnection(String id) {
        // A null id is ignored, as ConcurrentHashMap rejects null keys.
        if (id == null) return;
        ACTIVE.remove(id);
    }
}
