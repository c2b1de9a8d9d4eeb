package com.brinelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalkTrackerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private Host host;

    @Before
    public void launch() {
        host = new Host();
    }

    @After
    public void stop() throws Exception {
        host.call("WalkTracker", "stop", "{}");
    }

    private JSObject call(String method, String options) throws Exception {
        return host.call("WalkTracker", method, options).get(0);
    }

    private boolean running() throws Exception {
        return call("status", "{}").getJSObject("data").getBoolean("running");
    }

    private JSObject startWithPermissions(String options) throws Exception {
        host.grant("ACCESS_FINE_LOCATION");
        host.grant("POST_NOTIFICATIONS");
        return call("start", options);
    }

    private long[] seqs(JSObject drained) throws Exception {
        JSONArray fixes = drained.getJSObject("data").getJSONArray("fixes");
        long[] seqs = new long[fixes.length()];
        for (int i = 0; i < seqs.length; i++) {
            seqs[i] = fixes.getJSONObject(i).getLong("seq");
        }
        return seqs;
    }

    private File log() {
        return WalkTrackerService.logFile(app);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startRunsTheServiceInTheForegroundWithAnOngoingNotificationThatOpensTheApp() throws Exception {
        JSObject started = startWithPermissions("{\"title\":\"Evening walk\",\"text\":\"Recording\"}");
        assertTrue(started.getJSObject("data").getBoolean("notifications"));
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Evening walk", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue((shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void startRejectsWithoutLocationPermission() throws Exception {
        JSObject answer = call("start", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("denied", answer.getJSObject("error").getString("code"));
        assertFalse(running());
    }

    @Test
    public void startWithoutTheNotificationGrantAsksThenTracksAnyway() throws Exception {
        host.grant("ACCESS_COARSE_LOCATION");
        assertTrue(host.call("WalkTracker", "start", "{}").isEmpty());
        JSObject started = host.answer(false).get(0);
        assertFalse(started.getJSObject("data").getBoolean("notifications"));
        assertTrue(running());
    }

    @Test
    public void recordsNumberedFixesInTheLog() throws Exception {
        startWithPermissions("{}");
        host.fix(52.52, 13.405, 8);
        host.fix(52.53, 13.41, 5);
        List<String> lines = Files.readAllLines(log().toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        String[] second = lines.get(1).split(" ");
        assertEquals(Long.parseLong(lines.get(0).split(" ")[0]) + 1, Long.parseLong(second[0]));
        assertEquals("52.5300000", second[1]);
        assertEquals("5.0", second[3]);
    }

    @Test
    public void updatesComeFromGpsWhenEnabledElseNetworkElseNone() throws Exception {
        startWithPermissions("{}");
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        call("stop", "{}");
        host.providers(Arrays.asList(LocationManager.NETWORK_PROVIDER));
        call("start", "{}");
        assertEquals(0, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        call("stop", "{}");
        host.providers(Arrays.asList());
        call("start", "{}");
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(running());
    }

    @Test
    public void aPageListenerGetsEachFixLive() throws Exception {
        startWithPermissions("{}");
        host.call("WalkTracker", "addListener", "{\"eventName\":\"fix\"}");
        JSObject fix = host.fix(48.1, 11.5, 3).get(0).getJSObject("data");
        assertEquals(48.1, fix.getDouble("lat"), 1e-9);
        assertEquals(11.5, fix.getDouble("lng"), 1e-9);
        assertEquals(1, host.fix(48.2, 11.6, 3).size());
    }

    @Test
    public void drainReturnsTheLoggedFixesAfterASeq() throws Exception {
        startWithPermissions("{}");
        host.fix(52.52, 13.405, 8);
        host.fix(52.53, 13.41, 5);
        long[] all = seqs(call("drain", "{}"));
        assertEquals(2, all.length);
        JSObject after = call("drain", "{\"after\":" + all[0] + "}");
        assertTrue(after.getJSObject("data").getBoolean("running"));
        assertEquals(Arrays.toString(new long[] { all[1] }), Arrays.toString(seqs(after)));
    }

    @Test
    public void drainTruncatesAfterAndSkipsMalformedLines() throws Exception {
        Files.write(log().toPath(), Arrays.asList(
            "12 1.0 2.0 3.0 4", "13 1.0 2.0", "13 1.0 x 3.0 4", "13 1.0 2.0 3.0 4", "14 1.0 2.0 3.0 4"));
        assertEquals("[13, 14]", Arrays.toString(seqs(call("drain", "{\"after\":12.9}"))));
    }

    @Test
    public void clearDeletesTheLogOnlyOnceStopped() throws Exception {
        startWithPermissions("{}");
        host.fix(52.52, 13.405, 8);
        call("clear", "{}");
        assertTrue(log().exists());
        call("stop", "{}");
        call("clear", "{}");
        assertFalse(log().exists());
    }

    @Test
    public void stopEndsUpdatesNotificationAndRunning() throws Exception {
        startWithPermissions("{}");
        assertTrue(running());
        call("stop", "{}");
        assertFalse(running());
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void logFalseWritesNoLogEvenAfterALoggingStart() throws Exception {
        startWithPermissions("{\"log\":false}");
        host.call("WalkTracker", "addListener", "{\"eventName\":\"fix\"}");
        assertEquals(1, host.fix(52.52, 13.405, 8).size());
        assertFalse(log().exists());
        call("start", "{}");
        host.fix(52.52, 13.405, 8);
        call("start", "{\"log\":false}");
        host.fix(52.53, 13.41, 5);
        assertEquals(1, seqs(call("drain", "{}")).length);
    }

    @Test
    public void seqKeepsRisingAcrossRestartsWhileEachStartBeginsANewLog() throws Exception {
        startWithPermissions("{}");
        host.fix(52.52, 13.405, 8);
        long first = seqs(call("drain", "{}"))[0];
        call("stop", "{}");
        call("start", "{}");
        host.fix(52.53, 13.41, 5);
        assertEquals(Arrays.toString(new long[] { first + 1 }), Arrays.toString(seqs(call("drain", "{}"))));
    }

    @Test
    public void theServiceStopsItselfWithoutLocationPermission() throws Exception {
        app.startService(new Intent(app, WalkTrackerService.class));
        assertFalse(running());
        assertNull(host.service);
    }
}
