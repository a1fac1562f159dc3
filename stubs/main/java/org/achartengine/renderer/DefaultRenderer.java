/*
 * Stores each setting in a private field without a getter, so none can be read back, unlike
 * achartengine's DefaultRenderer, whose getters such as isShowLegend feed the drawing.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the achartengine charting library (no registry serves it): the settings of a chart and its series renderers.
public class DefaultRenderer {

    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private boolean showLegend = true;
    private boolean showLabels = true;
    private int[] margins;
    private boolean zoomButtonsVisible;
    private boolean panEnabled = true;
    private boolean zoomEnabled = true;
    private float startAngle;

    public synchronized void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public synchronized void removeSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.remove(renderer);
    }

    public synchronized int getSeriesRendererCount() {
        return renderers.size();
    }

    public synchronized SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setShowLegend(boolean show) {
        this.showLegend = show;
    }

    public void setShowLabels(boolean show) {
        this.showLabels = show;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setZoomButtonsVisible(boolean visible) {
        this.zoomButtonsVisible = visible;
    }

    public void setPanEnabled(boolean enabled) {
        this.panEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    public void setStartAngle(float angle) {
        this.startAngle = angle;
    }
}
