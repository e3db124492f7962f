/*
 * Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only what
 * SleepChartFragment calls. The series of one chart, paired by index with the renderer's series
 * renderers.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

    private final List<TimeSeries> series = new ArrayList<TimeSeries>();

    public synchronized void addSeries(TimeSeries s) {
        series.add(s);
    }

    public synchronized List<TimeSeries> getSeries() {
        return new ArrayList<TimeSeries>(series);
    }
}
