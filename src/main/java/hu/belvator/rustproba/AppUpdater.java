/*
 * Installs an update of this app from an APK file through PackageInstaller, and reports how far
 * that install has got through the static status string that status() returns. install() copies
 * the file into a new session and commits it, and the system's result is delivered to
 * InstallReceiver, or to a PendingIntent the caller supplies. Before committing, install() writes
 * a time-limited relaunch mark to preferences, and ReplacedReceiver reads and clears that mark
 * once the package has been replaced. canInstall() and requestPermission() check for and ask for
 * the "install unknown apps" permission, and info() reports app and device facts as JSON.
 */
package hu.belvator.rustproba;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * In-app APK updates via PackageInstaller. The progress of the last install
 * is kept in a static status string, read through status().
 */
public final class AppUpdater {
    /**
     * Preferences file shared by install(), which writes "relaunchUntil", and ReplacedReceiver,
     * which reads it and removes it.
     */
    private static final String PREFS = "gm_update";

    private AppUpdater() { }

    static final String ACTION = "hu.belvator.rustproba.INSTALL_STATUS";

    /**
     * Takes the values "idle", "progress" once a session exists, "user" while a confirmation is
     * pending, "success", or "failed:" followed by a reason. It is volatile because install()'s
     * caller thread and InstallReceiver both write it.
     */
    private static volatile String status = "idle";

    public static String status() {
        return status;
    }

