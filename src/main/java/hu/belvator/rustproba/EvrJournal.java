/*
 * Keeps an append-only log of raw notification frames as newline-terminated JSON records in
 * numbered segment files under a subdirectory, alongside small JSON files (meta, status, session)
 * that are replaced by writing a temp file and renaming it. Each record goes into a bounded
 * backlog, which is drained into the current segment. When a segment hits its line or byte limit,
 * rotation bumps the number, saves epoch and segment to meta.json and prunes the oldest files. On
 * construction readMeta restores epoch and segment and resumes the last segment if it is still
 * under the byte limit. Connection state and the latest battery and GPS frames are snapshotted
 * into status.json, with change-driven writes immediate and frame-driven writes throttled.
 */
package hu.belvator.rustproba;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * Service-oldali nyers-frame naplo (NDJSON szegmensek) + allapot-snapshot
 * (status.json).
 * Szal-biztos: a publikus allapotot erinto modszerek a journal mutexebol futnak.
 */
final class EvrJournal {

    /**
     * Subdirectory of filesDir that holds the segments and all the JSON files of this class.
     */
    static final String DIR = "ble-raw";
    static final String STATUS = "status.json";
    static final String APP_STATUS = "app-status.json";
    static final String SESSION = "session.json";
    static final String META = "meta.json";
    /**
     * Both limits are checked before each line is written, so a segment can exceed SEG_MAX_BYTES
     * by up to one line.
     */
    static final int SEG_MAX_LINES = 1000;
    static final int SEG_MAX_BYTES = 128 * 1024;
    /**
     * Pruning keeps this many existing segments; the new segment file is only created after
     * pruning, so up to KEEP_SEGS + 1 can exist.
     */
    static final int KEEP_SEGS = 64;
    /**
     * While writes keep failing, the oldest unwritten lines are dropped so the queue never holds
     * more than this.
     */
    static final int BACKLOG_MAX = 256;

    private final File dir;
    private final long pid;
    private final LongSupplier clock;

    private final ArrayDeque<String> backlog = new ArrayDeque<>();
    /**
     * epoch is the persisted random id of this log series; seg 0 means no segment yet, which
     * forces a rotation on the first write; seq counts distinct state changes and goes into
     * status.json.
     */
    private long epoch, seg, seq;
    private int segLines;
    private long segBytes;
    // Igaz: az utolso szegmens vegerol hianyzik a '\n' -> a kovetkezo iras
    // elott soremelest ir.
    private boolean needNewline;
    /**
     * Set when writing meta.json failed; the next successful backlog flush retries it.
     */
    private boolean metaDirty;
    /**
     * Append stream on segFile(seg), or null after close, rotation or an error; flushBacklog
     * reopens it lazily.
     */
    private FileOutputStream out;
    private String lastError;

    private String state = "DISCONNECTED";
    private String addr, err;
    private byte[] batFrame, gpsFrame;
    private long batAt, gpsAt;
    private long lastNotifyAt;
    /**
     * Time of the last status write attempt, whether or not it succeeded; flushStatusIfDue
     * throttles against it.
     */
    private long statusWrittenAt;
    private boolean statusDirty;

    /**
     * readMeta must run here, before any append, because it sets seg, segLines, segBytes and
     * needNewline from the files on disk.
     */
    public EvrJournal(File filesDir, long pid, LongSupplier clock) {
        this.dir = new File(filesDir, DIR);
        this.pid = pid;
        this.clock = clock;
        dir.mkdirs();
        readMeta();
    }

    // --- public API ---------------------------------------------------------

    public synchronized boolean appendNotify(byte[] frame) {
        // The timestamp is recorded before the append, so it advances even when the write fails;
        // the line also carries the latest stored GPS state frame, if any.
        lastNotifyAt = clock.getAsLong();
        return append(notifyLine(lastNotifyAt, frame, gpsFrame), true);
    }

    public synchronized void appendReset() {
        // The result is ignored: on failure the line stays in the backlog and the next append
        // retries it.
        append(resetLine(clock.getAsLong()), false);
    }

