/*
 * Records location fixes in a foreground service. Each fix gets a sequence number, is appended to
 * a text log in no-backup storage, and is passed to an optional static listener. onStartCommand
 * promotes the service to the foreground, opens or closes the log, sets running, and then requests
 * updates. The sequence counter, writer, line count and running flag are static and shared with
 * the static readers since and clearLog, so they are changed under LOCK. onDestroy clears running
 * and closes the log, and after that clearLog may delete the file.
 */
package com.brinelio.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Foreground service that records walk fixes natively.
 *
 * Fixes go two ways:
 *  - an appended log file in internal storage, drained via {@link #since};
 *  - a live {@link FixListener} wired by the plugin.
 */
public class WalkTrackerService extends Service implements LocationListener {
    /**
     * onStartCommand reads these extra keys, so the starting intent must use the same names.
     */
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_TEXT = "text";
    static final String EXTRA_CHANNEL = "channel";
    static final String EXTRA_LOG = "log";

    /** Live sink registered by the plugin. */
    interface FixListener {
        /**
         * Runs on the main thread, because updates are requested on the main looper, and outside
         * LOCK.
         */
        void onFix(Fix fix);
    }

    /**
     * Holds one immutable fix; the field order matches the five fields of a log line.
     */
    static final class Fix {
        final long seq;
        final double lat;
        final double lng;
        /**
         * Accuracy in metres, as reported by Location.getAccuracy.
         */
        final float accuracy;
        /** Epoch milliseconds. */
        final long time;

        Fix(long seq, double lat, double lng, float accuracy, long time) {
            this.seq = seq;
            this.lat = lat;
            this.lng = lng;
            this.accuracy = accuracy;
            this.time = time;
        }
    }

    private static final String CHANNEL_ID = "walk";
    private static final int NOTIFICATION_ID = 4711;
    /**
     * Minimum interval between updates requested from LocationManager: 2000 ms, or 2 s.
     */
    private static final long MIN_TIME_MS = 2000;
    /**
     * The file lives in getNoBackupFilesDir, which keeps it out of automatic backup.
     */
    private static final String LOG_NAME = "walk-fixes.log";
    // Hard ceiling so the log can never fill the device: once reached, further
    // fixes are not logged (tracking continues).
    private static final int MAX_LOG_LINES = 200_000;

    // Appends and drains use the same file from different threads; one lock
    // serializes them.
    private static final Object LOCK = new Object();
    /**
     * Shared by every walk in this process. openLog empties the file but leaves this counter
     * alone, so seqs in a fresh log carry on from the previous walk.
     */
    private static long nextSeq = 1;
    /**
     * Null when logging is off, the file could not be opened or a write failed; fixes then reach
     * only the listener.
     */
    private static BufferedWriter log;
    /**
     * Counts lines in the current log for the MAX_LOG_LINES ceiling; openLog resets it.
     */
    private static int logLines;

    /**
     * Volatile so isRunning can read it without LOCK; it is written under LOCK.
     */
    private static volatile boolean running;
    private static volatile FixListener listener;

    private LocationManager locationManager;

    static void setListener(FixListener l) {
        listener = l;
    }

    static boolean isRunning() {
        return running;
    }

    static File logFile(Context context) {
        return new File(context.getNoBackupFilesDir(), LOG_NAME);
    }

    /** Persisted fixes with seq > after, read off the log in on-disk order. */
    static List<Fix> since(Context context, long after) {
        // Taking LOCK means a read waits for any append in progress to finish. Lines that parse
        // rejects are skipped. Example: a log with seqs 1 to 5 and after 3 returns fixes 4 and 5;
        // after 0 returns them all.
        synchronized (LOCK) {
            List<Fix> out = new ArrayList<>();
            File file = logFile(context);
            if (!file.exists()) {
                return out;
            }
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Fix fix = parse(line);
                    if (fix != null && fix.seq > after) {
                        out.add(fix);
                    }
                }
            } catch (IOException ignored) {
                // An unreadable file yields whatever was read so far.
            }
            return out;
        }
    }

    /**
     * While a walk is running this returns without deleting anything, and the plugin's clear still
     * resolves.
     */
    static void clearLog(Context context) {
        synchronized (LOCK) {
            if (running) {
                return; // never pull the file out from under the writer
            }
            logFile(context).delete();
        }
    }

    /**
     * Reverses append's format of five space-separated fields: seq, lat, lng, accuracy and time.
     * Example: "12 51.5000000 -0.1200000 8.0 1000" gives seq 12 with time 1000. Any other field
     * count, or a number that will not parse, gives null.
     */
    private static Fix parse(String line) {
        String[] parts = line.split(" ");
        if (parts.length != 5) {
            return null;
        }
        try {
            return new Fix(
                Long.parseLong(parts[0]),
                Double.parseDouble(parts[1]),
                Double.parseDouble(parts[2]),
                Float.parseFloat(parts[3]),
                Long.parseLong(parts[4])
            );
        } catch (NumberFormatException ignored) {
            return null; // a malformed line is skipped
        }
    }

    /**
     * The service is only ever started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !hasLocationPermission()) {
            // Nothing to track without an intent and location permission.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Android 10 and later need the location foreground type here; older versions pass 0.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0;
        // This promotion comes first, since startForegroundService requires the service to enter
        // the foreground promptly.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(
                intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_TEXT),
                intent.getStringExtra(EXTRA_CHANNEL)
            ),
            type
        );
        // Changing the writer and the flag under LOCK keeps since and clearLog from acting on a
        // file that is being replaced. A repeated start with log true empties the log again.
        synchronized (LOCK) {
            if (intent.getBooleanExtra(EXTRA_LOG, true)) {
                openLog();
            } else {
                closeLog();
            }
            running = true;
        }
        startUpdates();
        // If the process is killed, the system does not recreate the service, and tracking stays
        // off until it is started again.
        return START_NOT_STICKY;
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Caller holds LOCK. Opening with append false starts each logged walk with an empty file.
     */
    private void openLog() {
        closeLog();
        logLines = 0;
        try {
            log = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(logFile(this), false), StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // No writable storage: fixes stay live-only.
            log = null;
        }
    }

    /**
     * Called from openLog, onDestroy, the log=false start and a failed append; close errors are
     * ignored and the writer is dropped either way.
     */
    private static void closeLog() {
        if (log == null) {
            return;
        }
        try {
            log.close();
        } catch (IOException ignored) {
        }
        log = null;
    }

    /** Flushed per fix so the log is complete up to the last fix. */
    private static void append(Fix fix) {
        if (log == null || logLines >= MAX_LOG_LINES) {
            return;
        }
        try {
            // Locale.ROOT keeps '.' as the decimal separator so parse can read the numbers back:
            // seven decimals for coordinates and one for accuracy.
            log.write(String.format(Locale.ROOT, "%d %.7f %.7f %.1f %d%n",
                fix.seq, fix.lat, fix.lng, fix.accuracy, fix.time));
            log.flush();
            logLines++;
        } catch (IOException ignored) {
            // After a failed write the writer is gone for the rest of this start, so later fixes
            // are only delivered live.
            closeLog();
        }
    }

    /**
     * Uses gps when it is enabled and network otherwise. If that provider is also disabled, it
     * returns with no updates, while the service stays in the foreground and running stays true.
     */
    @SuppressWarnings("MissingPermission")
    private void startUpdates() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        locationManager.removeUpdates(this); // a restarted intent must not stack listeners
        // gps when enabled, network otherwise.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!locationManager.isProviderEnabled(provider)) {
            return;
        }
        // minDistance 0: every fix is delivered.
        locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
    }

    /**
     * The seq is assigned and the line appended under one lock, so file order matches seq order.
     * The listener is read once into a local so that a setListener(null) call made in between
     * cannot leave a null to call.
     */
    @Override
    public void onLocationChanged(Location location) {
        Fix fix;
        synchronized (LOCK) {
            fix = new Fix(nextSeq++, location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getTime());
            append(fix);
        }
        FixListener sink = listener;
        if (sink != null) {
            sink.onFix(fix);
        }
    }

    /**
     * Creates the low-importance channel on Android 8 and later, with the label defaulting to
     * "Walk". Tapping the notification opens the app's launch activity; FLAG_IMMUTABLE is required
     * by recent Android versions.
     */
    private Notification buildNotification(String title, String text, String channelLabel) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                channelLabel == null ? "Walk" : channelLabel,
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        Intent openApp = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent content = openApp == null
            ? null
            : PendingIntent.getActivity(
                this, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title == null ? "BrineLio" : title)
            .setContentText(text)
            .setContentIntent(content)
            .setOngoing(true)
            .setOnlyAlertOnce(true) // no sound/heads-up per ongoing update
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
    }

    /**
     * stopSelf leads to onDestroy, which removes the updates and closes the log.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Tracking stops when the app's task is removed.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Clearing running under LOCK lets clearLog delete the file afterwards. Updates are removed,
     * and the ongoing notification is taken down.
     */
    @Override
    public void onDestroy() {
        synchronized (LOCK) {
            running = false;
            closeLog();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
