package org.achartengine.renderer;

// Stand-in for the achartengine charting library (no registry serves it): how one series or pie slice is drawn.
public class SimpleSeriesRenderer {

    private int color;

    public void setColor(int color) {
        this.color = color;
    }
}
