package hu.belvator.rustproba;

/** Egy androidos stacktrace tömörítése pusztán a szövegből: a fő szál része elöl marad, a szálak
 *  összefésülve (azonos stack → egyszer, „×n"), relevancia szerint rendezve. */
final class TraceDigest {
    private TraceDigest() {}
    static final String MARKER = "=== SZALAK ===";
    /** The app's native library, as SyncNative.attach loads it ("belvator_rustproba"). */
    static final String APP_LIB = "libbelvator_rustproba.so";

    /** A fő szál blokkja (a "main" fejsortól az első üres sorig); ha nincs ilyen, üres. */
    public static String mainSection(String trace) {
        // The header may follow a newline or open the trace itself. With a leading newline, i + 1
        // skips past it.
        int i = trace.indexOf("\n\"main\" prio=");
        int start = (i >= 0) ? i + 1 : (trace.startsWith("\"main\" prio=") ? 0 : -1);
        if (start < 0) return "";
        int end = trace.indexOf("\n\n", start);
        // end + 1 keeps the newline that ends the block's last line. With no blank line after the
        // header, the rest of the trace is the block.
        return (end < 0) ? trace.substring(start) : trace.substring(start, end + 1);
    }

    /** A szálsorrend rangja: a fő elöl, utána a tid-es android_main, az appbeli, majd a többi. */
    private static int rank(String hdr) {
        if (hdr.startsWith("\"main\" ")) return 0;
        if (hdr.startsWith("\"android_main\" ") && hdr.contains(" tid=")) return 1;
        if (hdr.contains(APP_LIB) || hdr.contains("hu.belvator.")) return 2;
        return 3;
    }

    /** A fő szál-rész (legfeljebb maxMainChars karakter), alatta a MARKER után az összefésült szálrészlet
     *  (legfeljebb maxDigestChars karakter). */
    public static String compose(String trace, int maxMainChars, int maxDigestChars) {
        if (trace == null) return "";
        String main = mainSection(trace);
        // Without a "main" block, the first maxMainChars characters of the whole trace stand in
        // for it.
        String headPart = main.isEmpty() ? trace.substring(0, Math.min(trace.length(), maxMainChars))
                : main.substring(0, Math.min(main.length(), maxMainChars));
        // The trailing newline keeps the blank line and MARKER on their own lines.
        if (!headPart.endsWith("\n")) headPart += "\n";
        String dig = digest(trace, maxDigestChars);
        return dig.isEmpty() ? headPart : headPart + "\n" + MARKER + "\n" + dig;
    }

