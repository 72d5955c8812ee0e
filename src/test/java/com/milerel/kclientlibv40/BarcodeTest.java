package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeTest {

    /** zxing's EAN-13 modules as 'b' (bar) / 's' (space). */
    private static String zxingModules(String thirteenDigits) {
        StringBuilder sb = new StringBuilder();
        for (boolean b : new EAN13Writer().encode(thirteenDigits)) sb.append(b ? 'b' : 's');
        return sb.toString();
    }

    @Test
    public void ean13CheckDigitAndBarsMatchTheStandard() {
        final StringBuilder modules = new StringBuilder();
        Ean13BarcodeView view = new Ean13BarcodeView() {
            @Override
            void drawPattern(String s) { modules.append(s); }
        };
        view.content = "400638133393";
        assertEquals(1, view.computeCheckDigit());
        view.drawBarcode();
        assertEquals(95, modules.length());
        assertEquals(zxingModules("4006381333931"), modules.toString());

    }

    @Test
    public void aQrCodeDrawnByTheDrawBarcodeStepDecodesBackToItsText() throws Exception {
        final CMyFormDlg form = ExampleProject.openForm(2);
        ControlView surface = form.controls.type7Controls[0];
        final Bitmap drawing = surface.drawView.bitmap;
        // let form 2's open event finish its own drawing first (DrawingTest: line at 300,75)
        ExampleProject.serveUntil(() -> drawing.getPixel(300, 75) == Color.BLACK, 5);

        // drawBarcode: text, type 8 (QR), bar width 2, height, x 160, y 80, ratio, control, file,
        // colour flag, rect w, rect h, target
        String s = "\u0002";
        final ScannerState step = new ScannerState();
        step.label = "'HELLO 42'" + s + "8" + s + "2" + s + "0" + s + "160" + s + "80" + s + "0" + s
                + "CTRL(7)" + s + "''" + s + "0" + s + "0" + s + "0" + s + "TVAR(3)";
        step.offset = 1;
        Thread worker = new Thread(() -> form.drawBarcode(step));
        worker.start();
        ExampleProject.serveUntil(() -> !worker.isAlive(), 5);
        shadowOf(Looper.getMainLooper()).idle();

        // "HELLO 42" is a 21-module version 1 symbol; with zxing's 4-module quiet zone at 2 px: 58 px
        int size = 58;
        int[] pixels = new int[size * size];
        drawing.getPixels(pixels, 0, size, 160, 80, size, size);
        assertEquals(Color.BLACK, pixels[8 * size + 8]);   // top-left finder corner
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(size, size, pixels)))).getText();
        assertEquals("HELLO 42", text);
    }

    /** drawBarcode's type 4 writer (digits in pairs, interleaved 2 of 5) draws zxing's ITF bars for ratio 3. */
    @Test
    public void thePairWriterDrawsInterleavedTwoOfFive() {
        PatternBarcodeWriter writer = new PatternBarcodeWriter();
        BitmapHolder holder = new BitmapHolder(null);
        writer.draw("12345678", 1, 3, null, holder, 0, 10, 10, 0, 0, -1, 20);
        assertEquals(0, writer.getResult());
        boolean[] expected = new com.google.zxing.oned.ITFWriter().encode("12345678");
        assertEquals(20 + expected.length, holder.bitmap.getWidth());
        for (int m = 0; m < expected.length; m++) {
            assertEquals("module " + m, expected[m] ? Color.BLACK : Color.WHITE, holder.bitmap.getPixel(10 + m, 20));
        }
    }
}