    public synchronized void setState(String state, String addr, String err) {
        // Returns early when state, address and error all match (null-safe), so seq and
        // status.json change only on real transitions.
        if (state.equals(this.state) && eq(addr, this.addr) && eq(err, this.err)) return;
        this.state = state;
        this.addr = addr;
        this.err = err;
        seq++;
        // Written at once, bypassing the one-second throttle of flushStatusIfDue.
        writeStatusNow();
    }

    /** Visszaadja, hogy allapot-keret volt-e; ha igen, a tarolt allapot frissul. */
    public synchronized boolean noteStateFrame(byte[] frame) {
        if (!EvrKeepLogic.isStateFrame(frame)) return false;
        long now = clock.getAsLong();
        // isStateFrame guarantees byte 2 is 1 or 2, so the else branch is the GPS frame; cloning
        // keeps later changes by the caller out of the snapshot.
        if (EvrKeepLogic.isBatteryFrame(frame)) { batFrame = frame.clone(); batAt = now; }
        else { gpsFrame = frame.clone(); gpsAt = now; }
        // Only marks the snapshot; flushStatusIfDue writes it.
        statusDirty = true;
        return true;
    }

    /** True, ha a status.json ki lett irva (legfeljebb 1 s-onkent). */
    public synchronized boolean flushStatusIfDue() {
        // Example: last write at 10_000 and now 10_400 gives 400 < 1_000, so nothing is written;
        // at 11_000 it writes.
        if (!statusDirty || clock.getAsLong() - statusWrittenAt < EvrKeepLogic.STATUS_FLUSH_MS)
            return false;
        writeStatusNow();
        // writeStatusNow clears the dirty flag only on success, so this reports whether the write
        // succeeded.
        return !statusDirty;
    }

    public synchronized void saveSession(String addr) {
        // readSession reads this back with P_ADDR, which only accepts 1 to 64 characters without a
        // quote; other values read back as null.
        writeAtomic(new File(dir, SESSION),
                ("{\"addr\":\"" + EvrBleLogic.esc(addr) + "\",\"t\":" + clock.getAsLong() + "}")
                        .getBytes(StandardCharsets.UTF_8), false);
    }
    public synchronized void clearSession() { new File(dir, SESSION).delete(); }

    public synchronized String state() { return state; }
    public synchronized long seq() { return seq; }
    public synchronized long epoch() { return epoch; }
    public synchronized long seg() { return seg; }
    public synchronized long lastNotifyAt() { return lastNotifyAt; }
    public synchronized String lastError() { return lastError; }
    public File dir() { return dir; }

    // --- core append --------------------------------------------------------

    private boolean append(String line, boolean sync) {
        // The line is queued before writing so a failed write keeps it for the next call.
        backlog.addLast(line);
        while (backlog.size() > BACKLOG_MAX) backlog.pollFirst();
        return flushBacklog(sync);
    }

    private boolean flushBacklog(boolean sync) {
        try {
            while (!backlog.isEmpty()) {
                if (seg == 0 || segLines >= SEG_MAX_LINES || segBytes >= SEG_MAX_BYTES) {
                    rotate();
                    out = null;
                }
                if (out == null) {
                    out = new FileOutputStream(segFile(seg), true);
                    // A torn last line is terminated only when the stream is reopened, and the
                    // added newline counts as a line.
                    if (needNewline) {  // elozo korben tort sor vege pótlása
                        out.write('\n');
                        segLines++;
                        needNewline = false;
                    }
                }
                // Peek, write, then poll: a line leaves the queue only after its write returned,
                // so an exception keeps it for retry.
                byte[] line = (backlog.peekFirst() + '\n').getBytes(StandardCharsets.UTF_8);
                out.write(line);
                backlog.pollFirst();
                segLines++;
                segBytes += line.length;
            }
            if (sync && out != null) out.getFD().sync();
            lastError = null;
            // Retries a meta write that failed during an earlier rotation.
            if (metaDirty) writeMeta();
            return true;
        } catch (IOException e) {
            // Closing forces a reopen on the next attempt, and the torn-line flag is read from the
            // file on disk.
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
            closeOut();
            // A write that failed partway left a torn line: the reopen ends it first.
            needNewline = endsWithoutNewline(segFile(seg));
            return false;
        }
    }

