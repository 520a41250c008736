/*
 * Turns text into an Aztec barcode bitmap. The hint-taking encode method picks the charset,
 * error-correction percentage and layer count; encodeString checks the format and hands the text's
 * bytes to Encoder.encode; renderMatrix scales the module matrix into an output at least as large
 * as requested.
 */
package com.google.zxing.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class AztecWriter implements Writer {

    /**
     * Scales every module by one whole-number factor shared by both axes and centres the result,
     * and the output is never smaller than the code. Example: a 23x23 code asked for at 100x80
     * gives scale min(4, 3) = 3, a 69x69 image, left padding 15 and top padding 5. A request
     * smaller than the code gives scale 1 and no padding.
     */
    private static BitMatrix renderMatrix(AztecCode aztec, int width, int height) {
        BitMatrix input = aztec.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        int outputWidth = Math.max(width, inputWidth);
        int outputHeight = Math.max(height, inputHeight);

        int scale = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);

        int leftPadding = (outputWidth - (inputWidth * scale)) / 2;
        int topPadding = (outputHeight - (inputHeight * scale)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += scale) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += scale) {
                if (input.get(inputX, inputY)) {
                    // Each dark module fills a scale-by-scale square; pixels for light modules are
                    // left as the new matrix created them.
                    output.setRegion(outputX, outputY, scale, scale);
                }
            }
        }

        return output;
    }

    private static BitMatrix encodeString(String contents, BarcodeFormat format, int width, int height, Charset charset, int eccPercent, int layers) {
        // The format is checked before any encoding, so a wrong format fails without calling
        // Encoder.
        if (format != BarcodeFormat.AZTEC) {
            throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
        }

        return renderMatrix(Encoder.encode(contents.getBytes(charset), eccPercent, layers), width, height);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {

        // These defaults hold when hints is null or lacks a key: ISO-8859-1, 33 percent error
        // correction, and layers 0 passed on to Encoder.encode.
        Charset charset = StandardCharsets.ISO_8859_1;
        int eccPercent = 33;
        int layers = 0;

        // Hint values are read through toString, so a string or a number both work; an unknown
        // charset name or a non-numeric value throws from Charset.forName or Integer.parseInt.
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
                layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
            }
        }

        return encodeString(contents, format, width, height, charset, eccPercent, layers);
    }

}
