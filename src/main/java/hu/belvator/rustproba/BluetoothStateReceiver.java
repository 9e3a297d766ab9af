/*
 * Turns Bluetooth adapter on/off broadcasts into a pause or a resume of the service's connection.
 * EvrKeepLogic.onBluetoothState maps the raw state to PAUSE or RESUME. The receiver then writes
 * the service's own fields (btOff, wasConnected), drives the static EvrGatt link or the delayed
 * fake CONNECTED of a simulated link, and records the state in the journal. It is registered
 * without a handler, so onReceive runs on the main thread, the same thread as the service's tick
 * and posted callbacks.
 */
package hu.belvator.rustproba;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A Bluetooth ki-/bekapcsolásának figyelése: kikapcsoláskor szüneteltetés,
 * bekapcsoláskor a kapcsolat folytatása.
 */
class BluetoothStateReceiver extends BroadcastReceiver {

    /**
     * Back-reference to the owning service; every piece of state this receiver touches lives
     * there.
     */
    private final EvrService service;

    BluetoothStateReceiver(EvrService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The value is -1 when the extra is absent. Any result other than PAUSE or RESUME matches
        // no case and only refreshes the notification.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (EvrKeepLogic.onBluetoothState(state)) {
            case EvrKeepLogic.PAUSE:
                service.btOff = true;
                // Szimulált kapcsolatnál nincs GATT, amit fel kellene függeszteni.
                if (!service.sim) EvrGatt.suspend();
                if (service.journal != null) {
                    // A Bluetooth kikapcsolása szegmenshatár.
                    if (service.wasConnected) service.journal.appendReset();
                    // Cleared so that the next CONNECTED reported through onGattState counts as a
                    // change and opens a new segment.
                    service.wasConnected = false;
                    service.journal.setState("DISCONNECTED", service.address,
                        "A Bluetooth ki van kapcsolva");
                }
                break;
            case EvrKeepLogic.RESUME:
                service.btOff = false;
                if (service.sim && service.journal != null) {
                    service.journal.setState("CONNECTING", service.address, null);
                    // After 600 ms the simulated link reports CONNECTED, but connectIfSim
                    // re-checks sim and btOff because either may change during the delay.
                    service.handler.postDelayed(() -> connectIfSim(), 600);
                } else if (!service.sim && service.address != null) {
                    // Nincs GATT-cél: új kapcsolat; különben a felfüggesztett folytatódik.
                    if (EvrGatt.target() == null) {
                        EvrGatt.connect(service.getApplicationContext(),
                            service.address, service.sink);
                    } else {
                        EvrGatt.resume();
                    }
                }
                break;
        }
        // Runs for every broadcast; updateNotification itself returns early when the service is
        // not in the foreground.
        service.updateNotification();
    }

    private void connectIfSim() {
        // Goes through onGattState like a real GATT callback, so reset markers and journal state
        // follow the same rules.
        if (service.sim && !service.btOff) service.onGattState("CONNECTED", null);
    }
}
