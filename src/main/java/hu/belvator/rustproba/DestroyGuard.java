/*
 * Runs a daemon watchdog thread around onDestroy. The thread polls every STEP_MS and passes the
 * elapsed times to decide, a pure function that returns a verdict string or null. If finished() is
 * not called within limitMs, the guard kills the process with HUNG. Once finished() is called, the
 * guard waits lingerMs and then asks the keepAlive supplier: true records KEEP without killing,
 * and false kills with LINGER. cancel stops the polling, fired reports the verdict, and await
 * joins the thread.
 */
package hu.belvator.rustproba;

import java.util.function.BooleanSupplier;

/** Figyeli, hogy az onDestroy időben visszatér-e; ha nem, vagy visszatérés után a keep feltétel hamis,
 *  a Killer-rel leállítja a folyamatot. */
final class DestroyGuard {
    /** Mennyi időt adunk az onDestroy-nak visszatérni. [ms] */
    static final long LIMIT_MS = 3_000L;

    /** Az onDestroy visszatérése után ennyivel döntünk a folyamatról. [ms] */
    static final long LINGER_MS = 500L;

    /**
     * Poll interval, and so the delay before a verdict or a cancel takes effect.
     */
    private static final long STEP_MS = 25L;

    static final String LINGER = "onDestroy kész, a folyamat nem fogad új felületet";
    static final String HUNG = "onDestroy nem tért vissza";
    static final String KEEP = "onDestroy kész, előtér-szolgáltatás fut: a folyamat marad";

    public static DestroyGuard start(Killer killer, long limitMs, long lingerMs) {
        // With a supplier that always returns false, KEEP can never be chosen.
        return start(killer, limitMs, lingerMs, () -> false);
    }

    public static DestroyGuard start(Killer killer, long limitMs, long lingerMs, BooleanSupplier keepAlive) {
        DestroyGuard g = new DestroyGuard(killer, limitMs, lingerMs, keepAlive);
        g.thread.start();
        return g;
    }

    private final Killer killer;
    private final long limitMs, lingerMs;
    private final BooleanSupplier keep;
    /**
     * Elapsed time is measured from construction, just before the thread starts.
     */
    private final long startNs = System.nanoTime();
    /**
     * -1 means finished() has not been called yet; run reads it once per step.
     */
    private volatile long doneNs = -1;
    private volatile boolean cancelled;
    private volatile String fired;   // a kiváltott ok, vagy null
    private final Thread thread;

    private DestroyGuard(Killer killer, long limitMs, long lingerMs, BooleanSupplier keep) {
        this.killer = killer;
        this.limitMs = limitMs;
        this.lingerMs = lingerMs;
        this.keep = keep;
        this.thread = new Thread(this::run, "destroy-guard");
        // A daemon thread does not keep the JVM alive by itself.
        thread.setDaemon(true);
    }

    private void run() {
        try {
            while (!cancelled) {
                long nowNs = System.nanoTime();
                long done = doneNs;
                long sinceDoneMs = done < 0 ? 0 : (nowNs - done) / 1_000_000;
                boolean keepAlive;
                // The supplier is queried only after the linger period, and a throwing supplier
                // counts as false, which leads to a kill.
                if (done >= 0 && sinceDoneMs >= lingerMs) {
                    try {
                        keepAlive = keep.getAsBoolean();
                    } catch (Throwable t) {
                        keepAlive = false;
                    }
                } else {
                    keepAlive = false;
                }
                long elapsedMs = (nowNs - startNs) / 1_000_000;
                String verdict = decide(elapsedMs, done >= 0, sinceDoneMs, limitMs, lingerMs, keepAlive);
                if (verdict != null) {
                    fired = verdict;
                    // KEEP is recorded in fired, but the killer is not called.
                    if (!KEEP.equals(verdict)) {
                        killer.kill(verdict);
                    }
                    // The thread ends after the first verdict, so the killer runs at most once.
                    return;
                }
                Thread.sleep(STEP_MS);
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable t) {
            logError("destroy-őr hiba: " + t);
        }
    }

    /** Naplózás a standard hibakimenetre. */
    private static void logError(String msg) {
        System.err.println("belvator-rs: " + msg);
    }

    /** A döntés: a kiváltott ok, vagy null, ha még nincs teendő. */
    public static String decide(long elapsedMs, boolean doneArrived, long sinceDoneMs,
                                long limitMs, long lingerMs, boolean keepAlive) {
        // Once finished() has been called, the hang limit no longer applies. With limit 3000 and
        // linger 500, a finish at 1200 ms gives a verdict at 1700 ms; with no finish, HUNG fires
        // at 3000 ms.
        if (doneArrived) return sinceDoneMs >= lingerMs ? (keepAlive ? KEEP : LINGER) : null;
        return elapsedMs >= limitMs ? HUNG : null;
    }

    /** Jelzi, hogy az onDestroy visszatért. */
    public void finished() {
        doneNs = System.nanoTime();
    }

    public void cancel() {
        // Takes effect at the next loop check, up to STEP_MS later; a sleeping thread is not
        // interrupted.
        cancelled = true;
    }

    /** A kiváltott ok, vagy null. */
    public String fired() {
        return fired;
    }

    public boolean await(long ms) throws InterruptedException {
        // Returns true only if the thread ended within ms; join(0) waits without limit.
        thread.join(ms);
        return !thread.isAlive();
    }

    public interface Killer {
        void kill(String reason);
    }
}
