/*
 * Turns decoded push commands into Android notifications and actions. run reads the command's do
 * field and calls one of the builders, for incoming calls, generic messages, the radio, support,
 * tracking requests and warnings. It hands other commands to the sync, tracking, calendar and
 * health code, and it catches and logs every exception. Each builder creates its channel on first
 * use and then posts, either under a fixed id so a repeat replaces the earlier one, or under an id
 * taken from the payload. An incoming call derives the request codes of its answer, show and
 * decline intents from one notification id. The decline button reaches CallActionReceiver, which
 * cancels the notification and declines through the native layer off the main thread.
 */
package hu.belvator.rustproba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import org.json.JSONObject;

/**
 * A nyers adat-payloadok RAJZOLÁSA / INTÉZKEDÉSE (értesítések, hívás UI,
 * bejövő-hívás full-screen intent).
 */
public final class PushActions {
    /**
     * Intent actions: answer and show open MainActivity, while decline is the broadcast that
     * CallActionReceiver handles.
     */
    static final String ACTION_ANSWER = "hu.belvator.rustproba.CALL_ANSWER";
    static final String ACTION_DECLINE = "hu.belvator.rustproba.CALL_DECLINE";
    static final String ACTION_SHOW = "hu.belvator.rustproba.CALL_SHOW";
    /**
     * Channel ids. The method that posts to a channel creates it lazily, and an existing channel
     * is never recreated.
     */
    static final String CH_CALL = "calls_incoming";
    static final String CH_NOTIFY = "belvator_notify";
    static final String CH_RADIO = "radio_request";
    static final String CH_TRACK_REQ = "tracking_request";
    static final String CH_SETTINGS = "belvator_settings";
    static final String CH_SUPPORT = "belvator_support";
    /**
     * Fixed id of the support notification, also used as its PendingIntent request code, so a new
     * support message replaces the one already shown.
     */
    static final int SUPPORT_ID = 98001;
    /**
     * Extra keys put on call intents; CallActionReceiver reads EXTRA_CALL_ID to know which call to
     * decline.
     */
    static final String EXTRA_CALL_ID = "callId";
    static final String EXTRA_VIDEO = "video";
    static final String EXTRA_OPEN_TRACKING = "open_tracking";
    /**
     * These fixed ids double as PendingIntent request codes, so a repeated request replaces the
     * shown notification instead of stacking.
     */
    private static final int RADIO_ID = 9;
    static final int TRACK_REQ_ID = 8;
    static final int TRACK_WARN_ID = 0x30001;

    private PushActions() {
    }

