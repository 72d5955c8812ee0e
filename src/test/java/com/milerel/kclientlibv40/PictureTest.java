package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-hdpi")
public class PictureTest {

    @Test
    public void thePictureShowsItsImageFileFittedIntoItsBox() throws Exception {
        File data = ExampleProject.install(new File("example").getAbsoluteFile(), RuntimeEnvironment.getApplication());
        // the image the example names ('picture.png', a bare name: the project's resource folder
        // <data>/Example.KIU, where example/Example.KIU is copied): 40 x 20
        File file = new File(new File(data, "Example.KIU"), "picture.png");

        CMyFormDlg form = ExampleProject.openForm(ExampleProject.startLauncher(), 2);

        PictureControl picture = form.controls.type11Controls[0];
        assertEquals(file.getPath(), picture.imagePath);
        // at 20,290,210,200 design units, scaled by the density (1.5)
        View box = picture.getView();
        assertEquals(30, box.getLeft());
        assertEquals(435, box.getTop());
        assertEquals(315, box.getWidth());
        assertEquals(300, box.getHeight());

        // the image view shows a bitmap of the box's size ...
        StateListDrawable states = (StateListDrawable) picture.imageView.getBackground();
        assertEquals(1, states.getStateCount());
        Bitmap shown = ((BitmapDrawable) states.getStateDrawable(0)).getBitmap();
        assertEquals(315, shown.getWidth());
        assertEquals(300, shown.getHeight());
        // ... and PGDSTP 3 fits the image into it keeping its shape: 40 x 20 scaled by
        // min(315/40, 300/20) = 7.875 is 315 x 157.5, centred (top (300 - 157.5) / 2); the bands
        // above and below keep the PGDBCR colour (white)
        String drawn = shadowOf(shown).getDescription();
        assertTrue(drawn, drawn.startsWith("Bitmap (315, 300) erased with 0xffffffff\n"));
        assertTrue(drawn, drawn.endsWith("Bitmap for file:" + file.getPath()
                + " at (0.0,71.25) with height=157.5 and width=315.0"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMissingPressedImageLeavesTheNormalImageShown() throws Exception {
        ExampleProject.install(new File("example").getAbsoluteFile(), RuntimeEnvironment.getApplication());
        CMyFormDlg form = ExampleProject.openForm(ExampleProject.startLauncher(), 2);
        PictureControl picture = form.controls.type11Controls[0];
        // PGDBDE 3 shows PGDIM2 while pressed; here it names no file there is. Drawn fitted (3),
        // centred (4) or from the corner (2 is stretched, any other value), the picture still
        // shows its own image and gets no pressed one
        picture.layoutMode = 3;
        for (int type : new int[] {3, 4, 1}) {
            picture.setImageType(type);
            picture.imageView.setBackground(null);
            picture.setAltImageFile("missing.png");
            StateListDrawable states = (StateListDrawable) picture.imageView.getBackground();
            assertEquals("type " + type, 1, states.getStateCount());
            assertEquals(0, states.getStateSet(0).length);
            assertEquals(315, ((BitmapDrawable) states.getStateDrawable(0)).getBitmap().getWidth());
        }
    }
}
