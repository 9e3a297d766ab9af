/*
 * Reads the device's contacts through ContactsContract and returns them as a JSON string together
 * with a device ID and name, leaving out rows that belong to OWN_ACCOUNT_TYPE. denied polls for
 * the READ_CONTACTS grant and then either calls read or returns a permission error. status reports
 * the permission state without touching contacts. read groups Data rows by contact ID into Acc
 * objects and then serialises them. The "contacts" preferences file holds the generated device ID
 * and a "denied" flag: denied and read write the flag, and status reads it.
 */
package hu.belvator.rustproba;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone contacts (ContactsContract): the device ID/name and a read-only JSON copy of the contacts,
 * with only non-empty fields.
 */
final class PhoneContacts {

    /**
     * Cap on distinct entries per list (phones, emails, addresses, urls) in one contact; a 21st
     * distinct phone number is dropped.
     */
    private static final int MAX_ITEMS = 20;
    /** Own account type: contacts of our own accounts are NOT shown. */
    private static final String OWN_ACCOUNT_TYPE = "hu.belvator.app";
    /**
     * Preferences file shared by deviceId, denied, read and status; keys used are "device_id" and
     * "denied".
     */
    private static final String PREFS = "contacts";

    private PhoneContacts() {}

    /**
     * Common start of the read and status results; the first call ever also creates and stores the
     * device ID.
     */
    private static JSONObject base(Context c) throws JSONException {
        return new JSONObject().put("deviceId", deviceId(c)).put("deviceName", deviceName(c));
    }

    /**
     * Waits up to two minutes for the READ_CONTACTS prompt to be answered: polls the grant while the
     * activity has lost focus to the dialog, then checks once more after the focus returns. Without a
     * prompt appearing within 2s it gives up. On grant the contacts are read and returned as JSON;
     * otherwise the denial is stored and a "permission" error JSON is returned.
     */
    public static String denied(Context context) {
        final String p = Manifest.permission.READ_CONTACTS;
        // Set once the activity loses window focus, which is taken to mean the permission dialog
        // is on screen.
        boolean shownSeen = false;
        final long t0 = System.currentTimeMillis(), deadline = t0 + 120_000L;
        while (System.currentTimeMillis() < deadline) {
            // Checked on every pass of the loop; a grant clears the stored denial before reading.
            if (context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("denied", false).apply();
                return read(context);
            }
            // A non-Activity context never sets shownSeen, so it only polls for the 2s grace
            // period.
            if (context instanceof Activity && !((Activity) context).hasWindowFocus()) shownSeen = true;
            else {
                if (shownSeen) {
                    // Short pause after focus returns so the answer can be reported before the
                    // final check; read clears the flag on success.
                    try { Thread.sleep(400); } catch (InterruptedException e) { }
                    if (context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) return read(context);
                    break;
                }
                // No focus loss within 2s means no prompt appeared, so waiting longer is
                // pointless.
                if (System.currentTimeMillis() - t0 > 2000) break;
            }
            // Each pass sleeps 200ms; an interrupt ends the wait and is treated as a denial.
            try { Thread.sleep(200); } catch (InterruptedException e) { break; }
        }
        // Reached on deadline, on a break, or after a final check that failed; all of these store
        // denied=true.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("denied", true).apply();
        return "{\"ok\":false,\"error\":\"permission\"}";
    }

