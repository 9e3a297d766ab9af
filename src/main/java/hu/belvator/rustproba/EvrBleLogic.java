package hu.belvator.rustproba;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Az EVR BLE-kapcsolat Android-független logikája: JSON-események, a GATT
 * inicializáló lépései, újracsatlakozási döntések és az eseménysor.
 */
final class EvrBleLogic {
    private EvrBleLogic() {}

    /**
     * EvrBle drops scan records of any other length.
     */
    static final int ADV_LEN = 62;
    /**
     * Caps the number of distinct advertisement keys, not the number of state or notify events.
     */
    static final int MAX_ADV = 256;

    /** Advertisement kulcs: eszközcím + "/" + a 29. bájt hexában (0, ha nincs ilyen bájt). */
    public static String advKey(String mac, byte[] record) {
        // Read as unsigned, in lowercase hex without padding. For example, byte 0x0A gives "a" and
        // byte -1 gives "ff".
        int reg = (record != null && record.length > 29) ? (record[29] & 0xff) : 0;
        return mac + "/" + Integer.toHexString(reg);
    }

    public static String advEvent(String mac, String name, int rssi, byte[] record) {
        return "{\"t\":\"adv\",\"a\":\"" + esc(mac) + "\",\"n\":"
                + (name == null ? "null" : "\"" + esc(name) + "\"")
                + ",\"r\":" + rssi + ",\"h\":\"" + hex(record) + "\"}";
    }

    public static String stateEvent(String s) {
        return "{\"t\":\"state\",\"s\":\"" + esc(s) + "\"}";
    }

    public static String notifyEvent(byte[] payload) {
        return "{\"t\":\"notify\",\"h\":\"" + hex(payload) + "\"}";
    }

    /** JSON-szövegbe escapel; null helyett üres szöveg. */
    public static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    public static String hex(byte[] d) {
        char[] cs = "0123456789ABCDEF".toCharArray();
        StringBuilder b = new StringBuilder(d.length * 2);
        for (byte x : d) {
            // The masks undo sign extension, so (byte)0xA5 gives "A5". Output is uppercase, two
            // characters per byte.
            b.append(cs[(x >> 4) & 0xf]).append(cs[x & 0xf]);
        }
        return b.toString();
    }

    /** 16 bites UUID a Bluetooth-alap-UUID-ba illesztve. */
    public static UUID of16(int uuid16) {
        // For example, 0x1002 gives 00001002-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format(Locale.ROOT, "0000%04x-0000-1000-8000-00805f9b34fb", uuid16));
    }

    public static int uuid16(UUID u) {
        // Reverses of16 by taking bits 32–47 of the high half. The rest of the UUID is ignored.
        return (int) ((u.getMostSignificantBits() >>> 32) & 0xffffL);
    }

    // ---------- konstansok ----------

    static final int SERVICE = 0x1000;
    static final int CHAR_NOTIFY = 0x1002;
    static final int CHAR_REG_WRITE = 0x1003;
    static final int CHAR_REG_SELECT = 0x1005;

    static final int CONNECT_TIMEOUT_MS = 3000;
    static final int RECONNECT_PERIOD_MS = 3100;
    static final int RECONNECT_DELAY_MS = 100;
    static final int DISCOVER_DELAY_MS = 600;

    static final int GATT_ERROR_133 = 133;
    /**
     * These are the same values as the BluetoothGattCharacteristic write-type and property
     * constants, so this class needs no Android import.
     */
    static final int WRITE_TYPE_NO_RESPONSE = 1;
    static final int WRITE_TYPE_DEFAULT = 2;
    static final int WRITE_TYPE_SIGNED = 4;

    static final int PROPERTY_WRITE_NO_RESPONSE = 0x04;
    static final int PROPERTY_SIGNED_WRITE = 0x40;

    /** Az inicializálás egy írási lépése. */
    public static final class Step {
        final int uuid16;        // 0x1005 / 0x1003 / 0x1002
        final boolean toCccd;    // igaz: a jellemző CCCD-leírójába ír
        final byte[] value;
        public Step(int uuid16, boolean toCccd, byte[] value) {
            this.uuid16 = uuid16; this.toCccd = toCccd; this.value = value;
        }
    }

