package hu.belvator.rustproba;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.Image;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

/**
 * An ImageReader's image with planes (Robolectric's have none), by the reader's format: YUV_420_888 gives
 * Y, U, V; RGBA_8888 one plane of 4 bytes a pixel; in both, byte x of row y holds (x * 7 + y) and every
 * row but the last has 64 bytes of padding. JPEG gives one plane holding {@link #JPEG}.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class PlaneImage extends ShadowImageReader.ShadowSurfaceImage {
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    @Implementation
    protected Image.Plane[] getPlanes() {
        int w = getWidth(), h = getHeight();
        if (getFormat() == ImageFormat.JPEG) return new Image.Plane[] {plane(ByteBuffer.wrap(JPEG.clone()), 0)};
        if (getFormat() == PixelFormat.RGBA_8888) return new Image.Plane[] {plane(w * 4, h)};
        return new Image.Plane[] {plane(w, h), plane(w / 2, h / 2), plane(w / 2, h / 2)};
    }

    private static Image.Plane plane(int bytes, int rows) {
        int stride = bytes + 64;
        ByteBuffer b = ByteBuffer.allocate(stride * (rows - 1) + bytes);
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < bytes; x++) b.put(y * stride + x, (byte) (x * 7 + y));
        return plane(b, stride);
    }

    private static Image.Plane plane(ByteBuffer b, int stride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return stride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return b; }
        };
    }
}