    /**
     * Stable per install: generated once and stored, and later calls return the stored value.
     */
    public static String deviceId(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = p.getString("device_id", null);
        if (id == null) {
            id = "rustproba-" + java.util.UUID.randomUUID();
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** User-visible device name first, fallback manufacturer+model. */
    public static String deviceName(Context c) {
        try {
            String n = android.provider.Settings.Global.getString(
                    c.getContentResolver(), android.provider.Settings.Global.DEVICE_NAME);
            // A null or blank name falls through to the build fields.
            if (n != null && !n.trim().isEmpty()) return n.trim();
        } catch (Exception ignored) { }
        String m = android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER;
        // Only the first letter is upper-cased, for example "samsung" with model "SM-X" gives
        // "Samsung SM-X". An empty manufacturer leaves just the model after trim.
        if (!m.isEmpty()) m = Character.toUpperCase(m.charAt(0)) + m.substring(1);
        return (m + " " + android.os.Build.MODEL).trim();
    }

    /**
     * Builds the de-duplication key for phones: keeps digits and '+', then rewrites a leading "06"
     * to "+36" or "00" to "+". For example "06 30 123-4567" gives "06301234567", then
     * "+36301234567"; "0036301234567" gives "+36301234567".
     */
    private static String digits(String n) {
        StringBuilder s = new StringBuilder();
        for (char c : nonNull(n).toCharArray()) if (Character.isDigit(c) || c == '+') s.append(c);
        return s.toString().replaceFirst("^06", "+36").replaceFirst("^00", "+");
    }

    /**
     * TYPE_CUSTOM uses the label text from DATA3; unknown types get the catch-all label.
     */
    private static String emailLabel(int t, String custom) {
        switch (t) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:   return "saját";
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:   return "munkahelyi";
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE: return "mobil";
            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM: return nonNull(custom);
            default:                                        return "egyéb";
        }
    }

    /**
     * Lets every field use isEmpty checks and string methods without null tests.
     */
    private static String nonNull(String s) { return s != null ? s : ""; }

    /**
     * Both fax types share one label; unknown types get the catch-all label.
     */
    private static String phoneLabel(int t, String custom) {
        switch (t) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "mobil";
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "otthoni";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "munkahelyi";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                return "fax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                return "fő";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                return "munkahelyi mobil";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                return nonNull(custom);
            default:
                return "egyéb";
        }
    }

    private static String postalLabel(int t, String custom) {
        switch (t) {
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME: return "otthoni";
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK: return "munkahelyi";
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM: return nonNull(custom);
            default: return "egyéb";
        }
    }

