/*
 * Runs a foreground service that keeps the radio available for listening and transmitting. Each
 * start command shows an ongoing notification with an off button, takes the locks once, publishes
 * the service in the static instance field and opens one MediaSession. Media-button presses in
 * that session toggle push-to-talk through Ptt.toggle. When Ptt.keyCode names a volume key, the
 * session switches to a remote VolumeProvider. That key then presses and releases transmit, the
 * other volume key still changes volume, and a watchdog ends a press that never sees a release.
 * The off action and onDestroy undo this state.
 */
package hu.belvator.rustproba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;

// Előtérszolgáltatás: a rádió lezárt képernyőn is hallgatható és adható, a médiagomb és a
// hangerőgomb PTT-ként működik.
public class RadioService extends Service {
    /**
     * Action sent by the notification's off button back to this service. onStartCommand then shuts
     * the radio down instead of rebuilding the notification.
     */
    static final String ACTION_OFF = "hu.belvator.rustproba.RADIO_OFF";

    private static final String CHANNEL = "radio";

    // A hangerő-PTT automatikus elengedése: ennyi idő után akkor is véget ér az adás,
    // ha nem jön elengedés.
    private static final long VOLUME_PTT_MAX_MS = 120_000L;

    /**
     * Assigned in onStartCommand after startForeground and cleared in onDestroy. It is volatile so
     * readers on other threads see the current service or null.
     */
    static volatile RadioService instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper VOLUME_PTT_MAX_MS after the latest press signal. It releases only
     * if volumePtt is still set, so a run after a normal release changes nothing.
     */
    private final Runnable volumeReleaseWatchdog = () -> {
        if (this.volumePtt) { this.volumePtt = false; Ptt.press(false); }
    };
    private Locks locks;
    private MediaSession session;
    private boolean volumePtt;
    /**
     * Starts at 0, which matches the session's default local playback. applyVolumePtt compares
     * against it to skip work when the direction is unchanged.
     */
    private int volumeDir;   // 0: nincs, +1: +, -1: –

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the off check, so the off path also calls it; onDestroy makes the matching
        // ProcessWork.fgEnd call.
        ProcessWork.fgStart(this);
        // Off path: suspend the native side, mark the radio off, drop any active transmit, then
        // stop. START_NOT_STICKY keeps the system from recreating the service for this command.
        if (intent != null && ACTION_OFF.equals(intent.getAction())) {
            Ptt.nativeSuspend();
            Ptt.radioOn = false;
            Ptt.press(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creates the channel only when it is missing, so repeated start commands reuse it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel c = new NotificationChannel(
                    CHANNEL, "Rádió", NotificationManager.IMPORTANCE_LOW);
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The off action targets this service explicitly with ACTION_OFF under request code 23.
        // Tapping the notification body brings up MainActivity, with SINGLE_TOP reusing an
        // instance already on top.
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("Rádió bekapcsolva")
                .setContentText("Hallgatás és adás lezárt képernyőn is")
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(0, "Rádió kikapcsolása", PendingIntent.getService(this, 23,
                        new Intent(this, RadioService.class).setAction(ACTION_OFF),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        // A mikrofon-típust csak megadott mikrofonengedély mellett kérjük.
        int fgType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        if (MainActivity.micGranted(this)) fgType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;

        // Uses notification id 1 and the type computed above. The microphone type is included only
        // when MainActivity.micGranted is true.
        startForeground(1, n, fgType);
        // The null check keeps repeated start commands from acquiring the locks again; onDestroy
        // releases them once and clears the field.
        if (locks == null) locks = Locks.acquire(this, "acme:radio", true);
        instance = this;
        Ptt.serviceState(this, true);
        // startSession returns early when a session already exists, so repeated starts reuse it.
        startSession();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ProcessWork.fgEnd(this);
        instance = null;
        if (locks != null) locks.release();
        locks = null;
        // Cancelling the watchdog and clearing volumePtt means no delayed release runs after the
        // service is gone.
        main.removeCallbacks(volumeReleaseWatchdog);
        volumePtt = false;
        Ptt.serviceState(this, false);
        if (session != null) {
            // Returns to local playback before release, which detaches the remote VolumeProvider
            // from the volume keys.
            session.setPlaybackToLocal(new AudioAttributes.Builder().setUsage(
                    AudioAttributes.USAGE_MEDIA).build());
            session.release();
            session = null;
        }
        super.onDestroy();
    }

    // A PTT-gomb beállításának változása után újraépíti a hangerőgomb-kezelést.
    public void refresh() { main.post(this::applyVolumePtt); }

    /**
     * Creates the session only once; later calls return immediately.
     */
    private void startSession() {
        if (session != null) return;
        session = new MediaSession(this, "acme-radio-ptt");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent i) {
                KeyEvent ev = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ev == null) return false;
                // Hívás közben a médiagomb nem kapcsolja az adást.
                if (Ptt.callActive) return false;
                int code = ev.getKeyCode();
                // Only the first ACTION_DOWN of a press toggles. Repeats and ACTION_UP return
                // false, so holding the button toggles transmit once rather than on every repeat.
                if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0
                        && (code == KeyEvent.KEYCODE_HEADSETHOOK
                          || code == KeyEvent.KEYCODE_MEDIA_PLAY
                          || code == KeyEvent.KEYCODE_MEDIA_PAUSE
                          || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                    Ptt.toggle();
                    return true;   // elfogyasztottuk
                }
                return false;
            }
        });
        // Reports a playing state with a play/pause action, which lets the system route
        // media-button events to this session.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .build());
        session.setActive(true);
        applyVolumePtt();
    }

    /**
     * Maps the configured key to a direction: KEYCODE_VOLUME_UP gives +1, KEYCODE_VOLUME_DOWN
     * gives -1, and any other key gives 0, which restores local playback.
     */
    private void applyVolumePtt() {
        if (session == null) return;
        int key = Ptt.keyCode(this);
        int dir = key == KeyEvent.KEYCODE_VOLUME_UP ? +1
                : key == KeyEvent.KEYCODE_VOLUME_DOWN ? -1 : 0;
        // Csak irányváltáskor állítjuk át a lejátszást.
        if (dir == volumeDir) return;
        volumeDir = dir;
        if (dir == 0) {
            // Turning the feature off while the volume key is held ends the transmission here,
            // because no release event will arrive anymore.
            if (volumePtt) {
                volumePtt = false;
                main.removeCallbacks(volumeReleaseWatchdog);
                Ptt.press(false);
            }
            session.setPlaybackToLocal(new AudioAttributes.Builder().setUsage(
                    AudioAttributes.USAGE_MEDIA).build());
            return;
        }
        AudioManager audio = getSystemService(AudioManager.class);
        // Relative control delivers -1, 0 or +1 to onAdjustVolume; the maximum of 100 and current
        // value of 50 are not otherwise read. The provider captures dir, so a direction change
        // builds a new provider.
        VolumeProvider vp = new VolumeProvider(
                VolumeProvider.VOLUME_CONTROL_RELATIVE, 100, 50) {
            @Override
            public void onAdjustVolume(int direction) {
                // The configured direction presses, 0 means the key was released, and the opposite
                // direction adjusts the real stream. That is voice call in communication mode,
                // music otherwise, and FLAG_SHOW_UI shows the volume UI.
                if (direction == dir) {
                    // Ptt.press(true) fires only on the first signal of a hold; further signals
                    // from the held key only restart the watchdog.
                    if (!volumePtt) { volumePtt = true; Ptt.press(true); }
                    // Minden ismételt jelzés újraindítja az automatikus elengedés idejét.
                    main.removeCallbacks(volumeReleaseWatchdog);
                    main.postDelayed(volumeReleaseWatchdog, VOLUME_PTT_MAX_MS);
                } else if (direction == 0) {
                    // A gomb elengedése.
                    if (volumePtt) {
                        volumePtt = false;
                        main.removeCallbacks(volumeReleaseWatchdog);
                        Ptt.press(false);
                    }
                } else {
                    // A másik hangerőgomb továbbra is a hangerőt állítja.
                    audio.adjustStreamVolume(
                            audio.getMode() != AudioManager.MODE_IN_COMMUNICATION
                                    ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL,
                            direction, AudioManager.FLAG_SHOW_UI);
                }
            }
        };
        // While the session is active, volume keys are delivered to vp.onAdjustVolume instead of
        // changing a stream directly.
        session.setPlaybackToRemote(vp);
    }
}
