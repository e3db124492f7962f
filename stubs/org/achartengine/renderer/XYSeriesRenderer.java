/*
 * Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only what
 * SleepChartFragment calls. Colour, bar width and legend visibility of one series.
 */
package org.achartengine.renderer;

public class XYSeriesRenderer {

    private volatile int color = 0xff0000ff;
    private volatile float lineWidth = 1;
    private volatile boolean showLegendItem = true;
    private volatile float barWidth;
    private volatile float chartValuesSpacing;
    private volatile float pointStrokeWidth;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setShowLegendItem(boolean showLegendItem) {
        this.showLegendItem = showLegendItem;
    }

    public boolean isShowLegendItem() {
        return showLegendItem;
    }

    /** Width of this series' bars in px; 0 = the chart's bar width. */
    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setChartValuesSpacing(float spacing) {
        this.chartValuesSpacing = spacing;
    }

    public void setPointStrokeWidth(float width) {
        this.pointStrokeWidth = width;
    }
}
