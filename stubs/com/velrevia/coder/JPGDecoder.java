/*
 * Stand-in for the SDK's native JPEG decoder and YUV scaler: javax.imageio decodes, and the picture comes
 * out as YUV420 planar; the scaler takes the nearest sample.
 */
package com.velrevia.coder;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class JPGDecoder {

    public static int HIJPGDec_init(int[] handle) {
        handle[0] = 1;
        return 0;
    }

    public static int HIJPGDec_uninit(int handle) {
        return 0;
    }

    /** out[0..2] = width, height, length of the returned YUV420; all 0 when the file can't be decoded */
    public static byte[] HIJPGDec_decoder2(int handle, String path, int[] out) {
        out[0] = out[1] = out[2] = 0;
        BufferedImage img;
        try {
            img = ImageIO.read(new File(path));
        } catch (Exception e) {
            return null;
        }
        if (img == null)
            return null;
        int w = img.getWidth() & ~1, h = img.getHeight() & ~1;
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                yuv[y * w + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * (w / 2) + x / 2;
                    yuv[w * h + c] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                    yuv[w * h * 5 / 4 + c] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                }
            }
        }
        out[0] = w;
        out[1] = h;
        out[2] = yuv.length;
        return yuv;
    }

    public static byte[] HIJPGDec_swsscaleYUV(byte[] yuv, int w, int h, int ow, int oh, int[] outLen) {
        byte[] out = new byte[ow * oh * 3 / 2];
        int pos = 0;
        for (int plane = 0, src = 0; plane < 3; plane++) {
            int sw = plane == 0 ? w : w / 2, sh = plane == 0 ? h : h / 2;
            int dw = plane == 0 ? ow : ow / 2, dh = plane == 0 ? oh : oh / 2;
            for (int y = 0; y < dh; y++)
                for (int x = 0; x < dw; x++)
                    out[pos++] = yuv[src + (y * sh / dh) * sw + x * sw / dw];
            src += sw * sh;
        }
        outLen[0] = out.length;
        return out;
    }

    static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }
}
