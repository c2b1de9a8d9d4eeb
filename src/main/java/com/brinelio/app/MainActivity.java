/*
 * Registers the app's three plugins before super.onCreate, so they are in place when the bridge
 * starts up.
 */
package com.brinelio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WalkTrackerPlugin.class);
        registerPlugin(VoiceSettingsPlugin.class);
        registerPlugin(BackupFolderPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
