package org.achartengine.chart;

// Stand-in for the achartengine charting library (no registry serves it): only the bar chart type the app names.
public class BarChart {

    public enum Type {
        DEFAULT
    }
}
