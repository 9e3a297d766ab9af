package hu.belvator.rustproba;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;

/**
 * Process-wide helper for two app-side sensors reported to native code: the accelerometer
 * used for shake detection, and screenshots of the current activity. The shake sensor is
 * registered only while it is wanted and an activity is resumed. A screenshot delivers its
 * JPEG bytes, or null on failure, through {@link #nativeShot}.
 */
public final class AppSupport implements SensorEventListener {

    /** The one instance; its monitor guards the sensor registration state. */
    private static final AppSupport INSTANCE = new AppSupport();

    /** JPEG quality of the snapshot. */
    private static final int QUALITY = 85;

    /**
     * Receives the raw x/y/z acceleration and the event time in milliseconds.
     */
    private static native void nativeShake(float x, float y, float z, long elapsedMillis);

    /** Longest side of the snapshot, in pixels; larger captures are scaled down. */
    private static final int MAX_SIDE = 1600;

    /** Delivers a screenshot's JPEG bytes, or null when none could be made. */
    private static native void nativeShot(int id, byte[] jpeg);

    /** Whether the sensor listener is currently registered, to make {@link #apply} idempotent. */
    private boolean registered;

    /** Whether the shake sensor was last asked for through {@link #setShake}. */
    private volatile boolean wanted;

    /** The currently resumed activity, or null while none is. */
    private Activity resumed;

    /**
     * Captures the current activity, preferring the game's SurfaceView and falling back to the
     * window and then to drawing the view hierarchy. Returns whether a capture was started; its
     * result arrives through {@link #nativeShot}.
     */
    public static boolean screenshot(Activity activity, int id)
    {
        View root = activity.getWindow() == null
            ? null
            : activity.getWindow().getDecorView();

        int width = root == null
            ? 0
            : root.getWidth();

        int height = root == null
            ? 0
            : root.getHeight();

        // A window with no decor view, or one not laid out yet, gives no capture.
        if (width <= 0 || height <= 0)
            return false;

        SurfaceView surface = findSurface(root);

        // The SurfaceView is copied directly only when it has a size and a valid surface.
        // Otherwise the whole window is copied.
        boolean gameSurface = surface != null
            && surface.getWidth() > 0
            && surface.getHeight() > 0
            && surface.getHolder().getSurface()
                      .isValid();

        Bitmap bitmap;

        try
        {
            // The bitmap matches the chosen source, either the surface size or the window size. An
            // allocation failure ends here, before any thread is started.
            bitmap = gameSurface ? Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        catch (Throwable ignore)
        {
            return false;
        }

        // PixelCopy calls back on this thread's handler, and every result path quits it.
        HandlerThread thread = new HandlerThread("report-shot");

        thread.start();

        PixelCopy.OnPixelCopyFinishedListener listener = result ->
        {
            // The thread is quit first, because no path uses it again.
            thread.quitSafely();

            if (result == PixelCopy.SUCCESS)
                done(id, bitmap);

            else if (gameSurface)
            {
                // The surface copy failed: try a copy of the whole window instead.
                HandlerThread windowThread = new HandlerThread("report-shot2");
                try
                {
                    // The window copy needs a bitmap of window size rather than surface size, so a
                    // new one is made.
                    Bitmap chrome = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    windowThread.start();

                    PixelCopy.OnPixelCopyFinishedListener windowListener = windowResult ->
                    {
                        windowThread.quitSafely();

                        if (windowResult == PixelCopy.SUCCESS)
                            done(id, chrome);
                        else
                            fallback(activity, root, chrome, id);
                    };
                    PixelCopy.request(activity.getWindow(), chrome, windowListener
                        , new Handler(windowThread.getLooper()));
                }
                catch (Exception ignoreToo)
                {
                    // A request that throws never calls back, so its thread is quit here. If the
                    // window copy cannot be started, the view hierarchy is drawn into the
                    // surface-sized bitmap instead.
                    windowThread.quitSafely();
                    fallback(activity, root, bitmap, id);
                }
            }

            else
                fallback(activity, root, bitmap, id);
        };

        try
        {
            if (gameSurface)
                PixelCopy.request(surface, bitmap, listener, new Handler(thread.getLooper()));
            else
                PixelCopy.request(activity.getWindow(), bitmap, listener, new Handler(thread.getLooper()));
        }
        catch (Exception ignore)
        {
            // A request that throws never calls back, so the thread is quit here.
            thread.quitSafely();

            fallback(activity, root, bitmap, id);
        }

        // True means a result will reach nativeShot later, which may be null.
        return true;
    }

    private AppSupport()
    {

    }

    /**
     * Called when an activity resumes: remembers it and registers the shake sensor if it is
     * wanted.
     */
    public static void onResume(final Activity activity)
    {
        synchronized (INSTANCE)
        {
            INSTANCE.resumed = activity;

            INSTANCE.apply();
        }
    }

    /** Called when the activity leaves the foreground: stops listening and releases the
     * activity. Only the registration is stopped, never the wanted flag, so the next resume
     * registers the sensor again. */
    public static void onPause(Activity activity)
    {
        synchronized (INSTANCE)
        {
            // The pausing activity is used to reach the sensor service before the reference is
            // dropped.
            INSTANCE.stopSensor(activity);

            INSTANCE.resumed = null;
        }
    }

    /** Scales the bitmap down to at most {@link #MAX_SIDE}, encodes it as JPEG, recycles it and
     * hands the bytes to native code. */
    static void done(int id, Bitmap bitmap)
    {
        byte[] jpeg = null;

        try
        {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap scaled = bitmap;
            int largest = Math.max(width, height);

            if (largest > MAX_SIDE)
            {
                // Example: 3200x1800 gives a scale of 0.5, so the result is 1600x900.
                double scale = (double) MAX_SIDE / largest;

                // Each side is kept at least 1 pixel, so a very thin capture still has a valid
                // size.
                scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) Math.round(width * scale))
                    , Math.max(1, (int) Math.round(height * scale)), true);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);

