package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;

// Stand-in for the achartengine charting library (no registry serves it): a plain view holding the chart's data
// (the pie series, or the line/bar dataset) and its renderer; it draws nothing.
public class GraphicalView extends View {

    private final CategorySeries series;
    private final XYMultipleSeriesDataset dataset;
    private final DefaultRenderer renderer;

    GraphicalView(Context context, CategorySeries series, XYMultipleSeriesDataset dataset, DefaultRenderer renderer) {
        super(context);
        this.series = series;
        this.dataset = dataset;
        this.renderer = renderer;
    }

    // The pie chart's series, or null for a line or bar chart.
    public CategorySeries getSeries() {
        return series;
    }

    // The line or bar chart's dataset, or null for a pie chart.
    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public DefaultRenderer getRenderer() {
        return renderer;
    }
}