    /** Regiszterválasztás, regiszterírás, majd az értesítések bekapcsolása. */
    public static Step[] initSequence() {
        // The order is fixed, because nextStepAfterWrite returns steps by index. The CCCD value
        // {1, 0} is little-endian 0x0001, which enables notifications.
        return new Step[] {
                new Step(CHAR_REG_SELECT, false, new byte[] { 15 }),
                new Step(CHAR_REG_WRITE, false, new byte[] { 1, 2, 3, 4, 5, 6 }),
                new Step(CHAR_NOTIFY, true, new byte[] { 1, 0 })
        };
    }

    /** Az adott jellemző írása utáni lépés; az utolsó lépés után {@code null}. */
    public static Step nextStepAfterWrite(int uuid16) {
        // Writing the notify characteristic, or any other UUID, returns null and ends the
        // sequence.
        Step[] seq = initSequence();
        if (uuid16 == CHAR_REG_SELECT) return seq[1];
        if (uuid16 == CHAR_REG_WRITE) return seq[2];
        return null;
    }

    /** Írástípus a jellemző tulajdonságaiból. */
    public static int writeTypeFor(int properties) {
        // If both bits are set, write-without-response wins over signed write.
        if ((properties & PROPERTY_WRITE_NO_RESPONSE) != 0) return WRITE_TYPE_NO_RESPONSE;
        if ((properties & PROPERTY_SIGNED_WRITE) != 0) return WRITE_TYPE_SIGNED;
        return WRITE_TYPE_DEFAULT;
    }

    /** Újracsatlakozási késleltetés ms-ban; -1: nincs újracsatlakozás. */
    public static int reconnectDelay(boolean userDisconnect, boolean wantConnected, int status) {
        // Status 133 is retried immediately. Any other failure waits 100 ms. A user disconnect or
        // an unwanted connection means no retry.
        if (userDisconnect || !wantConnected) return -1;
        return status == GATT_ERROR_133 ? 0 : RECONNECT_DELAY_MS;
    }

    /** Időtúllépéskor az újrapróbálás késleltetése ms-ban; -1: nincs teendő. */
    public static int timeoutAction(boolean userDisconnect, boolean wantConnected) {
        return wantConnected && !userDisconnect ? RECONNECT_DELAY_MS : -1;
    }

    /** Végleges bontás utáni állapot: 0-s státusznál DISCONNECTED, különben CONNECT_FAILED. */
    public static String stateAfterFinalDisconnect(int status) {
        return status == 0 ? "DISCONNECTED" : "CONNECT_FAILED";
    }

    // ---------- eseménysor ----------

    public static final class Queue {
        private final LinkedHashMap<String, String> adv = new LinkedHashMap<>();
        private final ArrayList<String> ordered = new ArrayList<>();

        /** Kulcsonként a legutóbbi advertisement marad meg, legfeljebb MAX_ADV darab;
         *  a legrégebbiek esnek ki.
          */
        public synchronized void adv(String key, String event) {
            // Removing before putting moves the key to the end of insertion order. A plain put
            // would keep its old position, and the key could be evicted as the oldest.
            adv.remove(key);
            adv.put(key, event);
            while (adv.size() > MAX_ADV) {
                String oldest = adv.keySet().iterator().next();
                adv.remove(oldest);
            }
        }

        /**
         * State and notify events are never deduplicated or capped, and they keep arrival order.
         */
        public synchronized void event(String e) {
            ordered.add(e);
        }

        public synchronized int size() {
            return adv.size() + ordered.size();
        }

        public synchronized void clear() {
            adv.clear();
            ordered.clear();
        }

        /** Minden eseményt JSON-tömbként kivesz (előbb az advertisementeket);
         *  üres sornál {@code null}.
         */
        public String drain() {
            synchronized (this) {
                if (adv.isEmpty() && ordered.isEmpty()) return null;
                // Advertisements come first, so their timing relative to state or notify events is
                // not preserved.
                ArrayList<String> out = new ArrayList<>(adv.values());
                out.addAll(ordered);
                adv.clear();
                ordered.clear();
                StringBuilder b = new StringBuilder("[");
                for (int i = 0; i < out.size(); i++) {
                    if (i > 0) b.append(',');
                    b.append(out.get(i));
                }
                return b.append(']').toString();
            }
        }
    }
}
