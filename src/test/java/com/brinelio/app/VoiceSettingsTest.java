package com.brinelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.JSObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceSettingsTest {
    private final Host host = new Host();

    private JSObject openInstallOn(String... screens) throws Exception {
        host.screens(Arrays.asList(screens));
        return host.call("VoiceSettings", "openInstall", "{}").get(0);
    }

    @Test
    public void opensTheSpeechDataInstallScreen() throws Exception {
        JSObject answer = openInstallOn("android.speech.tts.engine.INSTALL_TTS_DATA", "android.settings.SETTINGS");
        assertEquals("install", answer.getJSObject("data").getString("opened"));
    }

    @Test
    public void fallsBackToTtsSettingsThenSystemSettingsThenRejects() throws Exception {
        JSObject tts = openInstallOn("com.android.settings.TTS_SETTINGS", "android.settings.SETTINGS");
        assertEquals("settings", tts.getJSObject("data").getString("opened"));
        assertEquals("system", openInstallOn("android.settings.SETTINGS").getJSObject("data").getString("opened"));
        JSObject none = openInstallOn();
        assertFalse(none.getBoolean("success"));
        assertEquals("unavailable", none.getJSObject("error").getString("code"));
    }
}
