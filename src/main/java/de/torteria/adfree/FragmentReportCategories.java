/*
 * Reports the month's expense and income split by category. A worker thread sums each non-deleted
 * category and keeps those with positive sums as chart items. It sorts them, feeds at most ten
 * into each of two pie series, and posts a UI update. That update fills up to ten label and
 * percent text views per side and attaches both pie charts. A second posted update attaches
 * expense and income line charts. The series and renderers are fields reused across loads, and
 * refresh clears the series before reloading.
 */
package de.torteria.adfree;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class FragmentReportCategories extends FragmentInfoBase {

	/**
	 * The pie series live for the fragment's lifetime; each load appends slices to them, so they
	 * must be cleared between loads.
	 */
	private final CategorySeries mSeriesExpensesDistribution = new CategorySeries(
			"");
	private final DefaultRenderer mRendererExpensesDistribution = new DefaultRenderer();
	private GraphicalView mChartViewExpensesDistribution;

	private final CategorySeries mSeriesIncomeDistribution = new CategorySeries(
			"");
	private final DefaultRenderer mRendererIncomeDistribution = new DefaultRenderer();
	private GraphicalView mChartViewIncomeDistribution;

	private static PointStyle[] STYLES = new PointStyle[] { PointStyle.CIRCLE,
		PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE };

	/**
	 * Each slot list holds exactly ten view ids, and the loops below rely on that length.
	 */
	private void loadList(final View theView) {
		int[] textExpCats = { R.id.textExp1, R.id.textExp2, R.id.textExp3,
				R.id.textExp4, R.id.textExp5, R.id.textExp6, R.id.textExp7,
				R.id.textExp8, R.id.textExp9, R.id.textExp10 };
		int[] textExpPerc = { R.id.textExpPerc1, R.id.textExpPerc2,
				R.id.textExpPerc3, R.id.textExpPerc4, R.id.textExpPerc5,
				R.id.textExpPerc6, R.id.textExpPerc7, R.id.textExpPerc8,
				R.id.textExpPerc9, R.id.textExpPerc10 };

		int[] textIncCats = { R.id.textInc1, R.id.textInc2, R.id.textInc3,
				R.id.textInc4, R.id.textInc5, R.id.textInc6, R.id.textInc7,
				R.id.textInc8, R.id.textInc9, R.id.textInc10 };
		int[] textIncPerc = { R.id.textIncPerc1, R.id.textIncPerc2,
				R.id.textIncPerc3, R.id.textIncPerc4, R.id.textIncPerc5,
				R.id.textIncPerc6, R.id.textIncPerc7, R.id.textIncPerc8,
				R.id.textIncPerc9, R.id.textIncPerc10 };

		// All label and percent slots are hidden first; the UI update makes only the slots that
		// receive an item visible again.
		for (int i = 0; i < 10; i++) {
			theView.findViewById(textExpCats[i]).setVisibility(View.GONE);
			theView.findViewById(textIncCats[i]).setVisibility(View.GONE);
			theView.findViewById(textExpPerc[i]).setVisibility(View.GONE);
			theView.findViewById(textIncPerc[i]).setVisibility(View.GONE);
		}

		// Converts 18 dp into whole pixels for the chart legend.
		mLegendFontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				18, getResources().getDisplayMetrics()));

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Renderers are set up on the worker thread before any series renderers are
					// added below.
					setupRenderer(mRendererExpensesDistribution,
							mSeriesExpensesDistribution);
					setupRenderer(mRendererIncomeDistribution,
							mSeriesIncomeDistribution);

					double exp = 0.0, inc = 0.0;
					ArrayList<Category> cats = mDataSource
							.getAllCategorys(mDateHelper
									.getFirstOfMonthWithoutOffset());
					final ArrayList<ChartItem> incomeChartItems = new ArrayList<ChartItem>();
					final ArrayList<ChartItem> expenseChartItems = new ArrayList<ChartItem>();
					for (Category c : cats) {
						if (c.isDeleted())
							continue;
						// A category counts as expense when getIsExpense() is 1; any other value
						// counts as income.
						if (c.getIsExpense() == 1) {
							double sum = mDataSource.getSumForCategory(
									c.getUuid(), mDateHelper);
							// The total includes every non-deleted sum, even zero or negative
							// ones, while only sums above zero become chart items.
							exp += sum;
							if (sum > 0.0)
								expenseChartItems.add(new ChartItem(c
										.getCategory(), sum, (int) c.getColor()));
						} else {
							double sum = mDataSource.getSumForCategory(
									c.getUuid(), mDateHelper);
							inc += sum;
							if (sum > 0.0)
								incomeChartItems.add(new ChartItem(c
										.getCategory(), sum, (int) c.getColor()));
						}
					}

					// Order follows ChartItem's own comparison, which decides which ten categories
					// are shown.
					Collections.sort(expenseChartItems);
					Collections.sort(incomeChartItems);

					/*
					 * Add first 10 items from each list to the corresponding
					 * chart
					 */
					int i = 0;
					// Stops after ten items; for example, with 12 positive expense categories only
					// the first ten after sorting get slices and slots.
					for (ChartItem item : expenseChartItems) {
						if (i == 10)
							break;
						i++;
						mSeriesExpensesDistribution.add(item.label, item.value);
						SimpleSeriesRenderer r = new SimpleSeriesRenderer();
						// One series renderer per slice, added in the same order as the slices, so
						// each slice takes its category color.
						r.setColor(item.color);
						mRendererExpensesDistribution.addSeriesRenderer(r);
					}
					i = 0;
					for (ChartItem item : incomeChartItems) {
						if (i == 10)
							break;
						i++;
						mSeriesIncomeDistribution.add(item.label, item.value);
						SimpleSeriesRenderer r = new SimpleSeriesRenderer();
						r.setColor(item.color);
						mRendererIncomeDistribution.addSeriesRenderer(r);
					}

					// Final copies allow the totals to be read inside the UI runnable.
					final double exp_f = exp;
					final double inc_f = inc;
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									int[] textExpCats = { R.id.textExp1,
											R.id.textExp2, R.id.textExp3,
											R.id.textExp4, R.id.textExp5,
											R.id.textExp6, R.id.textExp7,
											R.id.textExp8, R.id.textExp9,
											R.id.textExp10 };
									int[] textExpPerc = { R.id.textExpPerc1,
											R.id.textExpPerc2, R.id.textExpPerc3,
											R.id.textExpPerc4, R.id.textExpPerc5,
											R.id.textExpPerc6, R.id.textExpPerc7,
											R.id.textExpPerc8, R.id.textExpPerc9,
											R.id.textExpPerc10 };

									int[] textIncCats = { R.id.textInc1,
											R.id.textInc2, R.id.textInc3,
											R.id.textInc4, R.id.textInc5,
											R.id.textInc6, R.id.textInc7,
											R.id.textInc8, R.id.textInc9,
											R.id.textInc10 };
									int[] textIncPerc = { R.id.textIncPerc1,
											R.id.textIncPerc2, R.id.textIncPerc3,
											R.id.textIncPerc4, R.id.textIncPerc5,
											R.id.textIncPerc6, R.id.textIncPerc7,
											R.id.textIncPerc8, R.id.textIncPerc9,
											R.id.textIncPerc10 };

									// Expense and income lists may differ in length, so each side
									// is filled only while i is below its own size.
									for (int i = 0; i < 10; i++) {
										// Iterate through all Views
										if (i < expenseChartItems.size()) {
											ChartItem item = expenseChartItems
													.get(i);
											TextView tv = (TextView) theView
													.findViewById(textExpCats[i]);
											TextView tvPerc = (TextView) theView
													.findViewById(textExpPerc[i]);
											tv.setText(item.label);
											tv.setTextColor(item.color);
											// Selecting the label lets a marquee-style text view
											// scroll a long category name.
											tv.setSelected(true);
											// The percentage is taken against the total over all
											// categories, including any beyond the ten shown.
											tvPerc.setText(item.getPercent(exp_f));
											tvPerc.setTextColor(item.color);
											tv.setVisibility(View.VISIBLE);
											tvPerc.setVisibility(View.VISIBLE);
										}
										if (i < incomeChartItems.size()) {
											ChartItem item = incomeChartItems
													.get(i);
											TextView tv = (TextView) theView
													.findViewById(textIncCats[i]);
											TextView tvPerc = (TextView) theView
													.findViewById(textIncPerc[i]);
											tv.setText(item.label);
											tv.setTextColor(item.color);
											tv.setSelected(true);
											tvPerc.setText(item.getPercent(inc_f));
											tvPerc.setTextColor(item.color);
											tv.setVisibility(View.VISIBLE);
											tvPerc.setVisibility(View.VISIBLE);
										}
									}

									LinearLayout ll = (LinearLayout) theView
											.findViewById(R.id.chart);
									// Old charts are removed before new ones are added, so
									// reloading does not stack charts.
									ll.removeAllViews();
									mChartViewExpensesDistribution = ChartFactory
											.getPieChartView(getActivity(),
													mSeriesExpensesDistribution,
													mRendererExpensesDistribution);
									ll.addView(
											mChartViewExpensesDistribution,
											new LayoutParams(
													LayoutParams.MATCH_PARENT,
													LayoutParams.MATCH_PARENT));

									LinearLayout ll2 = (LinearLayout) theView
											.findViewById(R.id.chart2);
									ll2.removeAllViews();
									mChartViewIncomeDistribution = ChartFactory
											.getPieChartView(getActivity(),
													mSeriesIncomeDistribution,
													mRendererIncomeDistribution);
									ll2.addView(mChartViewIncomeDistribution,
											new LayoutParams(
													LayoutParams.MATCH_PARENT,
													LayoutParams.MATCH_PARENT));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

					// Both line datasets are built on the worker thread before a single posted
					// runnable shows them in chart3 and chart4.
					final LineData ldExpense = createLineChart(getActivity(),
							LineChartType.EXPENSE);
					final LineData ldIncome = createLineChart(getActivity(),
							LineChartType.INCOME);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								GraphicalView gvEx = ChartFactory.getLineChartView(getActivity(), 
										ldExpense.dataset, ldExpense.renderer);
								
								GraphicalView gvIncome = ChartFactory.getLineChartView(getActivity(),
										ldIncome.dataset, ldIncome.renderer);

								LinearLayout ll = (LinearLayout)theView.findViewById(R.id.chart3);
								LinearLayout ll2 = (LinearLayout)theView.findViewById(R.id.chart4);
								
								ll.removeAllViews();
								ll.addView(gvEx, new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT));
								ll2.removeAllViews();
								ll2.addView(gvIncome, new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainActivity a = (MainActivity) getActivity();
		mDateHelper = new DateHelper(getActivity());

		Date now = new Date();
		now.setTime(a.getDateHelper().getStartOfMonthWithoutOffset());
		mDateHelper.setFirstOfCurrentMonth(now);

		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_report_cat, container, false);
		setHasOptionsMenu(true);
		// Unlike the overview, the data source is not opened here; onResume opens it before the
		// first load.
		mDataSource = new MyDataSource(getActivity());

		return v;
	}

	@Override
	public void onResume() {
		// Opening and loading are wrapped, so a failure is printed and the fragment still
		// completes onResume.
		try {
			mDataSource.open();
			loadList(getView());
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	public void refresh() {
		// Clearing first stops a reload from appending the same slices a second time to the reused
		// series.
		mSeriesExpensesDistribution.clear();
		mSeriesIncomeDistribution.clear();

		loadList(getView());
	}

}
