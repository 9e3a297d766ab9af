package hu.belvator.rustproba;

/** A rendszergazda-távsegítség natív hívásai. */
final class SupportNative {
    /**
     * Not instantiable; the class holds only static native entry points.
     */
    private SupportNative() {}

    /** Az aktuális távsegítség-állapot JSON-szövegként. */
    public static native String nativeMine();

    /** A kérés elfogadása; {@code true} esetén indulhat a képernyő-megosztás. */
    public static native boolean nativeAccept(String id);

    /** Az elutasítás. */
    public static native void nativeDecline(String id);

    /** A távsegítség fázisának lekérdezése JSON-szövegként. */
    public static native String nativePoll();

    public static native void nativeA11y(boolean enabled);

    public static native void nativeControl(boolean enabled);

    public static native void nativeDisplay(int width, int height, int dpi);

    public static native void nativeResult(boolean ok, String message);

    public static native void nativeUserStop();
}
