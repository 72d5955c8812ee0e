/*
 * Chooses the bar colours for each plotted series by finding its stored entry and building a
 * formatter from that entry's values, with plain blue as the fallback.
 */
package com.milerel.kclientlibv40;

import android.graphics.Color;

class SeriesFormatterLookup extends com.androidplot.xy.BarRenderer<SeriesFormatter> {

    SeriesEntry[] series = null;

    public SeriesFormatterLookup(com.androidplot.xy.XYPlot plot, SeriesEntry[] series) {
        super(plot);
        this.series = series;
    }

    @Override
    public SeriesFormatter getFormatter(int index, com.androidplot.xy.XYSeries key) {
        try {
            // Keys match by reference, not equals; a null array or index past values lands in the
            // catch and gives blue.
            for (int n = 0; n < series.length; n++)
                if (series[n].key== key)
                    return new SeriesFormatter(series[n].values[index], series[n].values[index], series);

            return new SeriesFormatter(Color.BLUE, Color.BLUE, null);
        } catch (Exception e) {
            return new SeriesFormatter(Color.BLUE, Color.BLUE, null);
        }

    }
}
