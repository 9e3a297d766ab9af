/*
 * Builds a JSON snapshot of notification, battery, standby and process-exit state, and tracks in
 * the "health" preferences which exits were already reported. json(ctx, false) lists exits newer
 * than the stored exitSeen timestamp and parks the newest one in pendingSeen. commit() stores that
 * value as exitSeen and prepends user_requested and excessive_resource_usage exit times to a
 * comma-separated "killed" list, which json(ctx, true) replays into exits. commit() only has
 * effect after a json(ctx, false) call that found exits. openSetting opens a system settings
 * screen, falling back to the app details page.
 */
package hu.belvator.rustproba;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Értesítési, akkumulátor- és kilépési állapot a push-jelentésekhez.
 */
public final class PushHealth {
    private static final String PREFS = "health";
    /** a legutóbbi json(…, false) hívás legnagyobb kilépési időbélyege; a commit() menti el */
    private static volatile long pendingSeen = 0;

    private PushHealth() {}

    /** UsageStatsManager standby-bucket neve */
    public static String bucketName(int bucket) {
        // Any value at or below 5 maps to "exempted"; the checks then climb through the framework
        // constants, so each bucket gets the name of the first threshold it does not exceed, and
        // anything above RARE is "restricted".
        if (bucket <= 5) return "exempted";
        if (bucket <= UsageStatsManager.STANDBY_BUCKET_ACTIVE) return "active";
        if (bucket <= UsageStatsManager.STANDBY_BUCKET_WORKING_SET) return "working_set";
        if (bucket <= UsageStatsManager.STANDBY_BUCKET_FREQUENT) return "frequent";
        if (bucket <= UsageStatsManager.STANDBY_BUCKET_RARE) return "rare";
        return "restricted";
    }

