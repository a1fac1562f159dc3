package org.achartengine.chart;

// Stand-in for the achartengine charting library (no registry serves it): the point styles of line charts.
public enum PointStyle {
    CIRCLE, DIAMOND, TRIANGLE, SQUARE
}
