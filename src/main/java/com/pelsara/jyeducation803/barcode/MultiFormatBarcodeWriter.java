/*
 * Picks a ZXing writer for the requested barcode format and forwards the encode call to it. The
 * four-argument encode passes null hints to the five-argument one. Each call builds a fresh
 * writer, so calls share no state. QR codes go to this package's QrCodeWriter rather than to a
 * library writer.
 */
package com.pelsara.jyeducation803.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;

import java.util.Map;

/**
 * @description:聚合多种格式的条码编码
 */
public class MultiFormatBarcodeWriter implements Writer {
    @Override
    public BitMatrix encode(String contents, BarcodeFormat barcodeFormat, int width, int height) throws WriterException {
        // With null hints the chosen writer uses its own defaults; for QrCodeWriter that means
        // error correction level L.
        return encode(contents, barcodeFormat, width, height, null);
    }

    @Override
    public  BitMatrix encode(String contents, BarcodeFormat barcodeFormat, int width, int height,
                                     Map<EncodeHintType, ?> hints) throws WriterException {
        Writer writer;

        // A null format makes this switch throw NullPointerException. A format with no case here,
        // such as MAXICODE or RSS_14, throws IllegalArgumentException before any encoding starts.
        switch (barcodeFormat) {
            case PDF_417:
                writer = new PDF417Writer();
                break;
            case AZTEC:
                writer = new AztecWriter();
                break;
            case CODABAR:
                writer = new CodaBarWriter();
                break;
            case CODE_39:
                writer = new Code39Writer();
                break;
            case UPC_A:
                writer = new UPCAWriter();
                break;
            case CODE_128:
                writer = new Code128Writer();
                break;
            case UPC_E:
                writer = new UPCEWriter();
                break;
            case CODE_93:
                writer = new Code93Writer();
                break;
            case DATA_MATRIX:
                writer = new DataMatrixWriter();
                break;
            case EAN_13:
                writer = new EAN13Writer();
                break;
            case EAN_8:
                writer = new EAN8Writer();
                break;
            case ITF:
                writer = new ITFWriter();
                break;
            case QR_CODE:
                // QR_CODE is served by QrCodeWriter, whose output carries a fixed 3-pixel border
                // and a whole-number module size.
                writer = new QrCodeWriter();
                break;
            default:
                throw new IllegalArgumentException("No encoder available for format " + barcodeFormat);
        }

        // The format is passed on unchanged because the target writer checks it again;
        // QrCodeWriter rejects anything but QR_CODE.
        return writer.encode(contents, barcodeFormat, width, height, hints);
    }
}
