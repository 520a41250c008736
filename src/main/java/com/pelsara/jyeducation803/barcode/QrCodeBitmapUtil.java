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
     * One map is shared by every call to createQrCodeWithLogo. Level H leaves enough redundancy
     * for the code to scan with its centre covered by a logo. MARGIN 0 changes nothing, since
     * QrCodeWriter ignores it.
     */
    public static final Map<EncodeHintType,Object> encodeHints=new EnumMap<>(EncodeHintType.class);
    static{
        encodeHints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        encodeHints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        encodeHints.put(EncodeHintType.MARGIN,0);
    }

    /**
     * Returns bitmap1 unchanged if either bitmap is null, and null if drawing fails.
     */
    private static Bitmap overlayBitmap(Bitmap bitmap1, Bitmap bitmap2){
        if(bitmap1==null || bitmap2==null){
            return bitmap1;
        }
        int bitmap1Width = bitmap1.getWidth();
        int bitmap1Height = bitmap1.getHeight();
        int bitmap2Width = bitmap2.getWidth();
        int bitmap2Height = bitmap2.getHeight();

        // The logo is scaled to one fifth of the code's width. A 500-pixel code and a 200-pixel
        // logo give 0.5, drawing the logo 100 pixels wide.
        float scaleSize=bitmap1Width*1.0f/5/bitmap2Width;
        Bitmap overlayBitmap = Bitmap.createBitmap(bitmap1Width, bitmap1Height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(overlayBitmap);
            canvas.drawBitmap(bitmap1, 0, 0, null);
            // Scaling pivots on the centre, so the logo, placed centred in unscaled coordinates,
            // stays centred.
            canvas.scale(scaleSize,scaleSize,bitmap1Width/2,bitmap1Height/2);
            canvas.drawBitmap(bitmap2, (bitmap1Width - bitmap2Width) / 2, (bitmap1Height - bitmap2Height) / 2, null);

            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            overlayBitmap = null;
        }

        return overlayBitmap;
    }
    /**
     * Black modules on white, without a logo.
     */
    public static Bitmap createQrCode(String content, int imageSize) {
        return createQrCodeWithLogo(content, imageSize, Color.BLACK, Color.WHITE,
                null);
    }

    /**
     * Returns null on any failure, including empty content, so callers must check the result.
     * color1 fills set cells and color2 the rest.
     */
    public static Bitmap createQrCodeWithLogo(String content, int imageSize,
                                              int color1, int color2, Bitmap logo) {
        try {
            MultiFormatBarcodeWriter writer = new MultiFormatBarcodeWriter();
            BitMatrix bitMatrix = writer.encode(content,
                    BarcodeFormat.QR_CODE, imageSize, imageSize,encodeHints);
            // The matrix is read as a square with pixelCount cells per side.
            int pixelCount = bitMatrix.getWidth();
            int[] pixels = new int[pixelCount * pixelCount];
            for (int y = 0; y < pixelCount; y++) {
                for (int x = 0; x < pixelCount; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * pixelCount + x] = color1;
                    } else {
                        pixels[y * pixelCount + x] = color2;
                    }
                }
            }
            Bitmap bitmapQrcode = Bitmap.createBitmap(pixelCount, pixelCount, Bitmap.Config.ARGB_8888);
            bitmapQrcode.setPixels(pixels, 0, pixelCount, 0, 0,
                    pixelCount, pixelCount);
            // Stretches the one-pixel-per-cell bitmap to exactly imageSize with filtering, since
            // QrCodeWriter's output is usually a little smaller than requested.
            bitmapQrcode = Bitmap.createScaledBitmap(bitmapQrcode, imageSize,
                    imageSize, true);
            if (logo != null) {
                bitmapQrcode = overlayBitmap(bitmapQrcode, logo);
            }
            return bitmapQrcode;
        } catch (Exception e) {
            return null;
        }
    }
}