    /**
     * After our package was replaced, posts a notification that opens
     * LoginActivity and also tries to start it directly. Only done when an
     * install started by AppUpdater set the relaunch mark recently.
     */
    public static final class ReplacedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A missing mark reads as 0, which is always in the past, so the receiver returns
            // without doing anything.
            long until = prefs.getLong("relaunchUntil", 0);
            // Drop the mark after one use, no matter what.
            prefs.edit().remove("relaunchUntil").apply();
            // The mark is valid for 10 minutes after install() committed.
            if (until < System.currentTimeMillis()) {
                return;
            }
            Intent launch = new Intent(context, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The notification and the direct start are wrapped in separate try blocks, so a
            // failure in one does not prevent the other.
            try {
                NotificationManager nm = context.getSystemService(NotificationManager.class);
                // Creating a channel that already exists is allowed, so this can run on every
                // update.
                nm.createNotificationChannel(new NotificationChannel(
                        "update", "Frissítés", NotificationManager.IMPORTANCE_DEFAULT));
                PendingIntent pi = PendingIntent.getActivity(context, 0, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder note = new Notification.Builder(context, "update")
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(context.getApplicationInfo()
                                .loadLabel(context.getPackageManager()) + " frissítve")
                        .setContentText("Koppints a megnyitáshoz.")
                        .setContentIntent(pi)
                        .setAutoCancel(true);
                // The fixed id makes a later update notification replace this one instead of
                // adding a second.
                nm.notify(4711, note.build());
            } catch (Exception ignored) { }
            try {
                context.startActivity(launch);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Describes the app and the device as a JSON string, from PackageManager,
     * Build, ActivityManager and the display metrics; null on failure.
     */
    public static String info(android.app.Activity act) {
        // Any failure, for example a package lookup error, yields null, so callers must handle a
        // null result.
        try {
            android.content.pm.PackageInfo pi = act.getPackageManager()
                    .getPackageInfo(act.getPackageName(), 0);
            JSONObject o = new JSONObject();
            o.put("package", act.getPackageName());
            // getLongVersionCode combines the major and minor version codes into a single long.
            o.put("versionCode", pi.getLongVersionCode());
            o.put("versionName", pi.versionName);
            o.put("debuggable",
                    (act.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            o.put("sdk", android.os.Build.VERSION.SDK_INT);
            o.put("android", android.os.Build.VERSION.RELEASE);
            o.put("manufacturer", android.os.Build.MANUFACTURER);
            o.put("model", android.os.Build.MODEL);
            // Total device memory in bytes (RAM).
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            ((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
            o.put("memoryBytes", mem.totalMem);
            DisplayMetrics dm = act.getResources().getDisplayMetrics();
            o.put("screenW", dm.widthPixels);
            o.put("screenH", dm.heightPixels);
            // density is the scale factor relative to the 160 dpi baseline.
            o.put("density", dm.density);
            return o.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * When this returns false, requestPermission() opens the settings page where the user can
     * grant the permission.
     */
    public static boolean canInstall(Activity act) {
        return act.getPackageManager().canRequestPackageInstalls();
    }

    /** Opens the "install unknown apps" settings page of this package. */
    public static void requestPermission(Activity act) {
        // Posted to the UI thread so any thread can call it; a missing settings activity is
        // ignored.
        act.runOnUiThread(() -> {
            try {
                act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
            } catch (Exception ignored) { }
        });
    }

    /**
     * Uses the default result target, InstallReceiver.
     */
    public static boolean install(Activity act, String path) {
        return install(act, path, null);
    }

    /**
     * Writes the APK at path into a new install session and commits it. The
     * result goes to statusIntent, or to InstallReceiver when it is null.
     */
    public static boolean install(Activity act, String path, PendingIntent statusIntent) {
        try {
            File apk = new File(path);
            // A missing file fails before any session is created or abandoned.
            if (!apk.isFile()) {
                status = "failed:a csomag nem található";
                return false;
            }
            PackageInstaller installer = act.getPackageManager().getPackageInstaller();
            // Abandon sessions left over from earlier attempts.
            for (PackageInstaller.SessionInfo old : installer.getMySessions()) {
                try {
                    installer.abandonSession(old.getSessionId());
                } catch (Exception ignored) { }
            }
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Limits the session to this app's own package name, so it can only update this app.
            params.setAppPackageName(act.getPackageName());
            // Declaring the size up front lets the system check for free space before the write.
            params.setSize(apk.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later this asks to install without a prompt; if the system
                // still wants a confirmation, InstallReceiver receives STATUS_PENDING_USER_ACTION.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            int sessionId = installer.createSession(params);
            status = "progress";
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk)) {
                    // Writes the whole file as the single entry "base.apk", starting at offset 0.
                    try (OutputStream out = session.openWrite("base.apk", 0L, apk.length())) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                        // Flushes the written bytes to storage before the stream closes and the
                        // session is committed.
                        session.fsync(out);
                    }
                }
                // Lets ReplacedReceiver relaunch the app within the next 10 minutes.
                act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putLong("relaunchUntil", System.currentTimeMillis() + 600000L).apply();
                // Using sessionId as the request code gives each session its own PendingIntent.
                // FLAG_MUTABLE is needed from Android 12 on so the installer can add its status
                // extras to the intent.
                PendingIntent target = statusIntent != null ? statusIntent : PendingIntent.getBroadcast(act,
                        sessionId,
                        new Intent(act, InstallReceiver.class)
                                .setAction(ACTION).setPackage(act.getPackageName()),
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                                | PendingIntent.FLAG_UPDATE_CURRENT);
                // commit returns immediately, so a true result means only that the session was
                // committed; the outcome arrives later through target.
                session.commit(target.getIntentSender());
            }
            return true;
        } catch (Exception e) {
            // Falls back to the exception's class name when it has no message, e.g.
            // "failed:SecurityException".
            status = "failed:" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            return false;
        }
    }

    /**
     * Maps PackageInstaller failure codes to user-facing text and appends the system message in
     * parentheses. A null message becomes empty, so the generic STATUS_FAILURE (1) with no message
     * yields "hiba 1 ()".
     */
    public static String describe(int code, String message) {
        if (message == null) {
            message = "";
        }
        switch (code) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "a rendszer blokkolta a telepítést (" + message + ")";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "a telepítést megszakították";
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return "érvénytelen csomag (" + message + ")";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "ütközés a telepített változattal (" + message + ")";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "nincs elég hely (" + message + ")";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return "a csomag nem kompatibilis (" + message + ")";
            default:
                return "hiba " + code + " (" + message + ")";
        }
    }

    /** Receives the install session's result and updates the status. */
    public static final class InstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result without a status extra defaults to PENDING_USER_ACTION and so takes the
            // confirmation branch.
            int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_PENDING_USER_ACTION);
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The system wants a confirmation: open its installer dialog.
                Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                        : intent.getParcelableExtra(Intent.EXTRA_INTENT);
                status = "user";
                // Without a confirmation intent the status stays "user".
                if (confirm != null) {
                    // Starting an activity from a receiver's context requires NEW_TASK.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(confirm);
                    } catch (Exception e) {
                        status = "failed:a telepítő ablak nem nyílt meg";
                    }
                }
            } else if (code == PackageInstaller.STATUS_SUCCESS) {
                status = "success";
            } else {
                status = "failed:" + describe(code, message);
            }
        }
    }
}
