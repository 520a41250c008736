package com.pelsara.jyeducation803;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.pelsara.jyeducation803.barcode.MultiFormatBarcodeWriter;
import com.pelsara.jyeducation803.barcode.QrCodeBitmapUtil;
import com.pelsara.jyeducation803.crypto.AesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.system.crypto.AesCipher;
import rj.system.register.RegisterManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationAndBarcodeTest {

    @Test
    public void registerRefusesEmptyCodes() {
        RegisterManager manager = new RegisterManager(RuntimeEnvironment.getApplication());
        assertEquals("注册码为空", manager.register("", "A001").getMessage());
        assertEquals("渠道商编码为空", manager.register("123456", "").getMessage());
        assertFalse(manager.register("123456", null).isSuccess());
    }

    @Test
    public void aesRoundTrips() throws Exception {
        byte[] plain = "code|agent|AA:BB|MAC|id".getBytes("UTF-8");
        byte[] encrypted = AesCipher.encrypt("0123456789abcdef", plain);
        assertEquals("code|agent|AA:BB|MAC|id", new String(AesCipher.decrypt("0123456789abcdef", encrypted), "UTF-8"));

        String text = AesUtils.encrypt("设备 AA:BB:CC", "PLACEHOLDER_KEY0");
        assertNotEquals("设备 AA:BB:CC", text);
        assertEquals("设备 AA:BB:CC", AesUtils.decrypt(text, "PLACEHOLDER_KEY0"));
        assertNull(AesUtils.decrypt(text, "ANOTHER_KEY_0000"));
    }

    @Test
    public void qrBitmapDecodesToItsText() throws Exception {
        Bitmap bitmap = QrCodeBitmapUtil.createQrCode("http://localhost:18080/parent?key=AB12", 300);
        assertEquals(300, bitmap.getWidth());
        int[] pixels = new int[300 * 300];
        bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        assertEquals("http://localhost:18080/parent?key=AB12", decode(new RGBLuminanceSource(300, 300, pixels)));
        assertNull(QrCodeBitmapUtil.createQrCode("", 300));
    }

    @Test
    public void writerEncodesQrAndAztecAndRejectsOtherFormats() throws Exception {
        MultiFormatBarcodeWriter writer = new MultiFormatBarcodeWriter();
        assertEquals("QR text 123", decode(writer.encode("QR text 123", BarcodeFormat.QR_CODE, 200, 200)));
        assertEquals("Aztec text 456", decode(writer.encode("Aztec text 456", BarcodeFormat.AZTEC, 200, 200)));
        try {
            writer.encode("x", BarcodeFormat.MAXICODE, 200, 200);
            throw new AssertionError("MAXICODE was encoded");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static String decode(BitMatrix matrix) throws Exception {
        int border = 20;
        int width = matrix.getWidth() + 2 * border;
        int height = matrix.getHeight() + 2 * border;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean set = x >= border && y >= border && x < width - border && y < height - border
                        && matrix.get(x - border, y - border);
                pixels[y * width + x] = set ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    private static String decode(LuminanceSource source) throws Exception {
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
