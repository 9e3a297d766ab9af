/*
 * Exercises CalendarAlarms and PhoneContacts under Robolectric with real SharedPreferences,
 * NotificationManager and a shadowed AlarmManager. The alarm tests pass a JSON list to
 * CalendarAlarms.replace and follow what is stored, which notifications appear and which alarm is
 * scheduled. They also check that a boot broadcast reschedules that alarm and that firing shows
 * each alarm once, and they test a push notify with the same tag against that claim. The contacts
 * test installs an in-memory provider under the contacts authority, fills Data rows and reads them
 * through PhoneContacts before and after READ_CONTACTS is granted.
 */
package hu.belvator.rustproba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Calendar reminders (CalendarAlarms) and phone contacts (PhoneContacts). */
@RunWith(RobolectricTestRunner.class)
public class CalendarContactsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Builds one alarm object with equal trigger and start times and the title "T " plus the id,
     * so a notification can be matched by its title.
     */
    private static JSONObject alarm(String id, long at, String url) throws Exception {
        return new JSONObject().put("id", id).put("triggerAt", at).put("start", at).put("title", "T " + id)
                .put("url", url);
    }

    /**
     * Recomputes the notification id used for lookups: the id's hash with the sign bit cleared and
     * bit 0x20000 set, so it is never negative; a hash of -1 gives 0x7fffffff.
     */
    private static int nid(String id) { return (id.hashCode() & 0x7fffffff) | 0x20000; }

    /** The scheduled alarm fires as AlarmManager would send it; waits for the receiver's worker. */
    private void fireScheduled(ShadowAlarmManager am, int expectShown) throws Exception {
        am.fireAlarm(am.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is posted from another thread, so this polls every 5 ms for at most 400
        // rounds, about 2 s; the extra 100 ms leaves the worker time to finish after its
        // notification appears.
        for (int i = 0; i < 400 && nm.getActiveNotifications().length < expectShown; i++) Thread.sleep(5);
        Thread.sleep(100);
    }

    @Test
    public void replaceStoresValidAlarmsShowsDueOnceAndSchedulesNext() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray arr = new JSONArray()
                .put(alarm("due-1", now - 60_000, "https://naptar.webapp.example/e/1"))
                .put(alarm("bad id", now - 60_000, ""))
                .put(alarm("stale", now - 3_600_000, ""))
                .put(alarm("next", now + 3_000, "https://evil.example/e/2"));
        while (arr.length() < 200) arr.put(arr.length());
        // The integer padding fills indices 0 to 199, so this alarm lands at index 200.
        arr.put(alarm("past-limit", now - 60_000, ""));
        CalendarAlarms.replace(app, arr.toString());

        // Only three of the five alarm objects survive in the calendar_alarms preferences; the
        // padding integers are not alarm objects at all.
        assertEquals(3, new JSONArray(app.getSharedPreferences("calendar_alarms", 0).getString("list", "")).length());
        // Only due-1 is shown: stale is an hour past its time and next is still 3 s ahead.
        assertEquals(1, nm.getActiveNotifications().length);
        Notification n = shadowOf(nm).getNotification(nid("due-1"));
        assertEquals("T due-1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://naptar.webapp.example/e/1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(now + 3_000, am.peekNextScheduledAlarm().triggerAtTime);
        app.getSystemService(AlarmManager.class).cancel(am.peekNextScheduledAlarm().operation);   // a reboot
        // Delivering BOOT_COMPLETED must bring the cancelled alarm back at the same time without
        // showing due-1 a second time.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot receiver's work is awaited by polling up to about 2 s after the main looper is
        // idled.
        for (int i = 0; i < 400 && am.peekNextScheduledAlarm() == null; i++) Thread.sleep(5);
        assertEquals(now + 3_000, am.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(1, nm.getActiveNotifications().length);

        Thread.sleep(2_100);   // "next" is now within the 1 s early window
        fireScheduled(am, 2);
        assertEquals(2, nm.getActiveNotifications().length);
        Notification next = shadowOf(nm).getNotification(nid("next"));
        // Unlike due-1's, next's URL is not carried into the notification's intent.
        assertFalse(shadowOf(next.contentIntent).getSavedIntent().hasExtra("url"));
        assertNull(am.peekNextScheduledAlarm());
        nm.cancelAll();
        CalendarAlarms.fire(app);   // shown once: nothing again
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void claimedAlarmIsNotShownTwiceByPush() throws Exception {
        long now = System.currentTimeMillis();
        // m-1 is one second past due, so replace shows it at once.
        CalendarAlarms.replace(app, new JSONArray().put(alarm("m-1", now - 1_000, "")).toString());
        assertEquals(1, nm.getActiveNotifications().length);
        // A push notify with tag m-1 must not add a second notification, and claim must then
        // answer false because the alarm is already taken.
        PushActions.run(app, new JSONObject().put("do", "notify").put("tag", "m-1").put("title", "x"));
        assertEquals(1, nm.getActiveNotifications().length);
        assertFalse(CalendarAlarms.claim(app, "m-1"));
    }

    /** The contacts provider: an in-memory Data table queried with the caller's selection. */
    public static class Contacts extends ContentProvider {
        /**
         * Created in onCreate, which setupContentProvider runs, so row can insert only after the
         * provider is set up.
         */
        SQLiteDatabase db;
        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE d(contact_id INTEGER, lookup TEXT, display_name TEXT, mimetype TEXT,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, account_type TEXT)");
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Ignores the Uri and passes projection, selection, arguments and sort order straight
            // to table d, so PhoneContacts' own filter runs as SQL.
            return db.query("d", p, s, a, null, null, o);
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Inserts one Data row with lookup key k<id>, display name Név <id>, data4 left NULL and the
     * given account type in the last column.
     */
    private static void row(Contacts c, long id, String acc, String mime, String d1, String d2, String d3) {
        c.db.execSQL("INSERT INTO d VALUES(?,?,?,?,?,?,?,NULL,?)",
                new Object[] {id, "k" + id, "Név " + id, mime, d1, d2, d3, acc});
    }

    @Test
    public void contactsReadStatusAndDenied() throws Exception {
        Contacts c = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        row(c, 1, "com.google", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Kiss Anna", "Anna", "Kiss");
        row(c, 1, "com.google", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "06 30 123 4567",
                String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE), null);
        // Contact 1 also gets a blank email; the expected output carries no email at all.
        row(c, 1, "com.google", CommonDataKinds.Email.CONTENT_ITEM_TYPE, " ", "1", null);
        // Contact 2 sits under the account type hu.belvator.app and is expected not to appear in
        // the result.
        row(c, 2, "hu.belvator.app", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+3611", "1", null);

        // Refused: the denial is stored and the permission error comes back.
        assertEquals("{\"ok\":false,\"error\":\"permission\"}", PhoneContacts.denied(app));
        // The status report must say denied and carry the same deviceId that
        // PhoneContacts.deviceId returns.
        JSONObject st = new JSONObject(PhoneContacts.status(app, false));
        assertEquals("denied", st.getString("permission"));
        assertEquals(PhoneContacts.deviceId(app), st.getString("deviceId"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Once READ_CONTACTS is granted, the same call returns the contacts along with the same
        // deviceName as the status.
        JSONObject r = new JSONObject(PhoneContacts.denied(app));
        assertEquals(st.getString("deviceName"), r.getString("deviceName"));
        JSONArray list = r.getJSONArray("contacts");
        assertEquals(1, list.length());
        // Contact 1 comes back with its structured name split into given and family, the phone
        // kept as typed, and TYPE_MOBILE labelled mobil.
        assertEquals("{\"key\":\"k1\",\"display\":\"Név 1\",\"given\":\"Anna\",\"family\":\"Kiss\","
                + "\"phones\":[{\"value\":\"06 30 123 4567\",\"label\":\"mobil\"}]}", list.get(0).toString());
        assertEquals("granted", new JSONObject(PhoneContacts.status(app, true)).getString("permission"));
    }
}
