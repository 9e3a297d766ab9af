package hu.belvator.rustproba;

import android.content.Context;

/** A szerver "track-sync" parancsa: a magot elindítja és átadja neki a kérést. */
final class TrackNative {
    private TrackNative() {}

    static void sync(Context context) {
        // Without the native core there is nobody to sync; PushNative.ensure logs why.
        if (PushNative.ensure(context)) nativeSync();
    }

    private static native void nativeSync();
}
