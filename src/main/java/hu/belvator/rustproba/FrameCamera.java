/*
 * Passes the luma plane of frames from a back-facing camera to a native method, with all state
 * kept in static fields guarded by the class lock. start() first deals with the CAMERA permission,
 * counting requests and timing the last one, then picks a back camera and a YUV_420_888 size,
 * creates a HandlerThread and an ImageReader, and opens the device asynchronously. The open
 * callback builds a capture session with a repeating preview request, and each delivered image is
 * copied into a packed byte array and handed to nativeFrame with the rotation computed at start.
 * stop() closes the session, device and reader and ends the thread, and device errors or
 * disconnects call it so that a later start() can open the camera again.
 */
package hu.belvator.rustproba;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * A hátsó kamera képkockáinak Y-síkját (luma) adja át a natív kódnak.
 */
public final class FrameCamera {

    /**
     * Results of start(): STARTED also when already running, NEED while waiting on the permission
     * request, DENIED when it looks refused, and UNAVAILABLE when no usable camera exists or
     * opening fails.
     */
    public static final int STARTED = 0, NEED = 1, DENIED = 2, UNAVAILABLE = 3;

    private static final int CAM_REQ = 21;

    /**
     * Background looper that runs the image, device and session callbacks; start() creates it and
     * stop() ends it.
     */
    private static HandlerThread thread;
    private static Handler handler;
    private static CameraDevice device;
    private static CameraCaptureSession session;
    private static ImageReader reader;
    /**
     * Set before the camera is opened, so callbacks that arrive after stop() see false and close
     * whatever they were given.
     */
    private static boolean running;
    /**
     * Number of permission requests since the last reset; askedAt holds the time of the latest one
     * so start() can tell a pending request from a refusal.
     */
    private static int asks = 0;
    private static long askedAt = 0;

    /**
     * Returns true at once if the permission is granted; otherwise it records the request and
     * posts the dialog to the UI thread, so it can be called from other threads.
     */
    public static synchronized boolean ensurePermission(Activity context) {
        if (granted(context)) return true;
        asks++;
        askedAt = System.currentTimeMillis();
        context.runOnUiThread(() -> requestCameraPermission(context));
        return false;
    }

