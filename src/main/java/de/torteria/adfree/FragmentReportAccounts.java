/*
 * Shows, for every account, its balance at the start of the current month, today and at month end,
 * plus two pie charts with legends that split this month's expense and income entries by account
 * name. loadList does all database reads and summing on a background thread, then posts one UI
 * runnable that builds the account rows, fills the legends and replaces both chart views. Each
 * row's popup menu goes through HandleAccountPopupMenu to edit, delete or search. updateAccount
 * stores a new MonthStart, recomputes later balances and calls refresh, which clears both chart
 * series before loadList refills them.
 */
package de.torteria.adfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class FragmentReportAccounts extends FragmentInfoBase {

    /**
     * Pie chart view for the expense split; loadList creates a new one on every load and puts it
     * into the chart container.
     */
    private GraphicalView mChartViewExpensesDistribution;
    /**
     * Slices of the expense pie, at most ten per load. They are added on the background thread in
     * loadList and emptied only by refresh.
     */
    private final CategorySeries mSeriesExpensesDistribution  = new CategorySeries("");
    /**
     * Expense pie renderer; loadList adds one SimpleSeriesRenderer per slice, in the same order as
     * the slices, so slice colors follow the ChartItem colors.
     */
    private final DefaultRenderer mRendererExpensesDistribution = new DefaultRenderer();
    private GraphicalView mChartViewIncomeDistribution;
    private final CategorySeries mSeriesIncomeDistribution  = new CategorySeries("");
    private final DefaultRenderer mRendererIncomeDistribution = new DefaultRenderer();
    /**
     * Text color for balances of zero or more; RED below is used for negative balances.
     */
    private static int GREEN = 0xff4caf50;
    private static int RED = 0xfff44316;
    private static int MAX_ACCOUNTS = 20;

    /**
     * Ten-color palette. addEntrytoChartItemList picks COLORS[size % 10], so the eleventh distinct
     * account in a list gets the first color again (10 % 10 = 0).
     */
    private static int[] COLORS = new int[] { 0xfff44316, 0xff4caf50, 0xff9c27b0, 0xff673ab7,
            0xff2196f3, 0xFFFF9800, 0xff3F51B5, 0xff009688,
            0xFFFFEB3B, 0xffcddc39 };
    private static PointStyle[] STYLES = new PointStyle[] { PointStyle.CIRCLE,
            PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE};

    /**
     * Legend label slots for the expense chart; slot i shows the i-th item of the sorted expense
     * list. Their count of ten matches the cap on pie slices.
     */
    private final int[] textExpCats = { R.id.textExp1, R.id.textExp2, R.id.textExp3, R.id.textExp4, R.id.textExp5,
            R.id.textExp6, R.id.textExp7, R.id.textExp8, R.id.textExp9, R.id.textExp10 };

    /**
     * Percentage text slots paired index for index with textExpCats.
     */
    private final int[] textExpPerc = { R.id.textExpPerc1, R.id.textExpPerc2, R.id.textExpPerc3, R.id.textExpPerc4,
            R.id.textExpPerc5, R.id.textExpPerc6, R.id.textExpPerc7, R.id.textExpPerc8, R.id.textExpPerc9,
            R.id.textExpPerc10 };

    /**
     * Income legend label slots, used like the expense ones; textIncPerc below holds the matching
     * percentages.
     */
    private final int[] textIncCats = { R.id.textInc1, R.id.textInc2, R.id.textInc3, R.id.textInc4, R.id.textInc5,
            R.id.textInc6, R.id.textInc7, R.id.textInc8, R.id.textInc9, R.id.textInc10 };

    private final int[] textIncPerc = { R.id.textIncPerc1, R.id.textIncPerc2, R.id.textIncPerc3, R.id.textIncPerc4,
            R.id.textIncPerc5, R.id.textIncPerc6, R.id.textIncPerc7, R.id.textIncPerc8, R.id.textIncPerc9,
            R.id.textIncPerc10 };

    /**
     * True while an account popup menu is open. It is set on open and cleared on item click or
     * dismiss, so a second tap on any row's edit button does nothing until the menu closes.
     */
    private boolean contextMenuActive = false;

    private void loadList(final View theView) {
        // Hides all 40 legend views first so entries from an earlier load don't stay visible when
        // this month has fewer than ten items.
        for (int i = 0; i < 10; i++) {
            theView.findViewById(textExpCats[i]).setVisibility(View.GONE);
            theView.findViewById(textIncCats[i]).setVisibility(View.GONE);
            theView.findViewById(textExpPerc[i]).setVisibility(View.GONE);
            theView.findViewById(textIncPerc[i]).setVisibility(View.GONE);
        }

        // Converts 18 dp to pixels for the current display, e.g. 36 px at a density factor of 2.0.
        mLegendFontSize = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 18, getResources()
                        .getDisplayMetrics()));

        // Database work and summing run off the UI thread; views are only touched inside the
        // runOnUiThread block below. Any exception is printed and the screen keeps its previous
        // state.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final ArrayList<Account> accounts =
                            mDataSource.getAllAccounts();
                    // Four parallel arrays indexed like accounts, so index i here and in the UI
                    // loop always refers to accounts.get(i).
                    final double[] accountBalanceStart = new double[accounts.size()];
                    final double[] accountBalanceToday = new double[accounts.size()];
                    final double[] accountBalanceMonth = new double[accounts.size()];
                    final boolean[] isManuallyChanged = new boolean[accounts.size()];

                    int i = 0;
                    for (Account acc : accounts) {

                        // Without a stored month start for this month the start balance is 0 and
                        // the row is not marked as manually changed.
                        MonthStart monthStart =
                                mDataSource.getMonthStart(acc.getUuid(), mDateHelper.getFirstOfMonthWithoutOffset());
                        isManuallyChanged[i] = false;
                        if (monthStart != null) {
                            accountBalanceStart[i] = monthStart.getBalance();
                            isManuallyChanged[i] = monthStart.isManuallyChanged();
                        } else {
                            accountBalanceStart[i] = 0;
                        }
                        // Today and month-end balances both begin at the start balance; the entry
                        // loop below then moves them.
                        accountBalanceToday[i] = accountBalanceStart[i];
                        accountBalanceMonth[i] = accountBalanceStart[i];

                        i++;
                    }

                    // setup for categories distribution
                    setupRenderer(mRendererExpensesDistribution,
                            mSeriesExpensesDistribution);
                    setupRenderer(mRendererIncomeDistribution,
                            mSeriesIncomeDistribution);

                    // Lets addEntrytoChartItemList look up an entry's account by its UUID.
                    AccountMap map = new AccountMap(mDataSource);

                    final ArrayList<Entry> entryList = mDataSource
                            .getThisMonthsEntries(mDateHelper);
                    final ArrayList<Category> categoryList = mDataSource
                            .getAllCategorys(mDateHelper.getFirstOfMonthWithoutOffset());

                    final ArrayList<ChartItem> chartItemsIncomeList = new ArrayList<>();
                    final ArrayList<ChartItem> chartItemsExpenseList = new ArrayList<>();
                    double expensesMonth = 0;
                    double incomeMonth = 0;
                    // Transfers (getIsTransfer() == 1) only move money between accounts and never
                    // count toward the charts or the month totals. All other entries are matched
                    // to their category.
                    for (Entry entry : entryList) {
                        if (entry.getIsTransfer() == 1) {

                            // A transfer subtracts from the account with getAccountUuid and adds
                            // to the one with getAccountUuid2. Example: 50 from A to B dated
                            // yesterday gives A −50 and B +50 for both today and month end; dated
                            // next week, only the month-end values change.
                            for (int y = 0; y < accounts.size(); y++) {
                                if (accounts.get(y).getUuid()
                                        .equals(entry.getAccountUuid())) {
                                    accountBalanceMonth[y] -= entry.getValue();
                                    // Uses >=, so an entry dated exactly at the getToday() time
                                    // already counts toward today's balance.
                                    if (mDateHelper.getToday() >= entry
                                            .getDateInCurrentMonth().getTime()) {
                                        accountBalanceToday[y] -= entry
                                                .getValue();
                                    }
                                }
                                if (accounts.get(y).getUuid()
                                        .equals(entry.getAccountUuid2())) {
                                    accountBalanceMonth[y] += entry.getValue();
                                    if (mDateHelper.getToday() >= entry
                                            .getDateInCurrentMonth().getTime()) {
                                        accountBalanceToday[y] += entry
                                                .getValue();
                                    }
                                }
                            }

                        } else {
                            // An entry counts only if its category UUID matches one of this
                            // month's categories; an entry with no category, or with a category
                            // not in the list, changes no total or balance.
                            for (Category category : categoryList) {

                                if (entry.getCategoryUuid() == null) {
                                    continue;
                                }
                                if (entry.getCategoryUuid().equals(
                                        category.getUuid())) {

                                    // Expense categories (getIsExpense() == 1) feed the expense
                                    // chart and total; every other category counts as income.
                                    if (category.getIsExpense() == 1) {
                                        // add entry to expense chart
                                        addEntrytoChartItemList(
                                                chartItemsExpenseList, entry, map);
                                        expensesMonth += entry.getValue();
                                    } else {
                                        addEntrytoChartItemList(
                                                chartItemsIncomeList, entry, map);
                                        incomeMonth += entry.getValue();
                                    }

                                    // Expenses lower the entry's account balance and income raises
                                    // it; as with transfers, today's balance only includes entries
                                    // dated up to today.
                                    for (int y = 0; y < accounts.size(); y++) {
                                        if (accounts.get(y).getUuid()
                                                .equals(entry.getAccountUuid())) {
                                            if (category.getIsExpense() == 1) {
                                                accountBalanceMonth[y] -= entry
                                                        .getValue();
                                                if (mDateHelper.getToday() >= entry
                                                        .getDateInCurrentMonth()
                                                        .getTime()) {
                                                    accountBalanceToday[y] -= entry
                                                            .getValue();
                                                }
                                            } else {
                                                accountBalanceMonth[y] += entry
                                                        .getValue();
                                                if (mDateHelper.getToday() >= entry
                                                        .getDateInCurrentMonth()
                                                        .getTime()) {
                                                    accountBalanceToday[y] += entry
                                                            .getValue();
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                    // Final copies, because the UI runnable below can only capture final or
                    // effectively final locals.
                    final double expenses = expensesMonth;
                    final double income = incomeMonth;

                    // Sorted by ChartItem's own ordering. Only the first ten become slices and
                    // legend rows, but expenses and income still include every item, so the shown
                    // percentages can add up to less than 100.
                    Collections.sort(chartItemsExpenseList);
                    Collections.sort(chartItemsIncomeList);
                    int counter = 0;
                    for (ChartItem chartItem : chartItemsExpenseList) {

                        // Stops at ten slices to match the ten legend slots and the ten palette
                        // colors.
                        if (counter == 10) {
                            break;
                        }
                        counter++;
                        mSeriesExpensesDistribution.add(chartItem.label,
                                chartItem.value);
                        // One renderer per added slice, in the same order, so slice i is drawn in
                        // chartItem i's color, which is also the color of its legend row.
                        SimpleSeriesRenderer r = new SimpleSeriesRenderer();
                        r.setColor(chartItem.color);
                        mRendererExpensesDistribution.addSeriesRenderer(r);
                    }

                    counter = 0;
                    for (ChartItem chartItem : chartItemsIncomeList) {

                        if (counter == 10) {
                            break;
                        }
                        counter++;
                        mSeriesIncomeDistribution.add(chartItem.label,
                                chartItem.value);
                        SimpleSeriesRenderer r = new SimpleSeriesRenderer();
                        r.setColor(chartItem.color);
                        mRendererIncomeDistribution.addSeriesRenderer(r);
                    }

                    final NumberFormat format = Util.getCurrencyFormat(getActivity());

                    // Everything below changes views, so it runs on the UI thread with the arrays
                    // and lists built above.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                LinearLayout layAccounts = (LinearLayout) theView
                                        .findViewById(R.id.accounts);
                                LayoutInflater mInflater = (LayoutInflater) getActivity()
                                        .getSystemService(
                                                Activity.LAYOUT_INFLATER_SERVICE);
                                // Removes rows from an earlier load so each account appears once.
                                layAccounts.removeAllViews();

                                // Row index that keeps the balance arrays in step with accounts;
                                // it is raised once per row at the end of the loop.
                                int i = 0;
                                for (Account acc : accounts) {
                                    View accItem = mInflater.inflate(
                                            R.layout.account_item,
                                            null);
                                    TextView tvAccName =
                                            (TextView) accItem.findViewById(R.id.textViewAccountName);
                                    TextView tvAccEnd =
                                            (TextView) accItem.findViewById(R.id.tvEndOfMonth);
                                    TextView tvAccToday =
                                            (TextView) accItem.findViewById(R.id.tvToday);
                                    TextView tvAccStart =
                                            (TextView) accItem.findViewById(R.id.tvStartOfMonth);

                                    ImageButton ibPopup = (ImageButton) accItem
                                            .findViewById(R.id.buttonEditAcc);

                                    tvAccName.setText(acc.getName());

                                    tvAccStart
                                            .setText(format
                                                    .format(accountBalanceStart[i]));
                                    // A balance of exactly 0 shows in green; only negative values
                                    // turn red.
                                    tvAccStart
                                            .setTextColor((accountBalanceStart[i] < 0) ? RED
                                                    : GREEN);
                                    // Bold italic marks a start balance typed in the edit dialog;
                                    // the dialog's transfer button stores a start balance that is
                                    // not marked.
                                    if (isManuallyChanged[i]) {
                                        tvAccStart.setTypeface(tvAccStart
                                                .getTypeface(), Typeface.BOLD_ITALIC);
                                    }

                                    tvAccToday
                                            .setText(format
                                                    .format(accountBalanceToday[i]));
                                    tvAccToday.setTextColor((accountBalanceToday[i] < 0) ? RED
                                            : GREEN);

                                    tvAccEnd.setText(format
                                            .format(accountBalanceMonth[i]));
                                    tvAccEnd.setTextColor((accountBalanceMonth[i] < 0) ? RED
                                            : GREEN);

                                    layAccounts.addView(accItem);

                                    ibPopup.setOnClickListener(new View.OnClickListener() {

                                        public void onClick(View v) {

                                            if (!contextMenuActive) {

                                                contextMenuActive = true;

                                                final PopupMenu popupMenu = new PopupMenu(getActivity(), ibPopup);

                                                // The account with UUID "0" gets the menu from
                                                // account_menu_edit, while all others use
                                                // account_menu_edit_del.
                                                if (!acc.getUuid().equals("0")) {
                                                    popupMenu.getMenuInflater()
                                                            .inflate(R.menu.account_menu_edit_del, popupMenu.getMenu());
                                                } else {
                                                    popupMenu.getMenuInflater()
                                                            .inflate(R.menu.account_menu_edit, popupMenu.getMenu());
                                                }

                                                // A chosen item is handled right away with this
                                                // row's account, and the flag is cleared so another
                                                // menu can open.
                                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                    public boolean onMenuItemClick(MenuItem item) {
                                                        HandleAccountPopupMenu(item, acc.getUuid(), acc.getName());
                                                        contextMenuActive = false;
                                                        return true;
                                                    }
                                                });
                                                // Clears the flag when the menu closes without a
                                                // choice; otherwise no popup could open again.
                                                popupMenu
                                                        .setOnDismissListener(new PopupMenu.OnDismissListener() {

                                                            public void onDismiss(PopupMenu menu) {
                                                                contextMenuActive = false;
                                                            }
                                                        });

                                                popupMenu.show();
                                            }

                                        }
                                    });

                                    i++;
                                }

                                // Fills the first min(list size, 10) legend slots of each chart.
                                // Each percentage is taken against the month total for all items,
                                // not just the ten shown.
                                for (i = 0; i < 10; i++) {
                                    if (i < chartItemsExpenseList.size()) {
                                        ChartItem item = chartItemsExpenseList
                                                .get(i);

                                        TextView tv = (TextView) theView
                                                .findViewById(textExpCats[i]);
                                        TextView tvPerc = (TextView) theView
                                                .findViewById(textExpPerc[i]);

                                        tv.setText(item.label);
                                        tv.setTextColor(item.color);
                                        tv.setSelected(true);

                                        tvPerc.setText(item.getPercent(expenses));
                                        tvPerc.setTextColor(item.color);

                                        tv.setVisibility(View.VISIBLE);
                                        tvPerc.setVisibility(View.VISIBLE);
                                    }
                                    if (i < chartItemsIncomeList.size()) {
                                        ChartItem item = chartItemsIncomeList
                                                .get(i);

                                        TextView tv = (TextView) theView
                                                .findViewById(textIncCats[i]);
                                        TextView tvPerc = (TextView) theView
                                                .findViewById(textIncPerc[i]);

                                        tv.setText(item.label);
                                        tv.setTextColor(item.color);
                                        tv.setSelected(true);

                                        tvPerc.setText(item.getPercent(income));
                                        tvPerc.setTextColor(item.color);

                                        tv.setVisibility(View.VISIBLE);
                                        tvPerc.setVisibility(View.VISIBLE);
                                    }
                                }

                                // Both charts are rebuilt from the refilled series and replace
                                // whatever chart view the container held before.
                                LinearLayout chartLayout = (LinearLayout) theView
                                        .findViewById(R.id.chart);
                                chartLayout.removeAllViews();

                                mChartViewExpensesDistribution = ChartFactory
                                        .getPieChartView(getActivity(),
                                                mSeriesExpensesDistribution,
                                                mRendererExpensesDistribution);

                                chartLayout.addView(mChartViewExpensesDistribution,
                                        new ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT));

                                LinearLayout chartView = (LinearLayout) theView
                                        .findViewById(R.id.chart2);
                                chartView.removeAllViews();

                                mChartViewIncomeDistribution = ChartFactory
                                        .getPieChartView(getActivity(),
                                                mSeriesIncomeDistribution,
                                                mRendererIncomeDistribution);

                                chartView.addView(mChartViewIncomeDistribution,
                                        new ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT));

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

    /**
     * Groups entry values by account name: the entry is added to the item whose label equals its
     * account's name, otherwise a new item is made with the next palette color. Example: entries
     * of 10 on A, 5 on B and 3 on A give A = 13 in COLORS[0] and B = 5 in COLORS[1]. Two accounts
     * with the same name share one item.
     */
    private void addEntrytoChartItemList(ArrayList<ChartItem> chartItems,
                                         Entry entry, AccountMap map) {
        boolean isAlreadyInList = false;
        Account acc = map.get(entry.getAccountUuid());

        // Account already in list?
        for (ChartItem i : chartItems) {
            if (i.label.equals(acc.getName())) {
                isAlreadyInList = true;
                i.value += entry.getValue();
                break;
            }
        }

        if (!isAlreadyInList) {
            chartItems.add(new ChartItem(acc.getName(), entry.getValue(),
                    COLORS[chartItems.size() % 10]));
        }
    }

    /**
     * Builds its own DateHelper on the month that MainActivity's helper shows, opens the data
     * source and inflates the layout. Data is loaded later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MainActivity mainActivity = (MainActivity) getActivity();
        mDateHelper = new DateHelper(getActivity());

        // Copies the main activity's month start into this fragment's helper, so the report and
        // the activity show the same month.
        Date temp = new Date();
        temp.setTime(mainActivity.getDateHelper().getStartOfMonthWithoutOffset());
        mDateHelper.setFirstOfCurrentMonth(temp);

        this.mDataSource = new MyDataSource(getActivity());
        this.mDataSource.open();

        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_report_accounts,
                container, false);

        // Tells the host that this fragment takes part in the options menu.
        setHasOptionsMenu(true);

        return v;

    }

    /**
     * Opens the data source again and reloads everything whenever the fragment returns; getView is
     * available here because onCreateView has already run.
     */
    @Override
    public void onResume() {
        try {
            this.mDataSource.open();
            loadList(getView());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Clears both chart series first, because loadList only adds slices to them.
     */
    public void refresh() {

        mSeriesExpensesDistribution.clear();
        mSeriesIncomeDistribution.clear();
        loadList(getView());
    }

    /**
     * Decides what to do when the user has selected one of the actions in the popup menu.
     *
     * @param item Menu item.
     */
    private void HandleAccountPopupMenu(MenuItem item, final String accountUuid, final String accountName) {
        // Dispatches a popup choice by item id; ids not listed here do nothing.
        switch (item.getItemId()) {
            case R.id.menu_delete:
                deleteAccount(accountUuid);
                break;
            case R.id.menu_edit:
                updateAccount(accountUuid);
                break;
            case R.id.menu_search:
                ((MainActivity) getActivity()).searchAccountEntries(accountName);
                break;
        }
    }

    /**
     * Edit account item and set start balance of current month.
     *
     * @param accountUuid Account's UUID
     */
    private void updateAccount(final String accountUuid) {
        // The dialog is built in code: name field, start balance field and a button that carries
        // over the previous month's end balance.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(R.string.edit_acc);

        TextView accountNameHeadl = new TextView(getActivity());
        accountNameHeadl.setText(R.string.acc_name);

        TextView accountStartBalanceHeadl = new TextView(getActivity());
        accountStartBalanceHeadl.setText(R.string.start_balance);

        final EditText accountName = new EditText(getActivity());
        accountName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        accountName.setSelectAllOnFocus(true);
        accountName.setHint(R.string.acc_name);

        final EditText accountStartBalance = new EditText(getActivity());
        accountStartBalance.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        /*
         *  Add "transfer end balance" button, which sets the start balance to the
         *  end balance of the previous month
         */
        final Button btnTransferStartBalance = new Button(getActivity());
        btnTransferStartBalance.setText(getResources().getString(R.string.menu_transfer_balance));

        // Loads the account and its stored start for the shown month; the balance field shows 0
        // when none exists.
        final Account acc = new AccountMap(mDataSource).get(accountUuid);
        final MonthStart monthStart =
                mDataSource.getMonthStart(acc.getUuid(), mDateHelper.getFirstOfMonthWithoutOffset());

        accountName.setText(acc.getName());
        // Formats without grouping and with at most two decimals in the default locale, e.g.
        // 1234.567 becomes 1234.57, so the text can be edited as a plain number.
        final NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(2);
        if (monthStart != null) {
            accountStartBalance.setText(nf.format(monthStart.getBalance()));
        } else {
            accountStartBalance.setText(nf.format(0));
        }
        accountStartBalance.setHint(R.string.edit_start_balance);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParam =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Passes 16 to Util.computePixel and uses the result as padding on every side.
        int size = Util.computePixel(getActivity(), 16);
        layout.setPadding(size, size, size, size);
        layout.addView(accountNameHeadl, layoutParam);
        layout.addView(accountName, layoutParam);
        layout.addView(accountStartBalanceHeadl, layoutParam);
        layout.addView(accountStartBalance, layoutParam);
        layout.addView(btnTransferStartBalance, layoutParam);
        builder.setView(layout);

        // OK saves the name first, then stores the typed start balance as manually changed. A
        // record is created if this account has none for the month and updated otherwise.
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String currentName = accountName.getText().toString();
                        acc.setName(currentName);
                        mDataSource.updateAccount(acc, false);

                        double balance = Util.getValueFromEditText(accountStartBalance, getActivity());
                        MonthStart monthStart = new MonthStart();
                        monthStart.setBalance(balance);
                        monthStart.setUuidAccount(accountUuid);
                        monthStart.setMonth(mDateHelper.getFirstOfMonthWithoutOffset());
                        monthStart.setChanged(new Date());
                        monthStart.setManuallyChanged(true);
                        if (mDataSource.getMonthStart(monthStart.getUuidAccount(), monthStart.getMonth()) == null) {
                            mDataSource.createMonthStart(monthStart);
                        } else {
                            mDataSource.updateMonthStart(monthStart, false);
                        }

                        // Later months' balances are recomputed from the new start before both
                        // this fragment and the main activity reload.
                        MyDataSource.updateFutureBalances(getActivity(), mDateHelper, true);

                        refresh();
                        ((MainActivity) getActivity()).refresh();
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        // The dialog is created before the transfer button's listener is set, because that
        // listener must dismiss it itself; only the dialog's own buttons close it automatically.
        final AlertDialog dialog = builder.create();
        // Opens the soft keyboard with the dialog and resizes the window so the fields stay
        // visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Saves the name too, then sets this month's start to last month's computed end balance,
        // marked as not manually changed. It then does the same create-or-update, recomputation
        // and reload steps as OK.
        btnTransferStartBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentName = accountName.getText().toString();
                acc.setName(currentName);
                mDataSource.updateAccount(acc, false);

                double balance = getPreviousEndBalanceForAccount(
                        mDataSource, mDateHelper.getFirstOfMonthWithoutOffset(), acc);
                MonthStart monthStart = new MonthStart();
                monthStart.setBalance(balance);
                monthStart.setUuidAccount(accountUuid);
                monthStart.setMonth(mDateHelper.getFirstOfMonthWithoutOffset());
                monthStart.setChanged(new Date());
                monthStart.setManuallyChanged(false);
                if (mDataSource.getMonthStart(monthStart.getUuidAccount(), monthStart.getMonth()) == null) {
                    mDataSource.createMonthStart(monthStart);
                } else {
                    mDataSource.updateMonthStart(monthStart, false);
                }

                MyDataSource.updateFutureBalances(getActivity(), mDateHelper, true);

                refresh();
                ((MainActivity) getActivity()).refresh();

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns the end balance of the month before time: that month's stored start (0 if none) plus
     * income, minus expenses, minus transfers out, plus transfers in. Example: start 100, expense
     * 30, income 50, transfer out 20 gives 100.
     */
    private double getPreviousEndBalanceForAccount(final MyDataSource source,
                                                           Date time, final Account account) {
        // A separate DateHelper moved back one month, so the fragment's mDateHelper stays on the
        // current month.
        final DateHelper dateHelper = new DateHelper(getActivity());
        dateHelper.setFirstOfCurrentMonth(time);
        dateHelper.addMonth(-1);

        final ArrayList<Category> categoryList = mDataSource.getAllCategorys(
                dateHelper.getFirstOfMonthWithoutOffset());
        final ArrayList<Entry> entryList = source
                .getThisMonthsEntries(dateHelper);

        MonthStart monthStart = source.getMonthStart(account.getUuid(), dateHelper.getFirstOfMonthWithoutOffset());
        double balance = 0;
        if (monthStart != null) {
            balance = monthStart.getBalance();
        }

        // Only entries of this account count. Unlike loadList, there is no cut-off at today: every
        // entry of the previous month counts.
        for (Entry entry : entryList) {
            if (entry.getIsTransfer() == 0) {
                if (entry.getAccountUuid().equals(account.getUuid())) {
                    for (Category category : categoryList) {

                        // The first category with a matching UUID decides the sign; an entry whose
                        // category is not found changes nothing.
                        if (category.getUuid().equals(entry.getCategoryUuid())) {

                            if (category.getIsExpense() == 1) {
                                balance -= entry.getValue();
                            } else {
                                balance += entry.getValue();
                            }
                            break;

                        }
                    }
                }
            } else {

                // A transfer within one account would subtract and add the same value, leaving the
                // balance unchanged.
                if (entry.getAccountUuid().equals(account.getUuid())) {
                    balance -= entry.getValue();
                }
                if (entry.getAccountUuid2().equals(account.getUuid())) {
                    balance += entry.getValue();
                }
            }
        }

        return balance;
    }

    /**
     * Delete account.
     *
     * @param accountUuid Account's UUID.
     */
    private void deleteAccount(final String accountUuid) {
        // Asks for confirmation first; only the yes action looks up the account, deletes it and
        // reloads this fragment. Errors there are printed.
        MsgBox.ask(getActivity(), getString(R.string.del_account),
                getString(android.R.string.yes), getString(android.R.string.no),
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Account acc = new AccountMap(mDataSource).get(accountUuid);
                            mDataSource.deleteAccount(acc);
                            refresh();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }

}
