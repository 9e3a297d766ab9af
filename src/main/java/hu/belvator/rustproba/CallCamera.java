/*
 * Runs one camera during a call through Camera2. start picks a back or front camera and opens it
 * on its own handler thread, then passes every YUV preview frame, with a computed rotation, to
 * native code through nativeFrame. photo produces one JPEG, either from a separate JPEG
 * ImageReader or, when that reader is absent, by converting the next preview frame. All shared
 * state is static and guarded by LOCK, and a generation counter lets every asynchronous callback
 * recognise and drop work from an earlier session. Photo results go to native code through
 * nativePhoto after a MediaStore save, and camera loss goes through nativeLost; photo and torch do
 * nothing until start has produced a configured session.
 */
package hu.belvator.rustproba;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Hívás alatti kamera a Camera2 API-n át: a képkockák a natív oldalhoz
 * mennek, a fénykép JPEG-ként a galériába.
 */
public final class CallCamera {

    private static final String TAG = "belvator-rs";

    /**
     * Guards every mutable static field below; the public entry points, the camera handler
     * callbacks and the encode threads all take it before reading or changing shared flags.
     */
    private static final Object LOCK = new Object();

    /** A képkocka célmérete. */
    private static final int TARGET_W = 1280;
    /**
     * Together with TARGET_W gives the 921,600-pixel area that pickSize measures against.
     */
    private static final int TARGET_H = 720;
    /**
     * Request code passed to requestPermissions; onPermissionResult ignores results carrying any
     * other code.
     */
    static final int REQ = 22;

    /**
     * Return codes of start and photo, also stored in permState; there STARTED marks a granted or
     * freshly reset state and NEED an outstanding request.
     */
    public static final int STARTED = 0;
    public static final int NEED = 1;
    public static final int DENIED = 2;
    public static final int UNAVAILABLE = 3;

    /**
     * True from start's setup block until the next detach; callbacks do nothing once it is false.
     */
    private static boolean running;
    /**
     * detach increments this, and start increments it again for its own session, so a callback
     * holding an older value sees a mismatch and discards its work.
     */
    private static int gen;
    /**
     * Application context from the last start, used by saveAndNotify for the MediaStore insert.
     */
    private static Context appCtx;

    /**
     * Thread that receives device, session, image and timeout callbacks; handler posts to its
     * looper.
     */
    private static HandlerThread thread;
    private static Handler handler;
    private static CameraDevice device;
    private static CameraCaptureSession session;
    private static ImageReader reader;
    private static ImageReader still;
    /**
     * Builder of the running repeating request, kept so torch can change FLASH_MODE and resubmit
     * it.
     */
    private static CaptureRequest.Builder repeating;
    private static boolean hasFlash;
    private static boolean torchOn;
    /**
     * Set while one photo is in flight; whichever completion, failure or timeout first clears it
     * under LOCK reports the outcome.
     */
    private static boolean photoPending;
    /**
     * Non-null only while a frame-based photo waits for the next preview frame, which takes and
     * clears it.
     */
    private static String snapName;

    /** A leválasztott, még lezárandó erőforrások. */
    public static final class Held {
        CameraCaptureSession session;
        CameraDevice device;
        ImageReader reader;
        ImageReader still;
        HandlerThread thread;
    }

    /**
     * A zár alatt leveszi a futás jelzőjét, új generációt kezd, és kiveszi az
     * erőforrásokat; a lezárásuk (release) a hívóra marad, zár nélkül.
     */
    private static Held detach() {
        synchronized (LOCK) {
            // The increment invalidates every callback of the session being taken down, including
            // ones already queued on the handler.
            gen++;
            running = false;
            Held held = new Held();
            held.session = session;
            held.device = device;
            held.reader = reader;
            held.still = still;
            held.thread = thread;
            session = null;
            device = null;
            reader = null;
            still = null;
            repeating = null;
            torchOn = false;
            hasFlash = false;
            photoPending = false;
            snapName = null;
            thread = null;
            // With handler null, photo and torch return early until the next start builds a new
            // thread.
            handler = null;
            return held;
        }
    }

