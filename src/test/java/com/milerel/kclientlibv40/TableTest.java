/*
 * Opens the form that the launch intent names, waits while its open event loads the table, checks
 * the three rows' cell texts, then clicks the second row and checks the selection and its
 * highlight colour.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-hdpi")
public class TableTest {

    /** The texts of a list row's cells, in column order. */
    private static List<String> cells(View row) {
        // Only TextView children count, so any other view in a row is skipped; the cast assumes
        // every row is a ViewGroup.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            View cell = ((ViewGroup) row).getChildAt(i);
            if (cell instanceof TextView) {
                texts.add(((TextView) cell).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void theOpenEventLoadsTheTableRowsAndAClickSelectsARow() throws Exception {
        CMyFormDlg form = Robolectric.buildActivity(CMyFormDlg.class, ExampleProject.launch()).setup().get();

        // the form's open event (X13) runs step 138 on a worker thread; the table fills its rows
        // on a loader thread and hands them to the list on the main looper
        ColumnControl table = form.controls.type9Controls[0];
        // Both counts are awaited because the adapter can hold the rows before the list has laid
        // them out as children; a timeout is not asserted here and shows up instead as a failed
        // count below.
        ExampleProject.serveUntil(() -> table.listView != null && table.listView.getAdapter() != null
                && table.listView.getAdapter().getCount() >= 3 && table.listView.getChildCount() >= 3, 5);
        RowListView list = table.listView;
        ListAdapter adapter = list.getAdapter();
        assertNotNull(adapter);
        assertEquals(3, adapter.getCount());
        assertEquals(3, list.getChildCount());
        assertEquals(Arrays.asList("Apple", "1.20"), cells(list.getChildAt(0)));
        assertEquals(Arrays.asList("Pear", "0.90"), cells(list.getChildAt(1)));
        assertEquals(Arrays.asList("Orange", "1.50"), cells(list.getChildAt(2)));
        // -1 means no row is selected yet.
        assertEquals(-1, table.getSelectedRow());

        // Position 1 is the second row, Pear; the item id passed is also 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Runs the work the click posted to the main looper before the selection is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, table.getSelectedRow());
        // the selected row is drawn in the highlight colours
        TextView pear = (TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        assertEquals("Pear", pear.getText().toString());
        assertEquals(table.lightColor, pear.getCurrentTextColor());
    }
}