    /**
     * Contacts as JSON: {"deviceId","deviceName","ok","contacts":[{key,display,given,family,nickname,org,title,
     * birthday,note,phones:[{value,label}],emails,addresses,urls}]} — only non-empty fields. ContactsContract Data
     * rows are grouped by CONTACT_ID into contact objects, skipping our own account type.
     */
    public static String read(Context c) {
        try {
            // Columns are read by position below (0 = CONTACT_ID … 7 = DATA4), so reordering this
            // array breaks the getX calls.
            String[] projection = new String[] {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.LOOKUP_KEY,
                    ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.DATA1,
                    ContactsContract.Data.DATA2,
                    ContactsContract.Data.DATA3,
                    ContactsContract.Data.DATA4
            };
            // Insertion order follows the ascending CONTACT_ID sort, so contacts come out in ID
            // order.
            Map<Long, Acc> byId = new LinkedHashMap<>();
            // The IS NULL branch is needed because in SQL "NULL != ?" is not true, so rows without
            // an account type would otherwise be dropped.
            String selection = "account_type IS NULL OR account_type != ?";
            try (Cursor cur = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    projection, selection, new String[] { OWN_ACCOUNT_TYPE }, ContactsContract.Data.CONTACT_ID + " ASC")) {
                // A null cursor yields an empty contacts array, not an error.
                while (cur != null && cur.moveToNext()) {
                    long id = cur.getLong(0);
                    String lookup = cur.getString(1);
                    // Rows without a lookup key are skipped before any Acc is created for them.
                    if (lookup == null) continue;
                    Acc a = byId.get(id);
                    if (a == null) {
                        a = new Acc(lookup);
                        byId.put(id, a);
                    }
                    // Display name comes from the first row of the contact that has one.
                    if (a.display.isEmpty()) a.display = nonNull(cur.getString(2));
                    String data = nonNull(cur.getString(4));
                    String data2 = cur.getString(5);
                    String data3 = cur.getString(6);
                    // DATA2 is the type code for phone, email, postal and event rows; a null or
                    // non-numeric value gives 0, which only matters to the label switches.
                    int typeInt = toInt(data2);
                    String mime = cur.getString(3);
                    // The Acc already exists here, so a contact with only null-mime rows still
                    // appears with its key and display name.
                    if (mime == null) continue;
                    switch (mime) {
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                            if (a.given.isEmpty()) a.given = nonNull(data2);
                            if (a.family.isEmpty()) a.family = nonNull(data3);
                            break;
                        case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                            if (a.org.isEmpty()) a.org = data;
                            // Column 7 is DATA4, which holds the organization title.
                            if (a.title.isEmpty()) a.title = nonNull(cur.getString(7));
                            break;
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                            // Numbers de-duplicate by their digits() form; a number with no digits
                            // or '+' has an empty key and is skipped.
                            a.add(a.phones, digits(data), data, phoneLabel(typeInt, data3));
                            break;
                        case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                            // Emails de-duplicate case-insensitively, while the stored value keeps
                            // its original case, trimmed.
                            a.add(a.emails, data.trim().toLowerCase(), data, emailLabel(typeInt, data3));
                            break;
                        case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                            // The stored address is flattened to one line: "A\n  B" becomes "A B".
                            a.add(a.addresses, data.trim().toLowerCase(), data.replace('\n', ' ').replaceAll("\\s+", " "), postalLabel(typeInt, data3));
                            break;
                        case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                            if (a.nickname.isEmpty()) a.nickname = data;
                            break;
                        case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                            if (a.note.isEmpty()) a.note = data;
                            break;
                        case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                            // Only birthday events count; the first one wins.
                            if (typeInt == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY && a.birthday.isEmpty()) a.birthday = data;
                            break;
                        case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                            // URLs carry an empty label.
                            a.add(a.urls, data.trim().toLowerCase(), data, "");
                            break;
                    }
                }
            }
            JSONArray arr = new JSONArray();
            for (Acc a : byId.values()) {
                JSONObject item = new JSONObject().put("key", a.key);
                // Scalar fields are written trimmed and only when not blank; "key" is always
                // present.
                for (String[] kv : new String[][] {
                        { "display", a.display }, { "given", a.given }, { "family", a.family },
                        { "nickname", a.nickname }, { "org", a.org }, { "title", a.title },
                        { "birthday", a.birthday }, { "note", a.note }
                }) if (!kv[1].trim().isEmpty()) item.put(kv[0], kv[1].trim());
                // Lists go out in this fixed order, and empty ones are omitted.
                for (String kind : new String[] { "phones", "emails", "addresses", "urls" }) {
                    Map<String, String[]> m;
                    switch (kind) {
                        case "phones": m = a.phones; break;
                        case "emails": m = a.emails; break;
                        case "addresses": m = a.addresses; break;
                        default: m = a.urls; break;
                    }
                    if (m.isEmpty()) continue;
                    JSONArray va = new JSONArray();
                    for (String[] vl : m.values()) va.put(new JSONObject().put("value", vl[0]).put("label", vl[1]));
                    item.put(kind, va);
                }
                arr.put(item);
            }
            // A successful read clears any stored denial, including after the short re-check in
            // denied.
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("denied", false).apply();
            Log.i("belvator-rs", "névjegyek olvasva a telefonról: " + arr.length());
            return base(c).put("ok", true).put("contacts", arr).toString();
        } catch (Exception e) {
            Log.w("belvator-rs", "névjegyek olvasása: " + e);
            return "{\"ok\":false,\"error\":\"failed\"}";
        }
    }

    /**
     * Unparseable type codes map to 0 rather than throwing.
     */
    private static int toInt(String text) {
        try { return text == null ? 0 : Integer.parseInt(text); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Status without reading contacts: {"permission":"granted|denied|unknown","deviceName","deviceId"}. */
    public static String status(Context c, boolean granted) {
        try {
            SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A live grant wins; otherwise the stored flag decides, and a missing flag reads as
            // "unknown".
            String perm = granted ? "granted" : p.getBoolean("denied", false) ? "denied" : "unknown";
            return base(c).put("permission", perm).toString();
        } catch (Exception e) { return "{\"permission\":\"unknown\",\"deviceId\":\"\",\"deviceName\":\"\"}"; }
    }

    /** One contact being collected from its data rows. */
    public static final class Acc {
        /**
         * Lookup key taken from the contact's first row that has one.
         */
        final String key;
        /**
         * Scalar fields start empty; the first non-empty value from the rows wins.
         */
        String display = "", given = "", family = "", nickname = "", org = "", title = "", birthday = "", note = "";
        /**
         * Each map goes from a normalised key to {trimmed value, label}.
         */
        final Map<String, String[]> phones = new LinkedHashMap<>();
        final Map<String, String[]> emails = new LinkedHashMap<>();
        final Map<String, String[]> addresses = new LinkedHashMap<>();
        final Map<String, String[]> urls = new LinkedHashMap<>();

        public Acc(String key) { this.key = key; }

        /** Adds a value under its normalised key, skipping empties, duplicates and anything past MAX_ITEMS. */
        public void add(Map<String, String[]> m, String norm, String value, String label) {
            // The empty check runs before the cap, so blank values never use up a slot.
            if (value == null || value.trim().isEmpty() || norm.isEmpty()) return;
            // The cap counts distinct keys; a duplicate keeps the first entry's value and label.
            if (m.size() >= MAX_ITEMS || m.containsKey(norm)) return;
            m.put(norm, new String[] { value.trim(), label });
        }
    }

}