    /**
     * Returns a bitmask of lens facings: 1 for a back camera and 2 for a front one, so a phone
     * with both gives 3. Other facings add nothing, and on an exception the bits gathered so far
     * are returned.
     */
    public static int facings(Activity activity) {
        int result = 0;
        try {
            CameraManager cm = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (facing == null) continue;
                if (facing == CameraCharacteristics.LENS_FACING_BACK) result |= 1;
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) result |= 2;
            }
        } catch (CameraAccessException | RuntimeException e) {
            TextUtil.logException(e, "kamera-lista: ", TAG);
        }
        return result;
    }

    /**
     * Moves the MediaStore write and the native report to a new thread, so neither blocks the
     * camera handler thread or the encoding thread.
     */
    private static void finishPhoto(String name, byte[] jpeg) {
        new Thread(() -> saveAndNotify(name, jpeg), "belvator-callcam-save").start();
    }

    /**
     * Copies a YUV_420_888 frame into an NV21 array while the caller still holds the Image, then
     * encodes it to JPEG on its own thread. Example for 1280x720: out has 1,382,400 bytes, 921,600
     * for luma and 460,800 for the 640x360 V/U pairs.
     */
    private static void grabFrame(Image image, String name, int rot) {
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] out = new byte[w * h * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        int rowY = planes[0].getRowStride();
        // Reads w bytes at row * rowStride for each row, dropping any padding past the visible
        // width.
        for (int row = 0; row < h; row++) {
            y.position(row * rowY);
            y.get(out, row * w, w);
        }
        // Both chroma planes are read with plane 1's row and pixel strides; V is written before U
        // in each pair, the order NV21 uses.
        java.nio.ByteBuffer u = planes[1].getBuffer();
        java.nio.ByteBuffer v = planes[2].getBuffer();
        int rowC = planes[1].getRowStride();
        int pxC = planes[1].getPixelStride();
        int off = w * h;
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                out[off++] = v.get(row * rowC + col * pxC);
                out[off++] = u.get(row * rowC + col * pxC);
            }
        }
        // Called under LOCK: the generation of this photo, so a restart makes the result stale.
        int photoGen = gen;
        new Thread(() -> {
            byte[] jpeg = null;
            try {
                java.io.ByteArrayOutputStream jo = new java.io.ByteArrayOutputStream();
                // Quality 92 is used here and in the rotated re-encode below.
                new android.graphics.YuvImage(out, ImageFormat.NV21, w, h, null)
                        .compressToJpeg(new android.graphics.Rect(0, 0, w, h), 92, jo);
                jpeg = jo.toByteArray();
                // A nonzero rot decodes the JPEG, rotates it by rot degrees with a Matrix and
                // re-encodes it, so the stored pixels carry the rotation.
                if (rot != 0) {
                    android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(
                            jpeg, 0, jpeg.length);
                    android.graphics.Matrix mx = new android.graphics.Matrix();
                    mx.postRotate(rot);
                    android.graphics.Bitmap turned = android.graphics.Bitmap.createBitmap(
                            bm, 0, 0, bm.getWidth(), bm.getHeight(), mx, true);
                    jo.reset();
                    turned.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, jo);
                    jpeg = jo.toByteArray();
                    bm.recycle();
                    turned.recycle();
                }
            } catch (Throwable t) {
                TextUtil.logThrowable("fénykép (képkocka): ", TAG, t);
                jpeg = null;
            }
            // If the timeout or a stop already cleared the pending flag, or a restart began a new
            // generation, the encoded image is dropped and nothing is reported.
            synchronized (LOCK) {
                if (!photoPending || gen != photoGen) return;
                photoPending = false;
            }
            if (jpeg == null) {
                nativePhoto(false, name, MIME_JPEG, null, false, "a kép nem alakítható át");
                return;
            }
            finishPhoto(name, jpeg);
        }, "belvator-callcam-snap").start();
    }

    /**
     * Reports ok=true with the JPEG bytes even when the gallery save failed or threw; saved tells
     * native code whether a MediaStore entry was written.
     */
    private static void saveAndNotify(String name, byte[] jpeg) {
        boolean saved = false;
        try {
            saved = saveToGallery(appCtx, name, jpeg);
        } catch (Throwable e) {
            TextUtil.logThrowable("galéria-mentés: ", TAG, e);
        }
        nativePhoto(true, name, MIME_JPEG, jpeg, saved, null);
    }

    /**
     * How long photo waits for an image before expirePhoto reports a failure.
     */
    private static final long PHOTO_TIMEOUT_MS = 8000L;

    /**
     * Runs on the camera handler 8 s after photo and reports a timeout only if a photo is still
     * pending in the same generation. It also clears snapName, so a late preview frame does not
     * serve the expired request.
     */
    private static void expirePhoto(int generation, String name) {
        synchronized (LOCK) {
            if (!photoPending || gen != generation) return;
            photoPending = false;
            snapName = null;
        }
        nativePhoto(false, name, MIME_JPEG, null, false, "a kamera nem adott képet");
    }

    private native static void nativePhoto(boolean ok, String name, String mime, byte[] jpeg, boolean saved, String error);

    private static void requestCameraPermission(Activity activity) {
        activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ);
    }

    /**
     * Permission state shared by start and onPermissionResult, holding one of the four return
     * codes.
     */
    private static int permState;
    /**
     * Time of the last permission request; onPermissionResult uses it to tell a quick denial from
     * a later one.
     */
    private static long askedAt;
    /**
     * Number of permission requests since the last start with ask set; start stops requesting
     * after three.
     */
    private static int asks;

    /**
     * Only request code REQ is handled. An empty result array is recorded as UNAVAILABLE.
     */
    public static void onPermissionResult(int requestCode, int[] results) {
        if (requestCode != REQ) return;
        synchronized (LOCK) {
            if (results == null || results.length == 0) {
                permState = UNAVAILABLE;
            } else if (results[0] == PackageManager.PERMISSION_GRANTED) {
                permState = STARTED;
            } else {
                // A denial arriving 300 ms or more after the request becomes DENIED, which start
                // returns until called with ask. A faster one becomes UNAVAILABLE, and start then
                // requests again.
                boolean dialogShown = System.currentTimeMillis() - askedAt >= 300L;
                permState = dialogShown ? DENIED : UNAVAILABLE;
            }
        }
    }

    /**
     * Rotation computed for the latest preview frame; photo copies it into JPEG_ORIENTATION so the
     * still matches the stream.
     */
    private static volatile int lastRot;

    /**
     * Starts one photo and returns at once: NEED without a configured session, DENIED while
     * another photo is pending, STARTED once the request is queued, and UNAVAILABLE if building or
     * submitting the request throws. The image arrives later through nativePhoto, from the JPEG
     * reader when one exists, otherwise from the next preview frame.
     */
    public static int photo(String name) {
        CameraCaptureSession sn;
        CameraDevice de;
        Handler ha;
        ImageReader st;
        int g;
        int rot;
        boolean torch;
        // Session objects are copied out under LOCK so the capture below runs without holding it.
        synchronized (LOCK) {
            if (!running || session == null || device == null || handler == null) return NEED;
            if (photoPending) return DENIED;  // egyszerre egy
            photoPending = true;
            sn = session;
            de = device;
            ha = handler;
            st = still;
            g = gen;
            rot = lastRot;
            torch = torchOn;
            if (st == null) snapName = name;  // A: a képkockákból
        }
        // Időkorlát: ha addig nem jön kép, hibával zárjuk a kérést.
        ha.postDelayed(() -> expirePhoto(g, name), PHOTO_TIMEOUT_MS);

        if (st == null) return STARTED;  // B: képkockából lejön, a képkocka-szál szólít
        try {
            CaptureRequest.Builder rb = null;
            // If creating the video-snapshot template throws, the still-capture template is used
            // instead.
            try {
                rb = de.createCaptureRequest(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
            } catch (Exception e) {
                rb = de.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            }
            final CaptureRequest.Builder b = rb;
            Surface surface = st.getSurface();
            b.addTarget(surface);
            b.set(CaptureRequest.JPEG_ORIENTATION, rot);  // a JPEG így áll egyenesen
            b.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Gives the still request the same FLASH_MODE that torch() set on the repeating
            // request while the torch is on.
            if (torch) b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

            // Each photo installs a fresh listener on the still reader, replacing the previous
            // one. The listener copies the single JPEG plane and closes the Image before checking
            // the pending flag, so the reader's one buffer is freed even for a stale result.
            st.setOnImageAvailableListener((r)-> {
                byte[] jpeg = null;
                Image img = null;
                try {
                    img = r.acquireNextImage();
                    if (img != null) {
                        java.nio.ByteBuffer bb = img.getPlanes()[0].getBuffer();
                        jpeg = new byte[bb.remaining()];
                        bb.get(jpeg);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "fénykép: " + t);
                } finally {
                    if (img != null) img.close();
                }
                // Of this listener, onCaptureFailed and expirePhoto, only the first to find
                // photoPending set for generation g reports; the others return silently.
                synchronized (LOCK) {
                    if (!photoPending || gen != g) return;
                    photoPending = false;
                }
                if (jpeg == null || jpeg.length == 0) {
                    nativePhoto(false, name, MIME_JPEG, null, false, "a kamera nem adott képet");
                    return;
                }
                finishPhoto(name, jpeg);
            }, ha);

            sn.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession s, CaptureRequest req, CaptureFailure fail) {
                    synchronized (LOCK) {
                        if (!photoPending || gen != g) return;
                        photoPending = false;
                    }
                    nativePhoto(false, name, MIME_JPEG, null, false, "a felvétel nem sikerült");
                }
            }, ha);
            return STARTED;
        } catch (Exception e) {
            TextUtil.logException(e, "fénykép: ", TAG);
            // Clearing the flag lets a later photo call start instead of being refused with
            // DENIED.
            synchronized (LOCK) { photoPending = false; }
            return UNAVAILABLE;
        }
    }

    /** A kiválasztott kamera adatai. */
    public static final class Pick {
        String id;
        Size size;
        Size still;
        /**
         * Sensor orientation in degrees; 90 when the characteristic is missing.
         */
        int sensor = 90;
        boolean front;
        boolean flash;
    }

    /**
     * Pixel ceiling for still sizes: 4000x3000 (12,000,000) passes, while 5000x4000 (20,000,000)
     * is skipped.
     */
    private static final long MAX_STILL_PIXELS = 16_000_000L;
    private static final String MIME_JPEG = "image/jpeg";

    /**
     * Walks the camera list in order and returns the first usable back or front camera whose
     * facing matches front. If none matches, it returns the first usable camera of the other
     * facing, or null. Cameras with other facings, no stream map or no YUV size within pickSize's
     * bounds are skipped, and access errors propagate to the caller.
     */
    private static Pick pick(CameraManager cm, boolean front) throws CameraAccessException {
        Pick first = null;
        for (String id : cm.getCameraIdList()) {
            CameraCharacteristics cc = cm.getCameraCharacteristics(id);
            Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
            if (facing == null) continue;
            int f = facing;
            if (f != CameraCharacteristics.LENS_FACING_BACK && f != CameraCharacteristics.LENS_FACING_FRONT) continue;
            StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) continue;
            Size size = pickSize(map.getOutputSizes(ImageFormat.YUV_420_888));
            if (size == null) continue;
            Pick pick = new Pick();
            pick.id = id;
            pick.size = size;
            Integer sensor = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
            pick.sensor = sensor == null ? 90 : sensor;
            pick.front = f == CameraCharacteristics.LENS_FACING_FRONT;
            Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            pick.flash = flash != null && flash;
            pick.still = pickStill(map.getOutputSizes(ImageFormat.JPEG), size);
            if (first == null) first = pick;
            if (pick.front == front) return pick;
        }
        return first;
    }

    /**
     * Closes the session, then the device, then both readers, each in its own try so one failing
     * close does not skip the rest. quitSafely lets messages already due on the thread run before
     * it stops.
     */
    private static void release(Held held) {
        try { if (held.session != null) held.session.close(); } catch (Exception ignored) {}
        try { if (held.device != null) held.device.close(); } catch (Exception ignored) {}
        try { if (held.reader != null) held.reader.close(); } catch (Exception ignored) {}
        try { if (held.still != null) held.still.close(); } catch (Exception ignored) {}
        if (held.thread != null) held.thread.quitSafely();
    }

    private native static void nativeLost(String reason);

    /**
     * Inserts a MediaStore row under Pictures/Belvator marked IS_PENDING, writes the bytes, then
     * clears IS_PENDING. Returns false with no context or no URI; on a write failure it deletes
     * the row and rethrows.
     */
    private static boolean saveToGallery(Context context, String name, byte[] jpeg) throws IOException {
        if (context == null) return false;
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, MIME_JPEG);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Belvator");
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return false;
        try (OutputStream out = cr.openOutputStream(uri)) {
            if (out == null) throw new IOException("nincs kimenet");
            out.write(jpeg);
        } catch (IOException e) {
            cr.delete(uri, null, null);  // ne maradjon félkész bejegyzés
            throw e;
        }
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        cr.update(uri, values, null, null);
        return true;
    }

    /**
     * Opens the requested camera and returns STARTED once openCamera is issued, while the session
     * is set up later in callbacks. Without permission it runs the request logic instead: ask
     * resets state and counter, a recorded DENIED or three requests give DENIED, and an
     * outstanding request or an unfocused window gives NEED without asking again.
     */
    public static int start(Activity activity, boolean front, boolean ask) {
        if (!FrameCamera.granted(activity)) {
            synchronized (LOCK) {
                if (ask) { permState = STARTED; asks = 0; }
                if (permState == DENIED) return DENIED;
                if (permState == NEED) return NEED;  // dialógus pereg – nem szólítunk újra rá
                if (!activity.hasWindowFocus()) return NEED;  // nincs képernyő, ahová rátennénk
                if (asks >= 3) return DENIED;  // elég volt háromszor
                asks++;
                askedAt = System.currentTimeMillis();
                permState = NEED;
            }
            // The request runs on the UI thread; its outcome comes back through
            // onPermissionResult.
            activity.runOnUiThread(() -> requestCameraPermission(activity));
            return NEED;
        }

        CameraManager cm = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        Pick pick;
        try {
            pick = pick(cm, front);
        } catch (CameraAccessException | RuntimeException e) {
            TextUtil.logException(e, "kamera: ", TAG);
            return UNAVAILABLE;
        }
        if (pick == null) return UNAVAILABLE;
        final String cameraId = pick.id;
        final Size size = pick.size;

        // képkocka-tartomány, ha a kamera jelent ilyet
        Range<Integer> fpsRange = null;
        // A failure to read the FPS ranges only leaves the AE target range unset.
        try {
            CameraCharacteristics cc = cm.getCameraCharacteristics(cameraId);
            Range<Integer>[] ranges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            fpsRange = pickFps(ranges);
        } catch (CameraAccessException | RuntimeException ignored) {}
        final Range<Integer> chosenFps = fpsRange;

        // The previous session is taken down first, bumping gen so its callbacks are stale before
        // the new generation begins.
        release(detach());

        final int myGen;
        final Handler callbackHandler;
        final ImageReader previewReader;
        final ImageReader stillOut;
        synchronized (LOCK) {
            running = true;
            // Raising gen again gives myGen a value distinct from the one detach left and from
            // every earlier session.
            myGen = gen + 1;
            gen = myGen;
            appCtx = activity.getApplicationContext();
            HandlerThread ht = new HandlerThread("belvator-callcam", android.os.Process.THREAD_PRIORITY_VIDEO);
            ht.start();
            callbackHandler = new Handler(ht.getLooper());
            thread = ht;
            handler = callbackHandler;
            // acquireLatestImage in the listener discards older queued frames, so up to three
            // buffers can be held while one is processed.
            previewReader = reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 3);
            Size stillSize = pick.still;
            ImageReader stillReader = null;
            // With no JPEG size, or a reader that cannot be created, still stays null and photos
            // come from preview frames.
            if (stillSize != null) {
                try {
                    stillReader = ImageReader.newInstance(stillSize.getWidth(), stillSize.getHeight(), ImageFormat.JPEG, 1);
                } catch (RuntimeException e) {
                    Log.w(TAG, "állókép-kimenet: " + e);
                }
            }
            stillOut = still = stillReader;
            hasFlash = pick.flash;
            torchOn = false;
            lastRot = 0;
        }
        final boolean facingFront = pick.front;
        final int sensor = pick.sensor;
        // One-element arrays act as mutable cells for the frame listener; both are touched only on
        // the handler thread under LOCK.
        final int[] dispDeg = {displayDegrees(activity)};
        final int[] frame = {0};

        // Runs on the handler thread for each preview frame. It drops frames from a stale
        // generation or a replaced reader, refreshes the display rotation every 15th frame and
        // computes the frame rotation. It then serves a waiting frame-based photo and passes the
        // planes to nativeFrame before the Image is closed.
        previewReader.setOnImageAvailableListener(r -> {
            Image image = null;
            try {
            image = r.acquireLatestImage();
            if (image == null) return;
            try {
                synchronized (LOCK) {
                    if (!running || gen != myGen || reader != r) return;
                    if ((frame[0]++ % 15) == 0) dispDeg[0] = displayDegrees(activity);
                    // Fordulatszámítás: elülső kameránál a kijelző fordulatát
                    // hozzáadjuk, hátsónál kivonjuk
                    int rot = facingFront ? (sensor + dispDeg[0]) % 360
                            : (sensor - dispDeg[0] + 360) % 360;
                    // Example: back sensor 90 with display 90 gives (90-90+360)%360 = 0; front
                    // sensor 270 with display 90 gives (270+90)%360 = 0; with display 0 both keep
                    // the sensor value.
                    lastRot = rot;
                    String name = snapName;
                    if (name != null) {
                        snapName = null;
                        // grabFrame copies the pixels before returning, so closing the Image in
                        // the finally below does not affect the photo.
                        grabFrame(image, name, rot);
                    }
                    Image.Plane[] planes = image.getPlanes();
                    // The plane buffers are valid only until image.close(); the timestamp is
                    // converted from nanoseconds to microseconds, and mirror is set for the front
                    // camera.
                    nativeFrame(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), image.getWidth(), image.getHeight(), planes[0].getRowStride(), planes[1].getRowStride(), planes[1].getPixelStride(), rot, facingFront, image.getTimestamp() / 1000L);
                }
            } finally {
                if (image != null) image.close();
            }
            } catch (Throwable t) {
                Log.w(TAG, "hívás-kamera kép: " + t);
            }
        }, callbackHandler);

        // CallService is told the camera is on before opening; stop reports false.
        CallService.camera(true);
        CameraDevice.StateCallback callback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                synchronized (LOCK) {
                    // A device opened after a stop or a newer start is closed at once instead of
                    // being stored.
                    if (!running || gen != myGen) { camera.close(); return; }
                    device = camera;
                }
                try {
                    // The repeating request targets only the preview reader; the JPEG surface
                    // joins the session but receives only photo captures.
                    CaptureRequest.Builder b = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                    b.addTarget(previewReader.getSurface());
                    b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    if (chosenFps != null) b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chosenFps);
                    makeSession(camera, myGen, callbackHandler, previewReader, stillOut, b);
                } catch (Exception e) {
                    lost(myGen, "megnyitás: " + e);
                }
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                camera.close();
                // lost forwards the reason only while this generation is still running.
                lost(myGen, "a kamerát más használja / megszakadt");
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
                lost(myGen, "hiba " + error);
            }
        };
        try {
            cm.openCamera(cameraId, callback, callbackHandler);
            return STARTED;
        } catch (CameraAccessException | SecurityException e) {
            Log.w(TAG, "kamera: " + e);
            // Tears down the state just set up and reports the camera as off.
            stop();
            return UNAVAILABLE;
        }
    }

    /**
     * Forwards a camera failure to native code only for the running generation; it does not detach
     * or release anything itself.
     */
    private static void lost(int generation, String reason) {
        synchronized (LOCK) {
            if (!running || gen != generation) return;
        }
        Log.w(TAG, "hívás-kamera elveszett: " + reason);
        try {
            nativeLost(reason);
        } catch (Throwable t) {
            TextUtil.logThrowable("nativeLost: ", TAG, t);
        }
    }

    /**
     * Creates a session with the preview surface and, if present, the JPEG surface. On success it
     * publishes the session and builder and starts the repeating request; on failure with a JPEG
     * surface it retries once without it.
     */
    private static void makeSession(CameraDevice camera, int myGen, Handler callbackHandler, ImageReader previewReader, ImageReader stillOut, CaptureRequest.Builder builder) throws CameraAccessException {
        ArrayList<Surface> outputs = new ArrayList<>();
        outputs.add(previewReader.getSurface());
        if (stillOut != null) outputs.add(stillOut.getSurface());
        camera.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                synchronized (LOCK) {
                    // A session configured for a stale generation is closed instead of published.
                    if (!running || gen != myGen) { session.close(); return; }
                    CallCamera.session = session;
                    repeating = builder;
                }
                try {
                    session.setRepeatingRequest(builder.build(), null, callbackHandler);
                } catch (Exception e) {
                    lost(myGen, "indítás: " + e);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                // ha a JPEG-kimenet nem fér be, nélküle próbáljuk újra
                if (stillOut != null) {
                    Log.w(TAG, "hívás-kamera: a JPEG-kimenet nem fér a munkamenetbe – fénykép a képkockából");
                    synchronized (LOCK) {
                        if (!running || gen != myGen) return;
                        // Clearing still sends later photo calls down the frame path; it is
                        // cleared only if no newer reader has replaced it.
                        if (still == stillOut) still = null;
                    }
                    try {
                        stillOut.close();
                        makeSession(camera, myGen, callbackHandler, previewReader, null, builder);
                    } catch (Exception e) {
                        lost(myGen, "a munkamenet nem állítható be: " + e);
                    }
                    return;
                }
                lost(myGen, "a munkamenet nem állítható be");
            }
        }, callbackHandler);
    }

    /**
     * Sets FLASH_MODE on the stored repeating builder and resubmits it under LOCK. Returns 1 on
     * success, and 0 with no running session, no flash unit, or a resubmission that throws.
     */
    public static int torch(boolean on) {
        synchronized (LOCK) {
            if (!running || repeating == null || !hasFlash || session == null || handler == null) return 0;
            try {
                repeating.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                session.setRepeatingRequest(repeating.build(), null, handler);
                torchOn = on;
                return 1;
            } catch (Exception e) {
                Log.w(TAG, "vaku: " + e);
                return 0;
            }
        }
    }

    /**
     * Returns 1 only when pick finds a camera of exactly the requested facing that has a flash; a
     * fallback to the other facing counts as 0.
     */
    public static int torchCapable(Activity activity, boolean front) {
        try {
            CameraManager cm = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            Pick pick = pick(cm, front);
            return (pick == null || pick.front != front || !pick.flash) ? 0 : 1;
        } catch (CameraAccessException | RuntimeException e) {
            TextUtil.logException(e, "vaku-lekérdezés: ", TAG);
            return 0;
        }
    }

    /**
     * Receives the three plane buffers with their row and pixel strides, plus rotation, mirror
     * flag and a microsecond timestamp.
     */
    private static native void nativeFrame(java.nio.ByteBuffer planeY, java.nio.ByteBuffer planeU, java.nio.ByteBuffer planeV, int width, int height, int rowY, int rowUv, int pixelUv, int rotationDegrees, boolean mirror, long timestampUs);

    /** A 15–30 fps közti tartományok közül a legnagyobb felső határú;
     *  azonos felsőnél a kisebb alsó határú. */
    public static Range<Integer> pickFps(Range<Integer>[] ranges) {
        // Example: [7,30], [15,30], [30,30] and [15,60] give [7,30], because [15,60] exceeds 30
        // and 7 is the lowest lower bound among the rest. Null input, or no range within 15 to 30,
        // gives null.
        if (ranges == null) return null;
        Range<Integer> best = null;
        for (Range<Integer> range : ranges) {
            if (range.getUpper() > 30) continue;
            if (range.getUpper() < 15) continue;
            if (best == null || range.getUpper() > best.getUpper()
                    || (range.getUpper().equals(best.getUpper())
                    && range.getLower() < best.getLower())) {
                best = range;
            }
        }
        return best;
    }

    /**
     * Among sizes with a long side of at most 1280 and a short side of at least 240, in either
     * orientation, returns the one whose pixel count is closest to 921,600. Ties keep the earlier
     * entry, and no fitting size gives null. Example: 1280x720 (difference 0) beats 1024x768
     * (difference 135,168).
     */
    public static android.util.Size pickSize(android.util.Size[] sizes) {
        if (sizes == null) return null;
        android.util.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        final long target = (long) TARGET_W * TARGET_H;
        for (android.util.Size size : sizes) {
            int longSide = Math.max(size.getWidth(), size.getHeight());
            int shortSide = Math.min(size.getWidth(), size.getHeight());
            // a hosszabb oldal legfeljebb TARGET_W, a rövidebb legalább 240
            if (longSide > TARGET_W || shortSide < 240) continue;
            long diff = Math.abs((long) size.getWidth() * size.getHeight() - target);
            if (diff < bestDiff) { bestDiff = diff; best = size; }
        }
        return best;
    }

    /** Állókép-méret: a képkockáéval egyező (2%-on belüli) képarányú
     *  legnagyobb, ennek híján a legnagyobb – mindkettő legfeljebb
     *  MAX_STILL_PIXELS képponttal. */
    public static Size pickStill(Size[] sizes, Size frame) {
        // Example with a 1280x720 frame (aspect 1.778): 4000x3000 (aspect 1.333, 25% off) can only
        // become biggest. 3840x2160 matches the aspect and, at 8,294,400 pixels, is returned ahead
        // of it; a null or empty array gives null.
        if (sizes == null || sizes.length == 0) return null;
        double aspect = (double) frame.getWidth() / frame.getHeight();
        Size best = null;
        Size biggest = null;
        for (Size size : sizes) {
            long pixels = (long) size.getWidth() * size.getHeight();
            if (pixels > MAX_STILL_PIXELS) continue;
            if (biggest == null || pixels > (long) biggest.getWidth() * biggest.getHeight()) biggest = size;
            if (Math.abs((double) size.getWidth() / size.getHeight() - aspect) / aspect > 0.02) continue;
            if (best == null || pixels > (long) best.getWidth() * best.getHeight()) best = size;
        }
        return best != null ? best : biggest;
    }



    /**
     * Maps display rotation 0 to 3 to 0, 90, 180 or 270 degrees; any exception gives 0.
     */
    private static int displayDegrees(Activity activity) {
        try {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            return rotation * 90;
        } catch (Exception e) {
            return 0;
        }
    }



    /**
     * Detaches under LOCK, closes everything outside it, then reports the camera as off. Calling
     * it with nothing running still bumps gen and notifies CallService.
     */
    public static void stop() {
        Held held = detach();
        release(held);
        CallService.camera(false);
    }

}
