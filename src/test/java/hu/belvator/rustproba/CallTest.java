/*
 * Drives CallService and CallCamera on Robolectric's camera, power and content-resolver shadows.
 * Each test registers its cameras through the CameraManager shadow. CallCamera is stopped before
 * and after every test so a session from one cannot leak into the next. The tests check the
 * service's foreground types as permissions change, and the camera's permission request and
 * session lifecycle with torch and photo. With the CoreCamera shadow in place, they also check the
 * frame and photo data handed to the native methods and the MediaStore writes.
 */
package hu.belvator.rustproba;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** CallService's foreground types and CallCamera as the core drives them, on Robolectric's camera2 shadows. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private static final String CAM = Manifest.permission.CAMERA;
    private Application app;
    private ServiceController<CallService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // CallCamera keeps its state in static fields, so each test starts from a stopped camera.
        CallCamera.stop();
    }

    @After
    public void tearDown() {
        CallCamera.stop();
        // A service left running would keep its wake lock and foreground state into the next test.
        if (service != null) service.destroy();
    }

    private int fgsType() {
        return service.get().getForegroundServiceType();
    }

    /**
     * Registers a camera with one JPEG output of 4000x2250, the given YUV_420_888 sizes, a sensor
     * orientation of 90 degrees, and the given facing and flash availability.
     */
    private void addCamera(String id, int facing, boolean flash, Size... yuv) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4000, 2250));   // JPEG as the HAL lists it (BLOB)
        for (Size s : yuv) map.addOutputSize(ImageFormat.YUV_420_888, s);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(cc);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, cc);
    }

    /**
     * Camera 0 faces back with a flash and two YUV sizes; camera 1 faces front with no flash and
     * only 1280x720.
     */
    private void backAndFront() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true, new Size(1920, 1080), new Size(1280, 720));
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false, new Size(1280, 720));
    }

    @Test
    public void callServiceTakesTheMicrophoneOnlyWhenGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO denied, the service goes foreground as media playback only, under
        // notification id 2, and takes a wake lock.
        service = Robolectric.buildService(CallService.class).create().startCommand(0, 1);
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, fgsType());
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A second start command checks the permission again and adds the microphone type.
        service.startCommand(0, 2);
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | FOREGROUND_SERVICE_TYPE_MICROPHONE, fgsType());
        service.destroy();
        service = null;
        // Destroying the service must release the wake lock.
        assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void cameraStartsAfterPermissionThenPhotoTorchAndStop() throws Exception {
        backAndFront();
        shadowOf(app).denyPermissions(CAM);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(CallService.class).create().startCommand(0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();

        // Without CAMERA, start returns NEED and, once the main looper runs, asks for the
        // permission with request code 22.
        assertEquals(CallCamera.NEED, CallCamera.start(main, false, true));
        ShadowLooper.idleMainLooper();
        assertEquals(22, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(CAM, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(CallCamera.NEED, CallCamera.start(main, false, false));   // the dialog is still up
        shadowOf(app).grantPermissions(CAM);
        // The permission result arrives through the activity; only after it does a new start
        // return STARTED and add the camera foreground type.
        main.onRequestPermissionsResult(22, new String[] {CAM}, new int[] {0});

        assertEquals(CallCamera.STARTED, CallCamera.start(main, false, false));
        assertTrue((fgsType() & FOREGROUND_SERVICE_TYPE_CAMERA) != 0);
        // the back camera (the one with a flash) opens and its session comes up on the camera thread
        long end = System.currentTimeMillis() + 5000;
        while (CallCamera.torch(true) != 1 && System.currentTimeMillis() < end) Thread.sleep(20);
        // The loop before this polls torch(true) for up to 5 s, since it reports 1 only once the
        // back camera's session exists.
        assertEquals(1, CallCamera.torch(true));
        assertEquals(CallCamera.STARTED, CallCamera.photo("kep1.jpg"));
        // A second photo while the first is still in flight is refused with DENIED.
        assertEquals(CallCamera.DENIED, CallCamera.photo("kep2.jpg"));

        CallCamera.stop();
        // Once stopped there is no session, so photo answers NEED and the torch cannot be lit.
        assertEquals(CallCamera.NEED, CallCamera.photo("kep3.jpg"));
        assertEquals(0, CallCamera.torch(false));
        assertTrue((fgsType() & FOREGROUND_SERVICE_TYPE_CAMERA) != 0);   // dropped only after 1.5 s
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // Advancing the main looper by 1.5 s runs the delayed drop, leaving media playback and
        // microphone.
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | FOREGROUND_SERVICE_TYPE_MICROPHONE, fgsType());
        // Every live thread named belvator-callcam must end within 5 s of the stop.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("belvator-callcam".equals(t.getName())) {   // the camera thread quits
                t.join(5000);
                assertTrue(!t.isAlive());
            }
    }

    /** What the core's CallCamera natives receive. */
    @Implements(CallCamera.class)
    public static class CoreCamera {
        /**
         * Shared across tests and never cleared here; post takes one entry per delivered frame or
         * photo.
         */
        static final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
        @Implementation
        protected static void nativeFrame(ByteBuffer y, ByteBuffer u, ByteBuffer v, int w, int h, int rowY,
                int rowUv, int pixelUv, int rot, boolean mirror, long ts) {
            // Records the Y byte five past the start of row 1 and the V byte three past the start
            // of its row 1, so the test sees that the strides were applied, plus size, rotation
            // and mirroring.
            got.add(new Object[] {y.get(rowY + 5), v.get(rowUv + 3), w, h, rot, mirror});
        }
        @Implementation
        protected static void nativePhoto(boolean ok, String name, String mime, byte[] jpeg, boolean saved, String e) {
            // Records every argument of a photo report, including the JPEG bytes and the error
            // string.
            got.add(new Object[] {ok, name, mime, jpeg, saved, e});
        }
    }

    /** The camera fills the reader held in the named field of CallCamera. */
    private static Object[] post(String reader) throws InterruptedException {
        // Reads the private static ImageReader by reflection; posting an empty canvas to its
        // surface makes the shadowed reader deliver one image, and the poll waits up to 5 s for
        // the native call, returning null if none comes.
        Surface s = ((ImageReader) ReflectionHelpers.getStaticField(CallCamera.class, reader)).getSurface();
        s.unlockCanvasAndPost(s.lockCanvas(null));
        return CoreCamera.got.poll(5, TimeUnit.SECONDS);
    }

    @Test
    @Config(shadows = {PlaneImage.class, CoreCamera.class})
    public void framesStreamToTheCoreAndThePhotoIsSavedAndReportedOnce() throws Exception {
        backAndFront();
        shadowOf(app).grantPermissions(CAM);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Asking for the front camera opens camera 1, the only front one, as the device id
        // confirms.
        assertEquals(CallCamera.STARTED, CallCamera.start(a, true, false));
        CameraDevice dev = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertEquals("1", dev.getId());
        // rows 1 of Y and V, padding skipped by the strides; front sensor 90° + display 0°, mirrored
        assertArrayEquals(new Object[] {(byte) 36, (byte) 22, 1280, 720, 90, true}, post("reader"));

        long end = System.currentTimeMillis() + 5000;
        int r;
        while ((r = CallCamera.photo("kep.jpg")) == CallCamera.NEED && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(CallCamera.STARTED, r);
        ShadowContentResolver cr = shadowOf(app.getContentResolver());
        // The MediaStore insert then receives the URI ending in 1 on which the output stream is
        // registered, so the saved bytes land in out.
        cr.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cr.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), out);
        assertArrayEquals(new Object[] {true, "kep.jpg", "image/jpeg", PlaneImage.JPEG, true, null}, post("still"));
        assertArrayEquals(PlaneImage.JPEG, out.toByteArray());
        // The image goes to Pictures/Belvator, and the follow-up update clears IS_PENDING to
        // publish it.
        assertEquals("Pictures/Belvator", cr.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(0, (int) cr.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Images.Media.IS_PENDING));
        // neither a late image nor the timeout reports it again
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNull(post("still"));
    }

    @Test
    public void facingsAndTorchAnswerFromTheCharacteristics() {
        Activity a = Robolectric.buildActivity(Activity.class).get();
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false, new Size(1280, 720));
        assertEquals(2, CallCamera.facings(a));
        assertEquals(0, CallCamera.torchCapable(a, false));   // only a front camera: no back torch
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true, new Size(640, 480));
        assertEquals(3, CallCamera.facings(a));
        assertEquals(1, CallCamera.torchCapable(a, false));
        // The front camera has no flash, so asking for a front torch gives 0.
        assertEquals(0, CallCamera.torchCapable(a, true));
    }
}
