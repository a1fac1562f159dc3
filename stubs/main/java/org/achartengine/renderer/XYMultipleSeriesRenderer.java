/*
 * Keeps every setting in a private field with no getter and draws nothing, unlike achartengine's
 * renderer, which returns them through getters such as getChartTitle and draws with them.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the achartengine charting library (no registry serves it): the settings of a line or bar chart.
public class XYMultipleSeriesRenderer extends DefaultRenderer {

    private float labelsTextSize;
    private float legendTextSize;
    private float pointSize;
    private boolean fitLegend;
    private float xLabelsPadding;
    private float yLabelsPadding;
    private int xLabels;
    private int yLabels;
    private boolean showGrid;
    private Paint.Align xLabelsAlign;
    private Paint.Align yLabelsAlign;
    private boolean panXEnabled;
    private boolean panYEnabled;
    private boolean zoomXEnabled;
    private boolean zoomYEnabled;
    private double barSpacing;
    private double[] panLimits;
    private String chartTitle;
    private String xTitle;
    private String yTitle;
    private boolean applyBackgroundColor;
    private float barWidth;
    private int backgroundColor;
    private int marginsColor;
    private double yAxisMin;
    private double yAxisMax;
    private double xAxisMin;
    private double xAxisMax;
    private int axesColor;
    private int labelsColor;
    private int xLabelsColor;
    private final Map<Integer, Integer> yLabelsColors = new HashMap<Integer, Integer>();
    private final Map<Double, String> xTextLabels = new HashMap<Double, String>();

    public void setLabelsTextSize(float size) {
        this.labelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        this.legendTextSize = size;
    }

    public void setPointSize(float size) {
        this.pointSize = size;
    }

    public void setFitLegend(boolean fit) {
        this.fitLegend = fit;
    }

    public void setXLabelsPadding(float padding) {
        this.xLabelsPadding = padding;
    }

    public void setYLabelsPadding(float padding) {
        this.yLabelsPadding = padding;
    }

    public void setXLabels(int labels) {
        this.xLabels = labels;
    }

    public void setYLabels(int labels) {
        this.yLabels = labels;
    }

    public void setShowGrid(boolean show) {
        this.showGrid = show;
    }

    public void setXLabelsAlign(Paint.Align align) {
        this.xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        this.yLabelsAlign = align;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        this.panXEnabled = enabledX;
        this.panYEnabled = enabledY;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        this.zoomXEnabled = enabledX;
        this.zoomYEnabled = enabledY;
    }

    public void setBarSpacing(double spacing) {
        this.barSpacing = spacing;
    }

    public void setPanLimits(double[] limits) {
        this.panLimits = limits;
    }

    public void setChartTitle(String title) {
        this.chartTitle = title;
    }

    public void setXTitle(String title) {
        this.xTitle = title;
    }

    public void setYTitle(String title) {
        this.yTitle = title;
    }

    public void setApplyBackgroundColor(boolean apply) {
        this.applyBackgroundColor = apply;
    }

    public void setBarWidth(float width) {
        this.barWidth = width;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setMarginsColor(int color) {
        this.marginsColor = color;
    }

    public void setYAxisMin(double min) {
        this.yAxisMin = min;
    }

    public void setYAxisMax(double max) {
        this.yAxisMax = max;
    }

    public void setXAxisMin(double min) {
        this.xAxisMin = min;
    }

    public void setXAxisMax(double max) {
        this.xAxisMax = max;
    }

    public void setAxesColor(int color) {
        this.axesColor = color;
    }

    public void setLabelsColor(int color) {
        this.labelsColor = color;
    }

    public void setXLabelsColor(int color) {
        this.xLabelsColor = color;
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColors.put(scale, color);
    }

    public synchronized void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }
}
