package hu.belvator.rustproba;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** A kiépített GNSS-socketet (NTRIP-caster vagy a vevő Wi-Fi-je) a magnak adja át; onnantól a mag birtokolja. */
final class GnssLink {
    private GnssLink() {}

    /** @return the core's handle for the socket (>= 0), or -1 when the core refused it. */
    static int register(InputStream in, OutputStream out, Socket socket, String kind) {
        return nativeRegister(in, out, socket, kind);
    }

    private static native int nativeRegister(InputStream in, OutputStream out, Socket socket, String kind);
}