    private void closeOut() {
        try { if (out != null) out.close(); } catch (IOException ignored) {}
        out = null;
    }

    /**
     * Meta is saved with the new number before the file exists. Example: with segments 1 to 70 on
     * disk, 70 - 64 = 6, so segments 1 to 6 are deleted.
     */
    private void rotate() {
        closeOut();
        seg++;
        segLines = 0;
        segBytes = 0;
        writeMeta();
        long[] segs = segments();
        for (int i = 0; i < segs.length - KEEP_SEGS; i++) segFile(segs[i]).delete();
    }

    // --- meta ----------------------------------------------------------------

    private static final java.util.regex.Pattern P_EPOCH = java.util.regex.Pattern.compile("\"epoch\"\\s*:\\s*(\\d+)");
    private static final java.util.regex.Pattern P_SEG = java.util.regex.Pattern.compile("\"seg\"\\s*:\\s*(\\d+)");
    private static final java.util.regex.Pattern P_ADDR = java.util.regex.Pattern.compile("\"addr\"\\s*:\\s*\"([^\"]{1,64})\"");

    /**
     * Missing or unparsable meta leaves ep and sg at 0; last becomes the highest segment number on
     * disk, since segments() sorts ascending.
     */
    private void readMeta() {
        long ep = 0, sg = 0;
        try {
            String json = new String(Files.readAllBytes(new File(dir, META).toPath()),
                    StandardCharsets.UTF_8);
            java.util.regex.Matcher me = P_EPOCH.matcher(json), ms = P_SEG.matcher(json);
            if (me.find()) ep = Long.parseLong(me.group(1));
            if (ms.find()) sg = Long.parseLong(ms.group(1));
        } catch (IOException | NumberFormatException ignored) {
        }
        long last = 0;
        for (long s : segments()) last = s;
        if (ep <= 0) {
            // Nincs (vagy olvashatatlan) meta: uj epoch id, akkor is, ha mar
            // leteznek szegmensek.
            ep = new SecureRandom().nextLong() >>> 11 | 1;
            sg = Math.max(sg, last);
            // The fields are set before writeMeta because it serialises them.
            epoch = ep;
            seg = sg;
            writeMeta();
        }
        epoch = ep;
        // Never restarts below a segment already on disk. Example: meta says seg 5 but
        // seg-00000007 exists, so seg becomes 7.
        seg = Math.max(sg, last);
        if (last > 0) {
            File f = segFile(last);
            // A last segment below the byte limit is resumed, with its line and byte counts taken
            // from disk.
            if (f.length() < SEG_MAX_BYTES) {
                segBytes = f.length();
                segLines = countLines(f);
                seg = last;
                // Ha az utolso sor torott (nincs lezaro '\n'), az elso appendnel
                // le kell zarni, kulonben ket rekord egy sorba olvadna.
                needNewline = endsWithoutNewline(f);
                return;
            }
        }
        // Otherwise the first append rotates to max(sg, last) + 1; this also covers an empty
        // directory, where seg is 0.
        segLines = SEG_MAX_LINES;  // kovetkezo appendnel uj szegmens indul
    }

    /** Eltarolt address egy peldany-konyvtarbol, vagy null. */
    public static String readSession(File dirPath) {
        try {
            String json = new String(Files.readAllBytes(new File(new File(dirPath, DIR), SESSION).toPath()),
                    StandardCharsets.UTF_8);
            java.util.regex.Matcher m = P_ADDR.matcher(json);
            return m.find() ? m.group(1) : null;
        } catch (IOException e) { return null; }
    }

    private void writeMeta() {
        metaDirty = !writeAtomic(new File(dir, META),
                ("{\"epoch\":" + epoch + ",\"seg\":" + seg + "}").getBytes(StandardCharsets.UTF_8),
                false);
    }

