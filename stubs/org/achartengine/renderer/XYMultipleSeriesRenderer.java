/*
 * Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only what
 * SleepChartFragment calls. Look of the chart and its visible, initial and pan-limit ranges;
 * the ranges are set from a background thread and read on the UI thread, hence the lock.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();

    private volatile boolean applyBackgroundColor;
    private volatile int backgroundColor = Color.BLACK;
    private volatile int marginsColor = Color.BLACK;
    private volatile boolean fitLegend;
    private volatile boolean antialiasing = true;
    private volatile float legendTextSize = 12;
    private volatile float labelsTextSize = 10;
    private volatile boolean zoomButtonsVisible;
    private volatile boolean clickEnabled = true;
    private volatile int selectableBuffer = 15;
    private volatile NumberFormat xLabelFormat;
    private volatile Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private volatile Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private volatile boolean showGrid;
    private volatile int xLabelsColor = Color.LTGRAY;
    private volatile double barSpacing;
    private volatile float barWidth;
    private volatile boolean panEnabledX = true;
    private volatile boolean panEnabledY = true;
    private volatile boolean zoomEnabledX = true;
    private volatile boolean zoomEnabledY = true;
    private volatile float zoomRate = 1.5f;
    private volatile int[] margins = {20, 30, 10, 20};

    /** {xMin, xMax, yMin, yMax}; a bound that is not finite is taken from the data. */
    private final double[] range = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    private double[] initialRange;
    private double[] panLimits;
    private double zoomInLimitX;
    private double zoomInLimitY;

    public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public synchronized List<XYSeriesRenderer> getSeriesRenderers() {
        return new ArrayList<XYSeriesRenderer>(renderers);
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setFitLegend(boolean fit) {
        fitLegend = fit;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public boolean isZoomButtonsVisible() {
        return zoomButtonsVisible;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void setSelectableBuffer(int buffer) {
        selectableBuffer = buffer;
    }

    /** The chart has no text labels on X, only the formatted values. */
    public void clearXTextLabels() {
    }

    public void setXLabelFormat(NumberFormat format) {
        xLabelFormat = format;
    }

    public NumberFormat getXLabelFormat() {
        return xLabelFormat;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    /** Gap between bars as a share of the bar width. */
    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    /** Bar width in px; 0 = derived from the spacing of the points. */
    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setPanEnabled(boolean x, boolean y) {
        panEnabledX = x;
        panEnabledY = y;
    }

    public boolean isPanEnabledX() {
        return panEnabledX;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomEnabledX = x;
        zoomEnabledY = y;
    }

    public boolean isZoomEnabledX() {
        return zoomEnabledX;
    }

    public void setZoomRate(float rate) {
        zoomRate = rate;
    }

    public float getZoomRate() {
        return zoomRate;
    }

    /** {top, left, bottom, right} in px. */
    public void setMargins(int[] margins) {
        this.margins = margins.clone();
    }

    public int[] getMargins() {
        return margins.clone();
    }

    public synchronized void setXAxisMin(double min) {
        range[0] = min;
    }

    public synchronized void setXAxisMax(double max) {
        range[1] = max;
    }

    public synchronized double getXAxisMin() {
        return range[0];
    }

    public synchronized double getXAxisMax() {
        return range[1];
    }

    /** {xMin, xMax, yMin, yMax} */
    public synchronized void setRange(double[] range) {
        System.arraycopy(range, 0, this.range, 0, 4);
    }

    public synchronized double[] getRange() {
        return range.clone();
    }

    public synchronized void setInitialRange(double[] range) {
        initialRange = range.clone();
    }

    public synchronized double[] getInitialRange() {
        return initialRange == null ? null : initialRange.clone();
    }

    public synchronized void setPanLimits(double[] limits) {
        panLimits = limits.clone();
    }

    public synchronized double[] getPanLimits() {
        return panLimits == null ? null : panLimits.clone();
    }

    public synchronized void setZoomInLimitX(double limit) {
        zoomInLimitX = limit;
    }

    public synchronized double getZoomInLimitX() {
        return zoomInLimitX;
    }

    public synchronized void setZoomInLimitY(double limit) {
        zoomInLimitY = limit;
    }
}
