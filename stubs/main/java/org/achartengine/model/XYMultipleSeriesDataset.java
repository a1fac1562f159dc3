package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the achartengine charting library (no registry serves it): the series shown in one line or bar chart.
public class XYMultipleSeriesDataset {

    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries s) {
        series.add(s);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
