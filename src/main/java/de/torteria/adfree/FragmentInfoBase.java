/*
 * Base fragment that builds achartengine renderers and datasets for pie, bar and line charts.
 * mDataSource and mDateHelper are never assigned in this class. createLineChart reads both of
 * them, and onPause closes the data source when it is set. createIncomeExpenseBarChart turns two
 * totals into a two-bar chart. createLineChart queries per-category monthly sums for the twelve
 * months ending at mDateHelper's month, then passes them through buildRenderer/setRenderer,
 * setChartSettings and buildDataset/addXYSeries, and returns the renderer and dataset together in
 * a LineData. Both chart builders print the stack trace and return null on any exception.
 */
package de.torteria.adfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.util.TypedValue;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FragmentInfoBase extends Fragment {
	/**
	 * createLineChart cycles through these by series index.
	 */
	private static PointStyle[] STYLES = new PointStyle[] { PointStyle.CIRCLE, PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE };
	protected MyDataSource mDataSource;
	protected DateHelper mDateHelper;

	protected static int COLOR_INCOME = 0xFF4CAF50;
	protected static int COLOR_EXPENSE = 0xFFF44336;


	protected int mCurrentScrollY = 50000;
	/**
	 * Base size for setRenderer. With 40, label and legend text are 20, chart-value text is 13
	 * (integer division), and the margins are 40, 80, 40, 40.
	 */
	protected int mLegendFontSize = 40;

	public DateHelper getDateHelper() {
		return this.mDateHelper;
	}

	/**
	 * Resets a pie renderer and its series so they can be reused. Series renderers are removed
	 * from the last index down, so each removal leaves the indices still to visit unchanged.
	 */
	public void setupRenderer(DefaultRenderer mRenderer, CategorySeries mSeries) {
		mSeries.clear();
		for(int i=mRenderer.getSeriesRendererCount()-1;i>=0;--i) {
			mRenderer.removeSeriesRenderer(mRenderer.getSeriesRendererAt(i));
		}
		mRenderer.setShowLegend(false);
		mRenderer.setShowLabels(false);
		mRenderer.setMargins(new int[]{0, 0, 0, 0});
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setPanEnabled(false);
		mRenderer.setZoomEnabled(false);
		mRenderer.setStartAngle(270);
	}


	protected XYMultipleSeriesRenderer buildRenderer(Integer[] colors, PointStyle[] styles, boolean showbars) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		setRenderer(renderer, colors, styles, showbars);
		return renderer;
	}

	/**
	 * styles must have at least as many entries as colors, because one series renderer is created
	 * per color and each reads styles[i]. Bar mode (showbars) adds bar spacing, pan limits and
	 * integer value labels on each series.
	 */
	protected void setRenderer(XYMultipleSeriesRenderer renderer, Integer[] colors, PointStyle[] styles, boolean showbars) {
		renderer.setLabelsTextSize(Math.round(mLegendFontSize / 2));
		renderer.setLegendTextSize(Math.round(mLegendFontSize / 2));
		renderer.setPointSize(5f);
		renderer.setFitLegend(false);
		renderer.setXLabelsPadding(10);
		renderer.setYLabelsPadding(10);
		// Zero numeric x labels, so only the text labels added through addXTextLabel are shown.
		renderer.setXLabels(0);
		renderer.setYLabels(10);
		renderer.setShowGrid(true);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setZoomButtonsVisible(false);
		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false, false);
		renderer.setMargins(new int[] { mLegendFontSize, mLegendFontSize*2, mLegendFontSize, mLegendFontSize});
		if (showbars) {
			renderer.setBarSpacing(0.1);
			renderer.setPanLimits(new double[] { -1, 12, 0, 12 });
		}
		int length = colors.length;
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();

			if (showbars) {
		    	r.setDisplayBoundingPoints(false);
		    	r.setDisplayChartValues(true);
		    	r.setChartValuesTextAlign(Paint.Align.RIGHT);
		    	// Integer format, so the values drawn on the bars have no decimals.
		    	r.setChartValuesFormat(NumberFormat.getIntegerInstance());
		    	r.setChartValuesTextSize(Math.round(mLegendFontSize / 3));
			}
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
	}

	/**
	 * Adds nothing when either list is empty or titles is null. Otherwise it adds one series per
	 * title, pairing xValues.get(i) with yValues.get(i). Each list therefore needs at least
	 * titles.length arrays, and each y array needs at least as many entries as its x array, whose
	 * length sets the point count.
	 */
	public void addXYSeries(XYMultipleSeriesDataset dataset, String[] titles,
			List<double[]> xValues, List<double[]> yValues, int scale) {
		int length = 0;
		if (xValues.size() == 0)
			return;
		if (yValues.size() == 0)
			return;
		if (titles == null)
			return;
		length = titles.length;
		for (int i = 0; i < length; i++) {
			XYSeries series = new XYSeries(titles[i], scale);
			double[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			int seriesLength = xV.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(xV[k], yV[k]);
			}
			dataset.addSeries(series);
		}
	}

	protected XYMultipleSeriesDataset buildDataset(String[] titles,
			List<double[]> xValues, List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		addXYSeries(dataset, titles, xValues, yValues, 0);
		return dataset;
	}

	/**
	 * Carries a matching renderer and dataset back to the caller.
	 */
	public class LineData {
		public XYMultipleSeriesRenderer renderer;
		public XYMultipleSeriesDataset dataset;
	}

	/**
	 * Builds two single-point series, income and expense, both at x=0. Sizes come from dp, with an
	 * 18dp font and a 100dp bar width. The y axis runs from 0 to the larger sum; for example,
	 * income 500 and expense 300 give a range of 0 to 500. The x range of -1 to 1 keeps the bars
	 * centred.
	 */
	public LineData createIncomeExpenseBarChart(
			Context context, double mIncomeSum, double mExpenseSum) {
		try {
			Resources r = context.getResources();
			// font size
			int fontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, r.getDisplayMetrics()));
			// bar width
			float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());

			// One-element arrays, so the loop runs once and adds the point (0, sum) to each
			// series.
			int[] months = new int[]{0};
			double[] mIncome = new double[]{mIncomeSum};
			double[] mExpense = new double[]{mExpenseSum};

			XYSeries incomeSeries;
			XYSeries expenseSeries;
			incomeSeries = new XYSeries("Income");
			expenseSeries = new XYSeries("Expense");
			for (int i=0; i<months.length; i++) {
				incomeSeries.add(i, mIncome[i]);
				expenseSeries.add(i, mExpense[i]);
			}
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			dataset.addSeries(incomeSeries);
			dataset.addSeries(expenseSeries);

			XYSeriesRenderer incomeRenderer = new XYSeriesRenderer();
			incomeRenderer.setColor(FragmentInfoBase.COLOR_INCOME);
			incomeRenderer.setFillPoints(true);
			incomeRenderer.setLineWidth(3);

			incomeRenderer.setDisplayChartValues(false);
			incomeRenderer.setChartValuesTextSize(Math.round(fontSize / 2));

			XYSeriesRenderer expenseRenderer = new XYSeriesRenderer();
			expenseRenderer.setColor(FragmentInfoBase.COLOR_EXPENSE);
			expenseRenderer.setFillPoints(true);
			expenseRenderer.setLineWidth(3);

			expenseRenderer.setDisplayChartValues(false);
			expenseRenderer.setChartValuesTextSize(Math.round(fontSize / 2));

			XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();
			multipleRenderer.setXLabels(0);
			multipleRenderer.setChartTitle("");
			multipleRenderer.setXTitle("");
			multipleRenderer.setYTitle("");
			multipleRenderer.setZoomButtonsVisible(true);

			multipleRenderer.setLabelsTextSize(Math.round(fontSize / 2));
			multipleRenderer.setLegendTextSize(Math.round(fontSize));
			multipleRenderer.setXLabelsPadding(10);
			multipleRenderer.setYLabelsPadding(10);
			multipleRenderer.setXLabels(0);
			multipleRenderer.setYLabels(10);
			multipleRenderer.setShowGrid(true);
			multipleRenderer.setXLabelsAlign(Paint.Align.CENTER);
			multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT);
			multipleRenderer.setZoomButtonsVisible(false);
			multipleRenderer.setPanEnabled(false, false);
			multipleRenderer.setZoomEnabled(false, false);

			multipleRenderer.setApplyBackgroundColor(true);
			multipleRenderer.setBarWidth(barWidth);

			// A background with zero alpha, so the chart area stays transparent.
			multipleRenderer.setBackgroundColor(0x00000000);
			multipleRenderer.setMarginsColor(context.getResources().getColor(R.color.transparent_background));

			multipleRenderer.setYAxisMin(0);
			multipleRenderer.setYAxisMax(Math.max(mIncomeSum, mExpenseSum));
			multipleRenderer.setXAxisMin(-1);
			multipleRenderer.setXAxisMax(1);

			// Axis and label colour follow the theme: dark gray on light themes, light gray
			// otherwise.
			int labelColor = ThemeSetter.isLightTheme(context) ? Color.DKGRAY : Color.LTGRAY;
			multipleRenderer.setAxesColor(labelColor);
			multipleRenderer.setXLabelsColor(labelColor);
			multipleRenderer.setYLabelsColor(0, labelColor);

			multipleRenderer.setBarSpacing(0.5);
			multipleRenderer.setMargins(new int[] { fontSize, 2*fontSize, fontSize, fontSize });

			multipleRenderer.addSeriesRenderer(incomeRenderer);
			multipleRenderer.addSeriesRenderer(expenseRenderer);

			multipleRenderer.setShowLegend(false);

			LineData lineData = new LineData();
			lineData.renderer = multipleRenderer;
			lineData.dataset = dataset;

			return lineData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * EXPENSE keeps only expense categories and INCOME keeps only income categories. SUM keeps all
	 * of them but merges them into one income series and one expense series.
	 */
	public enum LineChartType {
		EXPENSE, INCOME, SUM
	}

	public LineData createLineChart(Context context, LineChartType _lineChartType) {
		try{
			// A local cursor stepped month by month. mDateHelper only supplies the month it starts
			// from.
			DateHelper dateHelper = new DateHelper(context);

			ArrayList<Category> categories = mDataSource.getAllCategorys(dateHelper.getFirstOfMonthWithoutOffset());

			ArrayList<String> categoriesString = new ArrayList<String>();

			ArrayList<double[]> values         = new ArrayList<double[]>();
			ArrayList<double[]> yearValues     = new ArrayList<double[]>();
			ArrayList<String[]> yearLabels     = new ArrayList<String[]>();
			double[]            mIncome        = new double[12];
			double[]            mExpense       = new double[12];


			ArrayList<Integer> colors = new ArrayList<>();

			double max_value = 0;
			int i = 0;
			// By the checks below, getIsExpense of 1 marks an expense and 0 marks income. No
			// category is skipped in SUM mode.
			for (Category category:categories) {
				if  ( (_lineChartType==LineChartType.EXPENSE && category.getIsExpense()==0) ||
					  (_lineChartType==LineChartType.INCOME  && category.getIsExpense()==1)) {
					continue;
				}
				// One color is added per kept category, and i counts kept categories, so colors,
				// titles and value arrays stay index-aligned.
				colors.add((int)category.getColor());

				i++;
				// set legend and color
				categoriesString.add(category.getCategory() + " ");

				double[] lineValues = new double[12];
				double[] lineYears  = new double[12];
				String[] lineDates  = new String[12];
				// Resets to mDateHelper's month, then steps back 11 months. With current month M,
				// j=0 is M-11 and j=11 is M.
				dateHelper.setFirstOfCurrentMonth(mDateHelper.getFirstOfMonthWithoutOffset());
				dateHelper.addMonth(-11);

				for(int j=0; j<12; j++) {
					lineValues[j] = mDataSource.getSumForCategory(category.getUuid(), dateHelper);
					max_value = Math.max(lineValues[j], max_value);
					lineYears[j] = j;
					lineDates[j] = dateHelper.getShortMonthYearString();

					// In SUM mode each category's monthly sum is also added to the per-month
					// income or expense total. max_value then covers both the single values and
					// the running totals.
					if (_lineChartType==LineChartType.SUM) {
						double sumForCategory = mDataSource.getSumForCategory(category.getUuid(), dateHelper);
						if (category.getIsExpense()==1) {
							mExpense[j]+=sumForCategory;
							max_value = Math.max(mExpense[j], max_value);
						} else {
							mIncome[j]+= sumForCategory;
							max_value = Math.max(mIncome[j], max_value);
						}
					}

					dateHelper.addMonth(1);
				}
				values.add(lineValues);
				yearValues.add(lineYears);
				yearLabels.add(lineDates);
			}

			int numberOfSeries;

			// SUM discards the per-category series and titles and replaces them with the two
			// totals and the fixed income/expense colors.
			if (_lineChartType == LineChartType.SUM) {
				values.clear();
				categoriesString.clear();
				categoriesString.add(getResources().getString(R.string.inc) + " ");
				categoriesString.add(getResources().getString(R.string.exp) + " ");
				values.add(mIncome);
				values.add(mExpense);

				numberOfSeries=2;
				colors.clear();
				colors.add(COLOR_INCOME);
				colors.add(COLOR_EXPENSE);

				// yearValues holds one x array per kept category, and addXYSeries needs one for
				// each of the two series. With 0 categories two arrays are added; with 1 category
				// there are 3, and only the first two are used.
				if (yearValues.size()<numberOfSeries) {
					for(int idx=0; idx<numberOfSeries; idx++) {
						double[] lineYears = new double[12];
						for(int j=0; j<12; j++) {
							lineYears[j] = j;
						}
						yearValues.add(lineYears);
					}
				}
			} else {
				numberOfSeries = i;
			}

			PointStyle[] mPointsStyles = new PointStyle[numberOfSeries];
			for (int j = 0; j < numberOfSeries; j++) {
				// Styles repeat every four series, so the fifth series gets CIRCLE again (4 % 4 =
				// 0).
				mPointsStyles[j] = STYLES[j % STYLES.length];
			}

			Integer[] mColors = colors.toArray(new Integer[colors.size()]);
			// Only SUM uses bar settings.
			XYMultipleSeriesRenderer multipleRenderer = buildRenderer(mColors, mPointsStyles, _lineChartType==LineChartType.SUM);

			// Fill the points of every series
			int length = multipleRenderer.getSeriesRendererCount();
			for (int loop = 0; loop < length; loop++) {
				((XYSeriesRenderer) multipleRenderer.getSeriesRendererAt(loop)).setFillPoints(true);
			}

			int labelColor = ThemeSetter.isLightTheme(getActivity()) ? Color.DKGRAY : Color.LTGRAY;
			// The x range of -0.5 to 12.5 pads the points at 0 to 11. The y top is max_value +
			// 300, so a peak of 1200 gives an axis up to 1500.
			setChartSettings(multipleRenderer, "", "", "", -0.5, 12.5, 0, max_value + 300, labelColor, labelColor);

			// Month labels come from the first kept category, and only even indices get text, so
			// every other month is labelled. When no category was kept, no labels are added.
			if (yearLabels.size() > 0) {
				for (int x=0; x<12; x++) {
					if (x%2==0) {
						multipleRenderer.addXTextLabel(x, yearLabels.get(0)[x]);
					} else {
						multipleRenderer.addXTextLabel(x, "");
					}
				}
			}
			// When there are no titles this stays null, so buildDataset returns an empty dataset.
			// SUM mode always has two titles.
			String[] _cat = null;
			if (categoriesString.size() > 0)
				_cat = categoriesString.toArray(new String[0]);
			LineData lineData = new LineData();
			lineData.dataset = buildDataset(_cat, yearValues, values);
			lineData.renderer = multipleRenderer;

			return lineData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * labelsColor only reaches setLabelsColor. The x and y tick labels take axesColor.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String title, String xTitle, String yTitle, double xMin,
			double xMax, double yMin, double yMax, int axesColor,
			int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
		renderer.setXLabelsColor(axesColor);
		renderer.setYLabelsColor(0, axesColor);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(0x00000000);
		renderer.setMarginsColor(getResources().getColor(R.color.transparent_background));
	}

	protected class ChartItem implements Comparable<ChartItem> {
		public String label;
		public double value;
		public int color;

		public ChartItem(String l, double v, int c) {
			label = l;
			value = v;
			color = c;
		}

		/**
		 * The comparison is negated so that larger values sort first. Comparing 10 with 5 gives
		 * -1, which places 10 before 5.
		 */
		@Override
		public int compareTo(ChartItem another) {
			// negative numbers because of desc list
			return -new Double(this.value).compareTo(new Double(another.value));
		}

		/**
		 * Returns the value formatted as currency followed by its rounded share of value_sum. A
		 * value of 25 against a sum of 200 gives 12.5, which rounds to 13%.
		 */
		String getPercent(double value_sum) {
			return Util.getCurrencyFormat(FragmentInfoBase.this.getActivity()).format(this.value) + " / " + Long.valueOf(Math.round((this.value * 100 / value_sum))).toString() + "% ";
		}
	}

	@Override
	public void onPause() {
		// Closed on every pause whenever it is set.
		if (mDataSource != null)
			mDataSource.close();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
