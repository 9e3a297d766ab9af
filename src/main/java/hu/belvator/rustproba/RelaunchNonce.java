package hu.belvator.rustproba;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Egyszer használatos újraindítási bizonylat, fájlban tárolva.
 */
final class RelaunchNonce {
    static final String FILE = "relaunch.nonce";
    /** Ennyi idős bizonylat még érvényes. */
    static final long MAX_AGE_MS = 30_000L;
    /** Ennyivel a jövőbe eső bizonylat is elfogadható (óraeltérés). */
    private static final long SKEW_MS = 5_000L;

    private static final SecureRandom RNG = new SecureRandom();

    private RelaunchNonce() {}

    /**
     * @param stored   a tárolt bizonylat
     * @param storedMs a tárolt bizonylat ideje
     * @param nowMs    a jelenlegi idő
     * @param given    a kérésben kapott bizonylat
     */
    public static boolean accept(String stored, long storedMs, long nowMs, String given) {
        // Null or empty values are rejected, so an empty file never matches.
        if (stored == null || given == null || stored.isEmpty() || given.isEmpty()) return false;
        long age = nowMs - storedMs;
        // Accepted window is from SKEW_MS before to MAX_AGE_MS after storage. Stored at 100000 ms,
        // it is valid for now from 95000 to 130000.
        if (age > MAX_AGE_MS || age < -SKEW_MS) return false;
        // Állandó idejű összehasonlítás.
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                given.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Ellenőrzi a kapott bizonylatot; elfogadás vagy lejárat esetén törli a tárolt példányt.
     * @return elfogadható-e a kérés
     */
    public static boolean consume(File dir, String given, long now) {
        File f = new File(dir, FILE);
        String stored = null;
        long storedAt = 0;
        try {
            // The file's modification time serves as the issue time.
            if (f.isFile()) { storedAt = f.lastModified(); stored =
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim(); }
        } catch (IOException | RuntimeException ignored) {}
        // Read errors count as no stored nonce.
        if (stored == null) return false;   // nincs tárolt bizonylat
        boolean ok = accept(stored, storedAt, now, given);
        // Deleted when used (single use) or expired. A wrong value within the window leaves the
        // stored nonce in place.
        if (ok || now - storedAt > MAX_AGE_MS) f.delete();
        return ok;
    }

    public static String issue(File dir) {
        byte[] b = new byte[16];
        RNG.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // 16 random bytes give 32 lowercase hex characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        try {
            // Atomi írás: félig írt bizonylat ne maradjon visszaolvasható állapotban.
            File tmp = new File(dir, FILE + ".tmp");
            Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dir, FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) { return null; }
        return sb.toString();
    }

}
