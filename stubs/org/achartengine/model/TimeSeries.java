/*
 * Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only what
 * SleepChartFragment calls. A series of (date, value) points; filled on a background thread
 * while GraphicalView draws a copy of it on the UI thread.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {

    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public TimeSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public synchronized void add(Date x, double y) {
        points.add(new double[] {x.getTime(), y});
    }

    public synchronized void clearSeriesValues() {
        points.clear();
    }

    /** Copy of the points as {x, y} pairs. */
    public synchronized List<double[]> getPoints() {
        return new ArrayList<double[]>(points);
    }
}
