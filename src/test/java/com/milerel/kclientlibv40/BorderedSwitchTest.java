package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing fill real pixels, which the assertions read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class) // the switch needs no project started
public class BorderedSwitchTest {

    private static Bitmap draw(BorderedSwitch sw) {
        sw.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        sw.layout(0, 0, 200, 60);
        Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        sw.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsTheProjectThumbAndItsBorderOnlyWhenAsked() {
        BorderedSwitch sw = new BorderedSwitch(RuntimeEnvironment.getApplication());
        sw.borderPaint.setColor(Color.RED);

        Bitmap plain = draw(sw);
        // Without the border the corner pixel stays untouched, transparent 0.
        assertEquals(0, plain.getPixel(0, 0));
        // the thumb is the project's switch_thumb drawable, drawn on the right-hand side of the track
        int thumbs = 0;
        for (int x = 0; x < 200; x++) {
            // Row 30 is the vertical middle of the 60-pixel switch; only exact opaque pixels
            // count.
            if (plain.getPixel(x, 30) == 0xFF1565C0) thumbs++;
        }
        assertEquals(true, thumbs > 0);

        sw.showBorder = true;
        Bitmap bordered = draw(sw);
        // the hairline may be drawn with partial cover: its colour counts, not its alpha
        assertEquals(Color.RED, bordered.getPixel(0, 0) | 0xFF000000);
        // The top edge's midpoint shows the border runs along the edge, not only at the corner.
        assertEquals(Color.RED, bordered.getPixel(100, 0) | 0xFF000000);
    }
}
