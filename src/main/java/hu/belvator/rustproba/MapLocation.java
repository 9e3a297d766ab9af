package hu.belvator.rustproba;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Helyadat a Térképhez: a telefon GPS/hálózati pozíciója és a tájolóirány (földrajzi északhoz,
 * ha van fix). A fixek egy sorba kerülnek, amelyet a {@link #drain()} ürít.
 */
public final class MapLocation implements LocationListener {

    /**
     * Written from location and sensor callbacks and read by other threads. compass is -1 until
     * the sensor reports, and again after stop().
     */
    private static volatile double lat, lon, acc, speed, bearing, compass = -1;
    private static volatile long time;
    private static volatile boolean has, gps;
    /** A kikapcsolt helyszolgáltatásról csak egyszer szólunk. */
    private static boolean locationOffShown;
    private static SensorEventListener compassListener;
    private static MapLocation inst;
    /** A beérkezett fixek sora (legfeljebb QUEUE_MAX, a legrégebbi esik ki). */
    private static final ArrayDeque<double[]> queue = new ArrayDeque<>();
    /**
     * Once 900 fixes are queued, each new fix evicts the oldest, so memory stays bounded if
     * drain() is never called.
     */
    private static final int QUEUE_MAX = 900;

    /**
     * Either fine or coarse permission counts, so an approximate-only grant still starts tracking.
     */
    public static boolean granted(Activity a) {
        return a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || a.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Ha a rendszer már nem mutat engedély-dialógust, egyszer az app beállításaihoz küldünk. */
    private static boolean settingsShown;
    private static void showSettingsToast(Activity a) {
        try {
            Toast.makeText(a, "A Térképnek helyadat-engedély kell: Engedélyek → Helyadat → "
                + "„Csak az alkalmazás használata közben”, pontos hellyel.", Toast.LENGTH_LONG).show();
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + a.getPackageName()));
            a.startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * Both permissions are requested together, so granting either one satisfies granted().
     */
    private static void requestFineLocation(Activity a) {
        a.requestPermissions(new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        }, 9);
    }

    /** Utolsó ismert fix + frissítések kérése providerenként (a hálózatié ritkábban). */
    private static void pollLocationProviders(Activity a, MapLocation listener) {
        LocationManager lm = a.getSystemService(LocationManager.class);
        if (lm == null) return;
        // Kikapcsolt helyszolgáltatás: egyszer szólunk, és az OS Hely-képernyőjére küldünk.
        if (!lm.isLocationEnabled() && !locationOffShown) {
            locationOffShown = true;
            try {
                Toast.makeText(a, "A telefon Hely (helymeghatározás) kapcsolója ki van kapcsolva "
                    + "– kapcsold be, hogy a Térkép mutassa a pozíciódat.", Toast.LENGTH_LONG).show();
                a.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception ignored) {}
        }
        ArrayList<String> ps = new ArrayList<>();
        // A „fused" provider API 31 óta érhető el a LocationManageren.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ps.add(LocationManager.FUSED_PROVIDER);
        ps.add(LocationManager.GPS_PROVIDER);
        ps.add(LocationManager.NETWORK_PROVIDER);
        for (String p : ps) {
            try {
                Location l = lm.getLastKnownLocation(p);
                // A cached fix is applied only when there is no fix yet or it is newer than the
                // current one. This keeps an old cached fix from replacing a fresh one.
                if (l != null && (!has || l.getTime() > time)) listener.onLocationChanged(l);
                // The network provider updates every 5 s and the others every 1 s, with no minimum
                // distance. A missing or refused provider throws here and is skipped without
                // stopping the rest.
                lm.requestLocationUpdates(p, p.equals(LocationManager.NETWORK_PROVIDER)
                    ? 5000 : 1000, 0, listener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
    }

    private static void removeLocationUpdates(Activity a, MapLocation l) {
        LocationManager lm = a.getSystemService(LocationManager.class);
        if (lm != null) lm.removeUpdates(l);
    }

    /** Az utoljára kézbesített pozíció [lat, lon, pontosság m (<0: nincs), sebesség m/s (<0:
     *  nincs), irány fok (<0: nincs), idő ms, GPS-e (1.0/0.0)], vagy null, ha nincs fix. */
    public static double[] last() {
        // Before the first fix this returns null rather than a zeroed array. Read under the lock
        // onLocationChanged writes under, so all fields come from one fix.
        synchronized (queue) {
            if (!has) return null;
            // Epoch milliseconds fit exactly in a double, since they are well below 2^53.
            return new double[] { lat, lon, acc, speed, bearing, time, gps ? 1 : 0 };
        }
    }

    public static double compass() { return compass; }

    /** A sorban gyűlt fixek egymás után (fixenként 7 érték, a last() sorrendjében); a sor kiürül. */
    public static double[] drain() {
        synchronized (queue) {
            // Each fix takes 7 slots. An empty queue yields an empty array, not null.
            double[] out = new double[queue.size() * 7];
            int i = 0;
            for (double[] f : queue) { System.arraycopy(f, 0, out, i, 7); i += 7; }
            queue.clear();
            return out;
        }
    }

    /** Engedély nélkül kér vagy a beállításokhoz küld (false); különben elindítja a figyelést (true). */
    public static boolean start(Activity a) {
        if (!granted(a)) {
            // The "asked" flag persists across runs, so fresh is true only before the very first
            // request.
            boolean fresh = !a.getSharedPreferences("maploc", Context.MODE_PRIVATE).getBoolean("asked", false);
            boolean rationale =
                a.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!fresh && !rationale) {
                // Már kértük, és nem jön dialógus: egyszer a rendszer engedély-képernyőjére küldünk.
                if (!settingsShown) {
                    settingsShown = true;
                    a.runOnUiThread(() -> showSettingsToast(a));
                }
                return false;
            }
            // The flag is set before the request, so after a later refusal with no rationale
            // start() takes the settings path.
            a.getSharedPreferences("maploc", Context.MODE_PRIVATE).edit().putBoolean("asked", true).apply();
            a.runOnUiThread(() -> requestFineLocation(a));
            return false;
        }
        // While inst is set, repeated calls do nothing. stop() clears it.
        if (inst != null) return true;   // már figyelünk
        MapLocation l = inst = new MapLocation();
        startCompass(a);
        // The poll gets this instance, not the field, which a stop() before the poll runs clears.
        a.runOnUiThread(() -> pollLocationProviders(a, l));
        return true;
    }

    private static void startCompass(Activity a) {
        try {
        SensorManager sm = a.getSystemService(SensorManager.class);
        Sensor rot = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Without a rotation-vector sensor the compass stays -1. A second call keeps the existing
        // listener.
        if (rot == null || compassListener != null) return;
        compassListener = new SensorEventListener() {
            private final float[] R = new float[9];
            private final float[] Rr = new float[9];
            private final float[] ori = new float[3];
            public void onSensorChanged(SensorEvent e) {
                SensorManager.getRotationMatrixFromVector(R, e.values);
                // Tájolás igazítása a képernyő elfordulásához.
                int rot = a.getWindowManager().getDefaultDisplay().getRotation();
                int ax, ay;
                // The axes are remapped so the azimuth follows the top edge of the screen in every
                // display rotation.
                if (rot == android.view.Surface.ROTATION_90) { ax = SensorManager.AXIS_Y; ay = SensorManager.AXIS_MINUS_X; }
                else if (rot == android.view.Surface.ROTATION_180) { ax = SensorManager.AXIS_MINUS_X; ay = SensorManager.AXIS_MINUS_Y; }
                else if (rot == android.view.Surface.ROTATION_270) { ax = SensorManager.AXIS_MINUS_Y; ay = SensorManager.AXIS_X; }
                else { ax = SensorManager.AXIS_X; ay = SensorManager.AXIS_Y; }
                SensorManager.remapCoordinateSystem(R, ax, ay, Rr);
                SensorManager.getOrientation(Rr, ori);
                // ori[0] is the azimuth in radians (-π..π), so deg starts in -180..180.
                double deg = Math.toDegrees(ori[0]);
                // Deklináció: ha van fix, a mágneses északról földrajzi északra váltunk.
                if (has) deg += new GeomagneticField((float) lat, (float) lon, 0, System.currentTimeMillis())
                    .getDeclination();
                // Normalises to [0, 360). For example, -30 gives 330 and 370 gives 10.
                compass = ((deg % 360) + 360) % 360;
            }
            public void onAccuracyChanged(Sensor s, int a) {}
        };
        sm.registerListener(compassListener, rot, SensorManager.SENSOR_DELAY_UI);
        } catch (RuntimeException ex) {
            // After a failure the compass stays -1, and a later start may try again.
            compassListener = null;
        }
    }

    public static void stop(Activity a) {
        try {
            SensorManager sm = a.getSystemService(SensorManager.class);
            if (sm != null && compassListener != null) sm.unregisterListener(compassListener);
        } catch (RuntimeException ignored) {
        }
        compassListener = null;
        // Only the heading is reset. has and the last fix remain, so last() still returns them.
        compass = -1;
        MapLocation l = inst;
        // inst is cleared before updates are removed, so a following start() registers a new
        // instance.
        inst = null;
        if (l != null) a.runOnUiThread(() -> removeLocationUpdates(a, l));
    }

    @Override public void onLocationChanged(Location l) {
        boolean isGps = LocationManager.GPS_PROVIDER.equals(l.getProvider());
        // Egy percen belül a nem-GPS fix nem írja felül a GPS-fixet.
        if (!isGps && gps && has && l.getTime() - time < 60_000) {
            return;
        }
        synchronized (queue) {
            lat = l.getLatitude();
            lon = l.getLongitude();
            // -1 marks a missing accuracy, speed or bearing, as documented for last().
            acc = l.hasAccuracy() ? l.getAccuracy() : -1;
            speed = l.hasSpeed() ? l.getSpeed() : -1;
            bearing = l.hasBearing() ? l.getBearing() : -1;
            time = l.getTime();
            gps = isGps;
            has = true;
            if (queue.size() >= QUEUE_MAX) queue.pollFirst();
            queue.addLast(new double[] { lat, lon, acc, speed, bearing, time, gps ? 1 : 0 });
        }
    }

    @Override public void onProviderDisabled(String p) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onStatusChanged(String p, int s, Bundle e) {}
}
