/*
 * Keeps calendar reminders in preferences and posts each one as a notification once its time has
 * come, showing each alarm id at most once. replace() stores a validated list under "list" and
 * calls fire(). fire() shows the alarms that are due, records their ids with a timestamp in the
 * "shown" map, and calls schedule(). schedule() prunes old marks and sets a single AlarmManager
 * alarm for the earliest future reminder; when that alarm goes off, CalendarAlarmReceiver runs
 * fire() again, so the chain continues. claim() lets other code mark an id as shown, and LOCK
 * serializes every read-modify-write of these preferences.
 */
package hu.belvator.rustproba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Calendar reminders: a list of alarms kept in preferences, shown as
 * notifications when their trigger time comes, with the next one scheduled
 * through AlarmManager.
 */
public final class CalendarAlarms {
	/**
	 * One file holds "list", a JSON array of alarms, and "shown", a JSON object that maps each id
	 * to the time it was marked in ms.
	 */
	private static final String PREFS = "calendar_alarms";
	private static final String CHANNEL = "calendar_alarms";

	private CalendarAlarms() { }
	private static final String ACTION = "hu.belvator.rustproba.CALENDAR_ALARM";
	private static final int MAX = 200;
	/** How long the mark of a shown alarm is kept. */
	private static final long KEEP_SHOWN_MS = 48L * 3_600_000L;
	/** Alarms whose trigger time passed longer ago than this are not shown. */
	private static final long STALE_MS = 1_800_000L;

	/** Stores the entries with a valid id from a JSON array, at most MAX of them. */
	public static void replace(Context context, String jsonArray) {
		try {
			org.json.JSONArray arr = new org.json.JSONArray(jsonArray);
			org.json.JSONArray keep = new org.json.JSONArray();
			// Only the first MAX array positions are examined, so invalid entries still count
			// toward the limit: with 250 entries whose first 10 are invalid, 190 are kept.
			for (int i = 0; i < Math.min(arr.length(), MAX); i++) {
				JSONObject o = arr.optJSONObject(i);
				if (o == null) continue;
				String id = o.optString("id");
				if (!validId(id)) continue;
				keep.put(o);
			}
			synchronized (LOCK) {
				// Replaces the whole list while leaving the shown marks in place, so ids that were
				// already notified are not shown again.
				prefs(context).edit().putString("list", keep.toString()).apply();
			}
		} catch (Exception e) {
			// On a parse error the stored list stays unchanged and fire() is skipped.
			Log.w("app-rs", "naptár-riasztások: " + e);
			return;
		}
		fire(context);
	}

