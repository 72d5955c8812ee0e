package com.milerel.kclientlibv40;

import android.graphics.Color;

class SeriesFormatterLookup extends com.androidplot.xy.c_2<SeriesFormatter> {

    SeriesEntry[] series = null;

    public SeriesFormatterLookup(com.androidplot.xy.r_2 plot, SeriesEntry[] series) {
        super(plot);
        this.series = series;
    }

    @Override
    public SeriesFormatter k(int index, com.androidplot.xy.t_2 key) {
        try {
            for (int n = 0; n < series.length; n++)
                if (series[n].key== key)
                    return new SeriesFormatter(series[n].values[index], series[n].values[index], series);

            return new SeriesFormatter(Color.BLUE, Color.BLUE, null);
        } catch (Exception e) {
            return new SeriesFormatter(Color.BLUE, Color.BLUE, null);
        }

    }
}
