package hu.belvator.rustproba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.ByteBuffer;

/**
 * Előtér-szolgáltatás (mediaProjection) a képernyő megosztásához: a hozzájárulás eredményéből
 * MediaProjectiont kér, a képernyőt egy ImageReaderre tükrözi, és az RGBA-képkockákat a natív
 * rétegnek adja ({@link ScreenCapture#nativeFrame}).
 */
public class ScreenCaptureService extends Service {
    static volatile ScreenCaptureService instance;

    /** The consent result handed over by {@link ScreenConsentActivity}. */
    static final String EXTRA_CODE = "code";
    static final String EXTRA_DATA = "data";
    static final String EXTRA_PURPOSE = "purpose";

    private static final String CHANNEL = "belvator_screen";
    private static final int NOTIFICATION_ID = 98002;

    private String purpose = "";
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;
    private Handler handler;
    private int width, height;
    private volatile long gapNs;
    private long lastNs;
    private ByteBuffer packed;
    private boolean ended;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ProcessWork.fgStart(this);
        // startForegroundService() must be answered with startForeground even when the start fails.
        try {
            startForeground(NOTIFICATION_ID, notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } catch (Exception e) {
            PushNative.log("w", "kepernyo", "előtérszolgáltatás nem indítható: " + e.getClass().getSimpleName());
        }
        // A running sharing keeps its projection; a repeated start changes nothing.
        if (projection != null) return START_NOT_STICKY;
        String p = intent == null ? null : intent.getStringExtra(EXTRA_PURPOSE);
        purpose = p != null ? p : "";
        try {
            Intent data = intent == null ? null : intent.getParcelableExtra(EXTRA_DATA);
            projection = data == null ? null : getSystemService(MediaProjectionManager.class)
                    .getMediaProjection(intent.getIntExtra(EXTRA_CODE, 0), data);
            if (projection == null) throw new IllegalStateException("nincs MediaProjection");
            thread = new HandlerThread("screen-capture");
            thread.start();
            handler = new Handler(thread.getLooper());
            // Required before createVirtualDisplay (API 34+); the system's stop ends the sharing.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    shutdown(false, "");
                }
            }, handler);
            instance = this;
            applyQuality(ScreenCapture.pendingBoxW, ScreenCapture.pendingBoxH, ScreenCapture.pendingFps);
            ScreenCapture.running = true;
            ScreenCapture.report(purpose, ScreenCapture.STATE_STARTED, width, height, "");
        } catch (Throwable t) {
            PushNative.log("w", "kepernyo", "megosztás nem indítható: " + t.getClass().getSimpleName());
            shutdown(false, "A képernyő megosztása nem indítható.");
        }
        return START_NOT_STICKY;
    }

    /** A képkockák dobozmérete és legnagyobb gyakorisága; futás közben is alkalmazható. */
    void applyQuality(int w, int h, int fps) {
        synchronized (this) {
            if (ended || projection == null) return;
            gapNs = fps > 0 ? 1_000_000_000L / fps : 0;
            DisplayMetrics dm = ScreenCapture.realMetrics(this);
            int[] size = ScreenCapture.fit(dm.widthPixels, dm.heightPixels, w, h);
            if (display != null && size[0] == width && size[1] == height) return;
            width = size[0];
            height = size[1];
            ImageReader old = reader;
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            reader.setOnImageAvailableListener(this::onImage, handler);
            if (display == null) {
                display = projection.createVirtualDisplay("belvator-support", width, height,
                        dm.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        reader.getSurface(), null, handler);
            } else {
                // A projection makes one virtual display only (API 34+), so a new size resizes it.
                display.resize(width, height, dm.densityDpi);
                display.setSurface(reader.getSurface());
            }
            if (old != null) old.close();
        }
    }

    private void onImage(ImageReader r) {
        Image img;
        try {
            img = r.acquireLatestImage();
        } catch (Throwable t) {
            return;
        }
        if (img == null) return;
        try {
            long ts = img.getTimestamp();
            if (lastNs != 0 && ts - lastNs < gapNs) return;
            lastNs = ts;
            int w = img.getWidth(), h = img.getHeight();
            Image.Plane plane = img.getPlanes()[0];
            ByteBuffer src = plane.getBuffer();
            int row = plane.getRowStride();
            ByteBuffer rgba = src;
            // Rows with padding are packed into w*4 bytes each.
            if (row != w * 4 || !src.isDirect()) {
                if (packed == null || packed.capacity() != w * h * 4) packed = ByteBuffer.allocateDirect(w * h * 4);
                packed.clear();
                for (int y = 0; y < h; y++) {
                    src.limit(y * row + w * 4).position(y * row);
                    packed.put(src);
                }
                packed.flip();
                rgba = packed;
            }
            int rot = getSystemService(WindowManager.class).getDefaultDisplay().getRotation() * 90;
            ScreenCapture.nativeFrame(rgba, w, h, rot, ts / 1000);
        } catch (Throwable t) {
            PushNative.log("w", "kepernyo", "képkocka: " + t.getClass().getSimpleName());
        } finally {
            img.close();
        }
    }

    /** Leállítja a megosztást, jelenti a STOPPED állapotot (msg részletként), és megszűnik. */
    void shutdown(boolean byUser, String msg) {
        synchronized (this) {
            if (ended) return;
            ended = true;
        }
        if (instance == this) instance = null;
        ScreenCapture.running = false;
        PushNative.log("i", "kepernyo", byUser ? "a felhasználó leállította a megosztást" : "megosztás vége");
        try {
            if (display != null) display.release();
            if (reader != null) reader.close();
            if (projection != null) projection.stop();
        } catch (Throwable ignored) {
        }
        if (thread != null) thread.quitSafely();
        ScreenCapture.report(purpose, ScreenCapture.STATE_STOPPED, width, height, msg);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        shutdown(false, "");
        ProcessWork.fgEnd(this);
        super.onDestroy();
    }

    private Notification notification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Képernyő-megosztás", NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
                SupportConsent.intent(this, ""),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("Képernyő-megosztás folyamatban")
                .setContentText("Koppints a leállításhoz")
                .setOngoing(true)
                .setContentIntent(open)
                .build();
    }
}