    /** ApplicationExitInfo kilépési ok neve */
    public static String reasonName(int reason) {
        // Reasons not listed here, including any added in later platform releases, fall through to
        // "unknown".
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exit_self";
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low_memory";
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crash_native";
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization_failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission_change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive_resource_usage";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user_requested";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "user_stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency_died";
            case ApplicationExitInfo.REASON_OTHER: return "other";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package_state_change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package_updated";
            default: return "unknown";
        }
    }

    /** Az állapot JSON-ja; killed esetén a mentett user-kill időbélyegek is bekerülnek az exits-be. */
    public static JSONObject json(Context ctx, boolean killed) {
        JSONObject o = new JSONObject();
        // Any unexpected failure lands in the outer catch, which logs it and still returns o with
        // whatever keys were put before the failure.
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            JSONArray offChannels = new JSONArray();
            try {
                // A channel the user switched off has importance NONE; its display name goes into
                // channelsOff, and a failure while listing leaves the array empty.
                for (NotificationChannel ch : nm.getNotificationChannels())
                    if (ch.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        offChannels.put(String.valueOf(ch.getName()));
            } catch (Exception ignored) {}

            PowerManager pm = ctx.getSystemService(PowerManager.class);
            ActivityManager am = ctx.getSystemService(ActivityManager.class);
            // Stays empty if the usage-stats service is missing or the query throws.
            String bucket = "";
            try {
                UsageStatsManager usm = ctx.getSystemService(UsageStatsManager.class);
                bucket = bucketName(usm.getAppStandbyBucket());
            } catch (Exception ignored) {}

            o.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
            o.put("channelsOff", offChannels);
            // Inverted, so true means the app is still subject to battery optimization.
            o.put("batteryOptimized", !pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
            o.put("backgroundRestricted", am.isBackgroundRestricted());
            o.put("standbyBucket", bucket);
            // toLowerCase() uses the default locale.
            o.put("vendor", Build.MANUFACTURER.toLowerCase());

            JSONArray exits = new JSONArray();
            // maxTs grows only from exits actually emitted below, so pendingSeen ends up as the
            // newest reported timestamp, or 0 if none.
            long maxTs = 0, seen = prefs(ctx).getLong("exitSeen", 0);
            // getHistoricalProcessExitReasons exists from API 30 (R); older devices always report
            // an empty exits array here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    List<ApplicationExitInfo> list =
                            am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 20);
                    int n = 0;
                    for (ApplicationExitInfo e : list) {
                        // Already-reported exits are skipped by timestamp; with exitSeen 0,
                        // nothing is filtered.
                        if (e.getTimestamp() <= seen) continue;
                        // Only records whose process name equals the package name, that is the
                        // main process, are kept.
                        if (!ctx.getPackageName().equals(e.getProcessName())) continue;
                        // The post-increment lets qualifying records 1 to 10 through and breaks
                        // when the 11th arrives.
                        if (n++ >= 10) break;
                        String desc = e.getDescription() == null ? "" : e.getDescription();
                        exits.put(new JSONObject()
                                .put("t", e.getTimestamp())
                                .put("reason", reasonName(e.getReason()))
                                .put("desc", desc.length() > 120 ? desc.substring(0, 120) : desc)
                                .put("fg", e.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
                        maxTs = Math.max(maxTs, e.getTimestamp());
                    }
                } catch (Exception ignored) {}
            }

            // A killed report replays the stored list, labelling each entry user_requested with fg
            // false, and leaves pendingSeen untouched so it cannot be committed.
            if (killed) {
                String raw = prefs(ctx).getString("killed", "");
                // An empty or malformed part fails parseLong and is dropped by the inner catch, so
                // an empty list adds nothing.
                String[] parts = raw.split(",");
                for (String part : parts) {
                    try {
                        exits.put(new JSONObject().put("t", Long.parseLong(part))
                                .put("reason", "user_requested").put("desc", "").put("fg", false));
                    } catch (Exception ignored) {}
                }
            } else {
                pendingSeen = maxTs;
            }
            o.put("exits", exits);
        } catch (Exception e) {
            Log.e("belvator-rs", "állapot: ", e);
        }
        return o;
    }

    /** A pendingSeen mentése exitSeen-ként; a user- és erőforrás-kilépések a killed-listába kerülnek (legújabb elöl). */
    public static void commit(Context ctx) {
        // a json() felülírja a pendingSeen-t, ezért előbb eltesszük
        long seen = pendingSeen;
        // Nothing to acknowledge when the last json(…, false) found no new exits.
        if (seen <= 0) return;
        try {
            // exitSeen is not yet updated, so this re-query returns the same unseen exits that
            // were just reported.
            JSONObject peek = json(ctx, false);
            JSONArray exits = peek.getJSONArray("exits");
            StringBuilder killed = new StringBuilder(prefs(ctx).getString("killed", ""));
            for (int i = 0; i < exits.length(); i++) {
                JSONObject e = exits.getJSONObject(i);
                String reason = e.optString("reason");
                if ("user_requested".equals(reason) || "excessive_resource_usage".equals(reason))
                    killed.insert(0, e.getLong("t") + (killed.length() > 0 ? "," : ""));
            }
            // 10-es kerettel vágva
            String[] parts = killed.toString().split(",");
            StringBuilder sb = new StringBuilder();
            // Keeps the first ten entries, so older entries at the tail are dropped.
            for (int i = 0; i < Math.min(parts.length, 10); i++)
                sb.append(i > 0 ? "," : "").append(parts[i]);
            // apply() writes asynchronously; both keys go in one edit so they change together.
            prefs(ctx).edit().putLong("exitSeen", seen).putString("killed", sb.toString()).apply();
        } catch (Exception e) {
            // Even when the killed list cannot be rebuilt, exitSeen advances so the same exits are
            // not reported again.
            prefs(ctx).edit().putLong("exitSeen", seen).apply();
        }
        pendingSeen = 0;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Rendszer-beállítás megnyitása. Visszaad: sikerült-e. */
    public static boolean openSetting(Activity activity, String key) {
        try {
            Intent intent;
            if ("notifications".equals(key))
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            else if ("battery".equals(key))
                intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + activity.getPackageName()));
            else
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
            // startActivity throws when no activity handles the intent, which sends control to the
            // fallback below.
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            // az alkalmazás-lapra esünk vissza
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
                return true;
            } catch (Exception ignored) {}
            // Only reached when even the app details page cannot be opened.
            return false;
        }
    }
}
