/*
 * Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only what
 * SleepChartFragment calls. A View that draws its BarChart and pans (drag), zooms (pinch and the
 * zoom buttons) along X, within the renderer's pan limits and X zoom-in limit. repaint() may be
 * called from any thread.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {

    private final BarChart chart;
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float downX;
    private float downY;
    private boolean moved;

    public GraphicalView(Context context, BarChart chart) {
        super(context);
        this.chart = chart;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (detector.getPreviousSpanX() > 0 && detector.getCurrentSpanX() > 0) {
                    zoom(detector.getPreviousSpanX() / detector.getCurrentSpanX(), detector.getFocusX());
                }
                return true;
            }
        });
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        if (renderer.isZoomEnabledX()) {
            scaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = event.getX();
                downY = event.getY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && renderer.isPanEnabledX()) {
                    float dx = event.getX() - lastX;
                    if (Math.abs(event.getX() - downX) > 8) {
                        moved = true;
                    }
                    RectF plot = chart.getPlot();
                    double[] range = currentRange();
                    if (range != null && plot.width() > 0) {
                        double shift = -dx / plot.width() * (range[1] - range[0]);
                        setX(range[0] + shift, range[1] + shift);
                    }
                } else {
                    moved = true;
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    RectF[] buttons = chart.getZoomButtons();
                    float rate = renderer.getZoomRate();
                    float center = chart.getPlot().centerX();
                    if (buttons.length == 3 && buttons[0].contains(downX, downY)) {
                        zoom(1 / rate, center);
                    } else if (buttons.length == 3 && buttons[1].contains(downX, downY)) {
                        zoom(rate, center);
                    } else if (buttons.length == 3 && buttons[2].contains(downX, downY)) {
                        double[] initial = renderer.getInitialRange();
                        if (initial != null) {
                            renderer.setRange(initial);
                            invalidate();
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /** Multiplies the visible X span by factor, keeping the value under focusX in place. */
    private void zoom(double factor, float focusX) {
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        RectF plot = chart.getPlot();
        double[] range = currentRange();
        if (range == null || plot.width() <= 0 || !renderer.isZoomEnabledX()) {
            return;
        }
        double span = range[1] - range[0];
        double newSpan = Math.max(span * factor, renderer.getZoomInLimitX());
        double[] limits = renderer.getPanLimits();
        if (limits != null && limits[1] > limits[0]) {
            newSpan = Math.min(newSpan, limits[1] - limits[0]);
        }
        double share = Math.min(1, Math.max(0, (focusX - plot.left) / plot.width()));
        double focus = range[0] + span * share;
        setX(focus - newSpan * share, focus - newSpan * share + newSpan);
    }

    /** Sets the visible X range, moved back inside the pan limits, and redraws. */
    private void setX(double min, double max) {
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        double[] limits = renderer.getPanLimits();
        if (limits != null && limits[1] > limits[0]) {
            double span = max - min;
            if (min < limits[0]) {
                min = limits[0];
                max = min + span;
            }
            if (max > limits[1]) {
                max = limits[1];
                min = Math.max(limits[0], max - span);
            }
        }
        renderer.setXAxisMin(min);
        renderer.setXAxisMax(max);
        invalidate();
    }

    private double[] currentRange() {
        double[] range = chart.getRenderer().getRange();
        if (Double.isNaN(range[1] - range[0]) || Double.isInfinite(range[1] - range[0])) {
            range = chart.getDrawnRange();
        }
        return range;
    }
}
