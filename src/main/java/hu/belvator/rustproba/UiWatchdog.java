package hu.belvator.rustproba;

import android.app.Activity;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

/** Kifagyás-figyelő: egy háttérszál {@link #TICK_MS}-onként méri, mennyi ideje vár a fő (UI) szálra küldött
 *  jelzés. A döntést a natív oldal hozza ({@link PushNative#nativeFreezeTick}); kifagyáskor a fő szál állapota
 *  és verme a natív oldalhoz kerül. */
final class UiWatchdog {

    /** A mérés üteme (ms). */
    private static final long TICK_MS = 1_000L;
    /** A kimentett verem legfeljebb ennyi frame-je. */
    private static final int MAX_FRAMES = 60;

    /** A futó figyelőszál, vagy null. */
    private static Thread szál;

    private UiWatchdog() {}

    /** Elindítja a figyelőszálat, ha még nem fut. */
    public static void start(Activity activity) {
        synchronized (UiWatchdog.class) {
            // At most one watchdog thread runs, so a second start is a no-op.
            if (szál != null) return;
            View decor = activity.getWindow().getDecorView();
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            Handler handler = new Handler(Looper.getMainLooper());
            AtomicLong postedAt = new AtomicLong(0); // a fő szálra küldött jelzés ideje (uptime ms), 0 ha már lefutott
            Runnable tick = () -> zeroTick(postedAt);
            WeakReference<View> decorRef = new WeakReference<>(decor); // ne tartsa életben a nézetet
            Thread th = new Thread(() -> {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // A new signal is posted only after the previous one has run, so at most
                        // one is pending. v is then the posting time of the oldest unanswered
                        // signal.
                        if (postedAt.compareAndSet(0, SystemClock.uptimeMillis())) {
                            handler.post(tick);
                        }
                        Thread.sleep(TICK_MS);
                        long v = postedAt.get();
                        long waitedMs = (v == 0) ? 0 : SystemClock.uptimeMillis() - v;
                        View ds = decorRef.get();
                        // The wait counts as a freeze only while the window has focus, the screen
                        // is interactive and no debugger is attached. Otherwise the timestamp is
                        // cleared, so waiting does not build up across background or debugger
                        // pauses.
                        boolean watching = ds != null && ds.hasWindowFocus() && (pm == null || pm.isInteractive())
                                && !Debug.isDebuggerConnected() && !Debug.waitingForDebugger();
                        if (!watching) postedAt.set(0);
                        int verdict = PushNative.nativeFreezeTick(waitedMs, watching);
                        // The main thread's state and stack are captured only when the native side
                        // returns 1.
                        if (verdict == 1) {
                            Thread main = Looper.getMainLooper().getThread();
                            PushNative.nativeFreezeMain(waitedMs, String.valueOf(main.getState()), stack(main));
                        }
                    }
                } catch (InterruptedException ignored) {
                } catch (Throwable t) {
                    Log.e("belvator-rs", "kifagyás-felügyelet leállt: " + t);
                }
            }, "ui-watchdog");
            // Daemon, so the watchdog never keeps the process alive.
            th.setDaemon(true);
            th.start();
            // stop() is static synchronized, so it takes the same class monitor as this block, and
            // start and stop cannot interleave.
            szál = th;
        }
    }

    /** A fő szálon lefutva nullázza az időbélyeget: a fő szál válaszol. */
    private static void zeroTick(AtomicLong postedAt) {
        postedAt.set(0);
    }
    /** A szál vermének legfelső MAX_FRAMES frame-je, soronként „at …" alakban. */
    public static String stack(Thread t) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; i < st.length && i < MAX_FRAMES; i++) {
            sb.append("at ").append(st[i]).append('\n');
        }
        return sb.toString();
    }

    /** Leállítja a figyelőszálat, ha fut. */
    public static synchronized void stop()
    {
        if (szál == null) return;
        szál.interrupt(); szál = null;
    }


}
