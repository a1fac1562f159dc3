/*
 * Builds a per-person breakdown of the current month's expenses and income as two pie charts, plus
 * up to ten colored name/percentage rows for each side. onCreateView prepares a date helper set to
 * the start of the month and opens the data source. onResume and refresh then call loadList.
 * loadList hides every row, reads entries and categories on a background thread, and sums entry
 * values per person through addEntrytoChartItemList. It then posts the row and chart updates back
 * to the UI thread. The chart series and renderers are fields filled on the worker thread and read
 * on the UI thread.
 */
package de.torteria.adfree;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class FragmentReportPersons extends FragmentInfoBase {
    /**
     * Each person gets a color from this palette by their position in the list when first added.
     * Its ten entries match the modulo in addEntrytoChartItemList and the ten rows.
     */
    private static int[] COLORS = new int[] { 0xFFF44336, 0xFF4CAF50, 0xFF9C27B0, 0xFF673AB7,
			0xFF2196F3, 0xFFFF9800, 0xFF3F51B5, 0xFF009688, 0xFFFFEB3B, 0xFFCDDC39 };

	private static PointStyle[] STYLES = new PointStyle[] { PointStyle.CIRCLE,
			PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE };

    //pie charts
	private GraphicalView mChartViewExpensesDistribution;
    /**
     * The series and renderer pairs are final and reused across loads. Each load appends slices to
     * them, which is why refresh clears the series before reloading.
     */
    private final CategorySeries mSeriesExpensesDistribution = new CategorySeries("");
	private final DefaultRenderer mRendererExpensesDistribution = new DefaultRenderer();
    private GraphicalView mChartViewIncomeDistribution;
    private final CategorySeries mSeriesIncomeDistribution = new CategorySeries("");
    private final DefaultRenderer mRendererIncomeDistribution = new DefaultRenderer();

    //ids of the text cells
    private final int[] textExpCats = new int[] { R.id.textExp1, R.id.textExp2, R.id.textExp3, R.id.textExp4, R.id.textExp5, R.id.textExp6, R.id.textExp7, R.id.textExp8, R.id.textExp9, R.id.textExp10 };
    /**
     * Index i of a category-id array and of the matching percentage-id array form one row. All
     * four arrays must hold ten ids, because loadList indexes them from 0 to 9 without checking
     * their length.
     */
    private final int[] textExpPerc = new int[] { R.id.textExpPerc1, R.id.textExpPerc2, R.id.textExpPerc3, R.id.textExpPerc4, R.id.textExpPerc5, R.id.textExpPerc6, R.id.textExpPerc7, R.id.textExpPerc8, R.id.textExpPerc9, R.id.textExpPerc10 };
    private final int[] textIncCats = new int[] { R.id.textInc1, R.id.textInc2, R.id.textInc3, R.id.textInc4, R.id.textInc5, R.id.textInc6, R.id.textInc7, R.id.textInc8, R.id.textInc9, R.id.textInc10 };
    private final int[] textIncPerc = new int[] { R.id.textIncPerc1, R.id.textIncPerc2, R.id.textIncPerc3, R.id.textIncPerc4, R.id.textIncPerc5, R.id.textIncPerc6, R.id.textIncPerc7, R.id.textIncPerc8, R.id.textIncPerc9, R.id.textIncPerc10 };

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// initialize to the first of this month:
    	MainActivity mainActivity = (MainActivity) getActivity();
		// A new DateHelper is seeded with the activity helper's start of month. The fragment's
		// period therefore starts where the activity's was at creation, but the two helpers are
		// separate objects.
		mDateHelper = new DateHelper(getActivity());
		java.util.Date firstOfCurrentMonth = new java.util.Date();
		firstOfCurrentMonth.setTime(mainActivity.getDateHelper()
				.getStartOfMonthWithoutOffset());
		mDateHelper.setFirstOfCurrentMonth(firstOfCurrentMonth);

		//initialize base
        super.onCreate(savedInstanceState);
    	
        View rootView = inflater.inflate(R.layout.fragment_report_persons, container, false);
        setHasOptionsMenu(true);

	    //database
	    try {
	    	// Any failure to create or open the data source is swallowed here. onResume opens it
	    	// again before each load.
	    	this.mDataSource = new MyDataSource(getActivity());
	        this.mDataSource.open();
	    } catch (Exception ex) {
	    }
	    
        return rootView;
    }
    
    /**
     * Loads the list of persons with sums
     *
     * @param theView Root view for data lookup
     */
	private void loadList( final View theView) {
        //default empty
        for (int i = 0; i < 10; i++) {
            // Every row starts hidden, and only rows that receive an item on the UI thread become
            // visible again. Fewer than ten persons leave the remaining rows hidden, and a shorter
            // reload hides rows left from a longer one.
            theView.findViewById(textExpCats[i]).setVisibility(View.GONE);
            theView.findViewById(textIncCats[i]).setVisibility(View.GONE);
            theView.findViewById(textExpPerc[i]).setVisibility(View.GONE);
            theView.findViewById(textIncPerc[i]).setVisibility(View.GONE);
        }

        //enlarge legend
        mLegendFontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
                getResources().getDisplayMetrics()));

        //create non-UI thread for data loading and views construction
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Database reads and series building run off the UI thread. Any exception is only
				// printed, leaving the rows hidden as set above.
				try {
                    //initialization
                    setupRenderer(mRendererExpensesDistribution, mSeriesExpensesDistribution);
                    setupRenderer(mRendererIncomeDistribution, mSeriesIncomeDistribution);

                    //values
                    PersonMap personMap = new PersonMap(mDataSource);

                    // Entries come from the month held by mDateHelper, and categories are
                    // requested for that month's first day. Each entry is then matched to a
                    // category by uuid.
                    ArrayList<Entry> entries = mDataSource.getThisMonthsEntries(mDateHelper);
                    ArrayList<Category> categories = mDataSource.getAllCategorys(mDateHelper.getFirstOfMonthWithoutOffset());
                    final ArrayList<ChartItem> incomeData = new ArrayList<ChartItem>();
                    final ArrayList<ChartItem> expenseData = new ArrayList<ChartItem>();
                    double expenseTotal = 0, incomeTotal = 0;

                    //load all data at once
                    for (Entry entry : entries) {
                        for (Category category: categories) {
                            // Entries without a category uuid are skipped. The inner loop does not
                            // stop at a match, so an entry is added once for every category that
                            // carries its uuid.
                            if (entry.getCategoryUuid() != null && entry.getCategoryUuid().equals(category.getUuid())) {
                                // A flag of 1 marks an expense category, and any other value
                                // counts as income. The matching total grows by the raw entry
                                // value.
                                if (category.getIsExpense() == 1)  {
                                    //expense
                                    addEntrytoChartItemList(expenseData, entry, personMap);
                                    expenseTotal += entry.getValue();
                                } else {
                                    //income
                                    addEntrytoChartItemList(incomeData, entry, personMap);
                                    incomeTotal += entry.getValue();
                                }
                            }
                        }
                    }
                    //order
                    Collections.sort(expenseData);
                    // Both lists are sorted with ChartItem's own ordering before the ten-item cut.
                    // That ordering therefore decides which persons reach the charts and rows.
                    Collections.sort(incomeData);

                    //add to series
                    int count = 0;
                    // Only the first ten sorted items become slices. Each slice gets its own
                    // SimpleSeriesRenderer, added in the same order, carrying the item's color.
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
				
					// Row and chart views are touched only from this posted runnable. The lists
					// and totals it reads are final locals captured from the worker thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
                                //show lists
                                int count = 0;
                                // Rows are filled by index from both lists in one pass. An index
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
                                        // The percentage is taken against the full monthly total,
                                        // which includes persons beyond the tenth. The ten visible
                                        // percentages therefore need not add up to 100.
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

                                //refresh chart
                                LinearLayout chartContainer = (LinearLayout) theView.findViewById(R.id.chart);
                                // Clearing the container first keeps a reload from placing a new
                                // pie chart beside the previous one.
                                chartContainer.removeAllViews();
                                mChartViewExpensesDistribution = ChartFactory.getPieChartView(getActivity(), mSeriesExpensesDistribution, mRendererExpensesDistribution);
                                chartContainer.addView(mChartViewExpensesDistribution, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));

                                chartContainer = (LinearLayout) theView.findViewById(R.id.chart2);
                                chartContainer.removeAllViews();
                                mChartViewIncomeDistribution = ChartFactory.getPieChartView(getActivity(), mSeriesIncomeDistribution, mRendererIncomeDistribution);
                                chartContainer.addView(mChartViewIncomeDistribution, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};
		});
		thread.start();
	}

    /**
     * Add an entry to a chart item list (either expenses or income), summing up the values per person.
     *
     * @param chartItemList list of items per person
     * @param entry entry to add
     * @param personMap lookup of the entry's person
     */
    private void addEntrytoChartItemList(final ArrayList<ChartItem> chartItemList, Entry entry, PersonMap personMap) {
        boolean personFound = false;
        // The person comes from the map built once per load, keyed by the entry's person uuid.
        Person person = personMap.get(entry.getPersonUuid());

        //add or increment to the list
        for (ChartItem item : chartItemList) {
            // Items are grouped by display name, not uuid, so two persons with the same name share
            // one item and one running sum.
            if (item.label.equals(person.getName())) {
                personFound = true;
                item.value += entry.getValue(); //add to existing
                break;
            }
        }
        if (!personFound) {
            //add new
            ChartItem chartItem = new ChartItem(person.getName(), entry.getValue(), COLORS[chartItemList.size() % 10]);
            chartItemList.add(chartItem);
        }
    }

    @Override
	public void onResume() {
        try {
            // The data source is reopened on every resume before loading. Any failure here,
            // including one thrown by loadList before its thread starts, is only printed.
            this.mDataSource.open();
            
            //initial load
            loadList( getView() );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		
		super.onResume();
	}	

    /***
     * Refresh list by reloading
     */
    public void refresh() {
        //clear chart data
        mSeriesExpensesDistribution.clear();
        // Clearing both series stops the reload from appending a second copy of every slice.
        mSeriesIncomeDistribution.clear();

        //refresh data
        loadList(getView());
    }
}
