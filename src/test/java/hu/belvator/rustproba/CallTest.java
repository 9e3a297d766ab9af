package hu.belvator.rustproba;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** CallService's foreground types and CallCamera as the core drives them, on Robolectric's camera2 shadows. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private static final String CAM = Manifest.permission.CAMERA;
    private Application app;
    private ServiceController<CallService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CallCamera.stop();
    }

    @After
    public void tearDown() {
        CallCamera.stop();
        if (service != null) service.destroy();
    }

    private int fgsType() {
        return service.get().getForegroundServiceType();
    }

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

    private void backAndFront() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true, new Size(1920, 1080), new Size(1280, 720));
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false, new Size(1280, 720));
    }

    @Test
    public void callServiceTakesTheMicrophoneOnlyWhenGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(CallService.class).create().startCommand(0, 1);
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, fgsType());
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service.startCommand(0, 2);
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | FOREGROUND_SERVICE_TYPE_MICROPHONE, fgsType());
        service.destroy();
        service = null;
        assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void cameraStartsAfterPermissionThenPhotoTorchAndStop() throws Exception {
        backAndFront();
        shadowOf(app).denyPermissions(CAM);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(CallService.class).create().startCommand(0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();

        assertEquals(CallCamera.NEED, CallCamera.start(main, false, true));
        ShadowLooper.idleMainLooper();
        assertEquals(22, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(CAM, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(CallCamera.NEED, CallCamera.start(main, false, false));   // the dialog is still up
        shadowOf(app).grantPermissions(CAM);
        main.onRequestPermissionsResult(22, new String[] {CAM}, new int[] {0});

        assertEquals(CallCamera.STARTED, CallCamera.start(main, false, false));
        assertTrue((fgsType() & FOREGROUND_SERVICE_TYPE_CAMERA) != 0);
        // the back camera (the one with a flash) opens and its session comes up on the camera thread
        long end = System.currentTimeMillis() + 5000;
        while (CallCamera.torch(true) != 1 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(1, CallCamera.torch(true));
        assertEquals(CallCamera.STARTED, CallCamera.photo("kep1.jpg"));
        assertEquals(CallCamera.DENIED, CallCamera.photo("kep2.jpg"));

        CallCamera.stop();
        assertEquals(CallCamera.NEED, CallCamera.photo("kep3.jpg"));
        assertEquals(0, CallCamera.torch(false));
        assertTrue((fgsType() & FOREGROUND_SERVICE_TYPE_CAMERA) != 0);   // dropped only after 1.5 s
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | FOREGROUND_SERVICE_TYPE_MICROPHONE, fgsType());
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("belvator-callcam".equals(t.getName())) {   // the camera thread quits
                t.join(5000);
                assertTrue(!t.isAlive());
            }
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
        assertEquals(0, CallCamera.torchCapable(a, true));
    }
}
