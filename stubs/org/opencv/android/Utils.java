// Stand-in for OpenCV's Android Utils: copies between Bitmaps and Mats. A bitmap becomes an RGBA
// CV_8UC4 Mat; a CV_8UC1 (grey), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat of the bitmap's size is
// written back into an ARGB_8888 or RGB_565 bitmap.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

public class Utils {

    /**
     * Colours are read with getPixels, so they come out unpremultiplied. OpenCV's bitmapToMat(bmp,
     * mat) instead copies an ARGB_8888 bitmap's memory as it is, which keeps premultiplied values.
     * It unpremultiplies only in its unPremultiplyAlpha overload.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null || mat == null) {
            throw new IllegalArgumentException("bitmap and mat must not be null");
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            int p = pixels[i];
            rgba[j] = (byte) (p >> 16);
            rgba[j + 1] = (byte) (p >> 8);
            rgba[j + 2] = (byte) p;
            rgba[j + 3] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (bmp == null || mat == null) {
            throw new IllegalArgumentException("bitmap and mat must not be null");
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (mat.rows() != h || mat.cols() != w) {
            throw new IllegalArgumentException("mat is " + mat.cols() + "x" + mat.rows()
                    + ", bitmap is " + w + "x" + h);
        }
        Bitmap.Config config = bmp.getConfig();
        if (config != Bitmap.Config.ARGB_8888 && config != Bitmap.Config.RGB_565) {
            throw new IllegalArgumentException("bitmap must be ARGB_8888 or RGB_565, not " + config);
        }
        int type = mat.type();
        int channels;
        if (type == CvType.CV_8UC1) {
            channels = 1;
        } else if (type == CvType.CV_8UC3) {
            channels = 3;
        } else if (type == CvType.CV_8UC4) {
            channels = 4;
        } else {
            throw new IllegalArgumentException("mat must be CV_8UC1, CV_8UC3 or CV_8UC4, not "
                    + CvType.typeToString(type));
        }
        byte[] data = new byte[w * h * channels];
        Mat src = mat.isContinuous() ? mat : mat.clone();
        src.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0, j = 0; i < pixels.length; i++, j += channels) {
            int r;
            int g;
            int b;
            int a = 0xff;
            if (channels == 1) {
                r = g = b = data[j] & 0xff;
            } else {
                r = data[j] & 0xff;
                g = data[j + 1] & 0xff;
                b = data[j + 2] & 0xff;
                if (channels == 4) {
                    a = data[j + 3] & 0xff;
                }
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        // Both branches premultiply translucent colours when the bitmap is premultiplied:
        // setPixels does it, and writeRaw does it by hand. OpenCV's matToBitmap(mat, bmp) copies
        // the Mat's RGBA bytes unchanged unless its premultiplyAlpha overload asks for it.
        if (bmp.isMutable()) {
            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        } else {
            // Like the native library, write into the bitmap's memory even when it is immutable.
            writeRaw(bmp, pixels);
        }
    }

    /** Writes colours straight into an ARGB_8888 bitmap's memory, in the layout it uses. */
    private static void writeRaw(Bitmap bmp, int[] pixels) {
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("an immutable bitmap must be ARGB_8888");
        }
        int[] order = byteOrder();
        int rowBytes = bmp.getRowBytes();
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        ByteBuffer buf = ByteBuffer.allocate(rowBytes * h);
        for (int y = 0; y < h; y++) {
            int base = y * rowBytes;
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int a = p >>> 24;
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                if (a != 0xff && bmp.isPremultiplied()) {
                    r = (r * a + 127) / 255;
                    g = (g * a + 127) / 255;
                    b = (b * a + 127) / 255;
                }
                int o = base + x * 4;
                buf.put(o + order[0], (byte) r);
                buf.put(o + order[1], (byte) g);
                buf.put(o + order[2], (byte) b);
                buf.put(o + order[3], (byte) a);
            }
        }
        buf.rewind();
        bmp.copyPixelsFromBuffer(buf);
    }

    /** Byte offsets of red, green, blue and alpha within one ARGB_8888 pixel in memory. */
    private static int[] byteOrder() {
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.setPixel(0, 0, 0xff102030);
        ByteBuffer buf = ByteBuffer.allocate(probe.getByteCount());
        probe.copyPixelsToBuffer(buf);
        probe.recycle();
        int[] order = {0, 1, 2, 3};
        for (int i = 0; i < 4; i++) {
            int v = buf.get(i) & 0xff;
            if (v == 0x10) {
                order[0] = i;
            } else if (v == 0x20) {
                order[1] = i;
            } else if (v == 0x30) {
                order[2] = i;
            } else if (v == 0xff) {
                order[3] = i;
            }
        }
        return order;
    }
}