	/** Runs fire() on a worker thread and keeps the broadcast alive until it ends. */
	public static class CalendarAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// goAsync keeps the broadcast alive past onReceive, and finish in the finally block
			// releases it even if fire() throws.
			final PendingResult pending = goAsync();
			new Thread(() -> {
				try {
					fire(context);
				} catch (Exception e) {
					Log.w("app-rs", "riasztás hiba: " + e);
				} finally {
					pending.finish();
				}
			}).start();
		}
	}

	/**
	 * Shows the due alarms that were not shown yet, marks them as shown and
	 * schedules the next one.
	 */
	public static void fire(Context context) {
		long now = System.currentTimeMillis();
		ArrayList<JSONObject> toShow = new ArrayList<>();
		synchronized (LOCK) {
			JSONObject shown = shown(context);
			for (JSONObject alarm : load(context)) {
				long at = alarm.optLong("triggerAt");
				// Only alarms due within (now−30 min, now+1 s] are shown. With now at 10:00:00, an
				// alarm at 09:45 is shown, one at 09:29 is stale and skipped, and one at 10:00:02
				// is left for schedule().
				if (at > now + 1000L || at <= now - STALE_MS) continue;
				if (shown.has(alarm.optString("id"))) continue;
				toShow.add(alarm);
			}
			for (JSONObject alarm : toShow) {
				try {
					shown.put(alarm.optString("id"), now);
				} catch (Exception ignored) { }
			}
			// Marks are saved inside the lock before anything is posted, so concurrent calls to
			// fire() cannot show the same alarm twice.
			prefs(context).edit().putString("shown", shown.toString()).apply();
		}
		for (JSONObject alarm : toShow) show(context, alarm);
		// Always reschedules, so the alarm after the ones just shown gets set.
		schedule(context);
	}

	/** Drops old shown marks and sets the alarm for the next pending reminder. */
	public static void schedule(Context context) {
		long now = System.currentTimeMillis();
		JSONObject next = null;
		synchronized (LOCK) {
			JSONObject shown = shown(context);
			java.util.ArrayList<String> pruned = new java.util.ArrayList<>();
			java.util.Iterator<String> it = shown.keys();
			while (it.hasNext()) {
				String key = it.next();
				// Example: a mark from 49 h ago is pruned. Keys are collected first and removed
				// only after the iteration ends.
				if (now - shown.optLong(key) > KEEP_SHOWN_MS) pruned.add(key);
			}
			if (!pruned.isEmpty()) {
				for (String key : pruned) shown.remove(key);
				prefs(context).edit().putString("shown", shown.toString()).apply();
			}
			for (JSONObject alarm : load(context)) {
				long at = alarm.optLong("triggerAt");
				// Only strictly future alarms are considered; due ones are handled by fire().
				if (at <= now) continue;
				if (shown.has(alarm.optString("id"))) continue;
				// The earliest triggerAt wins, and on a tie the first entry in the list is kept.
				if (next == null || at < next.optLong("triggerAt")) next = alarm;
			}
		}
		android.app.AlarmManager am = context.getSystemService(android.app.AlarmManager.class);
		// The request code and intent are the same on every call, so this PendingIntent matches
		// the one set earlier and replaces or cancels it, leaving at most one alarm pending.
		android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(context, 0,
				new Intent(context, CalendarAlarmReceiver.class).setAction(ACTION),
				android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
		if (next == null) {
			am.cancel(pi);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
			// Without the exact-alarm permission only an inexact alarm is possible.
			am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP,
					next.optLong("triggerAt"), pi);
		} else {
			am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP,
					next.optLong("triggerAt"), pi);
		}
	}

	private static void show(Context context, JSONObject alarm) {
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		if (nm.getNotificationChannel(CHANNEL) == null) {
			nm.createNotificationChannel(new NotificationChannel(
					CHANNEL, "Naptár-emlékeztetők", NotificationManager.IMPORTANCE_HIGH));
		}
		// Produces a non-negative notification id from the hash of the alarm id, which also serves
		// as the PendingIntent request code. Example: "abc" hashes to 96354 (0x17862), and OR-ing
		// with 0x20000 gives 0x37862 = 227426. Different alarm ids can hash to the same number.
		int id = (alarm.optString("id").hashCode() & 0x7fffffff) | 0x20000;
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String url = alarm.optString("url");
		// The url is attached only when allowedUrl() accepts it; otherwise the app opens without
		// it.
		if (open != null && allowedUrl(url)) open.putExtra("url", url);
		PendingIntent pi = open == null ? null : PendingIntent.getActivity(context, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// isNull is true for both an absent key and a JSON null, which keeps the text "null" out
		// of the body.
		String loc = alarm.isNull("location")
				? "" : alarm.optString("location");
		String body = whenText(alarm)
				+ (loc.trim().isEmpty() ? "" : " · " + loc);
		Notification.Builder b = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setContentTitle(alarm.optString("title").trim().isEmpty()
						? "Naptár" : alarm.optString("title"))
				.setContentText(body)
				.setStyle(new Notification.BigTextStyle().bigText(body))
				.setCategory(Notification.CATEGORY_REMINDER)
				.setWhen(alarm.optLong("start"))
				.setAutoCancel(true);
		if (pi != null) b.setContentIntent(pi);
		try {
			nm.notify(id, b.build());
		} catch (SecurityException e) {
			Log.w("app-rs", "értesítés: " + e);
		}
	}

	/**
	 * Guards the read-modify-write sequences on the "shown" and "list" preferences within this
	 * process.
	 */
	private static final Object LOCK = new Object();

	/** Marks id as shown; returns false if it was already marked. */
	public static boolean claim(Context context, String id) {
		// fire() and schedule() skip a claimed id, and its mark is pruned after 48 h like any
		// other.
		synchronized (LOCK) {
			JSONObject shown = shown(context);
			if (!shown.has(id)) {
				try {
					shown.put(id, System.currentTimeMillis());
				} catch (Exception ignored) { }
				prefs(context).edit().putString("shown", shown.toString()).apply();
				return true;
			}
		}
		return false;
	}

	/** Only https links to the app's own host (or its subdomains) are accepted. */
	public static boolean allowedUrl(String url) {
		// The scheme check is case-sensitive.
		if (url == null || !url.startsWith("https://")) {
			return false;
		}
		String rest = url.substring(8);
		int end = rest.length();
		for (int i = 0; i < rest.length(); i++) {
			char c = rest.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				end = i;
				break;
			}
		}
		String host = rest.substring(0, end);
		return !host.contains("@") && !host.contains(":")
				&& (host.equals("webapp.example") || host.endsWith(".webapp.example"));
	}

	private static List<JSONObject> load(Context context) {
		ArrayList<JSONObject> out = new ArrayList<>();
		try {
			// A parse error yields the entries collected so far, or an empty list.
			org.json.JSONArray arr = new org.json.JSONArray(prefs(context).getString("list", "[]"));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				if (o != null) out.add(o);
			}
		} catch (Exception ignored) { }
		return out;
	}

	private static JSONObject shown(Context context) {
		try {
			// A corrupt map reads as empty, after which any due alarm would count as not yet
			// shown.
			return new JSONObject(prefs(context).getString("shown", "{}"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static boolean validId(String id) {
		// Allows 1 to 100 letters, digits, colons, underscores or hyphens.
		return id != null && id.matches("^[A-Za-z0-9:_-]{1,100}$");
	}

	private static String whenText(JSONObject alarm) {
		// A missing "start" falls back to epoch 0.
		java.util.Date d = new java.util.Date(alarm.optLong("start"));
		java.util.Locale loc = java.util.Locale.forLanguageTag("hu");
		// Month and day names are formatted in the Hungarian locale and lower-cased; all-day
		// events omit the time.
		if (alarm.optBoolean("allDay")) {
			return new java.text.SimpleDateFormat("MMM d., EEE", loc).format(d).toLowerCase(loc)
					+ " (egész nap)";
		}
		return new java.text.SimpleDateFormat("MMM d., EEE HH:mm", loc).format(d).toLowerCase(loc);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
