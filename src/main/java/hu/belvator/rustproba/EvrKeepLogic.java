/*
 * Static helpers, free of Android types and holding no mutable state, that decide how the EVR-2
 * connection is kept. They cover whether a connect may start, the reaction to Bluetooth adapter
 * state codes, the reconnect backoff floor, when a pending request needs a kick, the
 * classification of 20-byte state frames, and the notification title and text built from a parsed
 * app-status JSON. The timing constants are shared with EvrJournal, which throttles status.json
 * with STATUS_FLUSH_MS.
 */
package hu.belvator.rustproba;

/**
 * Android-fuggetlen dontesi logika az EVR-2 kapcsolat fenntartasahoz.
 */
final class EvrKeepLogic {

    /**
     * Results of connectDecision.
     */
    static final String GO = "go";
    static final String NO_ADDR = "no_addr";
    static final String NO_BT = "no_bt";
    static final String NO_PERM = "no_perm";

    /**
     * Codes compared in onBluetoothState; any other value maps to NONE.
     */
    static final int BT_STATE_OFF = 10;
    static final int BT_STATE_TURNING_ON = 11;
    static final int BT_STATE_ON = 12;
    static final int BT_STATE_TURNING_OFF = 13;

    /**
     * Results of onBluetoothState.
     */
    static final String NONE = "none";
    static final String PAUSE = "pause";
    static final String RESUME = "resume";

    static final String CHANNEL = "evr";
    static final int NOTIFICATION_ID = 32;
    static final long NOTIFY_TICK_MS = 2_000L;
    static final long STATUS_FLUSH_MS = 1_000L;
    static final long KICK_DELAY_MS = 3_000L;
    static final long KICK_MIN_MS = 20_000L;

    private EvrKeepLogic() {}

    /**
     * True, ha van keres (requestAtMs > 0), es az app allapota nem ujabb nala
     * (vagy nincs allapot).
     */
    public static boolean waiting(long requestAtMs, AppStatus status) {
        // Example: a request at 5_000 with status at 4_000 is waiting; status at 5_000 is not,
        // because an equal time counts as answered.
        if (requestAtMs <= 0) return false;
        return status == null || requestAtMs > status.at;
    }

    /**
     * A kert varakozast a probalkozasszamhoz tartozo minimumra emeli.
     * @param attempt a probalkozasok szama
     * @return az uj varakozas ms-ben, vagy -1, ha a kert ertek negativ
     */
    public static int stretch(int desiredMs, int attempt) {
        // Example: stretch(2_000, 15) gives 10_000, stretch(50_000, 15) gives 50_000, and
        // stretch(-5, 3) gives -1.
        return desiredMs < 0 ? -1 : Math.max(desiredMs, backoffFloorMs(attempt));
    }

    public static boolean needsKick(long requestAtMs, AppStatus status, long lastKickAtMs, long nowMs) {
        // Example: request at 1_000 and now 3_500 gives 2_500 < 3_000, so no kick; at now 21_000
        // with a last kick at 2_000, 19_000 < 20_000 also blocks it.
        if (!waiting(requestAtMs, status) || nowMs - requestAtMs < KICK_DELAY_MS) return false;
        return lastKickAtMs <= 0 || nowMs - lastKickAtMs >= KICK_MIN_MS;
    }

    /**
     * A probalkozasszamhoz tartozo minimalis varakozas ms-ben.
     */
    public static int backoffFloorMs(int attempt) {
        // Attempts up to 10 (zero and negative included) give 0, 11 to 20 give 10 s, 21 to 30 give
        // 30 s, and more give 60 s.
        if (attempt <= 10) return 0;
        if (attempt <= 20) return 10_000;
        if (attempt <= 30) return 30_000;
        return 60_000;
    }

    /** Indulhat-e a kapcsolodas; SIM cimnel a BT es a jogosultsag nem szamit. */
    public static String connectDecision(boolean btOn, boolean permGranted, String addr, boolean simAllowed) {
        // Order matters: the address is checked first, a SIM address skips the BT and permission
        // checks, and with BT off and no permission the result is NO_BT.
        if (!validAddress(addr, simAllowed)) return NO_ADDR;
        if (isSim(addr, simAllowed)) return GO;
        if (!btOn) return NO_BT;
        if (!permGranted) return NO_PERM;
        return GO;
    }

    public static boolean isSim(String addr, boolean simAllowed) {
        return simAllowed && addr != null && addr.startsWith("SIM:");
    }

    /**
     * Exactly 20 bytes starting 0xCC 0x55 with type 1 or 2; the 0xFF mask is needed because Java
     * bytes are signed.
     */
    public static boolean isStateFrame(byte[] data) {
        return data != null && data.length == 20
                && (data[0] & 0xFF) == 0xCC
                && data[1] == 0x55
                && (data[2] == 1 || data[2] == 2);
    }

