package hu.belvator.rustproba;

/**
 * A PING-diagnosztika döntési logikája, Android-osztályok nélkül.
 */
final class MainProbe {

    private MainProbe() {
    }

    static final String PING = "hu.belvator.rustproba.PING";
    static final long TIMEOUT_MS = 7000L;
    static final String OK = "ok";
    static final String DEAD = "natív-halott";
    static final String STUCK = "beszorult";
    static final String WAIT = "vár";
    static final int CODE_ALIVE = 1;
    static final int CODE_DEAD = 2;

    /**
     * Egy beküldött PING ítélete. {@code pinged=false} → {@link #OK}.
     * {@code acked=true} → válasz-kód 2 ⇒ {@link #DEAD}, különben
     * {@link #OK}. {@code acked=false} → {@code elapsedMs >= timeoutMs} ⇒
     * {@link #STUCK}, különben {@link #WAIT}.
     */
    public static String decide(boolean pinged, boolean acked, long elapsedMs,
                         long timeoutMs, int code) {
        // With no PING sent there is nothing to judge, so the result is OK whatever the other
        // arguments are.
        if (!pinged) {
            return OK;
        }
        if (acked) {
            // Only code 2 counts as dead. Code 1 and any unknown code are treated as OK.
            return code == CODE_DEAD ? DEAD : OK;
        }
        // The boundary counts as stuck. With the 7000 ms timeout, 7000 gives STUCK and 6999 gives
        // WAIT.
        return elapsedMs >= timeoutMs ? STUCK : WAIT;
    }
}
