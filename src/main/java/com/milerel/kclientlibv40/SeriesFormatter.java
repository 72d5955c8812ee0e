package com.milerel.kclientlibv40;

/**
 * Bar formatter whose renderer is a SeriesFormatterLookup, so each bar takes its own colour.
 */
class SeriesFormatter extends com.androidplot.xy.BarFormatter {

    SeriesEntry[] series;

    public SeriesFormatter(int fillColor, int borderColor, SeriesEntry[] series) {
        super(fillColor, borderColor);
        this.series = series;
    }

    @Override
    public Class<? extends com.androidplot.ui.SeriesRenderer> getRendererClass() {
        // This class must match the type that getRendererInstance returns, which carries the
        // series so each bar gets its own colour.
        return SeriesFormatterLookup.class;
    }

    @Override
    public com.androidplot.ui.SeriesRenderer getRendererInstance(com.androidplot.xy.XYPlot plot) {
        return new SeriesFormatterLookup(plot, series);
    }
}
