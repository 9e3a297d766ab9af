package hu.belvator.rustproba;

import android.text.InputType;

/**
 * A beviteli mód segédlogikája: szerkesztőopciók ellenőrzése, törlés a szöveg elején,
 * surrogate-párok és sorhatárok kezelése.
 */
final class ImeLogic {
    private ImeLogic() {}

    static final int KEY_ENTER = 1;
    static final int KEY_NEXT = 2;
    static final int KEY_BACKSPACE = 3;
    static final int KEY_UP = 4;
    static final int KEY_DOWN = 5;

    static final int ACTION_MASK = 0xff;
    static final int ACTION_NEXT = 5;
    static final int ACTION_DONE = 6;

    static final int FLAG_MULTI_LINE = 0x00020000;

    static final int DEFAULT_TYPE = InputType.TYPE_CLASS_TEXT;
    static final int DEFAULT_OPTIONS = 0x02000006; // IME_FLAG_NO_FULLSCREEN | IME_ACTION_DONE

    /** Action nélküli opciókhoz DONE actiont ad. */
    public static int sanitizeOptions(int options) {
        // Example: 0x02000000 becomes 0x02000006. Any nonzero action in the low byte is kept.
        return (options & ACTION_MASK) == 0 ? options | ACTION_DONE : options;
    }

    /** Ismeretlen típusosztály esetén az alapértelmezett szövegtípus. */
    public static int sanitizeType(int type) {
        int t = type & InputType.TYPE_MASK_CLASS;
        // Only the class in the low four bits is checked. 0x21 is kept as is, while 0x05 or 0
        // become DEFAULT_TYPE, dropping all other bits.
        return (t < InputType.TYPE_CLASS_TEXT || t > InputType.TYPE_CLASS_DATETIME) ? DEFAULT_TYPE : type;
    }

    public static boolean multiline(int inputType) {
        // Requires the text class in the low four bits plus the multi-line flag.
        return (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                && (inputType & FLAG_MULTI_LINE) != 0;
    }

    /** Igaz, ha a kurzor a szöveg elején áll, és csak előre irányuló törlést kérnek. */
    public static boolean deleteAtStart(int selStart, int selEnd, int beforeLength,
                                        int afterLength, int composingStart) {
        // True for a backward delete (beforeLength > 0) with the caret collapsed at 0, nothing
        // after and no composing text. A composing start of -1 counts as none.
        return selStart == 0 && selEnd == 0
                && beforeLength > 0
                && afterLength == 0 && composingStart <= 0;
    }

    public static int clamp(int index, int length) {
        return index < 0 ? 0 : Math.min(index, length);
    }

    public static int lengthBefore(CharSequence text, int start) {
        if (start <= 0 || start > text.length()) return 0;
        // Counts a whole surrogate pair so one deletion never splits a code point. An out-of-range
        // start gives 0.
        return start >= 2 && Character.isSurrogatePair(text.charAt(start - 2), text.charAt(start - 1))
                ? 2 : 1;
    }

    public static int lengthAfter(CharSequence text, int start) {
        if (start < 0 || start >= text.length()) return 0;
        return start + 1 < text.length()
                && Character.isSurrogatePair(text.charAt(start), text.charAt(start + 1))
                ? 2 : 1;
    }

    /** A kurzort tartalmazó sor eleje, illetve vége. */
    public static int lineStart(CharSequence text, int cursor) {
        // For "ab\ncd", cursor 4 gives line start 3 and line end 5. The end excludes the '\n'.
        int i = clamp(cursor, text.length());
        while (i > 0 && text.charAt(i - 1) != '\n') i--;
        return i;
    }

    public static int lineEnd(CharSequence text, int cursor) {
        int i = clamp(cursor, text.length());
        while (i < text.length() && text.charAt(i) != '\n') i++;
        return i;
    }
}
