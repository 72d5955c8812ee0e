package com.milerel.kclientlibv40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.oned.EAN13Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import printer.RawPrinter;

/** Form 10 (example/form10.sql): a ZPL label printed to a file and to a TCP printer, and a barcode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {

    /** The label form 10 prints for customer name. */
    private static String label(String name) {
        return "^XA\r\n^FO20,20^A0N,30,30^FDExample shop^FS\r\n^FO20,60^A0N,30,30^FDCustomer: " + name
                + "^FS\r\n^FO20,100^A0N,30,30^FDThank you^FS\r\n^XZ\r\n";
    }

    CMyFormDlg form;
    TextView status;
    RawPrinter printer;

    @Before
    public void openFormTen() throws Exception {
        printer = RawPrinter.start(0);
        Intent tenth = ExampleProject.launch();
        ExampleProject.setVar(200, printer.port());
        form = ExampleProject.openForm(tenth, 10);
        status = (TextView) form.controls.findControl(1).getView();
        ((EditText) form.controls.findControl(2).getView()).setText("Jo\u00e3o");
    }

    @After
    public void stopPrinter() throws Exception {
        printer.close();
    }

    /** Clicks a button, then lets the main looper serve the job until the label shows expected, or 5 s pass. */
    private String click(int control, String expected) throws InterruptedException {
        return ExampleProject.click(form, control, expected, 5);
    }

    /** File: ops 332 (type 4), 4 and 332 (close) write the label, in UTF-8, to label.prn in the project folder. */
    @Test
    public void fileGetsTheLabel() throws Exception {
        byte[] expected = label("Jo\u00e3o").getBytes(StandardCharsets.UTF_8);
        assertEquals("File " + expected.length, click(3, "File " + expected.length));
        File file = new File(CDadosCarregados.appPath, "label.prn");
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        assertNull(CDadosCarregados.printerFiles[0]);
    }

    /** File id 1 (ops 99, 102, 104) opened, written and closed while printer 1 prints to a file: each keeps its own. */
    @Test
    public void fileAndPrinterWithTheSameIdSideBySide() throws Exception {
        String s = "\u0002", dir = CDadosCarregados.appPath + "/";
        ExampleProject.runSteps(form, new int[] { 332, 99, 102, 104, 4, 332 },
                "1" + s + "4" + s + "'" + dir + "label.prn'" + s + s + s + "0", "1" + s + "'" + dir + "note.txt'" + s + "1",
                "1" + s + "'Note'" + s + "0" + s + "0", "1", "1" + s + "'^XA'" + s + "1" + s + "1" + s + "0", "1" + s + "0");
        assertEquals("^XA", new String(Files.readAllBytes(new File(dir, "label.prn").toPath()), StandardCharsets.UTF_8));
        assertEquals("Note", new String(Files.readAllBytes(new File(dir, "note.txt").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Printer: op 159 makes printer 2 the default in ISO-8859-1, op 332 connects it to the printer
     * at 127.0.0.1:VAR(200), op 4 (printer 0) sends the label, op 332 closes: the printer gets the
     * label with one byte for the name's a-tilde.
     */
    @Test
    public void tcpPrinterGetsTheLabel() throws Exception {
        byte[] expected = label("Jo\u00e3o").getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("Printed " + expected.length, click(4, "Printed " + expected.length));
        assertArrayEquals(expected, printer.nextJob(5000));
        assertEquals(2, CDadosCarregados.selectedPrinter);
        assertEquals(0, CDadosCarregados.printerTypes[1]);
        assertNull(CDadosCarregados.printerSockets[1]);
    }

    /**
     * No printer listening: Printer's op 332 fails (-910 "Can't open port.", location 1.3362), so its
     * "if error" branch shows 'No printer' and nothing is printed.
     */
    @Test
    public void noPrinterListeningTakesTheErrorBranch() throws Exception {
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = gone.getLocalPort();
        gone.close();
        ExampleProject.setVar(200, port);
        assertEquals("No printer", click(4, "No printer"));
        assertEquals(0, CDadosCarregados.printerTypes[1]);
        assertNull(printer.nextJob(200));

        String s = "\u0002";
        BatchRunner runner = ExampleProject.runSteps(form, new int[] { 332 },
                "2" + s + "1" + s + "'127.0.0.1'" + s + port + s + "2" + s + "0");
        assertEquals(-910, runner.errorInfo.index);
        assertTrue(runner.errorInfo.name, runner.errorInfo.name.startsWith("Can't open port.\r\n127.0.0.1\r\n"));
        assertEquals("1.3362", runner.errorInfo.value);
    }

    /** Barcode: op 309 draws the EAN-13 of 400638133393 into drawing surface 5, 2 px a module at 10,10. */
    @Test
    public void barcodeIsDrawnIntoThePicture() throws Exception {
        assertEquals("Barcode 0", click(6, "Barcode 0"));
        Bitmap picture = form.controls.findControlView(5).drawView.bitmap;
        boolean[] modules = new EAN13Writer().encode("4006381333931");
        assertEquals(95, modules.length);
        for (int m = 0; m < modules.length; m++) {
            assertEquals("module " + m, modules[m] ? Color.BLACK : Color.WHITE, picture.getPixel(10 + 2 * m + 1, 40));
        }
    }
}
