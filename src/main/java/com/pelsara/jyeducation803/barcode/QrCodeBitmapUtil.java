/*
 * Turns text into an Android Bitmap showing a QR code. The text is encoded through
 * MultiFormatBarcodeWriter with the shared hints, and each matrix cell is painted into a pixel
 * array. The bitmap is then scaled to the requested size and can get a logo drawn at its centre at
 * one fifth of its width. Any failure produces null instead of an exception.
 */
package com.pelsara.jyeducation803.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeBitmapUtil {
    /**
     * A static map shared by every createQrCodeWithLogo call, so changing it changes all later
     * codes. Level H gives the highest error correction, which helps the code still read when a
     * logo covers its centre. MARGIN 0 is parsed by QrCodeWriter, but its renderer adds its own
     * 3-pixel border anyway.
     */
    public static final Map<EncodeHintType,Object> encodeHints=new EnumMap<>(EncodeHintType.class);
    static{
        encodeHints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        encodeHints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        encodeHints.put(EncodeHintType.MARGIN,0);
    }

    /**
     * Returns qrBitmap unchanged if either bitmap is null, and null if drawing fails.
     */
    private static Bitmap overlayBitmap(Bitmap qrBitmap, Bitmap logoBitmap){
        if(qrBitmap==null || logoBitmap==null){
            return qrBitmap;
        }
        int qrWidth = qrBitmap.getWidth();
        int qrHeight = qrBitmap.getHeight();
        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();

        // The factor shrinks or grows the logo to a fifth of the QR width. For example, qrWidth
        // 500 and logoWidth 200 give 500/5/200 = 0.5, so the logo is drawn 100 wide. Height uses
        // the same factor, keeping the logo's aspect ratio.
        float scaleSize=qrWidth*1.0f/5/logoWidth;
        Bitmap overlayBitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(overlayBitmap);
            canvas.drawBitmap(qrBitmap, 0, 0, null);
            // Scaling about the centre keeps the logo centred. It is drawn at (qrWidth -
            // logoWidth)/2, so its middle sits on qrWidth/2, which the scale leaves fixed.
            canvas.scale(scaleSize,scaleSize,qrWidth/2,qrHeight/2);
            canvas.drawBitmap(logoBitmap, (qrWidth - logoWidth) / 2, (qrHeight - logoHeight) / 2, null);

            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            // A drawing failure yields null, and createQrCodeWithLogo returns that null unchanged.
            overlayBitmap = null;
        }

        return overlayBitmap;
    }
    /**
     * Draws black cells on white with no logo.
     */
    public static Bitmap createQrCode(String content, int imageSize) {
        return createQrCodeWithLogo(content, imageSize, Color.BLACK, Color.WHITE,
                null);
    }

    /**
     * Returns null on any failure, including empty content, so callers must check the result.
     * foregroundColor fills set cells and backgroundColor the rest.
     */
    public static Bitmap createQrCodeWithLogo(String content, int imageSize,
                                              int foregroundColor, int backgroundColor, Bitmap logo) {
        try {
            MultiFormatBarcodeWriter writer = new MultiFormatBarcodeWriter();
            BitMatrix bitMatrix = writer.encode(content,
                    BarcodeFormat.QR_CODE, imageSize, imageSize,encodeHints);
            // Only the width is read, because the QR matrix is square. For example, a 21-module
            // code at imageSize 200 gives 200/21 = 9 pixels per module, plus the 6-pixel border:
            // 21*9+6 = 195.
            int pixelCount = bitMatrix.getWidth();
            // Row-major index y*pixelCount+x matches the stride pixelCount given to setPixels
            // below.
            int[] pixels = new int[pixelCount * pixelCount];
            for (int y = 0; y < pixelCount; y++) {
                for (int x = 0; x < pixelCount; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * pixelCount + x] = foregroundColor;
                    } else {
                        pixels[y * pixelCount + x] = backgroundColor;
                    }
                }
            }
            Bitmap bitmapQrcode = Bitmap.createBitmap(pixelCount, pixelCount, Bitmap.Config.ARGB_8888);
            bitmapQrcode.setPixels(pixels, 0, pixelCount, 0, 0,
                    pixelCount, pixelCount);
            // The matrix is seldom exactly imageSize, for example 195 against 200. Filtered
            // scaling stretches it to the requested size.
            bitmapQrcode = Bitmap.createScaledBitmap(bitmapQrcode, imageSize,
                    imageSize, true);
            if (logo != null) {
                // The result can become null if drawing the overlay fails.
                bitmapQrcode = overlayBitmap(bitmapQrcode, logo);
            }
            return bitmapQrcode;
        } catch (Exception e) {
            // This catches the IllegalArgumentException for empty content and the
            // NullPointerException for null content, both thrown in QrCodeWriter.
            return null;
        }
    }
}
