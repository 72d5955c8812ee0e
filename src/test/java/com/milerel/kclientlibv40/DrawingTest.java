package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

    @Test
    public void theShapeAndTheDrawingSurfaceOfTheSecondFormShowWhatTheyAreGiven() throws Exception {
        CMyFormDlg form = ExampleProject.openForm(2);

        // example/form2a.sql: shape 10 (rounded rectangle, blue border 3 wide, yellow fill) and
        // drawing surface 7, painted by form 2's open event (X13) on a worker thread
        ComponentDesc shape = form.controls.type10Controls[0];
        ControlView surface = form.controls.type7Controls[0];
        assertNotNull(surface.drawView);
        Bitmap drawing = surface.drawView.bitmap;
        // Waits on a pixel of op 14's line; the rectangle checks below take it that op 181 is
        // painted by then.
        ExampleProject.serveUntil(() -> drawing.getPixel(300, 75) == Color.BLACK, 5);

        // the shape sits where MFPGD puts it (mdpi: one pixel per design unit) in its colours
        View shapeView = shape.getView();
        assertEquals(20, shapeView.getLeft());
        assertEquals(20, shapeView.getTop());
        assertEquals(440, shapeView.getWidth());
        assertEquals(100, shapeView.getHeight());
        Bitmap shot = Bitmap.createBitmap(440, 100, Bitmap.Config.ARGB_8888);
        shapeView.draw(new Canvas(shot));
        // x 1 lies inside the 3 px border at the left; 438 (440 - 2) is the same spot mirrored at
        // the right.
        assertEquals(Color.BLUE, shot.getPixel(1, 50));        // border, 3 px wide
        assertEquals(Color.BLUE, shot.getPixel(438, 50));
        assertEquals(Color.YELLOW, shot.getPixel(220, 50));    // fill
        assertEquals(Color.YELLOW, shot.getPixel(4, 50));
        assertEquals(0, shot.getPixel(1, 1));                  // rounded corner (radius 12): left out

        // the drawing surface's bitmap holds what the draw steps painted
        View surfaceView = surface.getView();
        assertEquals(20, surfaceView.getLeft());
        assertEquals(130, surfaceView.getTop());
        assertEquals(440, drawing.getWidth());
        assertEquals(150, drawing.getHeight());
        // op 181: rectangle 10,10 - 150,100 framed blue (width 2), filled red
        assertEquals(Color.RED, drawing.getPixel(80, 55));
        // x 10 and y 100 lie on the frame's left and bottom edges.
        assertEquals(Color.BLUE, drawing.getPixel(10, 55));
        assertEquals(Color.BLUE, drawing.getPixel(80, 100));
        // op 14: line 200,75 - 420,75 in the black pen, as wide as the last frame (2)
        assertEquals(Color.BLACK, drawing.getPixel(300, 75));
        // A width of 2 centred on y 75 reaches 74 but not 77.
        assertEquals(Color.BLACK, drawing.getPixel(300, 74));
        assertEquals(0, drawing.getPixel(300, 77));
        // nothing else is painted: the bitmap stays transparent over the white background
        assertEquals(0, drawing.getPixel(300, 120));
        assertEquals(0, drawing.getPixel(5, 5));

        // step 15 (CMyFormDlg.saveImageDraw: control, file, format '' = by the extension) saves the
        // drawing over its white background (PGDBCR) as a PNG of the surface's size; a script step
        // runs off the UI thread and waits there for the drawing to be written
        File saved = new File(CDadosCarregados.appPath, "drwSketch.png");
        TempVars vars = new TempVars();
        // A fresh error state, so index 0 afterwards means the save set no error.
        vars.errorState = new CodeEntry();
        ScannerState step = new ScannerState();
        step.label = "CTRL(7)" + CMyFormDlg.tokenSeparator + "'" + saved.getPath() + "'" + CMyFormDlg.tokenSeparator;
        step.vars = vars;
        Thread runner = new Thread(() -> form.saveImageDraw(step));
        runner.start();
        // The step waits for the UI thread to write the file, so the main looper is idled between
        // joins; a bare join would never return. 200 rounds of 25 ms bound this at 5 s.
        for (int i = 0; i < 200 && runner.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runner.join(25);
        }
        assertEquals(0, vars.errorState.index);
        Bitmap file = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull(file);
        assertEquals(440, file.getWidth());
        assertEquals(150, file.getHeight());
        assertEquals(Color.RED, file.getPixel(80, 55));
        assertEquals(Color.BLUE, file.getPixel(10, 55));
        assertEquals(Color.BLACK, file.getPixel(300, 75));
        // Transparent in the bitmap, white in the file, because the background is drawn under the
        // drawing.
        assertEquals(Color.WHITE, file.getPixel(300, 120));
    }
}
