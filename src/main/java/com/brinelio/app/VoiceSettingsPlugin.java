/*
 * Gives JS one call, openInstall, which opens the first reachable screen from a fixed list of
 * intents and reports which one opened.
 */
package com.brinelio.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens the Android screen that installs speech data, falling back to the
 * text-to-speech settings and then to the system settings.
 */
@CapacitorPlugin(name = "VoiceSettings")
public class VoiceSettingsPlugin extends Plugin {

    /**
     * Each row holds an intent action and the label resolved as "opened"; the row order is the
     * fallback order.
     */
    private static final String[][] TARGETS = {
        { "android.speech.tts.engine.INSTALL_TTS_DATA", "install" },
        { "com.android.settings.TTS_SETTINGS", "settings" },
        { "android.settings.SETTINGS", "system" },
    };

    @PluginMethod
    public void openInstall(PluginCall call) {
        // A missing activity or a refused start throws, and the catch moves on to the next row.
        for (String[] target : TARGETS) {
            Intent intent = new Intent(target[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
                JSObject result = new JSObject();
                result.put("opened", target[1]);
                call.resolve(result);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Try the next level of screen.
            }
        }
        // Rejects with code "unavailable" only after every row has failed.
        call.reject("No voice settings could be opened.", "unavailable");
    }
}
