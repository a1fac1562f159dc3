/*
 * Shows one month's totals: income, expense, budget, start balance and the resulting sum, plus an
 * income/expense bar chart and a sum chart. loadList first fills the text views from the formatted
 * string fields. It then computes fresh values on a worker thread and writes them back into those
 * fields. Finally it posts UI-thread runnables that call setupTextViews again and attach the
 * charts. A nested click listener opens a dialog that creates or updates the month's start
 * balance. After saving, the listener asks MainActivity to refresh every fragment.
 */
package de.torteria.adfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;

public class FragmentOverview extends FragmentInfoBase {

	/**
	 * These formatted strings carry results from the worker thread to setupTextViews; until the
	 * first load finishes they stay empty.
	 */
	private String strExp = "", strInc = "";
	private String strExpBooked = "", strIncBooked = "";
	private String strStartBalance = "";
	private String strIncExp = "", strSum = "";
	private String strBudget = "", strSumBooked = "";
	/**
	 * Set when start balance plus income minus expense is below zero; setupTextViews then paints
	 * the sum red.
	 */
	private boolean showRedColor = false;

	private void loadList(final View theView) {

		// Fills the views right away with whatever the fields hold from the previous load, so the
		// screen is not blank while the worker runs.
		setupTextViews(theView);
		// Converts 18 dp into whole pixels for the chart legend, using this device's display
		// density.
		mLegendFontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				18, getResources().getDisplayMetrics()));

		Button b = (Button) theView.findViewById(R.id.buttonEditStartBalance);
		b.setOnClickListener(new EditStartBalanceListener(getActivity(), mDataSource,
				mDateHelper, this));
		// The start balance listener is attached, but the button is hidden, so the dialog cannot
		// be reached from this screen as laid out.
		b.setVisibility(View.GONE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					double budget = 0.0, exp = 0.0, inc = 0.0;
					double inProgressInc = 0.0, inProgressExp = 0.0;
					// Sums only non-deleted categories of the displayed month; each category
					// counts as expense when getIsExpense() is 1 and as income for any other
					// value.
					for (Category c : mDataSource
							.getAllCategorys(mDateHelper
									.getFirstOfMonthWithoutOffset())) {
						if (c.isDeleted())
							continue;
						if (c.getIsExpense() == 1) {
							// Only expense categories contribute to the budget total.
							budget += c.getBudget();
							exp += mDataSource.getSumForCategory(c.getUuid(),
									mDateHelper);
							// Until-today sums feed the booked figures, next to the whole-month
							// sums.
							inProgressExp += mDataSource
									.getSumForCategoryUntilToday(c.getUuid(),
											mDateHelper);
						} else {
							inc += mDataSource.getSumForCategory(c.getUuid(),
									mDateHelper);
							inProgressInc += mDataSource
									.getSumForCategoryUntilToday(c.getUuid(),
											mDateHelper);
						}
					}
					double incExp = inc - exp;
					final double inProgressIncExp = inProgressInc
							- inProgressExp;
					NumberFormat cf = Util.getCurrencyFormat(getActivity());
					strIncExp = cf.format(incExp);
					final LineData ldIncExp = createIncomeExpenseBarChart(
							getActivity(), inc, exp);

					strExp = cf.format(exp);
					strInc = cf.format(inc);
					strExpBooked = cf.format(inProgressExp);
					strIncBooked = cf.format(inProgressInc);

					double startSaldo = Saldo.getStartSaldo(mDataSource,
							mDateHelper);
					strStartBalance = cf.format(startSaldo);

					// Example: start balance 100, income 500, expense 650 gives incExp -150 and
					// totalSum -50, so showRedColor becomes true.
					double totalSum = startSaldo + incExp;
					strSum = cf.format(totalSum);

					strBudget = cf.format(budget);
					// The booked sum uses the same start balance but only the amounts counted up
					// to today.
					strSumBooked = cf.format(startSaldo + inProgressIncExp);

					showRedColor = totalSum < 0 ? true : false;

					FragmentActivity activity = getActivity();
					// UI updates are posted only if the fragment is still attached at this point.
					if (activity != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// Runs on the UI thread, after the fields above were assigned,
									// so the views show the new values.
									setupTextViews(theView);
									GraphicalView mChartView = ChartFactory
											.getBarChartView(getActivity(),
													ldIncExp.dataset,
													ldIncExp.renderer,
													BarChart.Type.DEFAULT);
									LinearLayout ll = (LinearLayout) theView
											.findViewById(R.id.chart2);
									// Removing the old chart first keeps repeated loads from
									// stacking charts in the container.
									ll.removeAllViews();
									ll.addView(mChartView, new LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.MATCH_PARENT));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

					// The SUM data is built as line data but rendered through a bar chart view
					// into chart5.
					final LineData ldSum = createLineChart(getActivity(),
							LineChartType.SUM);
					if (activity != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									GraphicalView mChartView = ChartFactory
											.getBarChartView(getActivity(),
													ldSum.dataset,
													ldSum.renderer,
													BarChart.Type.DEFAULT);
									LinearLayout ll = (LinearLayout) theView
											.findViewById(R.id.chart5);
									ll.removeAllViews();
									ll.addView(mChartView, new LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.MATCH_PARENT));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Any missing view throws here, and the catch skips every remaining update in this method.
	 */
	private void setupTextViews(View v) {
		try {
			TextView sumTV = (TextView) v.findViewById(R.id.textViewSum);
			TextView incTV = (TextView) v.findViewById(R.id.textViewIncome);
			TextView expTV = (TextView) v.findViewById(R.id.textViewExpense);
			TextView incBTV = (TextView) v
					.findViewById(R.id.textViewIncomeBooked);
			TextView expBTV = (TextView) v
					.findViewById(R.id.textViewExpenseBooked);
			TextView incLabel = (TextView) v
					.findViewById(R.id.textViewIncomeLabel);
			TextView expLabel = (TextView) v
					.findViewById(R.id.textViewExpensesLabel);
			TextView incBLabel = (TextView) v
					.findViewById(R.id.textViewBookedIncomeLabel);
			TextView expBLabel = (TextView) v
					.findViewById(R.id.textViewBookedExpensesLabel);
			TextView budgetTV = (TextView) v.findViewById(R.id.textViewBudget);
			TextView bookedTV = (TextView) v.findViewById(R.id.textViewBooked);
			TextView startBalanceTV = (TextView) v.findViewById(R.id.textViewStartBalance);
			TextView incExp = (TextView) v.findViewById(R.id.textViewTotalIncomeExpense);
			
			startBalanceTV.setText(strStartBalance);
			incExp.setText(strIncExp);
			// textView4's current color serves as the normal color that the sum reverts to when it
			// is not negative.
			TextView tv4 = (TextView) v.findViewById(R.id.textView4);

			expTV.setText(strExp);
			incTV.setText(strInc);
			expBTV.setText(strExpBooked);
			incBTV.setText(strIncBooked);

			expTV.setTextColor(COLOR_EXPENSE);
			expLabel.setTextColor(COLOR_EXPENSE);
			expBTV.setTextColor(COLOR_EXPENSE);
			incBTV.setTextColor(COLOR_INCOME);
			incTV.setTextColor(COLOR_INCOME);
			incLabel.setTextColor(COLOR_INCOME);
			expBLabel.setTextColor(COLOR_EXPENSE);
			incBLabel.setTextColor(COLOR_INCOME);
			sumTV.setText(strSum);
			budgetTV.setText(strBudget);
			bookedTV.setText(strSumBooked);

			if (showRedColor)
				sumTV.setTextColor(Color.RED);
			else
				sumTV.setTextColor(tv4.getCurrentTextColor());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Copies the month selected in MainActivity's DateHelper into this fragment's own helper,
		// so this screen reports on the same month.
		MainActivity a = (MainActivity) getActivity();
		mDateHelper = new DateHelper(getActivity());

		Date now = new Date();
		now.setTime(a.getDateHelper().getStartOfMonthWithoutOffset());
		mDateHelper.setFirstOfCurrentMonth(now);

		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_overview, container, false);
		setHasOptionsMenu(true);
		mDataSource = new MyDataSource(getActivity());
		// The data source is opened here and again in onResume, before any load runs.
		mDataSource.open();

		return v;
	}

	@Override
	public void onResume() {
		// Reopens the data source before loading, because loadList queries it from the worker
		// thread.
		mDataSource.open();
		loadList(getView());
		super.onResume();
	}

	public void refresh() {
		loadList(getView());
	}

	/**
	 * Delegates to MainActivity so that all fragments reload, not only this one.
	 */
	public void refreshAllFragments() {
		((MainActivity) getActivity()).refresh();
	}

	/**
	 * Holds the context, data source, date helper and fragment passed at construction, so the
	 * dialog acts on the month of the fragment that created it.
	 */
	static class EditStartBalanceListener implements OnClickListener {
		private final Context context;
		private final DateHelper datehelper;
		private final MyDataSource database;
		private final FragmentOverview fragment;

		public EditStartBalanceListener(Context context, MyDataSource database,
				DateHelper datehelper, FragmentOverview fragment) {
			this.context = context;
			this.database = database;
			this.datehelper = datehelper;
			this.fragment = fragment;
		}

		@Override
		public void onClick(final View vv) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			builder.setTitle(R.string.edit_start_balance);
			View v = inflater.inflate(R.layout.start_balance, null);
			builder.setView(v);

			final EditText textStartBalance = (EditText) v
					.findViewById(R.id.editTextStartBalance);
			Button calculate = (Button) v
					.findViewById(R.id.buttonTransferBalance);
			Button ok = (Button) v.findViewById(R.id.buttonOK);
			Button cancel = (Button) v.findViewById(R.id.buttonCancel);

			// Looks up the stored start balance for the month start; a null result means none
			// exists yet and the field shows 0.0.
			final StartBalance sb = database.getStartBalance(datehelper
					.getStartOfMonthWithoutOffset());

			double bal = 0.0;
			if (sb != null)
				bal = sb.getBalance();
			final NumberFormat format = Util.getCurrencyFormat(context);
			textStartBalance.setText(format.format(bal));

			final AlertDialog alert = builder.create();
			// Asks for the soft keyboard to show as soon as the dialog opens.
			alert.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			calculate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Builds a separate helper moved one month back, so the outer datehelper keeps
					// pointing at the current month.
					DateHelper dateHelper = new DateHelper(context);
					dateHelper
					.setFirstOfCurrentMonth(datehelper.getFirstOfMonthWithoutOffset());
					dateHelper.addMonth(-1);
					// Categories come from the current month, while sums are taken over the
					// previous month through dateHelper.
					ArrayList<Category> categories = database.getAllCategorys(datehelper.getFirstOfMonthWithoutOffset());
					Saldo saldo = new Saldo();
					saldo.computeSaldo(database, dateHelper, categories);
					double bal = saldo.getSaldoMonth();
					// Puts the previous month's saldo in the field and selects all of it, so
					// typing replaces the suggestion.
					textStartBalance.setText(format.format(bal));
					textStartBalance.setSelection(0,
							textStartBalance.getText().length());
				}
			});

			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Updates the existing row when one was found, or else creates a new start
					// balance tagged with the current month.
					if (sb != null) {
						sb.setBalance(Util.getValueFromEditText(
								textStartBalance, context));
						database.updateStartBalance(sb, false);
					} else {
						StartBalance b = new StartBalance();
						b.setBalance(Util.getValueFromEditText(
								textStartBalance, context));
						b.setMonth(datehelper.getFirstOfMonthWithoutOffset());
						database.createStartBalance(b);
					}

					// The context is cast to Activity to post the refresh, so this listener must
					// be built with an Activity context.
					Activity a = (Activity) context;
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fragment.refreshAllFragments();
						}
					});
					alert.dismiss();
				}
			});

			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.cancel();
				}
			});

			alert.show();
		}
	}

}