    /** CC 55 01 ... allapot-keret: akkumulator. */
    public static boolean isBatteryFrame(byte[] data) {
        return isStateFrame(data) && data[2] == 1;
    }

    public static boolean isGpsFrame(byte[] data) {
        return isStateFrame(data) && data[2] == 2;
    }

    public static boolean validAddress(String addr, boolean simAllowed) {
        if (addr == null) return false;
        // A SIM address may be at most 40 characters including the prefix; otherwise the whole
        // string must be six colon-separated hex pairs, e.g. "AA:bb:01:23:45:67".
        if (simAllowed && addr.startsWith("SIM:")) return addr.length() <= 40;
        return addr.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
    }

    /**
     * Az ertesites szovege: loveszam, fuggo feltoltesek, es opcionalisan
     * az automatikus ujrakapcsolodas es a feldolgozasra varas jelzese.
     */
    public static String text(AppStatus st, boolean processing, boolean btOff) {
        StringBuilder sb = new StringBuilder();
        if (btOff) sb.append("Bekapcsol\u00e1skor automatikusan \u00fajrakapcsol\u00f3dik \u00b7 ");
        // A null status shows both counts as 0.
        sb.append(st == null ? 0 : st.shots).append(" l\u00f6v\u00e9s \u00b7 f\u00fcgg\u0151 felt\u00f6lt\u00e9s: ")
                .append(st != null ? st.pending : 0);
        if (processing) sb.append(" \u00b7 feldolgoz\u00e1sra v\u00e1r");
        return sb.toString();
    }

    /**
     * Az ertesites cime a kapcsolati allapotbol, a BT allapotabol es a
     * probalkozasszambol.
     */
    public static String title(String state, boolean btOff, int attempt) {
        // btOff overrides any state; an unknown state gives the plain "EVR-2" title.
        if (btOff) return "EVR-2: a Bluetooth ki van kapcsolva";
        if ("CONNECTED".equals(state)) return "EVR-2 kapcsol\u00f3dva";
        if ("CONNECTING".equals(state)
                || "DISCONNECTED".equals(state)
                || "CONNECT_TIMEOUT".equals(state)) {
            return attempt > 0 ? "EVR-2: \u00fajrakapcsol\u00f3d\u00e1s\u2026 (" + attempt + ". pr\u00f3ba)" : "EVR-2: kapcsol\u00f3d\u00e1s\u2026";
        }
        if ("CONNECT_FAILED".equals(state)) return "EVR-2: nem siker\u00fclt kapcsol\u00f3dni";
        return "EVR-2";
    }

    /** Az app-status.json feldolgozott mezoi. */
    public static final class AppStatus { final long at; final int shots, pending;
        public AppStatus(long at, int shots, int pending) { this.at = at; this.shots = shots; this.pending = pending; } }

    public static AppStatus parseAppStatus(String json) {
        // Input over 4_096 characters is rejected; each key takes its first match anywhere in the
        // text, and any missing or unparsable field makes the result null.
        if (json == null || json.length() > 4_096) return null;
        long at = num(P_AT, json, -1), shots = num(P_SHOTS, json, -1), pending = num(P_PENDING, json, -1);
        // The counts are range-checked before the int casts so they cannot wrap.
        if (at < 0 || shots < 0 || pending < 0 || shots > Integer.MAX_VALUE || pending > Integer.MAX_VALUE) return null;
        return new AppStatus(at, (int) shots, (int) pending);
    }

    private static final java.util.regex.Pattern P_AT = java.util.regex.Pattern.compile("\"t\"\\s*:\\s*(\\d+)");
    private static final java.util.regex.Pattern P_SHOTS = java.util.regex.Pattern.compile("\"shots\"\\s*:\\s*(\\d+)");
    private static final java.util.regex.Pattern P_PENDING = java.util.regex.Pattern.compile("\"pending\"\\s*:\\s*(\\d+)");

    private static long num(java.util.regex.Pattern p, String json, long dflt) {
        java.util.regex.Matcher m = p.matcher(json);
        if (!m.find()) return dflt;
        // Digits too long for a long throw here and fall back to the default.
        try { return Long.parseLong(m.group(1)); } catch (NumberFormatException e) { return dflt; }
    }

    /** A BT adapter allapotvaltozasara adott valasz. */
    public static String onBluetoothState(int btState) {
        // Turning off already pauses, while turning on waits for ON before resuming.
        if (btState == BT_STATE_OFF || btState == BT_STATE_TURNING_OFF) return PAUSE;
        if (btState == BT_STATE_ON) return RESUME;
        return NONE;
    }

    /** Ujrainditaskor folytatja-e a mentett cimmel. */
    public static boolean resumeOnRestart(String persistedAddr, boolean simAllowed) {
        return validAddress(persistedAddr, simAllowed);
    }
}
