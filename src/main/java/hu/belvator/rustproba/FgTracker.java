package hu.belvator.rustproba;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Az élő előtéri munkák nyilvántartása.
 */
final class FgTracker {

    private final Set<Object> live = ConcurrentHashMap.newKeySet();

    public FgTracker() {}

    /**
     * Megmaradhat-e az előtéri állapot: igen, ha bármelyik szám pozitív,
     * vagy ha a feltétel igazat ad.
     */
    public static boolean keep(int jobCount, int foregroundCount, BooleanSupplier foregroundService) {
        // The supplier is consulted only when both counts are zero; a null supplier means do not
        // keep.
        if (jobCount > 0 || foregroundCount > 0) return true;
        if (foregroundService != null) {
            boolean active;
            try {
                active = foregroundService.getAsBoolean();
            } catch (RuntimeException ignored) {
                // Olvashatatlan állapot: nem tartjuk meg.
                active = false;
            }
            if (active) return true;
        }
        return false;
    }

    public void start(Object owner) {
        // Null owners are ignored. Starting the same owner twice counts once, and one end removes
        // it.
        if (owner != null) live.add(owner);
    }

    public void end(Object owner) {
        if (owner != null) live.remove(owner);
    }

    public int count() {
        return live.size();
    }
}
