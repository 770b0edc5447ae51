/*
 * Shows the incoming-call screen with the caller name and turns Answer and Decline taps into call
 * actions. The via_telecom extra picks the path on each tap. On the Telecom path, the connection
 * is looked up by connection_id in SelmaConnectionService.ACTIVE at tap time, so a call that ended
 * meanwhile gives null. On the legacy path, the ringtone and the legacy notification are ended
 * here. Answer then brings MainActivity forward, and both buttons finish the screen.
 */
package one.selma.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Экран входящего звонка. Его открывают SelmaConnection.onShowIncomingCallUi (Telecom path:
 * extras caller, caller_id, connection_id, via_telecom) и SelmaMessagingService (legacy path:
 * caller, caller_id).
 *
 * Accept/Decline на Telecom path идут в SelmaConnection.acceptCall() / rejectCall(); на legacy
 * path — останавливаем рингтон и убираем notification 1001.
 */
public class IncomingCallActivity extends AppCompatActivity {

    private static final String TAG = "SelmaIncomingCall";
    /** Notification id of the legacy path, posted by SelmaMessagingService. */
    static final int LEGACY_NOTIFICATION_ID = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Поверх lock screen и с включением экрана, как у входящего звонка.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_incoming_call);

        ((TextView) findViewById(R.id.caller_name)).setText(getIntent().getStringExtra("caller"));
        findViewById(R.id.btn_answer).setOnClickListener(v -> answer());
        findViewById(R.id.btn_decline).setOnClickListener(v -> decline());
    }

    /** Юзер тапнул Accept: звонок принимается, приложение выходит на передний план. */
    private void answer() {
        Log.d(TAG, "answer");
        // The Telecom and legacy branches never both run, so the legacy notification is only
        // cancelled on the legacy path.
        if (isViaTelecom()) {
            SelmaConnection conn = activeConnection();
            // The call already ended (timeout, system reject): nothing to answer.
            if (conn == null) {
                finish();
                return;
            }
            conn.acceptCall();
        } else {
            endLegacyRinging();
        }
        // NEW_TASK allows the start from this screen, and CLEAR_TOP removes activities stacked
        // above an already running MainActivity in its task.
        Intent main = new Intent(this, MainActivity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);
        finish();
    }

    /** Юзер тапнул Decline. */
    private void decline() {
        Log.d(TAG, "decline");
        if (isViaTelecom()) {
            SelmaConnection conn = activeConnection();
            // A null connection means the call has already ended, so Decline just closes the
            // screen.
            if (conn != null) conn.rejectCall();
        } else {
            endLegacyRinging();
        }
        finish();
    }

    private boolean isViaTelecom() {
        // Defaults to false, so an intent without this extra is handled as the legacy path.
        return getIntent().getBooleanExtra("via_telecom", false);
    }

    /** The ringing connection of this screen, or null once it has ended. */
    private SelmaConnection activeConnection() {
        // Looked up afresh on every tap instead of being held from onCreate, because the entry
        // leaves ACTIVE once the call is answered or ended.
        return SelmaConnectionService.ACTIVE.get(getIntent().getStringExtra("connection_id"));
    }

    /** The legacy path has no Connection: the ringtone and notification are ended here. */
    private void endLegacyRinging() {
        SelmaRingtone.stop();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, so the cancel is skipped in that case instead of
        // throwing.
        if (nm != null) nm.cancel(LEGACY_NOTIFICATION_ID);
    }
}
