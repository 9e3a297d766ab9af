/*
 * Runnable whose run() dispatches on the integer passed to its constructor: 0, 1 and 2 call
 * EvrGatt's connect-timeout, reconnect and service-discovery handlers, 3 calls a CallService
 * handler, and any other value calls a TrackingService handler.
 */
package hu.belvator.rustproba;

public final class EvrGatt$$ExternalSyntheticLambda2 implements Runnable {
    public final int classId;

    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                EvrGatt.onConnectTimeout();
                return;
            case 1:
                EvrGatt.onReconnect();
                return;
            case 2:
                EvrGatt.onDiscover();
                return;
            case 3:
                CallService.$r8$lambda$WforQOzRhisaRrmJSGfUpJTgDE4();
                return;
            default:
                TrackingService.$r8$lambda$s1wL2y1twclEb5jHKIRhoF065ik();
                return;
        }
    }

    public EvrGatt$$ExternalSyntheticLambda2(int i) {
        this.classId = i;
    }
}