    /**
     * An empty or unreadable file gives false, so no stray newline is added.
     */
    private static boolean endsWithoutNewline(File f) {
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r")) {
            if (raf.length() == 0) return false;
            raf.seek(raf.length() - 1);
            return raf.read() != '\n';
        } catch (IOException e) { return false; }
    }

    /**
     * Counts '\n' bytes, so an unterminated last line is not counted until needNewline terminates
     * it.
     */
    private static int countLines(File f) {
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            int n = 0;
            for (byte b : data) if (b == '\n') n++;
            return n;
        } catch (IOException e) {
            return SEG_MAX_LINES; // olvashatatlan szegmens: ne irjunk bele
        }
    }

    // --- status snapshot ----------------------------------------------------

    private void writeStatusNow() {
        long now = clock.getAsLong();
        StringBuilder b = new StringBuilder(256);
        b.append("{\"v\":1,\"pid\":").append(pid)
                .append(",\"t\":").append(now)
                .append(",\"seq\":").append(seq)
                .append(",\"state\":\"").append(EvrBleLogic.esc(state)).append('"');
        // Optional fields are left out when null; err is also left out when empty.
        if (addr != null) b.append(",\"addr\":\"").append(EvrBleLogic.esc(addr)).append('"');
        if (batFrame != null) b.append(",\"b\":\"").append(hex(batFrame)).append("\",\"bt\":").append(batAt);
        if (gpsFrame != null) b.append(",\"g\":\"").append(hex(gpsFrame)).append("\",\"gt\":").append(gpsAt);
        if (err != null && !err.isEmpty()) b.append(",\"err\":\"").append(EvrBleLogic.esc(err)).append('"');
        b.append('}');
        // A failed write stays dirty, so a later flush tries again.
        boolean written = writeAtomic(new File(dir, STATUS), b.toString().getBytes(StandardCharsets.UTF_8), false);
        statusWrittenAt = now;
        statusDirty = !written;
    }

    // --- helpers ------------------------------------------------------------

    private File segFile(long num) { return new File(dir, segName(num)); }
    /**
     * Zero-padded to eight digits, e.g. segName(7) gives "seg-00000007.jsonl", so names sort in
     * numeric order up to 99_999_999.
     */
    public static String segName(long num) { return String.format(Locale.ROOT, "seg-%08d.jsonl", num); }

    /**
     * Returns -1 for other names, including ".tmp" files and "seg-.jsonl"; a parsed negative
     * number is filtered out by segments().
     */
    private static long segNumber(String name) {
        if (!name.startsWith("seg-") || !name.endsWith(".jsonl")) return -1;
        try {
            return Long.parseLong(name.substring(4, name.length() - 6));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns an empty array if the directory cannot be listed; the result is ascending by number.
     */
    private long[] segments() {
        String[] names = dir.list();
        if (names == null) return new long[0];
        long[] nums = new long[names.length];
        int n = 0;
        for (String name : names) {
            long num = segNumber(name);
            if (num >= 0) nums[n++] = num;
        }
        long[] out = Arrays.copyOf(nums, n);
        Arrays.sort(out);
        return out;
    }

    /** tmp -> rename, opcionalis fsync-kel. */
    private boolean writeAtomic(File target, byte[] bytes, boolean sync) {
        File tmp = new File(target.getPath() + ".tmp");
        try (FileOutputStream fo = new FileOutputStream(tmp)) {
            fo.write(bytes);
            if (sync) fo.getFD().sync();
        } catch (IOException e) {
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
            return false;
        }
        if (!tmp.renameTo(target)) {
            lastError = "rename: " + target.getName();
            return false;
        }
        return true;
    }

    /**
     * Null-safe string equality.
     */
    private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }

    public static String hex(byte[] b) { return EvrBleLogic.hex(b); }

    // --- record builders ----------------------------------------------------

    public static String notifyLine(long t, byte[] frame, byte[] gpsFrame) {
        StringBuilder b = new StringBuilder()
                .append("{\"k\":\"n\",\"t\":").append(t)
                .append(",\"h\":\"").append(hex(frame)).append('"');
        if (gpsFrame != null) b.append(",\"g\":\"").append(hex(gpsFrame)).append('"');
        b.append('}');
        return b.toString();
    }

    /**
     * Example: resetLine(5) gives {"k":"r","t":5}.
     */
    public static String resetLine(long t) { return "{\"k\":\"r\",\"t\":" + t + "}"; }
}
