/*
 * Capacitor plugin registered as "AudioRoute" that lets the web page move call audio between the
 * speakerphone and the earpiece. Its one method puts the AudioManager into communication mode
 * before switching the speaker, then answers with the state read back from the system.
 */
package one.selma.app;

import android.content.Context;
import android.media.AudioManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * AudioRoutePlugin.java — маршрут звука звонка: динамик или разговорный динамик (earpiece).
 *
 * Методы:
 *   setSpeaker({on}) → {speaker}
 */
@CapacitorPlugin(name = "AudioRoute")
public class AudioRoutePlugin extends Plugin {

    /**
     * Switches AudioManager to MODE_IN_COMMUNICATION and the speakerphone on or off. A missing
     * "on" means off. Resolves with the speakerphone state after the change.
     */
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        boolean on = call.getBoolean("on", false);
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set on every call, including when turning the speaker off, so the
        // mode remains MODE_IN_COMMUNICATION after setSpeaker with on false.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(on);
        JSObject ret = new JSObject();
        // The reply reads the state back instead of echoing the request, so the page sees the
        // route the system actually has.
        ret.put("speaker", am.isSpeakerphoneOn());
        call.resolve(ret);
    }
}
