/*
 * Opens the example project's first form and checks that its pie chart, loaded by the form's open
 * event on a worker thread, shows one slice per Sales row with the right titles, amounts and chart
 * title.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ChartTest {

    @Test
    public void theChartOnTheFirstFormShowsTheRowsOfTheSalesTable() throws Exception {
        CMyFormDlg form = ExampleProject.openForm(ExampleProject.launch());
        // example/chart.sql: control 12, a pie chart of Sales(month, amount)
        ChartFormField chart = form.controls.type12Controls[0];
        // The cast throws ClassCastException if control 12's view is not a PieChart.
        PieChart plot = (PieChart) chart.getView();
        // the form's open event (X13) runs step 138 on a worker thread, which loads the chart
        ExampleProject.serveUntil(() -> plot.getSeriesSet().size() > 0, 5);
        assertEquals(12, chart.type);
        // Three rows, matching the three slices compared below.
        assertEquals(3, chart.getCount());
        List<String> titles = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        // Both lists keep the series set's order, so each title pairs with the value at its
        // position: Jan 120, Feb 80, Mar 150.
        for (Segment slice : plot.getSeriesSet()) {
            titles.add(slice.getTitle());
            values.add(slice.getValue().doubleValue());
        }
        assertEquals(List.of("Jan", "Feb", "Mar"), titles);
        assertEquals(List.of(120.0, 80.0, 150.0), values);
        assertEquals("Sales", plot.getTitle());
    }
}
