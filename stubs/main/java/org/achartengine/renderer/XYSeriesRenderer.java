/*
 * Stores the settings in private fields with no getters, so nothing reads them back, unlike
 * achartengine, which draws each series with them.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.text.NumberFormat;

import org.achartengine.chart.PointStyle;

// Stand-in for the achartengine charting library (no registry serves it): how one line or bar series is drawn.
public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private boolean displayBoundingPoints;
    private boolean displayChartValues;
    private Paint.Align chartValuesTextAlign;
    private NumberFormat chartValuesFormat;
    private float chartValuesTextSize;
    private PointStyle pointStyle;
    private boolean fillPoints;
    private float lineWidth;

    public void setDisplayBoundingPoints(boolean display) {
        this.displayBoundingPoints = display;
    }

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public void setChartValuesTextAlign(Paint.Align align) {
        this.chartValuesTextAlign = align;
    }

    public void setChartValuesFormat(NumberFormat format) {
        this.chartValuesFormat = format;
    }

    public void setChartValuesTextSize(float size) {
        this.chartValuesTextSize = size;
    }

    public void setPointStyle(PointStyle style) {
        this.pointStyle = style;
    }

    public void setFillPoints(boolean fill) {
        this.fillPoints = fill;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }
}
