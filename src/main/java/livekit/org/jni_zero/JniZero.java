/*
 * Coordinates a class-loader handshake between Java and native code: native calls init, which
 * marks setup done and returns an empty list, an empty map and the class loader to use. A loader
 * given to setJniClassLoader before init is kept and handed out by init; after init it is passed
 * straight to native. Native can also compare its hashes with public fields found by reflection.
 */
package livekit.org.jni_zero;

import java.util.Collections;

/** Java-side setup for JNI Zero. */
@JNINamespace("jni_zero")
public class JniZero {
    private static boolean sInitialized;
    /**
     * Loader set before init; init consumes it once and clears it.
     */
    private static ClassLoader sPendingJniClassLoader;
    public interface Natives {
        void setJniClassLoader(ClassLoader classLoader);
    }

    @CalledByNative
    private static void crashIfMultiplexingMisaligned(long nativeHash, long nativeAltHash) {
        try {
            long whole = Class.forName("J.N").getField("WHOLE_HASH").getLong(null);
            long priority = Class.forName("J.N").getField("PRIORITY_HASH").getLong(null);

            // One match is enough: the whole hash may equal either native value, the priority hash
            // only the first.
            if (whole != nativeHash && whole != nativeAltHash && priority != nativeHash) {
                throw new RuntimeException(
                        "JNI Zero multiplexing hashes do not align. Native: "
                                + nativeHash
                                + " or "
                                + nativeAltHash
                                + " Java: "
                                + whole
                                + " or "
                                + priority);
            }
        } catch (ReflectiveOperationException e) {
            // No multiplexing class or fields present; nothing to check.
        }
    }

    @CalledByNative
    private static Object[] init() {
        sInitialized = true;

        ClassLoader resultClassLoader;
        if (sPendingJniClassLoader != null) {
            resultClassLoader = sPendingJniClassLoader;
            sPendingJniClassLoader = null;
        } else {
            resultClassLoader = JniZero.class.getClassLoader();
        }

        return new Object[] {
            Collections.emptyList(), Collections.emptyMap(), resultClassLoader
        };
    }

    public static void setJniClassLoader(ClassLoader classLoader) {
        // Before init, the loader is only stored, so init returns it instead of this class's own
        // loader.
        if (sInitialized) {
            JniZeroJni.get().setJniClassLoader(classLoader);
        } else {
            sPendingJniClassLoader = classLoader;
        }
    }
}