    /** Az összefésült szálrészlet fő-rész nélkül. */
    public static String digest(String trace, int maxChars) {
        java.util.LinkedHashMap<String, Integer> counts = new java.util.LinkedHashMap<>();
        java.util.ArrayList<String> order = new java.util.ArrayList<>();
        String[] lines = trace.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Only thread header lines pass: they start with a quote and have a `" ` after the
            // name.
            if (!line.startsWith("\"") || line.indexOf("\" ") < 0) continue;
            String name = line.substring(1, line.indexOf("\" "));
            String rest = line.substring(line.indexOf("\" ") + 2);
            String st = state(rest);
            String tid = tidOf(rest);
            java.util.ArrayList<String> fr = new java.util.ArrayList<>();
            String firstApp = null;
            // This loop consumes the thread's frames up to the blank line. The outer i++ then
            // steps past that blank line.
            for (i++; i < lines.length && !lines[i].isEmpty(); i++) {
                String f = frame(lines[i]);
                if (f == null) continue;
                // Only the top three frames go into the key. Threads with the same name, state and
                // top three frames merge into one "×n" entry.
                if (fr.size() < 3) fr.add(f);
                if (firstApp == null && (lines[i].contains(APP_LIB) || lines[i].contains("hu.belvator."))) {
                    firstApp = f;
                }
            }
            StringBuilder key = new StringBuilder("\"").append(name).append("\" ").append(st);
            // Other threads merge by name and frames alone, but main and android_main stay apart
            // when their tids differ.
            if (!tid.equals("?") && (name.equals("main") || name.equals("android_main"))) {
                key.append(" tid=").append(tid); // a fő szálaknál a tid is a kulcs része
            }
            key.append(" |");
            for (String f : fr) key.append(' ').append(f);
            if (firstApp != null && !fr.contains(firstApp)) key.append(" … ").append(firstApp); // az első app-frame mindig látszon
            String k = key.toString();
            if (!counts.containsKey(k)) order.add(k);
            counts.merge(k, 1, Integer::sum);
        }
        // rank reads the key, which includes the frames, so an app frame anywhere lifts a thread
        // to rank 2. List.sort is stable, so equal ranks keep first-appearance order.
        order.sort((x, y) -> rank(x) - rank(y)); // relevancia: főszál, app, többi
        StringBuilder out = new StringBuilder();
        for (String k : order) {
            String entry = k + (counts.get(k) > 1 ? " ×" + counts.get(k) : "") + "\n";
            // This is break, not continue: shorter entries after the first one that does not fit
            // are dropped too. The output never exceeds maxChars. If the first entry is too long,
            // the result is empty and compose adds no MARKER.
            if (out.length() + entry.length() > maxChars) break;
            out.append(entry);
        }
        return out.toString();
    }

    /** "at pkg.Osztály.metódus(Fájl.java:12)" / "native: #00 pc … lib.so (sym+0x84) (BuildId …)" egysoros alakja. */
    public static String frame(String raw) {
        String t = raw.trim();
        if (t.startsWith("at ")) return t.substring(3);
        if (t.startsWith("native: #")) {
            int sp = t.indexOf(' ', 9);
            // num keeps the '#'. Example: "native: #01 pc 0004 /system/lib64/libc.so (read+8)
            // (BuildId: x)" gives "#01 libc.so(read+8)". Without a symbol it gives "#01
            // libc.so@0004".
            String num = t.substring(8, sp < 0 ? t.length() : sp);
            int pcAt = t.indexOf(" pc ");
            if (pcAt < 0) return num;
            String rest = t.substring(pcAt + 4).trim(); // "addr [map] (sym) (BuildId …)"
            int s1 = rest.indexOf(' ');
            String addr = (s1 < 0) ? rest : rest.substring(0, s1);
            rest = (s1 < 0) ? "" : rest.substring(s1).trim();
            int bid = rest.indexOf(" (BuildId");
            if (bid >= 0) rest = rest.substring(0, bid);
            String sym = "";
            int si = rest.lastIndexOf(" (");
            if (si >= 0 && rest.endsWith(")")) {
                sym = rest.substring(si + 2, rest.length() - 1);
                rest = rest.substring(0, si).trim();
            }
            int sl = rest.lastIndexOf('/');
            if (sl >= 0) rest = rest.substring(sl + 1);
            if (rest.startsWith("[anon:") || rest.startsWith("<anonymous")) rest = "anon";
            // An unknown symbol ("???") falls back to the address.
            if (sym.equals("???") || sym.isEmpty()) sym = "";
            if (sym.length() > 70) sym = sym.substring(0, 70);
            return num + " " + rest + (sym.isEmpty() ? "@" + addr : "(" + sym + ")");
        }
        return null;
    }

    /** "tid=123 state" → state; ha a szál nincs csatolva, a jelző. */
    private static String state(String afterQuote) {
        if (afterQuote.contains("(not attached)")) return "(nincs csatolva)";
        // The state is the last whitespace-separated word of the header.
        String[] parts = afterQuote.trim().split("\\s+");
        return parts.length == 0 ? "?" : parts[parts.length - 1];
    }

    /** A sor "tid=" utáni szám; ha nincs "tid=", "?". */
    private static String tidOf(String afterQuote) {
        int t = afterQuote.indexOf("tid=");
        if (t < 0) return "?";
        int e = t + 4;
        while (e < afterQuote.length() && Character.isDigit(afterQuote.charAt(e))) e++;
        return afterQuote.substring(t + 4, e);
    }
}
