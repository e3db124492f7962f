/*
 * Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only what
 * SleepChartFragment calls. Draws the bar series of a dataset on a Canvas: background, grid,
 * Y values, X values through the renderer's label format, bars, legend and the zoom buttons.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class BarChart {

    public enum Type {
        DEFAULT, STACKED
    }

    private static final int X_LABELS = 5;
    private static final int Y_LABELS = 5;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Type type;
    private final Paint paint = new Paint();
    /** Plot area and zoom buttons (in, out, fit) of the last drawing, for the touch handling. */
    private volatile RectF plot = new RectF();
    private volatile RectF[] zoomButtons = new RectF[0];
    /** Visible {xMin, xMax, yMin, yMax} of the last drawing. */
    private volatile double[] drawnRange;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    public RectF getPlot() {
        return plot;
    }

    public RectF[] getZoomButtons() {
        return zoomButtons;
    }

    public double[] getDrawnRange() {
        return drawnRange;
    }

    public void draw(Canvas canvas, int width, int height) {
        List<TimeSeries> series = dataset.getSeries();
        List<XYSeriesRenderer> renderers = renderer.getSeriesRenderers();
        int count = Math.min(series.size(), renderers.size());
        // Points are copied once, so a refill on another thread cannot change them mid-drawing.
        @SuppressWarnings("unchecked")
        List<double[]>[] points = new List[count];
        for (int i = 0; i < count; i++) {
            points[i] = series.get(i).getPoints();
        }
        double[] range = visibleRange(points);
        drawnRange = range;

        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(0, 0, width, height, paint);
        }
        int[] margins = renderer.getMargins();
        float labels = renderer.getLabelsTextSize();
        float legendSize = renderer.getLegendTextSize();
        paint.setTextSize(labels);
        float yLabelWidth = paint.measureText("00");
        RectF area = new RectF(margins[1] + yLabelWidth + labels / 2, margins[0] + labels / 2,
                width - margins[3], height - margins[2] - labels * 1.5f - legendSize * 1.8f);
        plot = area;
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(area, paint);
        }
        double spanX = range[1] - range[0];
        double spanY = range[3] - range[2];

        // Grid and Y values.
        paint.setTextSize(labels);
        paint.setTextAlign(renderer.getYLabelsAlign());
        // One label per unit for small whole spans (0..11 on the sleep chart).
        int yLabels = spanY == Math.rint(spanY) && spanY <= 12 ? (int) spanY : Y_LABELS;
        for (int i = 0; i <= yLabels; i++) {
            double value = range[2] + spanY * i / yLabels;
            float y = (float) (area.bottom - (value - range[2]) / spanY * area.height());
            if (renderer.isShowGrid()) {
                paint.setColor(0x40808080);
                canvas.drawLine(area.left, y, area.right, y, paint);
            }
            paint.setColor(renderer.getXLabelsColor());
            String text = String.valueOf(Math.round(value));
            canvas.drawText(text, labelX(margins[1], area.left - labels / 2, paint), y + labels / 3, paint);
        }
        // Grid and X values through the renderer's format (clock time for the sleep chart).
        paint.setTextAlign(renderer.getXLabelsAlign());
        for (int i = 0; i <= X_LABELS; i++) {
            double value = range[0] + spanX * i / X_LABELS;
            float x = area.left + area.width() * i / X_LABELS;
            if (renderer.isShowGrid()) {
                paint.setColor(0x40808080);
                canvas.drawLine(x, area.top, x, area.bottom, paint);
            }
            paint.setColor(renderer.getXLabelsColor());
            String text = renderer.getXLabelFormat() == null ? String.valueOf(value)
                    : renderer.getXLabelFormat().format(value);
            if (i == X_LABELS && paint.getTextAlign() == Paint.Align.LEFT) {
                x -= paint.measureText(text);
            }
            canvas.drawText(text, x, area.bottom + labels * 1.2f, paint);
        }
        paint.setColor(renderer.getXLabelsColor());
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);

        // Bars: side by side around their X value for DEFAULT, on top of each other for STACKED.
        float barWidth = renderer.getBarWidth() > 0 ? renderer.getBarWidth() : Math.max(1, area.width() / 100);
        float step = (float) (barWidth * (1 + renderer.getBarSpacing()) / Math.max(1, count));
        canvas.save();
        canvas.clipRect(area);
        for (int i = 0; i < count; i++) {
            XYSeriesRenderer seriesRenderer = renderers.get(i);
            float width1 = seriesRenderer.getBarWidth() > 0 ? seriesRenderer.getBarWidth() : barWidth;
            float offset = type == Type.STACKED ? 0 : (i - (count - 1) / 2f) * step;
            paint.setColor(seriesRenderer.getColor());
            paint.setStyle(Paint.Style.FILL);
            for (double[] point : points[i]) {
                if (point[0] < range[0] || point[0] > range[1]) {
                    continue;
                }
                float x = (float) (area.left + (point[0] - range[0]) / spanX * area.width()) + offset;
                float top = (float) (area.bottom - (Math.min(point[1], range[3]) - range[2]) / spanY * area.height());
                canvas.drawRect(x - width1 / 2, top, x + width1 / 2, area.bottom, paint);
            }
        }
        canvas.restore();

        // Legend: one colour square and title per series that shows its legend item.
        paint.setTextSize(legendSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = area.left;
        float y = height - margins[2] - legendSize * 0.4f;
        for (int i = 0; i < count; i++) {
            XYSeriesRenderer seriesRenderer = renderers.get(i);
            if (!seriesRenderer.isShowLegendItem()) {
                continue;
            }
            paint.setColor(seriesRenderer.getColor());
            canvas.drawRect(x, y - legendSize * 0.8f, x + legendSize * 0.8f, y, paint);
            x += legendSize;
            paint.setColor(renderer.getXLabelsColor());
            String title = series.get(i).getTitle();
            canvas.drawText(title, x, y, paint);
            x += paint.measureText(title) + legendSize;
        }

        // Zoom buttons in the plot's top right corner: in, out, fit.
        if (renderer.isZoomButtonsVisible()) {
            float size = Math.max(labels * 2, 24);
            String[] texts = {"+", "-", "[ ]"};
            RectF[] buttons = new RectF[texts.length];
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(labels);
            for (int i = 0; i < texts.length; i++) {
                float right = area.right - i * (size + 4) - 4;
                buttons[texts.length - 1 - i] = new RectF(right - size, area.top + 4, right, area.top + 4 + size);
            }
            for (int i = 0; i < texts.length; i++) {
                paint.setColor(0x80c0c0c0);
                canvas.drawRect(buttons[i], paint);
                paint.setColor(0xff404040);
                canvas.drawText(texts[i], buttons[i].centerX(), buttons[i].centerY() + labels / 3, paint);
            }
            zoomButtons = buttons;
        } else {
            zoomButtons = new RectF[0];
        }
    }

    private static float labelX(float leftEdge, float rightEdge, Paint paint) {
        switch (paint.getTextAlign()) {
            case LEFT:
                return leftEdge;
            case RIGHT:
                return rightEdge;
            default:
                return (leftEdge + rightEdge) / 2;
        }
    }

    /** The renderer's range, with any bound that is not finite taken from the data. */
    private double[] visibleRange(List<double[]>[] points) {
        double[] range = renderer.getRange();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = 0;
        for (List<double[]> list : points) {
            for (double[] point : list) {
                minX = Math.min(minX, point[0]);
                maxX = Math.max(maxX, point[0]);
                maxY = Math.max(maxY, point[1]);
            }
        }
        if (minX > maxX) {
            long now = System.currentTimeMillis();
            minX = now - 3600000;
            maxX = now;
        }
        double[] data = {minX, maxX, 0, maxY};
        for (int i = 0; i < 4; i++) {
            if (Double.isNaN(range[i]) || Double.isInfinite(range[i])) {
                range[i] = data[i];
            }
        }
        if (range[1] <= range[0]) {
            range[1] = range[0] + 1;
        }
        if (range[3] <= range[2]) {
            range[3] = range[2] + 1;
        }
        return range;
    }
}
