package com.milerel.kclientlibv40;

/**
 * A chart series paired with one int per point; SeriesFormatterLookup reads values as bar colours.
 */
class SeriesEntry {

    com.androidplot.xy.XYSeries key;
    /**
     * One value per point of key, in the same order.
     */
    int[] values;

    SeriesEntry(com.androidplot.xy.XYSeries key, int[] values) {
        this.key = key;
        this.values = values;
    }
}