    /**
     * Creates the high-importance ringtone channel only when it is missing. Android fixes sound,
     * vibration and lockscreen visibility when a channel is created, so editing them here does not
     * change a channel that already exists on a device.
     */
    private static void ensureCallChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CH_CALL) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CH_CALL,
                "Bejövő hívás",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Terrana Csevegés: bejövő hang- és videóhívás");
        channel.enableVibration(true);
        // Vibration timings in milliseconds: start at once, then three 800 ms buzzes separated by
        // 600 ms pauses.
        channel.setVibrationPattern(new long[] {0, 800, 600, 800, 600, 800});
        channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        // Public visibility shows the full notification, including the caller's name, on the lock
        // screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /**
     * Posts a tappable message that opens MainActivity with the payload's url. It reads title,
     * body, url, tag and nid, and optString turns any missing string field into an empty string.
     */
    public static void notifyGeneric(Context context, JSONObject payload) {
        // A helyi riasztás által már megjelenített értesítést nem duplázzuk.
        String tag = payload.optString("tag");
        // An empty tag skips deduplication. Otherwise CalendarAlarms.claim must return true; false
        // means the same notice is already shown, so nothing is posted.
        if (!tag.isEmpty() && !CalendarAlarms.claim(context, tag)) {
            PushNative.log("i", "ertesites", "már megjelent (helyi riasztás)");
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CH_NOTIFY) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CH_NOTIFY,
                    "Terrana értesítések",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        String url = payload.optString("url");
        // A missing or JSON-null nid gets a derived id. Because & binds before |, the hash is
        // first masked to non-negative and then bit 16 is set, giving at least 65536 and staying
        // clear of the fixed ids 8 and 9. nanoTime gives two pushes with the same url different
        // ids, so they stack rather than replace each other.
        int id = payload.isNull("nid")
                ? (url + "|" + System.nanoTime()).hashCode() & 0x7fffffff | 0x10000
                : payload.optInt("nid");
        // The id is also the request code, so each message keeps its own PendingIntent and url
        // extra. FLAG_UPDATE_CURRENT overwrites the extras only when an id repeats.
        PendingIntent open = PendingIntent.getActivity(
                context,
                id,
                new Intent(context, MainActivity.class)
                        .putExtra("url", url)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A blank or whitespace-only title falls back to a fixed default; a non-blank title is
        // used untrimmed.
        String title = payload.optString("title").trim().isEmpty() ? "Terrana" : payload.optString("title");
        String text = payload.optString("body");
        // A SecurityException from notify is logged and the message is dropped, rather than
        // reaching the catch in run.
        try {
            manager.notify(id, new NotificationCompat.Builder(context, CH_NOTIFY)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build());
        } catch (SecurityException se) {
            PushNative.log("e", "ertesites", "értesítés nem jeleníthető meg: " + se.getMessage());
        }
    }

    /**
     * Builds the activity PendingIntent for a call button. Callers pass nid + 1 for answer and nid
     * + 2 for show, and the nid extra recovers the original id. For nid 100, answer uses request
     * code 101 and carries 100, and show uses 102 and also carries 100. Any other action is
     * treated like show, so a new caller must keep the +2 offset.
     */
    private static PendingIntent open(Context context, String action, int requestCode, String callId, boolean isVideo) {
        return PendingIntent.getActivity(
                context,
                requestCode,
                new Intent(context, MainActivity.class)
                        .setAction(action)
                        .putExtra(EXTRA_CALL_ID, callId)
                        .putExtra(EXTRA_VIDEO, isVideo)
                        // az értesítés id-ja, a requestCode-ból visszaszámolva:
                        .putExtra("nid", action.equals(ACTION_ANSWER)
                                ? requestCode - 1
                                : requestCode - 2)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Null or blank input yields the base address with no parameter. Otherwise the trimmed name is
     * URL-encoded and appended; for example "a b" becomes kero=a%20b.
     */
    public static String radioAskUrl(String by) {
        String b = by == null ? "" : by.trim();
        return "https://radio.terrana.example/?radio=1"
                + (b.isEmpty() ? "" : "&kero=" + Uri.encode(b));
    }

    /**
     * Dispatches one command by its do field. Optional fields read as 0, false or an empty string
     * when absent. Every exception is caught and logged with the op, including the JSONException
     * from getString when a call command lacks id, so one bad command never escapes.
     */
    public static void run(Context context, JSONObject command) {
        String op = command.optString("do");
        try {
            switch (op) {
                case "call":
                    showCall(context, command.getString("id"), command.optInt("nid"),
                            command.optString("caller"), command.optBoolean("video"),
                            command.optLong("ringUntil"));
                    break;
                case "call-cancel": {
                    // Cancels by the same nid that showCall posted with; a command without nid
                    // cancels id 0.
                    NotificationManagerCompat.from(context).cancel(command.optInt("nid"));
                    break;
                }
                case "radio-ask":
                    showRadioAsk(context, command.optString("by"));
                    break;
                case "support":
                    showSupport(context, command.optString("title"), command.optString("body"),
                            command.optString("sessionId"));
                    break;
                case "notify":
                    notifyGeneric(context, command);
                    break;
                case "dismiss":
                    context.getSystemService(NotificationManager.class).cancel(command.optInt("nid"));
                    break;
                case "track-sync":
                    TrackNative.sync(context);
                    break;
                case "sync":
                    SyncNative.onPush(context, command.optString("type"), command.optString("sid"));
                    break;
                case "tracking-request":
                    showTrackingRequest(context);
                    break;
                case "tracking-warn":
                    showTrackingWarn(context, command.optString("text"));
                    break;
                case "calendar":
                    // Falls back to an empty JSON array when the json field is absent.
                    CalendarAlarms.replace(context, command.optString("json", "[]"));
                    break;
                case "ping": {
                    // Az állapotot csak sikeres PONG után rögzítjük.
                    long t = command.isNull("t") ? -1L : command.optLong("t", -1L);
                    if (PushNative.nativePong(
                            command.optString("id"), t, PushHealth.json(context, false).toString())) {
                        PushHealth.commit(context);
                    }
                    break;
                }
                default:
                    // Unknown ops are only logged, and nothing else happens.
                    PushNative.log("w", "push", "ismeretlen művelet: " + op);
            }
        } catch (Exception e) {
            PushNative.log("e", "push", "művelet hiba (" + op + "): " + e);
        }
    }

    /**
     * Shows the ringing notification until ringUntil, in epoch milliseconds. One nid fans out into
     * request codes nid+1 (answer), nid+2 (show) and nid+3 (decline), so the PendingIntents of one
     * call never collide with each other.
     */
    public static void showCall(Context context, String callId, int nid, String caller, boolean isVideo, long ringUntil) {
        long timeout = ringUntil - System.currentTimeMillis();
        // Shows nothing when less than 2 s of ringing is left. A missing ringUntil reads as 0 and
        // gives a large negative timeout, so it shows nothing too. For example, ringUntil 30 s
        // ahead gives a timeout of 30000.
        if (timeout < 2000) {
            return;
        }
        // Must run before notify so the channel with the ringtone and vibration settings exists
        // when the call is posted.
        ensureCallChannel(context);
        // Decline is a broadcast rather than an activity, so CallActionReceiver handles it without
        // opening the app. It carries nid so the receiver can cancel this exact notification.
        PendingIntent decline = PendingIntent.getBroadcast(
                context,
                nid + 3,
                new Intent(context, CallActionReceiver.class)
                        .setAction(ACTION_DECLINE)
                        .putExtra(EXTRA_CALL_ID, callId)
                        .putExtra("nid", nid),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A blank caller falls back to a default name for the Person shown in the call style.
        String name = caller.trim().isEmpty() ? "Terrana" : caller;
        Person person = new Person.Builder()
                .setName(name)
                .setImportant(true)
                .build();
        // The full-screen and content intents are the same show intent. Ongoing with auto-cancel
        // off keeps the notification until it is answered or declined, cancelled by call-cancel,
        // or removed by setTimeoutAfter when ringing ends.
        Notification notification = new NotificationCompat.Builder(context, CH_CALL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(caller.trim().isEmpty() ? "Bejövő hívás" : caller)
                .setContentText(isVideo ? "Bejövő videóhívás" : "Bejövő hívás")
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                        person,
                        decline,
                        open(context, ACTION_ANSWER, nid + 1, callId, isVideo))
                        .setIsVideo(isVideo))
                .setFullScreenIntent(open(context, ACTION_SHOW, nid + 2, callId, isVideo), true)
                .setContentIntent(open(context, ACTION_SHOW, nid + 2, callId, isVideo))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(timeout)
                .build();
        try {
            NotificationManagerCompat.from(context).notify(nid, notification);
            PushNative.log("i", "hivas", "csörgés (értesítés" + (isVideo ? ", videó)" : ")"));
        } catch (SecurityException se) {
            PushNative.log("e", "hivas", "értesítés nem jeleníthető meg: " + se.getMessage());
        }
    }

    /**
     * Posts under the fixed RADIO_ID, so a new request replaces the previous one together with its
     * url. by must be non-null; run passes optString, which returns an empty string rather than
     * null.
     */
    public static void showRadioAsk(Context context, String by) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CH_RADIO) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CH_RADIO,
                    "Rádió bekapcsolásának kérése",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        PendingIntent open = PendingIntent.getActivity(
                context, RADIO_ID,
                new Intent(context, MainActivity.class)
                        .putExtra("url", radioAskUrl(by))
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A blank sender falls back to a generic admin label in both the short and the expanded
        // text.
        String name = by.trim().isEmpty() ? "Az admin" : by;
        String text = name + " kéri, hogy kapcsold be a Terrana Rádiót. Koppints ide.";
        try {
            manager.notify(RADIO_ID, new NotificationCompat.Builder(context, CH_RADIO)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle("Kapcsold be a rádiót")
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(
                            name + " kéri, hogy kapcsold be a Terrana Rádiót. Koppints ide a bekapcsoláshoz."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build());
        } catch (SecurityException se) {
            PushNative.log("e", "radio", "értesítés nem jeleníthető meg: " + se.getMessage());
        }
    }

    // Saját csatornán fut (belvator_support), nem a generikus
    // belvator_notify-on. Koppintásra a SupportConsent felület nyílik.
    public static void showSupport(Context context, String title, String body, String sessionId) {
        // Creates the channel, with a description, only on first use.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CH_SUPPORT) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CH_SUPPORT,
                    "Távsegítség",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Távsegítség kérések és értesítések");
            manager.createNotificationChannel(channel);
        }
        // SupportConsent.intent builds the target intent for sessionId. With the fixed SUPPORT_ID
        // request code, FLAG_UPDATE_CURRENT lets a newer session's intent overwrite the older one.
        PendingIntent open = PendingIntent.getActivity(
                context,
                SUPPORT_ID,
                SupportConsent.intent(context, sessionId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // Title and body are used as received, with no fallback for blank values.
            manager.notify(SUPPORT_ID, new NotificationCompat.Builder(context, CH_SUPPORT)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build());
        } catch (SecurityException se) {
            PushNative.log("e", "support", "értesítés nem jeleníthető meg: " + se.getMessage());
        }
    }

    // „Kapcsold be a helymegosztást!" — koppintásra a főablak a
    // helymegosztás megnyitására utasító jelzéssel indul.
    public static void showTrackingRequest(Context context) {
        // Same lazy-channel pattern as the other builders; TRACK_REQ_ID serves as both request
        // code and notification id.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CH_TRACK_REQ) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CH_TRACK_REQ,
                    "Helymegosztás kérése",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        // EXTRA_OPEN_TRACKING set to true is the only extra; no url is passed.
        PendingIntent open = PendingIntent.getActivity(
                context,
                TRACK_REQ_ID,
                new Intent(context, MainActivity.class)
                        .putExtra(EXTRA_OPEN_TRACKING, true)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = "Az admin kéri, hogy kapcsold be a helymegosztást a Terrana appban. Koppints ide.";
        try {
            manager.notify(TRACK_REQ_ID, new NotificationCompat.Builder(context, CH_TRACK_REQ)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle("Kapcsold be a helymegosztást")
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(
                            "Az admin kéri, hogy kapcsold be a helymegosztást a Terrana appban. Koppints ide a bekapcsoláshoz."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build());
        } catch (SecurityException se) {
            PushNative.log("e", "kovetes", "értesítés nem jeleníthető meg: " + se.getMessage());
        }
    }

    // „Figyelem" értesítés távolról módosított beállításról; a főablakot nyitja.
    public static void showTrackingWarn(Context context, String message) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CH_SETTINGS) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CH_SETTINGS,
                    "Távoli beállítások",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        // The intent carries no extras, so a tap simply brings MainActivity forward.
        PendingIntent open = PendingIntent.getActivity(
                context,
                TRACK_WARN_ID,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The expanded text appends a hint to the message; the collapsed line shows the message
        // alone.
        String text = message
                + " A Helymegosztás ablakban bármikor átállíthatod.";
        try {
            manager.notify(TRACK_WARN_ID, new NotificationCompat.Builder(context, CH_SETTINGS)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle("Figyelem: beállítás távolról")
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build());
        } catch (SecurityException se) {
            PushNative.log("e", "beallitas", "értesítés nem jeleníthető meg: " + se.getMessage());
        }
    }

    /** Értesítés-gomb: a hívás elutasítása az app ablak megnyitása nélkül. */
    public static class CallActionReceiver extends BroadcastReceiver {
        // Elutasítás háttérszálon, a natív réteg szükség szerinti indításával.
        private static void declineCallNative(Context context, String callId, PendingResult pending) {
            // Sends the decline only when ensure reports the native layer ready. The finally block
            // always finishes the PendingResult, even if ensure or nativeDecline throws, so the
            // broadcast is released.
            try {
                if (PushNative.ensure(context)) {
                    PushNative.nativeDecline(callId);
                }
            } finally {
                pending.finish();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a call id there is nothing to decline, so the intent is ignored and the
            // notification stays.
            String callId = intent.getStringExtra(EXTRA_CALL_ID);
            if (callId == null) {
                return;
            }
            final Context app = context.getApplicationContext();
            // Cancels first so the ringing stops at once; an intent without nid cancels id -1.
            app.getSystemService(NotificationManager.class).cancel(intent.getIntExtra("nid", -1));
            // goAsync keeps the broadcast alive after onReceive returns, so the native work can
            // run on a new thread. The application context outlives this receiver call.
            PendingResult pending = goAsync();
            new Thread(() -> declineCallNative(app, callId, pending)).start();
        }
    }
}
