package com.brinelio.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * JS-facing control for the walk tracker.
 *
 * Fixes reach JS two ways: live "fix" events through the
 * {@link WalkTrackerService.FixListener} wired in load(), and drain(), which
 * returns the persisted fix log by sequence number.
 */
@CapacitorPlugin(
    name = "WalkTracker",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class WalkTrackerPlugin extends Plugin {

    @Override
    public void load() {
        // The listener is static on the service. handleOnDestroy clears it so the service stops
        // calling into a destroyed plugin.
        WalkTrackerService.setListener(fix -> notifyListeners("fix", toJs(fix)));
    }

    @Override
    protected void handleOnDestroy() {
        WalkTrackerService.setListener(null);
        super.handleOnDestroy();
    }

    /**
     * Options: title, text, channel ("Walk"), log (true). Resolves {notifications}: false while the
     * Android 13+ notification permission is not granted; tracking runs either way. A missing
     * location permission rejects.
     */
    @PluginMethod
    public void start(PluginCall call) {
        // Either fine or coarse location is enough; the service checks this again on start.
        if (!hasLocationPermission()) {
            call.reject("Location permission is not granted.", "denied");
            return;
        }
        // Only Android 13+ has a runtime notification permission, so older versions never ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationsAnswered");
            return; // notificationsAnswered fires with the same call, granted or not
        }
        startService(call);
    }

    @PermissionCallback
    private void notificationsAnswered(PluginCall call) {
        // Tracking starts whether or not notifications were granted.
        startService(call);
    }

    private void startService(PluginCall call) {
        Intent intent = new Intent(getContext(), WalkTrackerService.class);
        intent.putExtra(WalkTrackerService.EXTRA_TITLE, call.getString("title", "BrineLio"));
        intent.putExtra(WalkTrackerService.EXTRA_TEXT, call.getString("text", ""));
        intent.putExtra(WalkTrackerService.EXTRA_CHANNEL, call.getString("channel", "Walk"));
        // log=false: track without writing a fix file.
        Boolean log = call.getBoolean("log", true);
        // Boolean.TRUE.equals turns a null from getBoolean into false.
        intent.putExtra(WalkTrackerService.EXTRA_LOG, Boolean.TRUE.equals(log));
        try {
            // The plugin resolves only after the start call returns. The service's own permission
            // checks happen later.
            ContextCompat.startForegroundService(getContext(), intent);
        } catch (RuntimeException ex) {
            // A refused foreground start rejects the call instead of taking
            // the app down.
            call.reject("The walk recorder could not start.", "unavailable", ex);
            return;
        }
        JSObject result = new JSObject();
        // This repeats the start test after the request has been answered, so it is always true
        // below Android 13.
        result.put("notifications", !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED));
        call.resolve(result);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Resolves whether or not the service was running.
        getContext().stopService(new Intent(getContext(), WalkTrackerService.class));
        call.resolve();
    }

    /** Options: after (seq). Resolves {fixes: [{seq,lat,lng,accuracy,time}], running}. */
    @PluginMethod
    public void drain(PluginCall call) {
        // JS numbers arrive as doubles and longValue truncates them. For example, after=12.9
        // returns fixes from seq 13 on.
        Double after = call.getDouble("after", 0.0);
        long sinceSeq = after == null ? 0 : after.longValue();

        JSArray fixes = new JSArray();
        // Draining does not consume the log, so the same fixes return on later calls until clear()
        // runs.
        for (WalkTrackerService.Fix fix : WalkTrackerService.since(getContext(), sinceSeq)) {
            fixes.put(toJs(fix));
        }
        JSObject result = new JSObject();
        result.put("fixes", fixes);
        result.put("running", WalkTrackerService.isRunning());
        call.resolve(result);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // clearLog does nothing while the service is running, but the call still resolves.
        WalkTrackerService.clearLog(getContext());
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("running", WalkTrackerService.isRunning());
        call.resolve(result);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static JSObject toJs(WalkTrackerService.Fix fix) {
        JSObject object = new JSObject();
        object.put("seq", fix.seq);
        object.put("lat", fix.lat);
        object.put("lng", fix.lng);
        object.put("accuracy", fix.accuracy);
        object.put("time", fix.time);
        return object;
    }
}
