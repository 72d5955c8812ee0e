package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-hdpi")
public class LooperTest {

    /** The text a row's label (by control id) shows on screen. */
    private static String shown(PageControlSet row, int id) {
        TextFieldControl label = (TextFieldControl) row.findControl(id);
        assertNotNull(label.textView);
        return label.textView.getText().toString();
    }

    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void theOpenEventRepeatsTheRowOfLabelsForEachTableRowAndSelectingARowMarksIt() throws Exception {
        Intent second = ExampleProject.launch();
        second.putExtra("PAGIDJ", 2);
        CMyFormDlg form = Robolectric.buildActivity(CMyFormDlg.class, second).setup().get();

        // the open event (X13, step 138) runs the looper's query; its rows are filled on a loader
        // thread and handed to the grid on the main looper
        GridTableControl looper = form.controls.containers[0];
        ExampleProject.serveUntil(() -> looper.gridView != null && looper.gridView.getAdapter() != null
                && looper.gridView.getAdapter().getItemCount() >= 3 && looper.gridView.getChildCount() >= 3, 5);
        assertEquals(3, looper.countRows());
        assertEquals(3, looper.gridView.getAdapter().getItemCount());
        assertEquals(3, looper.gridView.getChildCount());
        // the grid sits where MFPGD puts it (design units x 1.5 at hdpi), its rows stacked one
        // cell (PGDCHP 70) high
        View grid = looper.gridView;
        assertEquals(30, grid.getLeft());
        assertEquals(750, grid.getTop());
        assertEquals(660, grid.getWidth());
        assertEquals(420, grid.getHeight());
        String[][] expected = {{"Lisbon", "Portugal"}, {"Oslo", "Norway"}, {"Quito", "Ecuador"}};
        for (int r = 0; r < 3; r++) {
            PageControlSet row = looper.getRow(r);
            // each row's labels are shown in the grid cell of that row
            assertSame(looper.gridView.getChildAt(r), row.layout);
            assertEquals(expected[r][0], shown(row, 131));
            assertEquals(expected[r][1], shown(row, 132));
            assertEquals(105 * r, row.layout.getTop());
            assertEquals(105, row.layout.getHeight());
            assertEquals(405, ((TextFieldControl) row.findControl(132)).textView.getLeft());
        }
        assertEquals(null, looper.getCurrentRow());

        // selecting a row makes it the current row (the one CTRL(131) reads) and, with PGDSLT 3,
        // paints it in the focus colour; selecting another restores the background
        looper.selectRow(1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(looper.getRow(1), looper.getCurrentRow());
        assertEquals("Oslo", form.controls.findControl(131).getText2());
        assertEquals(looper.focusColor, background(looper.getRow(1).layout));
        looper.selectRow(2, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Quito", form.controls.findControl(131).getText2());
        assertEquals(looper.backColor2, background(looper.getRow(1).layout));
        assertEquals(looper.focusColor, background(looper.getRow(2).layout));
    }
    /**
     * The insert-row step (215) on a looper that already shows rows: the grid shows the new row in
     * its place, with the values the step gives, and the rows after it move down.
     */
    @Test
    public void theInsertRowStepShowsTheNewRowInTheGrid() throws Exception {
        CMyFormDlg form = ExampleProject.openForm(2);
        GridTableControl looper = form.controls.containers[0];
        ExampleProject.serveUntil(() -> looper.gridView != null && looper.gridView.getChildCount() >= 3, 5);
        assertEquals(3, looper.gridView.getChildCount());

        String s = "\u0002", row = "\u0004", cell = "\u0005";
        ExampleProject.runSteps(form, new int[] { 215 },
                "CTRL(13)" + s + "2" + s + "COL_IND(1)" + cell + "'Rome'" + row + "COL_IND(2)" + cell + "'Italy'");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, looper.countRows());
        assertEquals(4, looper.gridView.getAdapter().getItemCount());
        assertEquals(4, looper.gridView.getChildCount());
        String[] cities = {"Lisbon", "Rome", "Oslo", "Quito"};
        for (int r = 0; r < 4; r++) {
            assertSame(looper.gridView.getChildAt(r), looper.getRow(r).layout);
            assertEquals(cities[r], shown(looper.getRow(r), 131));
        }
        assertEquals("Italy", shown(looper.getRow(1), 132));
    }
    /**
     * A looper whose query cannot be built (no MFPTD columns): a row inserted by step 215, a
     * refresh (138) that fails, then another insert: the grid holds just the new row.
     */
    @Test
    public void aRowIsInsertedAfterARefreshWhoseQueryFails() throws Exception {
        Intent started = ExampleProject.launch();
        new DbQuery(CDadosCarregados.mainDatabase).execute("Delete From MFPTD Where PTDIDC = 13");
        CMyFormDlg form = ExampleProject.openForm(started, 2);
        GridTableControl looper = form.controls.containers[0];
        ExampleProject.serveUntil(() -> looper.refreshed, 5);

        String s = "\u0002";
        ExampleProject.runSteps(form, new int[] { 215 }, "CTRL(13)" + s + "0" + s + "");
        assertEquals(1, looper.countRows());
        BatchRunner refresh = ExampleProject.runSteps(form, new int[] { 138 }, "");
        assertTrue(refresh.errorInfo.name, refresh.errorInfo.name.contains("No table to use was found!"));
        assertEquals(0, looper.countRows());
        ExampleProject.runSteps(form, new int[] { 215 }, "CTRL(13)" + s + "0" + s + "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, looper.countRows());
        assertEquals(1, looper.gridView.getChildCount());
        assertSame(looper.gridView.getChildAt(0), looper.getRow(0).layout);
    }
}
