package com.milerel.kclientlibv40;

/**
 * The per-bar colours of one bar-chart series, given by ChartFormField to SeriesFormatter.
 */
class SeriesColorSet extends SeriesEntry {

    public SeriesColorSet(com.androidplot.xy.XYSeries key, int[] colors) {
        // The colours are stored as values, one per bar.
        super(key, colors);
    }
}
