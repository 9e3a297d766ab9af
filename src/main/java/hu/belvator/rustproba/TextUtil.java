package hu.belvator.rustproba;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Közös szöveg-összefűző és naplózó segédek.
 */
public abstract class TextUtil {
    public static String buildString(String self, String other) {
        StringBuilder sb = new StringBuilder(self);
        sb.append(other);
        return sb.toString();
    }

    /** Log központi kezelése: Log.w(tag, előtag + hiba) */
    public static void logThrowable(String ellipsis, String tAG, Throwable e) {
        // The message is the prefix followed by the throwable's toString. A null throwable prints
        // as "null".
        Log.w(tAG, ellipsis + e);
    }

    /**
     * Log.w(tag, előtag + hiba)
     */
    public static void logException(Exception error, String ellipsis, String tAG) {
        String ellipsis1 = ellipsis;
        String tAG2 = tAG;
        Log.w(tAG2, ellipsis1 + error);
    }

    public static String joinStrings(String self, String other) {
        return self + other;
    }

    public static String buildString(String self, String other, String another) {
        StringBuilder sb = new StringBuilder(self);
        sb.append(other);
        sb.append(another);
        return sb.toString();
    }

    /**
     * Appends to the caller's builder, so it is modified, not copied.
     */
    public static String buildString(StringBuilder sb, String str1, String str2) {
        sb.append(str1);
        sb.append(str2);
        return sb.toString();
    }

    /**
     * The number is appended after the text, although it is the first parameter.
     */
    public static String buildString(int i, String self) {
        StringBuilder sb = new StringBuilder(self);
        sb.append(i);
        return sb.toString();
    }

    public static String buildString(String self, int i, String str, int i1) {
        StringBuilder sb = new StringBuilder(self);
        sb.append(i);
        sb.append(str);
        sb.append(i1);
        return sb.toString();
    }

    /**
     * Copies first, so later changes to self do not show through the returned map.
     */
    public static Map toMap(HashMap self) {
        return Collections.unmodifiableMap(new HashMap(self));
    }

    /** Csak null értéket enged át; bármi mást ClassCastException-nel utasít el. */
    public static void requireNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

}
