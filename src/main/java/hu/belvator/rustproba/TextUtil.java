package hu.belvator.rustproba;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Közös szöveg-összefűző és naplózó segédek.
 */
public abstract class TextUtil {
    public static String buildString(String text, String other) {
        StringBuilder sb = new StringBuilder(text);
        sb.append(other);
        return sb.toString();
    }

    /** Log központi kezelése: Log.w(tag, előtag + hiba) */
    public static void logThrowable(String prefix, String tag, Throwable e) {
        // The message is the prefix followed by the throwable's toString. A null throwable prints
        // as "null".
        Log.w(tag, prefix + e);
    }

    /**
     * Log.w(tag, előtag + hiba)
     */
    public static void logException(Exception error, String prefix, String tag) {
        Log.w(tag, prefix + error);
    }

    public static String joinStrings(String text, String other) {
        return text + other;
    }

    public static String buildString(String text, String other, String another) {
        StringBuilder sb = new StringBuilder(text);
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
    public static String buildString(int i, String text) {
        StringBuilder sb = new StringBuilder(text);
        sb.append(i);
        return sb.toString();
    }

    public static String buildString(String text, int i, String str, int i1) {
        StringBuilder sb = new StringBuilder(text);
        sb.append(i);
        sb.append(str);
        sb.append(i1);
        return sb.toString();
    }

    /**
     * Copies first, so later changes to map do not show through the returned map.
     */
    public static Map toMap(HashMap map) {
        return Collections.unmodifiableMap(new HashMap(map));
    }

    /** Csak null értéket enged át; bármi mást ClassCastException-nel utasít el. */
    public static void requireNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

}
