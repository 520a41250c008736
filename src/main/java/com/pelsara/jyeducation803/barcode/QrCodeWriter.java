/*
 * Encodes text as a QR code in a BitMatrix. encode validates the arguments, reads error correction
 * from the hints and asks ZXing's Encoder for the module matrix. renderMatrix then blows each
 * module up into a square block of whole pixels inside a fixed border. The output is therefore
 * modules × multiple + 6 pixels wide, which can be smaller or larger than the requested size.
 */
package com.pelsara.jyeducation803.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public class QrCodeWriter implements Writer {

    /**
     * For example, a 25-module code at 100×100 gives multiple min(100/25, 100/25) = 4, so the
     * output is 25*4+6 = 106 pixels square, six more than requested.
     */
    private static BitMatrix renderMatrix(QRCode code, int width, int height, int quietZone) {
        ByteMatrix input = code.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        // Taking the max keeps each ratio at 1 or more, so a width of 0 still renders one pixel
        // per module instead of an empty matrix.
        int outputWidth = Math.max(width, inputWidth);
        int outputHeight = Math.max(height, inputHeight);

        int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);

        // quietZone is ignored; the output gets a fixed 3-pixel border on every side
        BitMatrix output = new BitMatrix(inputWidth * multiple + 6, inputHeight * multiple + 6);

        // Output coordinates start at 3 to leave the border. Each step advances by multiple, so
        // each dark module fills its own multiple×multiple block.
        for (int inputY = 0, outputY = 3; inputY < inputHeight; inputY++, outputY += multiple) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = 3; inputX < inputWidth; inputX++, outputX += multiple) {
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }

        return output;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
            throws WriterException {

        // Null contents throw NullPointerException here.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // Zero is allowed and leads to one pixel per module in renderMatrix.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
                    "Requested dimensions are too small: " + width + 'x' +
                            height);
        }

        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = 4;
        if (hints != null) {
            // valueOf on toString() accepts either an ErrorCorrectionLevel value or its name such
            // as "H". Any other text throws IllegalArgumentException.
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION))
                errorCorrectionLevel = ErrorCorrectionLevel
                        .valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            if (hints.containsKey(EncodeHintType.MARGIN))
                quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
        }

        // The whole hints map goes to the Encoder, so CHARACTER_SET also takes effect there.
        QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
        return renderMatrix(code, width, height, quietZone);
    }
}
