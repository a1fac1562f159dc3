/*
 * Builds the year report from per-category yearly sums of expenses and income. It shows formatted
 * totals, an income-versus-expense bar chart, two pie charts, and up to ten colored
 * category/percentage rows per side. onCreateView seeds a date helper with the current month and
 * opens the data source, and onResume and refresh call loadList. loadList first shows the last
 * formatted totals and hides the rows. It then queries each category's year sum on a background
 * thread and posts the view updates to the UI thread. The total strings and chart series are
 * fields written on the worker thread and read on the UI thread.
 */
package de.torteria.adfree;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Year report with expenses/income and distribution comparison.
 *
 */
public class FragmentReportYear extends FragmentInfoBase {
    private static PointStyle[] STYLES = new PointStyle[] { PointStyle.CIRCLE,
			PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE };
    
    /**
     * The formatted totals start empty, so the first setupTextViews call in loadList shows blank
     * sums until the worker thread formats new ones.
     */
    private String strExp = "";
    private String strInc = "";
    private String strExpBooked = "";
    private String strIncBooked = "";
    private String strStartBalance = "";
    private String strSum = "";
    private String strBudget = "";
    private String strSumBooked = "";
    private boolean showRedColor = false;

	//pie charts
	private GraphicalView mChartViewExpensesDistribution;
    /**
     * Slices are appended to this series on every load, each with a renderer added in the same
     * order.
     */
    private final CategorySeries mSeriesExpensesDistribution = new CategorySeries("");
    private final DefaultRenderer mRendererExpensesDistribution = new DefaultRenderer();
    private GraphicalView mChartViewIncomeDistribution;
    private final CategorySeries mSeriesIncomeDistribution = new CategorySeries("");
    private final DefaultRenderer mRendererIncomeDistribution = new DefaultRenderer();
    
    //ids of the text cells
    private final int[] textExpCats = new int[] { R.id.textExp1, R.id.textExp2, R.id.textExp3, R.id.textExp4, R.id.textExp5, R.id.textExp6, R.id.textExp7, R.id.textExp8, R.id.textExp9, R.id.textExp10 };
    /**
     * Index i of a category-id array and of the matching percentage-id array form one row. The
     * loops in loadList index all four from 0 to 9, so each must hold ten ids.
     */
    private final int[] textExpPerc = new int[] { R.id.textExpPerc1, R.id.textExpPerc2, R.id.textExpPerc3, R.id.textExpPerc4, R.id.textExpPerc5, R.id.textExpPerc6, R.id.textExpPerc7, R.id.textExpPerc8, R.id.textExpPerc9, R.id.textExpPerc10 };
    private final int[] textIncCats = new int[] { R.id.textInc1, R.id.textInc2, R.id.textInc3, R.id.textInc4, R.id.textInc5, R.id.textInc6, R.id.textInc7, R.id.textInc8, R.id.textInc9, R.id.textInc10 };
    private final int[] textIncPerc = new int[] { R.id.textIncPerc1, R.id.textIncPerc2, R.id.textIncPerc3, R.id.textIncPerc4, R.id.textIncPerc5, R.id.textIncPerc6, R.id.textIncPerc7, R.id.textIncPerc8, R.id.textIncPerc9, R.id.textIncPerc10 };

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// initialize to the first of this month:
    	MainActivity mainActivity = (MainActivity) getActivity();
		// A separate DateHelper is seeded with the activity helper's start of month. That month
		// selects the categories and the year whose sums are read.
		mDateHelper = new DateHelper(getActivity());
		java.util.Date firstOfCurrentMonth = new java.util.Date();
		firstOfCurrentMonth.setTime(mainActivity.getDateHelper()
				.getStartOfMonthWithoutOffset());
		mDateHelper.setFirstOfCurrentMonth(firstOfCurrentMonth);

		//initialize base
        super.onCreate(savedInstanceState);
    	
        View rootView = inflater.inflate(R.layout.fragment_year, container, false);
        setHasOptionsMenu(true);

	    //database
	    this.mDataSource = new MyDataSource(getActivity());
        // The open here has no catch, so a failure leaves onCreateView. onResume opens the source
        // again before each load.
        this.mDataSource.open();
	    
