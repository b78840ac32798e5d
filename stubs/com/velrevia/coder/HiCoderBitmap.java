/*
 * Stand-in for the SDK's native colour converter: YUV420 planar to RGB565, two bytes a pixel, low byte
 * first, as Bitmap.copyPixelsFromBuffer reads them.
 */
package com.velrevia.coder;

public class HiCoderBitmap {

    public static int YUVToRGB565(byte[] yuv, int w, int h, byte[] rgb) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (y / 2) * (w / 2) + x / 2;
                int yy = (yuv[y * w + x] & 0xff) - 16, u = (yuv[w * h + c] & 0xff) - 128, v = (yuv[w * h * 5 / 4 + c] & 0xff) - 128;
                int r = JPGDecoder.clamp(298 * yy + 409 * v + 128 >> 8);
                int g = JPGDecoder.clamp(298 * yy - 100 * u - 208 * v + 128 >> 8);
                int b = JPGDecoder.clamp(298 * yy + 516 * u + 128 >> 8);
                int p = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
                rgb[(y * w + x) * 2] = (byte) p;
                rgb[(y * w + x) * 2 + 1] = (byte) (p >> 8);
            }
        }
        return 0;
    }
}
