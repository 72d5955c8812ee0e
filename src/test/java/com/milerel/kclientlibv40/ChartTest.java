package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.sysdevmobile.MSSTabletV50.KClientDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ChartTest {

    @Test
    public void theChartOnTheFirstFormShowsTheRowsOfTheSalesTable() throws Exception {
        ExampleProject.install(new File("example").getAbsoluteFile(), RuntimeEnvironment.getApplication());
        KClientDlg launcher = Robolectric.buildActivity(KClientDlg.class).setup().get();
        Intent first = shadowOf(launcher).getNextStartedActivity();
        CMyFormDlg form = Robolectric.buildActivity(CMyFormDlg.class, first).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // example/chart.sql: control 12, a pie chart of Sales(month, amount)
        ChartFormField chart = form.controls.type12Controls[0];
        PieChart plot = (PieChart) chart.getView();
        // the form's open event (X13) runs step 138 on a worker thread, which loads the chart
        for (int i = 0; i < 100 && plot.getSeriesSet().size() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(12, chart.type);
        assertEquals(3, chart.getCount());
        List<String> titles = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (Segment slice : plot.getSeriesSet()) {
            titles.add(slice.getTitle());
            values.add(slice.getValue().doubleValue());
        }
        assertEquals(List.of("Jan", "Feb", "Mar"), titles);
        assertEquals(List.of(120.0, 80.0, 150.0), values);
        assertEquals("Sales", plot.getTitle());
    }
}