        return rootView;
    }
    
    /**
     * Loads the list of categories with sums
     * 
     * @param theView Root view for data lookup
     */
	private void loadList( final View theView) { 
		//show the current sums first
        setupTextViews(theView);

        //enlarge legend
        mLegendFontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
                getResources().getDisplayMetrics()));

        //default empty
        for (int i = 0; i < 10; i++) {
            // All rows are hidden before the load. Only rows that get an item on the UI thread are
            // shown again, which also hides rows left over from a longer previous result.
            theView.findViewById(textExpCats[i]).setVisibility(View.GONE);
            theView.findViewById(textIncCats[i]).setVisibility(View.GONE);
            theView.findViewById(textExpPerc[i]).setVisibility(View.GONE);
            theView.findViewById(textIncPerc[i]).setVisibility(View.GONE);
        }

        //create non-UI thread for data loading and views construction
		Thread thread = new Thread(new Runnable() { 
			@Override
			public void run() {
				// Category queries and series building run off the UI thread. Any exception is
				// only printed, leaving the rows hidden.
				try {
                    //initialization
                    setupRenderer(mRendererExpensesDistribution, mSeriesExpensesDistribution);
                    setupRenderer(mRendererIncomeDistribution, mSeriesIncomeDistribution);

                    //values
                    ArrayList<Category> categories = mDataSource.getAllCategorys(mDateHelper.getFirstOfMonthWithoutOffset());
                    final ArrayList<ChartItem> incomeData = new ArrayList<ChartItem>();
                    final ArrayList<ChartItem> expenseData = new ArrayList<ChartItem>();
                    double expenseTotal = 0, incomeTotal = 0, value;

                    //load all data at once
                    for (Category category: categories) {
                        //exclude deleted
                        if (category.isDeleted()) {
                            // Deleted categories count toward neither total nor list.
                            continue;
                        }

                        if (category.getIsExpense() == 1)  {
                            //expense
                            value = mDataSource.getYearSumForCategory(category.getUuid(), mDateHelper);
                            // Every non-deleted category's year sum counts toward the total, but
                            // only positive sums become items. For example, expense sums of 300,
                            // 100 and -50 give a total of 350, so the 300 item's percentage is
                            // taken against 350 rather than 400.
                            expenseTotal += value;
                            if (value > 0) {
                                expenseData.add(new ChartItem(category.getCategory(), value, (int) category.getColor()));
                            }
                        } else {
                            //income
                            value = mDataSource.getYearSumForCategory(category.getUuid(), mDateHelper);
                            incomeTotal += value;
                            if (value > 0) {
                                incomeData.add(new ChartItem(category.getCategory(), value, (int) category.getColor()));
                            }
                        }
                    }
                    //order
                    Collections.sort(expenseData);
                    Collections.sort(incomeData);

					//format numbers
					NumberFormat nf = Util.getCurrencyFormat(getActivity());

                    //create bar chart data
                    final LineData lineData = createIncomeExpenseBarChart(getActivity(), incomeTotal, expenseTotal);

					//string version of the sums
					strExp = nf.format(expenseTotal);
					// Both totals are formatted with the app's currency format into fields that
					// setupTextViews reads later on the UI thread. The bar chart data built just
					// above uses the same two unformatted totals.
					strInc = nf.format(incomeTotal);

                    //add to series
                    int count = 0;
                    // Only the first ten sorted items become pie slices, each with a renderer in
                    // the same order carrying the category's color.
                    for (ChartItem expense : expenseData) {
                        //show at most 10 items
                        if (count  == 10) {
                            break;
                        }

                        count++;
                        mSeriesExpensesDistribution.add(expense.label, expense.value);
                        SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
                        renderer.setColor(expense.color);
                        mRendererExpensesDistribution.addSeriesRenderer(renderer);
                    }
                    count = 0;
                    for (ChartItem income: incomeData) {
                        //show at most 10 items
                        if (count == 10) {
                            break;
                        }

                        count++;
                        mSeriesIncomeDistribution.add(income.label, income.value);
                        SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
                        renderer.setColor(income.color);
                        mRendererIncomeDistribution.addSeriesRenderer(renderer);
                    }

                    //values in final variables for UI thread
                    final double finalExpenseTotal = expenseTotal, finalIncomeTotal = incomeTotal;
					
					// getActivity returns null once the fragment is detached, so a load that
					// finishes after that point updates nothing.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								try {
									// Runs again so the newly formatted totals replace the values
									// shown when the load began.
									setupTextViews(theView);

                                    //bar chart
                                    GraphicalView chartView = ChartFactory.getBarChartView(getActivity(), lineData.dataset, lineData.renderer, BarChart.Type.DEFAULT);
									// The bar chart of the two totals replaces the contents of
									// chart1. The expense and income pies follow in chart2 and
									// chart3.
									LinearLayout chartContainer = (LinearLayout) theView.findViewById(R.id.chart1);
                                    chartContainer.removeAllViews();
                                    chartContainer.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT));

                                    //show lists
                                    int count = 0;
                                    // Both sorted lists are walked by index in one pass. An index
                                    // at or past a list's size leaves that side's row hidden.
                                    while (count < 10) {
                                        if (count < expenseData.size()) {
                                            //show expense values and fill
                                            final ChartItem expenseItem = expenseData.get(count);
                                            final TextView textCat = (TextView) theView.findViewById(textExpCats[count]);
                                            final TextView textPerc = (TextView) theView.findViewById(textExpPerc[count]);
                                            textCat.setText(expenseItem.label);
                                            textCat.setTextColor(expenseItem.color);
                                            textCat.setSelected(true);
                                            // The percentage uses the full yearly total, which
                                            // includes categories beyond the tenth and
                                            // non-positive sums.
                                            textPerc.setText(expenseItem.getPercent(finalExpenseTotal));
                                            textPerc.setTextColor(expenseItem.color);

                                            //show
                                            textCat.setVisibility(View.VISIBLE);
                                            textPerc.setVisibility(View.VISIBLE);
                                        }

                                        if (count < incomeData.size()) {
                                            //show income values and fill
                                            final ChartItem incomeItem = incomeData.get(count);
                                            final TextView textCat = (TextView) theView.findViewById(textIncCats[count]);
                                            final TextView textPerc = (TextView) theView.findViewById(textIncPerc[count]);
                                            textCat.setText(incomeItem.label);
                                            textCat.setTextColor(incomeItem.color);
                                            textCat.setSelected(true);
                                            textPerc.setText(incomeItem.getPercent(finalIncomeTotal));
                                            textPerc.setTextColor(incomeItem.color);

                                            //show
                                            textCat.setVisibility(View.VISIBLE);
                                            textPerc.setVisibility(View.VISIBLE);
                                        }

                                        count++;
                                  }

                                    //refresh charts
                                    chartContainer = (LinearLayout) theView.findViewById(R.id.chart2);
                                    // Clearing each container first keeps a reload from stacking a
                                    // second chart beside the old one.
                                    chartContainer.removeAllViews();
                                    mChartViewExpensesDistribution = ChartFactory.getPieChartView(getActivity(), mSeriesExpensesDistribution, mRendererExpensesDistribution);
                                    chartContainer.addView(mChartViewExpensesDistribution, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT));

                                    chartContainer = (LinearLayout) theView.findViewById(R.id.chart3);
                                    chartContainer.removeAllViews();
                                    mChartViewIncomeDistribution = ChartFactory.getPieChartView(getActivity(), mSeriesIncomeDistribution, mRendererIncomeDistribution);
                                    chartContainer.addView(mChartViewIncomeDistribution, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
								}
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		thread.start();
	}

    /**
     * Fills the sum text views and sets their colors
     *
     * @param theView Root view for data lookup
     */
    private void setupTextViews(final View theView) {
        // Shows whatever strExp and strInc hold at call time, and colors values and labels with
        // the base class's expense and income colors. A missing view only prints a stack trace.
        try {
            TextView textViewIncome = (TextView) theView
                    .findViewById(R.id.textViewIncome);
            TextView textViewExpense = (TextView) theView
                    .findViewById(R.id.textViewExpense);
            TextView textIncomeLabel = (TextView) theView
                    .findViewById(R.id.textViewIncomeLabel);
            TextView textExpenseLabel = (TextView) theView
                    .findViewById(R.id.textViewExpensesLabel);

            // ///////////////////
            // sum
            textViewExpense.setText(strExp);
            textViewIncome.setText(strInc);
            textViewExpense.setTextColor(FragmentInfoBase.COLOR_EXPENSE);
            textExpenseLabel.setTextColor(FragmentInfoBase.COLOR_EXPENSE);
            textViewIncome.setTextColor(FragmentInfoBase.COLOR_INCOME);
            textIncomeLabel.setTextColor(FragmentInfoBase.COLOR_INCOME);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
	public void onResume() {
        // The data source is reopened without a catch, and the full load starts before the base
        // class's onResume runs.
        this.mDataSource.open();

        //initial load
        loadList(getView());
		
		super.onResume();
	}

    public void refresh() {
        // Recomputes the totals, rows and charts by running the whole load again for the current
        // root view.
        loadList(getView());
    }
}
