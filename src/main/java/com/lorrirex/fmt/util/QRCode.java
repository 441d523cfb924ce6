package com.lorrirex.fmt.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * QR code images.
 */
public class QRCode {

    /**
     * The text as a black on white QR code of size x size pixels; null when it cannot be encoded.
     */
    public static Bitmap generate(String text, int size) {
        Bitmap bitmap = null;
        try {
            // The matrix can come back larger than size when the code needs more modules, so width
            // and height are read from it.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major order: pixel (x, y) sits at y * width + x, the layout createBitmap
                    // expects.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // Text too long for a QR code lands here and yields null.
            e.printStackTrace();
        }
        return bitmap;
    }
}
