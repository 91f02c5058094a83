/*
 * Device stand-in (not the app): the phone's screen as a VirtualDisplay's ImageReader sees it.
 * A new frame is ready once per refresh (60 Hz); each frame is painted in four quadrants,
 * RED top left, GREEN top right, BLUE bottom left, WHITE bottom right, with a grey band along
 * the top edge whose level moves on by 37 each frame.
 */
package device;

import android.media.Image;
import android.media.ImageReader;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class Screen extends ShadowImageReader {
    public static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff;
    static final int BAND = 8;
    private static final long REFRESH_NS = 1_000_000_000L / 60;
    private static int frames;
    private long lastFrame;

    @Implementation(minSdk = 34, methodName = "nativeImageSetup")
    protected int nativeImageSetupFromU(Image image) {
        long now = System.nanoTime();
        if (now - lastFrame < REFRESH_NS) {
            return 1; // no new frame yet
        }
        lastFrame = now;
        return 0;
    }

    /** One plane of RGBA bytes in the reader's size; the stand-in paints it when the app asks for it. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = getWidth(), height = getHeight();
            byte[] pixels = new byte[width * height * 4];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = y < BAND ? 0x010101 * (frames * 37 & 0xff)
                            : y < height / 2 ? (x < width / 2 ? RED : GREEN) : (x < width / 2 ? BLUE : WHITE);
                    int i = (y * width + x) * 4;
                    pixels[i] = (byte) (rgb >> 16);
                    pixels[i + 1] = (byte) (rgb >> 8);
                    pixels[i + 2] = (byte) rgb;
                    pixels[i + 3] = (byte) 0xff;
                }
            }
            frames++;
            // Big-endian, unlike a device's native-order planes: Robolectric's Bitmap copies pixels
            // as ints in the buffer's byte order, and big-endian keeps the bytes as a device does.
            ByteBuffer buffer = ByteBuffer.wrap(pixels);
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }
}
