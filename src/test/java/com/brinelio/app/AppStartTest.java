package com.brinelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void bridgeStartsWithThePluginsAndAnswersThePage() throws Exception {
        Host host = new Host();
        Bridge bridge = host.activity.getBridge();
        assertNotNull(bridge.getPlugin("WalkTracker"));
        assertNotNull(bridge.getPlugin("VoiceSettings"));
        assertNotNull(bridge.getPlugin("BackupFolder"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals("{\"running\":false}", host.call("WalkTracker", "status", "{}").get(0).getJSObject("data").toString());
    }
}
