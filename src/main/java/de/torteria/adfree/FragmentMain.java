/*
 * Shows the budget categories as a grid of tiles, split into an income section and an expense
 * section. Each tile shows the category's sum against its budget. Categories can be reordered by
 * dragging, and the new order is written back to the data source. onCreateView opens the data
 * source, sets up the grid and calls refresh. refresh loads categories and their sums on a worker
 * thread, orders them with prepareItemList and builds tiles with createListItems, then on the UI
 * thread installs span sizes, the drag helper and the items. The scroll state in mListState is
 * shared by saveStateRunnable, the lifecycle callbacks and refresh, and the data source is closed
 * in onPause and reopened in onResume.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class FragmentMain extends Fragment {
    private RecyclerView mRecyclerView;
    private DateHelper mDateHelper;
    /**
     * True from the moment the long-press popup is built until an entry is picked or the popup is
     * dismissed.
     */
    private boolean contextMenuActive = false;
    private MyDataSource mDataSource;
    private GridLayoutManager mManager;
    /**
     * Saved grid scroll state, written by saveStateRunnable and onViewStateRestored and reapplied
     * after each refresh fills the adapter, so the list keeps its position across reloads.
     */
    private Parcelable mListState;
    /**
     * Drag helper of the latest refresh, kept so the next refresh can detach it before attaching a
     * new one.
     */
    private ItemTouchHelper mTouchHelper;

    /**
     * Returns the fragment's own DateHelper, which exists only after onCreateView has run.
     */
    public DateHelper getDateHelper() {
        return mDateHelper;
    }

    public void refresh() {
        // Reloads everything into the fragment's current root view, so it needs onCreateView to
        // have completed.
        refresh(getView());

    }

    /**
     * Takes categorys and sums as parallel lists, matching index i to index i; prepareItemList
     * adds a 0.0 sum for every header it inserts so the two lists stay aligned.
     */
    private ArrayList<CategoryListItem> createListItems(ArrayList<Category> categorys, ArrayList<Double> sums) {
        ArrayList<CategoryListItem> items = new ArrayList<CategoryListItem>();
        int i = 0;
        for (Category cat : categorys) {
            CategoryListItem item = new CategoryListItem();
            if (cat.isHeader) {
                item.name = cat.getCategory();
                item.itemType = CategoryListItem.SEPARATOR;
            } else {
                item.itemType = CategoryListItem.ITEM;
                item.name = cat.getCategory();
                String initial = "";
                if (item.name.length() > 0) {
                    // An empty name yields an empty initial, so the round badge simply has no
                    // letter.
                    initial = item.name.substring(0, 1);
                }
                item.textDrawable = TextDrawable.builder().buildRound(initial, (int) cat.getColor());
                item.category = cat;
                item.color = (int) cat.getColor();
                item.type = (cat.getIsExpense() != 0L) ? getResources().getString(R.string.exp) : getResources().getString(R.string.inc);

                double sum = sums.get(i).doubleValue();
                double budget = cat.getBudget();
                // Negative when the budget is overspent, for example a budget of 100 and a sum of
                // 120 give a rest of -20.
                double rest = budget - sum;
                NumberFormat format = Util.getCurrencyFormat(getActivity());
                item.budget = format.format(cat.getBudget());

                // The remaining amount is shown only when a positive budget exists and the
                // show_rest preference is on; otherwise the tile shows the spent sum.
                if (cat.getBudget() > 0.0 && PrefHelper.readPrefBool("show_rest", getActivity(), false)) {
                    item.sum = format.format(rest);
                    item.totalLabel = getResources().getString(R.string.remaining2);
                } else {
                    item.sum = format.format(sum);
                    item.totalLabel = getResources().getString(R.string.current2);
                }
                // The budget figure is hidden for categories without a budget and for income
                // categories, since isExpense is 0 for income.
                if (cat.getBudget() == 0.0 || cat.getIsExpense() == 0L) {
                    item.visiblityBudget = View.INVISIBLE;
                }
                item.budgetLabel = getResources().getString(R.string.budget2);

                // Progress bar values are whole numbers, so budget and sum are rounded, e.g. 99.6
                // becomes 100.
                int dbudget = (int) Math.round(cat.getBudget());
                int dsum = (int) Math.round(sum);

                item.progressMax = dbudget;
                item.progress = dsum;

                int[] attrs = {
                        android.R.attr.textColorPrimary
                };
                TypedValue typedValue = new TypedValue();
                // Reads the theme's primary text colour so tiles within budget match the normal
                // text; the array is recycled at the end of each iteration.
                TypedArray ta = getActivity().obtainStyledAttributes(typedValue.data, attrs);

                // Overspending is shown in red, e.g. a sum of 120 against a budget of 100; without
                // a budget the sum is never red.
                if (cat.getBudget() > 0.0 && sum > cat.getBudget()) {
                    item.sumTextColor = Color.RED;
                } else {
                    item.sumTextColor = ta.getColor(0, Color.WHITE);
                }

                ta.recycle();
            }
            items.add(item);
            ++i;
        }

        return items;
    }

    /**
     * Builds the balance header from a Saldo computed over the given categories: a title line, the
     * month balance, today's balance and the month's date span, all formatted as currency.
     */
    @NonNull
    private CategoryListItem getListHeader(ArrayList<Category> category) {
        CategoryListItem header = new CategoryListItem();
        Saldo saldo = new Saldo();
        NumberFormat format = Util.getCurrencyFormat(getActivity());
        saldo.computeSaldo(mDataSource, mDateHelper, category);
        header.header1 = getString(R.string.balance);
        header.header2 = getString(R.string.month) + format.format(saldo.getSaldoMonth());
        header.header3 = getString(R.string.current) + format.format(saldo.getSaldoToday());
        header.header4 = getDateHelper().getMonthSpanString();
        header.itemType = CategoryListItem.HEADER;
        return header;
    }

    /**
     * Captures the grid's current scroll state into mListState, looking the grid up through the
     * activity and skipping the save when the grid or its layout manager is absent; it is also
     * given to each new adapter.
     */
    Runnable saveStateRunnable = new Runnable() {
        @Override
        public void run() {
            RecyclerView listView = (RecyclerView) getActivity().findViewById(R.id.gridView);
            if (listView != null) {
                GridLayoutManager manager = (GridLayoutManager) listView.getLayoutManager();

                if (manager != null) {
                    mListState = manager.onSaveInstanceState();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_main_new, container, false);

        try {
            MainActivity mainActivity = (MainActivity) getActivity();

            // The fragment keeps its own DateHelper, set to the start of the month that the
            // activity's helper reports without the offset, so month changes here start from the
            // activity's month.
            mDateHelper = new DateHelper(mainActivity);
            Date date = new Date();
            date.setTime(mainActivity.getDateHelper().getStartOfMonthWithoutOffset());
            mDateHelper.setFirstOfCurrentMonth(date);
            mDataSource = new MyDataSource(getActivity());
            // The data source must be open before refresh, because refresh's worker thread queries
            // it right away.
            mDataSource.open();
            mDataSource.initAccounts(getActivity());
            mDataSource.initPersons(getActivity());

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.gridView);
            // The column count fixes both the grid's span count and the spacing mode below, where
            // true means a single column.
            mManager = new GridLayoutManager(mRecyclerView.getContext(), getNumColumns());

            mRecyclerView.setLayoutManager(mManager);
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(2, (getNumColumns() == 1)));
            refresh(rootView);

            HelpCard.setupHelp(rootView, getActivity(), R.id.layoutHelp1, R.id.buttonOK1, "pref_show_help_1");
            Util.setUpHidingFloatingActionMenu(mainActivity, mRecyclerView);

        } catch (Exception ex) {
            // On any setup failure the stack trace is printed and the inflated but possibly
            // unfilled view is still returned.
            ex.printStackTrace();
        }

        return rootView;
    }

    /**
     * Replaced with a fresh, empty adapter on every refresh.
     */
    CategoryListAdapter mAdapter = null;

    private void refresh(final View rootView) {
        // A new adapter is installed at once with an empty list, so the grid shows nothing until
        // the worker thread delivers the items.
        boolean useLargeTiles = PrefHelper.readPrefBool("prev_large_tiles", getActivity(), false);
        mAdapter = new CategoryListAdapter(getActivity(), new ArrayList<CategoryListItem>(), mDataSource, mDateHelper,
                useLargeTiles,
                isPhone(), getNumColumns(), saveStateRunnable);
        mRecyclerView.setAdapter(mAdapter);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The column count is read once here so the span lookup uses the same count
                    // that was current while loading.
                    final int numColumns = getNumColumns();

                    boolean incAboveExp = PrefHelper.readPrefBool("income_above_expense", getActivity(), false);
                    ArrayList<Category> categorys = mDataSource.getAllCategorys(incAboveExp, mDateHelper.getFirstOfMonthWithoutOffset());


                    // sums per category
                    ArrayList<Double> sums = new ArrayList<>();

                    for (Category category : categorys) {
                        // One sum per category in the same order, giving the index pairing that
                        // prepareItemList and createListItems rely on.
                        sums.add(mDataSource.getSumForCategory(category.getUuid(), mDateHelper));
                    }

                    final ArrayList<Category> categoriesSorted = new ArrayList<>();
                    final ArrayList<Double> sumSorted = new ArrayList<>();
                    final int posHeader2 = prepareItemList(incAboveExp, categorys, sums, categoriesSorted, sumSorted);
                    final ArrayList<CategoryListItem> items = createListItems(categoriesSorted, sumSorted);

                    // Adapter, layout manager and touch helper changes happen on the UI thread;
                    // failures here and in the loading above are swallowed, which leaves the grid
                    // empty.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setupSpanSizeLookup(numColumns, posHeader2, mManager);
                                setupTouchHelper(mRecyclerView, posHeader2, items);
                                mAdapter.setListItems(items);
                                mAdapter.notifyDataSetChanged();
                                if (mListState != null) {
                                    // Restoring after notifyDataSetChanged lets the saved position
                                    // apply to the filled list.
                                    mManager.onRestoreInstanceState(mListState);
                                }
                            } catch (Throwable ex) {

                            }
                        }
                    });
                } catch (Throwable ex) {

                }
            }
        }).start();

    }

    /**
     * True only when the deviceSize resource reads exactly Phone.
     */
    boolean isPhone() {
        String deviceSize = getResources().getString(R.string.deviceSize);
        return deviceSize.equals("Phone");
    }

    /**
     * Copies categories and sums into the two output lists and inserts a header category before
     * each section. It returns the index of the second header in categoriesSorted, or 0 when no
     * category of the second kind exists, which means no second header was added.
     */
    private int prepareItemList(boolean incAboveExp, ArrayList<Category> categoryTemp, ArrayList<Double> sums,
                                    ArrayList<Category> categoriesSorted, ArrayList<Double> sumSorted) {
        int posHeader2 = 0;
        boolean headerAdded = false;

        Category category;

        //add header 1
        category = new Category();
        // The first header names the section that comes first: income when incAboveExp is set,
        // expense otherwise.
        category.setCategory(getResources().getString(incAboveExp ? R.string.inc : R.string.exp));
        category.setHeader(true);
        categoriesSorted.add(category);
        sumSorted.add(0.0);

        for (int i = 0; i < categoryTemp.size(); i++) {
            category = categoryTemp.get(i);
            // The second header goes before the first category of the other kind, and only once,
            // so the split assumes the input lists each kind together.
            if (!headerAdded && ((incAboveExp == true && 0 != category.getIsExpense()) ||
                    (incAboveExp == false && 0 == category.getIsExpense()))) {

                //add header 2
                posHeader2 = i + 1;
                category = new Category();
                category.setCategory(getResources().getString(incAboveExp ? R.string.exp : R.string.inc));
                category.setHeader(true);
                categoriesSorted.add(category);
                sumSorted.add(0.0);

                headerAdded = true;
            }
            category = categoryTemp.get(i);
            categoriesSorted.add(category);
            sumSorted.add(sums.get(i));

        }

        return posHeader2;
    }

    /**
     * On 7 and 10 inch tablets the list is fixed to 600dp wide in pixels, e.g. a density of 1.5
     * gives 900 px; ceil rounds any fraction up.
     */
    private void handleDeviceSize(RecyclerView listView) {
        // adapt width
        String deviceSize = getResources().getString(R.string.deviceSize);
        if (deviceSize.equals("7inchTablet") || deviceSize.equals("10inchTablet")) {
            // width in pixels = dps * (dpi / 160)
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float dpValue = 600.0f;

            int width = (int) Math.ceil(dpValue * metrics.density);

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = width;

            listView.setLayoutParams(params);
        }
    }


    private void setupSpanSizeLookup(final int columns, final int header2Position, GridLayoutManager manager) {
        // With a single column every span is already 1, so no lookup is needed.
        if (columns > 1) {
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // Span size for Section Header should be equal to total number of columns.
                    if (position == 0 || position == header2Position) {
                        return columns;
                    }

                    // By default, it is 1.
                    return 1;
                }
            });
        }
    }

    /**
     * Picks the tile column count from the pref_cat_mode preference, orientation and device size.
     * Mode 10 forces one column. Any mode other than 20 gives one column on a phone in portrait.
     * Otherwise landscape gives 3 on a 10 inch tablet and 2 elsewhere, and portrait gives 2 on
     * known sizes and 1 on others. Any exception, e.g. when no activity is attached, yields 1.
     */
    public int getNumColumns() {
        try {
            String deviceSize = getResources().getString(R.string.deviceSize);
            String catMode = PrefHelper.readPref("pref_cat_mode", getActivity());

            if (catMode == null) {
                catMode = "";
            }

            if (catMode.equals("10") ||
                    (!catMode.equals("20") &&    // force 2 column layout
                            getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                            (deviceSize.equals("Phone"))))

            {
                return 1;
            }

            // in landscape mode tablets can show 3 columns
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (deviceSize.equals("Phone")) {
                    return 2;
                } else if (deviceSize.equals("7inchTablet")) {
                    return 2;
                } else if (deviceSize.equals("10inchTablet")) {
                    return 3;
                } else {
                    return 2;
                }
            } else {
                if (deviceSize.equals("Phone")) {
                    return 2;
                } else if (deviceSize.equals("7inchTablet")) {
                    return 2;
                } else if (deviceSize.equals("10inchTablet")) {
                    return 2;
                } else {
                    return 1;
                }
            }
        } catch (Exception ex) {
            return 1;
        }
    }


    /**
     * Prefers the localized message, then the plain message, then a generic error text when both
     * are null or empty.
     */
    private void showEx(Exception e) {
        String msg = e.getLocalizedMessage();

        if (msg != null && msg.length() > 0) {
            showToast(msg);

        } else {
            msg = e.getMessage();

            if (msg != null && msg.length() > 0) {
                showToast(msg);
            } else {
                showToast(getString(R.string.unknown_error));
            }
        }
    }

    /**
     * Posts to the UI thread so it can be called from worker threads; the toast is centred and
     * long.
     */
    public void showToast(final String toast) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast toast1 = Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Refreshes mListState before it is stored, so the bundle holds the current scroll
        // position rather than the last one saved.
        saveStateRunnable.run();
        state.putParcelable("myState", mListState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Reads back the state stored under the same key in onSaveInstanceState, ready for the
            // next refresh to apply.
            mListState = savedInstanceState.getParcelable("myState");
        }
    }


    @Override
    public void onPause() {
        // Scroll state is saved before the data source closes; onResume reopens it.
        saveStateRunnable.run();
        mDataSource.close();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            mDataSource.open();
        } catch (Exception ex) {
            // Opening errors are reported as a toast rather than thrown.
            showEx(ex);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * On long press it vibrates for 25 ms, finds the category at the pressed adapter position and
     * shows the main list popup anchored to the pressed view. The chosen entry is passed to
     * CategoryPopupMenuHandler along with this fragment's date helper and data source.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final View view, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuActive = true;

        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(25);

        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RecyclerView listView = (RecyclerView) getActivity().findViewById(R.id.gridView);
        CategoryListAdapter adapter = (CategoryListAdapter) listView.getAdapter();
        final Category cat = adapter.getItem(aInfo.position);

        PopupMenu popupMenu = new PopupMenu(getActivity(), aInfo.targetView);
        MenuInflater mi = popupMenu.getMenuInflater();
        mi.inflate(R.menu.main_list_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                // Both choosing an entry and dismissing the popup clear contextMenuActive, so the
                // flag cannot stay set after the popup closes.
                CategoryPopupMenuHandler.HandlePopupMenu(item, cat, getActivity(), mDateHelper, mDataSource, view);
                contextMenuActive = false;
                return true;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                contextMenuActive = false;
            }
        });

        popupMenu.show();
    }

    /**
     * Installs drag-and-drop for tiles. Moves swap entries in items, the list of this refresh, and
     * when a drag ends the new order is saved as sort orders.
     */
    private void setupTouchHelper(RecyclerView recyclerView, final int header2pos, final ArrayList<CategoryListItem> items) {
        // Setup Drag & Drop - we allow only movement after header1 or header2
        ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                // Nothing may be dropped on the first header at position 0.
                if (target.getAdapterPosition() < 1) {
                    return false;
                } else if (viewHolder.getAdapterPosition() < header2pos && target.getAdapterPosition() >= header2pos) {
                    return false;
                } else if (viewHolder.getAdapterPosition() > header2pos && target.getAdapterPosition() <= header2pos) {
                    return false;
                }


                // The list and the adapter are updated together so the displayed order matches
                // what syncData later saves.
                Collections.swap(items, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                mRecyclerView.getAdapter().notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            }

            // Swipes have no effect.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                // Idle means the dragged tile has been released, so the order is saved once per
                // drag rather than on every single move.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    syncData();
                }
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int viewType = viewHolder.getItemViewType();
                // Only category tiles get flags; header and separator rows get none and so can
                // never be dragged.
                if (viewType == CategoryListItem.ITEM) {
                    return makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.RIGHT) |
                            makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                                    | ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                } else {
                    return 0;
                }
            }

            // Numbers the category tiles from 1 in display order, skipping headers and counting
            // through both sections. Only categories whose stored order differs are updated, off
            // the UI thread. For example, swapping A(1) and B(2) gives B 1 and A 2, so both are
            // written.
            private void syncData() {
                AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            Log.i("sort", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                            Log.i("sort", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                            Log.i("sort", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                            long sortOrder = 1;
                            for (CategoryListItem item : items) {
                                if (item.itemType != CategoryListItem.ITEM) {
                                    continue;
                                }
                                Category cat = item.category;
                                if (cat.getSortOrder() != sortOrder) {
                                    cat.setSortOrder(sortOrder);
                                    Log.i("sort", cat.getCategory());
                                    Log.i("sort", Long.toString(cat.getSortOrder()));
                                    mDataSource.updateCategory(cat, false);
                                }
                                sortOrder++;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return "";
                    }
                };
                task.execute();

            }
        };


        // Each refresh brings a new item list, so the helper of the previous list is taken off.
        if (mTouchHelper != null) mTouchHelper.attachToRecyclerView(null);
        // The new helper's callback holds this refresh's header position and item list, so the
        // drag rules always match the list on screen.
        mTouchHelper = new ItemTouchHelper(touchCallback);
        mTouchHelper.attachToRecyclerView(recyclerView);
    }
}
