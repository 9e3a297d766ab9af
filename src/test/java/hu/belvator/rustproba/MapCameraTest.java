/*
 * Drives MapLocation and FrameCamera against Robolectric's shadowed system services and checks
 * what each hands on. The location test follows one life cycle. A start without permission only
 * requests it. A granted start listens to a rotation-vector sensor and the location manager,
 * compass, last and drain read the results back, and stop must empty both listener lists. The
 * camera test registers a fake back camera and reads frames through the CoreFrames shadow, which
 * queues each nativeFrame call. It then fails and disconnects the device and checks that start
 * opens it again. Both classes keep static state across the steps, so the steps only hold in this
 * order.
 */
package hu.belvator.rustproba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.*;
import android.hardware.camera2.*;
import android.location.Location;
import android.location.LocationManager;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** MapLocation (fixes, heading, permission 9) and FrameCamera (luma frames to the core, permission 21). */
@RunWith(RobolectricTestRunner.class)
public class MapCameraTest {
    /**
     * Permissions granted on this application's shadow are what the later start calls see.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fix from provider, position, accuracy in metres and time in epoch milliseconds,
     * leaving every other field unset.
     */
    private static Location fix(String provider, double lat, double lon, float acc, long t) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(acc);
        l.setTime(t);
        return l;
    }

    @Test
    public void mapLocationAsksPermissionThenGivesFixesAndHeadingUntilStopped() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // With no location permission granted, start returns false and only asks for it, under
        // request code 9 for fine and coarse together.
        assertFalse(MapLocation.start(a));
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(9, r.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, r.requestedPermissions);
        // Only coarse is granted, and that is enough for the next start to return true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SensorManager sm = a.getSystemService(SensorManager.class);
        // The rotation-vector sensor is added so that start has a sensor to listen to for the
        // heading.
        Sensor rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rot);
        LocationManager lm = a.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        assertTrue(MapLocation.start(a));

        // The phone's top edge turned 90° east of magnetic north (rotation of -90° about z).
        float h = (float) Math.sin(Math.toRadians(-45));
        // A rotation by θ about z is the quaternion (0, 0, sin θ/2, cos θ/2); θ = -90° gives about
        // (0, 0, -0.7071, 0.7071), which compass reads as 90.
        float w = (float) Math.cos(Math.toRadians(-45));
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rot).setValues(new float[] {0, 0, h, w}).build());
        assertEquals(90, MapLocation.compass(), 0.01);

        long t = System.currentTimeMillis();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.5, 19.05, 4f, t));
        // A network fix within a minute of a GPS fix does not replace it.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.6, 19.1, 30f, t + 5000));
        // Idles the main looper so callbacks posted there have run before the fix is read.
        shadowOf(Looper.getMainLooper()).idle();
        double[] gps = {47.5, 19.05, 4, -1, -1, t, 1};
        // last returns the newest record without taking it, while drain hands the pending records
        // over once and then returns an empty array.
        assertArrayEquals(gps, MapLocation.last(), 1e-9);
        assertArrayEquals(gps, MapLocation.drain(), 1e-9);
        assertEquals(0, MapLocation.drain().length);

        MapLocation.stop(a);
        shadowOf(Looper.getMainLooper()).idle();
        // After stop the heading reads -1, yet last still keeps the cached fix.
        assertEquals(-1, MapLocation.compass(), 0);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertNotNull(MapLocation.last());

        // Started and at once stopped on another thread, before the posted poll runs: the poll
        // still gives the cached fix to its own listener, which the stop then removes.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 47.7, 19.2, 20f, t + 120_000));
        // join makes both calls finish before the main looper runs the poll that start posted.
        Thread other = new Thread(() -> { MapLocation.start(a); MapLocation.stop(a); });
        other.start();
        other.join();
        shadowOf(Looper.getMainLooper()).idle();
        // 47.7 can only come from the last-known network fix set above, so the posted poll did
        // deliver it.
        assertEquals(47.7, MapLocation.last()[0], 1e-9);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /** What the core's FrameCamera.nativeFrame receives. */
    @Implements(FrameCamera.class)
    public static class CoreFrames {
        /**
         * Static, so the test body sees what the shadow adds; a blocking queue lets frame wait for
         * a call.
         */
        static final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
        @Implementation
        protected static void nativeFrame(byte[] luma, int width, int height, int rotation) {
            got.add(new Object[] {luma, width, height, rotation});
        }
    }

    /**
     * Takes FrameCamera's private static reader, posts one empty canvas on its surface to produce
     * an image, then waits up to five seconds for the nativeFrame call it leads to, returning null
     * on timeout.
     */
    private static Object[] frame() throws Exception {
        ImageReader reader = ReflectionHelpers.getStaticField(FrameCamera.class, "reader");
        Surface s = reader.getSurface();
        s.unlockCanvasAndPost(s.lockCanvas(null));
        return CoreFrames.got.poll(5, TimeUnit.SECONDS);
    }

    @Test
    @Config(shadows = {PlaneImage.class, CoreFrames.class})
    public void frameCameraStreamsLumaAtDisplayRotationAndReopensAfterError() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Without the camera permission start returns NEED and asks for CAMERA under request code
        // 21.
        assertEquals(FrameCamera.NEED, FrameCamera.start(a, false));
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(21, r.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, r.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cm = a.getSystemService(CameraManager.class);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Of these three offered YUV sizes, the frames below arrive at 1280×720.
        for (Size s : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)})
            map.addOutputSize(ImageFormat.YUV_420_888, s);
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cc).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(cc).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(cm).addCamera("0", cc);
        // With sensor orientation 90 and display rotation 270 the expected frame rotation is 180,
        // as (90 − 270 + 360) % 360 gives.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(FrameCamera.STARTED, FrameCamera.start(a, false));

        Object[] f = frame();
        byte[] luma = (byte[]) f[0];
        assertEquals(1280, f[1]);
        assertEquals(720, f[2]);
        assertEquals(180, f[3]); // sensor 90° against a display turned 270°
        // The luma array is exactly width×height, so PlaneImage's 64 padding bytes per row are not
        // passed on.
        assertEquals(1280 * 720, luma.length);
        // Each checked byte equals x*7+y cast to byte, so large values wrap: x = 1279, y = 719
        // gives 9672, and 9672 − 37·256 = 200, which is -56 as a byte.
        for (int y : new int[] {0, 1, 719})
            for (int x : new int[] {0, 5, 1279})
                assertEquals((byte) (x * 7 + y), luma[y * 1280 + x]);

        // The camera fails: a later start opens it again.
        CameraDevice failed = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        // The device and state callback FrameCamera opened are read from ShadowCameraManager's
        // private statics.
        CameraDevice.StateCallback cb = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
        cb.onError(failed, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        assertEquals(FrameCamera.STARTED, FrameCamera.start(a, false));
        // A different device object shows that start opened the camera again rather than reusing
        // the failed one.
        assertNotSame(failed, ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice"));
        assertNotNull(frame());

        // Another app takes the camera (disconnected): a later start opens it again too.
        CameraDevice gone = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        cb = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
        cb.onDisconnected(gone);
        assertEquals(FrameCamera.STARTED, FrameCamera.start(a, false));
        assertNotSame(gone, ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice"));
        assertNotNull(frame());

        FrameCamera.stop();
        // stop clears the static reader.
        assertNull(ReflectionHelpers.getStaticField(FrameCamera.class, "reader"));
    }
}