    public static boolean granted(Context context) {
    return context.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void requestCameraPermission(Activity context) {
        context.requestPermissions(
                new String[] {Manifest.permission.CAMERA}, CAM_REQ);
    }

    private static native void nativeFrame(byte[] luma, int width, int height, int rotation);

    /** Elindítja a hátsó kamerát, a képkockák Y-síkja a Rust-hoz kerül. */
    public static synchronized int start(Activity context, boolean recompute) {
        // Once running, start() returns immediately without rechecking the permission.
        if (running) return STARTED;
        if (!granted(context)) {
            // With recompute, the counter is reset so the branch below asks again.
            if (recompute) asks = 0;
            if (asks == 0) {
                ensurePermission(context);
                return NEED;
            }
            // After a request, DENIED is returned only if more than 1500 ms have passed and the
            // activity has window focus; for example, a call 800 ms after asking still gets NEED.
            if (System.currentTimeMillis() - askedAt > 1500
                    && context.hasWindowFocus()) {
                return DENIED;
            }
            return NEED;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String id = null;
        Size size = null;
        int dt = 0;
        try {
            // Cameras are scanned in list order, and the first back-facing one with a suitable
            // size is used.
            for (String candidate : manager.getCameraIdList()) {
                CameraCharacteristics cc = manager.getCameraCharacteristics(candidate);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) continue;
                StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) continue;
                // a 1280-hoz legközelebbi, legfeljebb 1600 pixeles méret
                for (Size s : map.getOutputSizes(ImageFormat.YUV_420_888)) {
                    // Sizes are compared by their longer side, and anything over 1600 is skipped:
                    // 1920x1080 is dropped, and 1280x720 (off by 0) beats 1600x1200 (off by 320);
                    // on a tie the earlier size stays.
                    int dim = Math.max(s.getWidth(), s.getHeight());
                    if (dim > 1600) continue;
                    if (size == null || Math.abs(dim - 1280) < Math.abs(Math.max(size.getWidth(), size.getHeight())
                            - 1280)) {
                                size = s;
                    }
                }
                if (size == null) {
                    continue;
                }
                id = candidate;
                // Example: a sensor at 90 with display rotation 3 gives rot 270 and dt (90 - 270 +
                // 360) % 360 = 180.
                Integer orientation = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // If the characteristic is missing, a sensor orientation of 90 is assumed.
                int sensor = orientation != null ? orientation : 90;
                int rot = 0;
                try {
                    // getRotation gives 0 to 3, so multiplying by 90 yields degrees; if the call
                    // throws, rot stays 0.
                    rot = context.getWindowManager().getDefaultDisplay().getRotation() * 90;
                } catch (Exception ignored) {
                }
                // a szenzor tájolásának és a kijelző forgásának különbsége
                dt = (sensor - rot + 360) % 360;
                break;
            }
        } catch (CameraAccessException | RuntimeException e) {
            // Errors here occur before any thread or reader exists, so nothing needs closing.
            Log.w("belvator-rs", "kamera: " + e);
            return UNAVAILABLE;
        }
        if (id == null) return UNAVAILABLE;
        running = true;
        thread = new HandlerThread("belvator-frames");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Effectively final copy for the listener; the rotation stays fixed until the next start,
        // even if the display turns.
        int rotSnap = dt;
        // Holds up to 2 images; acquireLatestImage skips older ones, and closing each image in
        // finally keeps the reader from running out.
        reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(imageReader -> {
            Image image = null;
            try {
                image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // For YUV_420_888, plane 0 is the Y plane.
                Image.Plane plane = image.getPlanes()[0];
                java.nio.ByteBuffer buf = plane.getBuffer();
                int width = image.getWidth();
                int height = image.getHeight();
                int stride = plane.getRowStride();
                int px = plane.getPixelStride();
                // Luma is packed row by row, width bytes per line and height lines, with no padding.
                byte[] luma = new byte[width * height];
                // Fast path when rows are contiguous; the copy is capped by the remaining bytes,
                // so a short buffer leaves the tail as zeros.
                if (px == 1 && stride == width) {
                    buf.get(luma, 0, Math.min(luma.length, buf.remaining()));
                } else {
                    // The last row may be shorter than stride, so each read is capped at what
                    // remains in the buffer.
                    byte[] row = new byte[stride];
                    for (int y = 0; y < height; y++) {
                        ((Buffer) buf).position(y * stride);
                        int got = Math.min(stride, buf.remaining());
                        buf.get(row, 0, got);
                        if (px != 1) {
                            for (int x = 0; x < width; x++) {
                                // Example: with pixel stride 2, pixels 0 to 3 of a row come from
                                // bytes 0, 2, 4 and 6.
                                int col = x * px;
                                if (col >= got) {
                                    break;
                                }
                                luma[y * width + x] = row[col];
                            }
                        } else {
                            System.arraycopy(row, 0, luma, y * width, Math.min(width, got));
                        }
                    }
                }
                // Runs on the handler thread, once per frame.
                nativeFrame(luma, width, height, rotSnap);
            } catch (Throwable t) {
                // All throwables are caught and logged, so one bad frame does not end the handler
                // thread.
                Log.w("belvator-rs", "kamerakép: " + t);
            } finally {
                if (image != null) {
                    image.close();
                }
            }
        }, handler);
        try {
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    // If stop() ran before the open finished, the new device is closed instead of
                    // being kept.
                    synchronized (FrameCamera.class) {
                        if (!running) {
                            opened.close();
                            return;
                        }
                        device = opened;
                    }
                    try {
                        Surface surface = reader.getSurface();
                        // Preview template with continuous autofocus, targeting only the reader's
                        // surface.
                        CaptureRequest.Builder rb = opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        rb.addTarget(surface);
                        rb.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        opened.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession configured) {
                                synchronized (FrameCamera.class) {
                                    if (!running) {
                                        configured.close();
                                        return;
                                    }
                                    // Stored so stop() can close it; the check above closes
                                    // sessions that arrive after stop().
                                    session = configured;
                                }
                                try {
                                    // No capture callback is given; frames arrive only through the
                                    // reader listener.
                                    configured.setRepeatingRequest(rb.build(), null, handler);
                                } catch (Exception e) {
                                    Log.w("belvator-rs", "kamera: " + e);
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession failed) {
                                // Only logs the failure; running stays true, so start() returns
                                // STARTED until stop() is called.
                                Log.w("belvator-rs", "kamera: a munkamenet nem állítható be");
                            }
                        }, handler);
                    } catch (Exception e) {
                        Log.w("belvator-rs", "kamera: " + e);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice disconnected) {
                    disconnected.close();
                    // As after an error: stopped, so a later start() opens the camera again.
                    stop();
                }

                @Override
                public void onError(CameraDevice failed, int error) {
                    Log.w("belvator-rs", "kamera hiba: " + error);
                    failed.close();
                    // Marks the camera stopped (and frees thread and reader), so a later start()
                    // opens it again instead of answering STARTED for a dead device.
                    stop();
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.w("belvator-rs", "kamera: " + e);
            // Frees the thread and reader created above before UNAVAILABLE is returned.
            stop();
            return UNAVAILABLE;
        }
        // STARTED means only that opening was requested; frames begin after the asynchronous
        // callbacks complete.
        return STARTED;
    }

    /** Leállítja a kamerát. */
    public static synchronized void stop() {
        // Cleared first so that callbacks still in flight close whatever they receive.
        running = false;
        // Each close has its own try block so one failure does not skip the rest.
        try {
            if (session != null) session.close();
        } catch (Exception ignored) {
        }
        try {
            if (device != null) device.close();
        } catch (Exception ignored) {
        }
        try {
            if (reader != null) reader.close();
        } catch (Exception ignored) {
        }
        session = null;
        device = null;
        reader = null;
        if (thread != null) {
            // quitSafely lets messages already queued run before the looper ends.
            thread.quitSafely();
            thread = null;
        }
        handler = null;
    }

}