            // A scaled copy is recycled separately. The original is recycled once in every case.
            if (scaled != bitmap)
                scaled.recycle();

            bitmap.recycle();

            jpeg = out.toByteArray();
        }
        catch (Throwable ignore)
        {
            // A failed encode is reported as null.
        }

        // Also called after a failure, with null, so native code always gets an answer for this
        // id.
        nativeShot(id, jpeg);
    }

    /**
     * Last resort after PixelCopy fails: draws the view hierarchy into the bitmap on the UI
     * thread and then encodes it.
     */
    private static void fallback(Activity activity, View root, Bitmap bitmap, int id)
    {
        // Views must be drawn on the main thread, so the drawing is posted to its looper.
        new Handler(Looper.getMainLooper()).post(() -> drawAndEncode(root, bitmap, id));
    }

    /**
     * Depth-first search; the first SurfaceView in child order is used.
     */
    private static SurfaceView findSurface(View view)
    {
        if (view instanceof SurfaceView)
            return (SurfaceView) view;

        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++)
            {
                SurfaceView found = findSurface(group.getChildAt(i));

                if (found != null)
                    return found;
            }
        }

        return null;
    }

    /**
     * Draws the hierarchy on the calling (UI) thread and encodes the result on a separate
     * thread.
     */
    static void drawAndEncode(View root, Bitmap bitmap, int id)
    {
        try
        {
            root.draw(new Canvas(bitmap));
        }
        catch (Exception ignore)
        {
            // Whatever was drawn is the best available result.
        }

        // Encoding runs on its own thread, keeping JPEG work off the main thread.
        new Thread(() -> done(id, bitmap), "report-shot-encode").start();
    }

    /** Turns the shake sensor on or off; it is registered only while an activity is resumed. */
    public static void setShake(Activity activity, boolean on)
    {
        synchronized (INSTANCE)
        {
            INSTANCE.wanted = on;

            INSTANCE.apply();
        }
    }

    private void stopSensor(Activity activity)
    {
        // Nothing is unregistered when nothing is registered.
        if (!registered)
            return;

        SensorManager manager = (SensorManager) activity.getSystemService(
            Context.SENSOR_SERVICE);

        if (manager != null)
            manager.unregisterListener(this);

        registered = false;
    }

    /** Registers or unregisters the accelerometer to match {@link #wanted}; called only under
     * the lock. */
    private void apply()
    {
        Activity activity = resumed;

        // With no resumed activity nothing changes, and the next onResume applies the wanted
        // state.
        if (activity == null)
            return;

        if (wanted && !registered)
        {
            SensorManager manager = (SensorManager) activity.getSystemService(
                Context.SENSOR_SERVICE);

            Sensor sensor = manager == null
                ? null
                : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (sensor != null)
                registered = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
        else if (!wanted && registered)
            stopSensor(activity);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // Accuracy changes are not used.
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Events with fewer than three values are ignored.
        if (event.values.length >= 3)
            nativeShake(event.values[0], event.values[1], event.values[2], event.timestamp / 1_000_000L);
    }
}
