/*
 * Shows entries matching the search string held by MainActivity in a RecyclerView grid, headed by
 * a total row and, when grouping is on, separator rows for single and recurring entries.
 * onCreateView sets up the data source, a DateHelper aligned to the activity's month and the item
 * spacing, then calls refresh. refresh queries and formats entries on a background thread, then
 * installs a new adapter and GridLayoutManager on the UI thread. Header row positions collected
 * during formatting drive setupSpan so that separators span all columns. Scroll state in
 * mListState is saved on pause, on instance save and by saveStateRunnable, and is reapplied after
 * each refresh.
 */
package de.torteria.adfree;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment displaying the entries matching the search string.
 *
 */
public class FragmentSearch extends Fragment {

    /**
     * Amount text colours as opaque ARGB values: expense for categories whose isExpense is not 0,
     * income for categories where it is 0.
     */
    protected static int COLOR_EXPENSE = 0xFFF44336;
    protected static int COLOR_INCOME = 0xFF4CAF50;
    /**
     * Marker uuid that tags placeholder Entry objects as separator rows; refresh tests each
     * entry's uuid against it.
     */
    private static final String HEADER = "###header###";
    private static int mFirstVisiblePos;
    private static int mTopOffset;
    /**
     * Opened in onCreateView and onResume and closed in onPause; used both by the refresh worker
     * thread and by the adapters.
     */
    private MyDataSource mDataSource;
    /**
     * Fragment-owned DateHelper, seeded in onCreateView with the activity's start of month; it
     * selects the month for the queries and maps entry dates.
     */
    private DateHelper mDateHelper;
    private EntryListAdapter mEntryListAdapter;
    private View mHeaderView;
    private boolean contextMenuActive = false;
    private RecyclerView mRecyclerView;
    /**
     * Layout manager state saved by saveStateRunnable or read back from the bundle; it is
     * reapplied at the end of each refresh so the scroll position survives rebuilding the adapter.
     */
    private Parcelable mListState;
    protected int mLastFirstVisibleItem = 0;

    public DateHelper getDateHelper() {
        return mDateHelper;
    }

    /**
     * Refresh fragment.
     */
    public void refresh() {
        // Uses the fragment's current root view, so the list is rebuilt from scratch exactly as on
        // the first load.
        refresh(getView());
    }

    /**
     * Read afresh from MainActivity on every call, so each query and length check in refresh sees
     * the activity's value at that moment.
     */
    private String getSearchString() {
        MainActivity act = ((MainActivity) getActivity());
        return act.getmSearchString();
    }

    /**
     * Rebuilds the list in three stages: an empty adapter is installed at once, a worker thread
     * loads, sorts and formats the rows, and a UI-thread runnable swaps in the filled adapter and
     * a fresh grid layout.
     */
    private void refresh(View view) {
        Log.i("TorteRia", "Refresh start " + mDateHelper.getMonthYearString());
        ArrayList<EntryListItem> items = new ArrayList<>();
        // Installing an empty adapter first clears the old rows immediately while the worker
        // thread is still loading.
        mEntryListAdapter = new EntryListAdapter(getActivity(), items, mDataSource, mDateHelper, false, refreshRunnable, saveStateRunnable, isPortraitPhone());
        mRecyclerView.setAdapter(mEntryListAdapter);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Entry> entries = new ArrayList<>();
                    final ArrayList<Integer> headerPositions = new ArrayList<>();
                    // Reads the sort order plus two switches: grouping into single and recurring
                    // sections, and the global flag, which is passed to both search queries and
                    // also decides which date is displayed.
                    int sortStyle = PrefHelper.readPrefInt(PrefHelper.PREF_SORT_ORDER, getActivity(), SortList.SORT_STYLE_DATE_LASTFIRST);
                    boolean grouping = PrefHelper.readPrefBool("pref_entry_grouping", getActivity(), true);
                    boolean global = PrefHelper.readPrefBool("pref_search_global", getActivity(), false);


                    // Grouped mode: each non-empty group gets its header entry followed by its own
                    // sorted entries, so sorting never moves rows across sections. Here the search
                    // runs even when the search string is empty.
                    if (grouping) {
                        Entry singleHeader = new Entry();
                        singleHeader.setUuid(HEADER);
                        singleHeader.setName(getActivity().getString(R.string.single_entries));
                        Entry recurringHeader = new Entry();
                        recurringHeader.setUuid(HEADER);
                        recurringHeader.setName(getActivity().getString(R.string.recurring_entries));
                        ArrayList<Entry> singleEntries = mDataSource.searchSingleEntries(global, mDateHelper, getSearchString());
                        if (singleEntries.size() > 0) {
                            entries.add(singleHeader);
                            Collections.sort(singleEntries, new SortList(mDateHelper, sortStyle));

                            entries.addAll(singleEntries);
                        }
                        ArrayList<Entry> recurringEntries =
                                mDataSource.searchRecurringEntries(global, mDateHelper, getSearchString());
                        if (recurringEntries.size() > 0) {
                            entries.add(recurringHeader);
                            Collections.sort(recurringEntries, new SortList(mDateHelper, sortStyle));
                            entries.addAll(recurringEntries);
                        }
                    } else {
                        // Ungrouped mode: an empty search string falls back to this month's
                        // entries, and the combined list is sorted as a single list.
                        if (getSearchString().length() > 0) {
                            ArrayList<Entry> singleEntries = mDataSource.searchSingleEntries(global, mDateHelper, getSearchString());
                            ArrayList<Entry> recurringEntries =
                                    mDataSource.searchRecurringEntries(global, mDateHelper, getSearchString());

                            entries.addAll(singleEntries);
                            entries.addAll(recurringEntries);
                        } else {
                            // No search string, return all!
                            entries = mDataSource.getThisMonthsEntries(mDateHelper);
                        }

                        Collections.sort(entries, new SortList(mDateHelper, sortStyle));


                    }


                    AccountMap accountMap = new AccountMap(mDataSource);
                    PersonMap personMap = new PersonMap(mDataSource);

                    double total = 0;
                    ArrayList<EntryListItem> items = new ArrayList<>();
                    NumberFormat cf = Util.getCurrencyFormat(getActivity());

                    File myDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES) + "/TorteRiaBook");
                    // Index 0 is reserved for the total row inserted after the loop, so row
                    // positions start at 1. pos advances only when an item is added, keeping
                    // headerPositions aligned with adapter positions. Example: 2 single entries
                    // and 1 recurring entry give total 0, header 1, entries 2 and 3, header 4,
                    // entry 5, so headerPositions is [0, 1, 4].
                    headerPositions.add(0);
                    int pos = 1;
                    for (Entry entry : entries) {

                        EntryListItem item = new EntryListItem();
                        if (entry.getUuid().equals(HEADER)) {
                            item.name = entry.getName();
                            item.itemType = EntryListItem.SEPARATOR;
                            headerPositions.add(pos);
                        } else {
                            Category cat = null;
                            // A non-transfer entry whose category is not found for this month is
                            // turned into a transfer. It is then drawn with the arrow badge, gets
                            // no category text and is left out of the total, and cat is never
                            // dereferenced while null.
                            if (1 != entry.getIsTransfer()) {
                                cat = mDataSource.getCategory(entry.getCategoryUuid(), mDateHelper.getFirstOfMonthWithoutOffset());
                                if (cat == null) {
                                    entry.setIsTransfer(1);
                                }
                            }

                            item.entry = entry;
                            item.isRecurring = entry.isRecurring();
                            item.name = entry.getName();
                            item.cat = cat;

                            String sDate = "";
                            DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                            // A global search with a non-empty string lists matches from any
                            // month, so each entry's own date is shown; otherwise the date is
                            // mapped into the current month.
                            if (global && getSearchString().length() > 0) {
                                sDate = sdf.format(entry.getDate());
                            } else {
                                sDate = sdf.format(entry.getDateInCurrentMonth());
                            }
                            // Use correct color from category
                            if (1 != entry.getIsTransfer()) {
                                item.category = sDate + " - " + cat.getCategory();

                                // Round badge showing the first letter of the category name in the
                                // category colour; an empty category name leaves textDrawable
                                // unset.
                                if (cat.getCategory().length() > 0) {
                                    String initial = cat.getCategory().substring(0, 1);
                                    item.textDrawable = TextDrawable.builder()
                                            .buildRound(initial, (int) cat.getColor());
                                }
                            } else {
                                item.textDrawable = TextDrawable.builder()
                                        .buildRound("->", 0xFFDBDBDB);
                            }
                            item.amount = cf.format(entry.getValue());

                            String strAccount = accountMap.get(entry.getAccountUuid()).getName();
                            String strPerson = personMap.get(entry.getPersonUuid()).getName();
                            item.account = strAccount;

                            // A transfer row shows the source and target account, only the date in
                            // the category slot, the theme's primary text colour for the amount
                            // (white if it cannot be resolved) and the transfer icon.
                            if (entry.getIsTransfer() == 1) {
                                item.account = strAccount + " -> " + accountMap.get(entry.getAccountUuid2()).getName();
                                item.category = sDate;
                                TypedValue typedValue = new TypedValue();
                                getActivity().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                                TypedArray arr = getActivity().obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary});
                                item.amountTextColor = arr.getColor(0, Color.WHITE);
                                item.image = Util.getBitmapFromVectorDrawable(getActivity(), R.drawable.ic_transfer_60);
                                item.isTransfer = true;
                                arr.recycle();
                            } else {
                                // The account label becomes "account - person" except when the
                                // person uuid is "0".
                                if (!entry.getPersonUuid().equals("0")) {
                                    item.account += " - " + strPerson;
                                }
                                // If reading the category fails, the entry is skipped entirely:
                                // continue bypasses items.add and pos++, so row positions stay
                                // consistent.
                                try {
                                    if (cat.getIsExpense() == 0) {
                                        item.amountTextColor = COLOR_INCOME;
                                    } else {
                                        item.amountTextColor = COLOR_EXPENSE;
                                    }
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                    continue;
                                }

                                // The running total counts income as positive and expenses as
                                // negative; for example, income 100 and expense 30 give 70.
                                // Transfers never change it.
                                if (cat.getIsExpense() == 0) {
                                    total += entry.getValue();
                                } else {
                                    total -= entry.getValue();
                                }
                            }

                            // Use the cached thumbnail, or create it from the full image
                            Bitmap thumb = null;
                            // Thumbnails are cached as thumb_<uuid>.jpg beside the full photo. A
                            // cached file is decoded and scaled to 64x64; otherwise the full photo
                            // is scaled and written to that path, so later refreshes decode the
                            // small file. A photo thumbnail replaces the transfer icon set above.
                            String uuidThumbpath = myDir + "/thumb_" + entry.getUuid() + ".jpg";
                            String uuidPath =myDir + "/" + entry.getUuid() + ".jpg";
                            if (Util.fileExists(uuidThumbpath)) {
                                thumb = BitmapFactory.decodeFile(uuidThumbpath);
                                thumb = ThumbnailUtils.extractThumbnail(thumb, 64, 64);
                            }

                            if (thumb != null) {
                                item.image = thumb;
                            } else {
                                Bitmap mainImage=null;
                                if (Util.fileExists(uuidPath)) {
                                    mainImage = BitmapFactory.decodeFile(uuidPath);
                                    mainImage= ThumbnailUtils.extractThumbnail(mainImage, 64, 64);
                                }
                                if (mainImage!=null){
                                    FileOutputStream fos = new FileOutputStream(uuidThumbpath);
                                    mainImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.close();
                                    item.image = mainImage;
                                }

                            }

                        }
                        items.add(item);
                        pos++;
                    }
                    // The total row goes to position 0, matching the first reserved header
                    // position. It is left blank for a non-empty global search because the matches
                    // can span several months.
                    EntryListItem totalItem = new EntryListItem();
                    totalItem.itemType = EntryListItem.HEADER2;
                    if (getSearchString().length() > 0 && global) {
                        totalItem.txtTotalLabel = "";
                        totalItem.txtTotal = "";
                    } else {
                        totalItem.txtTotal = cf.format(total);
                        totalItem.txtTotalLabel = getString(R.string.total2);
                    }
                    items.add(0, totalItem);


                    // Built on the worker thread but attached only on the UI thread below,
                    // replacing the empty placeholder adapter.
                    mEntryListAdapter = new EntryListAdapter(getActivity(), items, mDataSource, mDateHelper, false, refreshRunnable, saveStateRunnable, isPortraitPhone());


                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // The column count is recalculated on every refresh so orientation
                                // or preference changes take effect; the span lookup makes each
                                // header row full width.
                                int numColumns = getNumColumns();
                                mEntryListAdapter.setColumns(numColumns);

                                GridLayoutManager glm = new GridLayoutManager(mRecyclerView.getContext(), numColumns);
                                setupSpan(numColumns, glm, headerPositions);

                                mRecyclerView.setLayoutManager(glm);
                                mRecyclerView.setAdapter(mEntryListAdapter);

                                mEntryListAdapter.notifyDataSetChanged();
                                // Restoring after setAdapter returns the list to the saved scroll
                                // position once the rebuilt rows are in place.
                                if (mListState != null) {
                                    glm.onRestoreInstanceState(mListState);
                                }
                            } catch (Exception ex) {
                                if (ex.getMessage() != null) {
                                    Log.e("TorteRia", ex.getMessage());
                                }
                            }
                        }
                    });

                } catch (Exception ex) {
                    // Any failure while loading leaves the empty placeholder adapter on screen; a
                    // message is logged only when it is non-null.
                    if (ex.getMessage() != null) {
                        Log.e("TorteRia", ex.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Gives every recorded header position the full row width and every other row one column,
     * using a linear scan per lookup. Example with 2 columns and headers [0, 1, 4]: positions 0, 1
     * and 4 span 2, all others span 1.
     */
    private void setupSpan(final int numColumns, GridLayoutManager manager, final ArrayList<Integer> headerPositions) {
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                for (Integer pos : headerPositions) {
                    if (pos == position) {
                        return numColumns;
                    }
                }
                return 1;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A separate DateHelper starts at the activity's first day of month, so the search covers
        // the month the activity is showing.
        MainActivity mainActivity = (MainActivity) getActivity();
        mDateHelper = new DateHelper(mainActivity);

        Date d = new Date();
        d.setTime(mainActivity.getDateHelper().getStartOfMonthWithoutOffset());
        mDateHelper.setFirstOfCurrentMonth(d);




        //Update correct color theme...
        ThemeSetter.setTheme(getActivity());
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // The data source is opened and its accounts and persons are initialised before refresh
        // starts its worker thread.
        mDataSource = new MyDataSource(getActivity());
        mDataSource.open();
        mDataSource.initAccounts(getActivity());
        mDataSource.initPersons(getActivity());

        // Setup recycler view

        mRecyclerView = (RecyclerView) view.findViewById(R.id.gridViewSearch);
        // The spacing decoration depends on whether the layout starts with one column. It is added
        // only once here, whereas refresh replaces just the adapter and the layout manager.
        boolean singleColumn = getNumColumns() == 1;
        SpacesItemDecoration itemDecoration = new SpacesItemDecoration(2, singleColumn);
        mRecyclerView.addItemDecoration(itemDecoration);

        // refresh returns immediately and loads its data asynchronously, so the help card and
        // floating menu setup run while loading is still in progress.
        refresh(view);
        HelpCard.setupHelp(view, getActivity(), R.id.layoutHelp2, R.id.buttonOK2, "pref_show_help_2");
        Util.setUpHidingFloatingActionMenu(((MainActivity) getActivity()), mRecyclerView);

        return view;

    }

    /**
     * Shows the first non-empty of the localized message and the plain message, or a generic error
     * text if both are empty.
     */
    private void showEx(Exception ex) {

        String msg = ex.getLocalizedMessage();
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        } else {
            msg = ex.getMessage();
            if (msg != null && msg.length() > 0) {
                showToast(msg);
            } else {
                showToast(getString(R.string.unknown_error));
            }
        }


    }

    /**
     * Posts to the UI thread so it can be called from worker threads; shows a long toast centred
     * on screen.
     */
    public void showToast(final String toast) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast t = Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });
    }

    /**
     * Handed to each adapter so that it can ask MainActivity to refresh its views.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            ((MainActivity) getActivity()).refresh();
        }
    };
    /**
     * Handed to the adapter and also run on pause and on save. It finds the list through the
     * activity and stores its layout manager state in mListState for the next refresh to restore;
     * nothing is stored if the view or manager is absent.
     */
    Runnable saveStateRunnable = new Runnable() {
        @Override
        public void run() {
            RecyclerView v = (RecyclerView) getActivity().findViewById(R.id.gridViewSearch);
            if (v != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) v.getLayoutManager();
                if (layoutManager != null) {
                    mListState = layoutManager.onSaveInstanceState();
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the current scroll state before writing it into the bundle under myStateSearch.
        saveStateRunnable.run();
        outState.putParcelable("myStateSearch", mListState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The saved scroll state is read back only when a bundle exists, that is, after the
        // fragment is recreated.
        if (savedInstanceState != null) {
            mListState = savedInstanceState.getParcelable("myStateSearch");
        }
    }

    @Override
    public void onPause() {
        // State is saved before the data source is closed; onResume reopens it.
        saveStateRunnable.run();

        mDataSource.close();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A failure to reopen the data source is shown as a toast instead of crashing.
        try {
            mDataSource.open();
        } catch (Exception ex) {
            showEx(ex);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Chooses the grid width from the deviceSize resource, the orientation and pref_ent_mode.
     * Because && binds tighter than ||, one column results when the preference is "10", or when it
     * is not "20" and the device is a phone in portrait. Otherwise, landscape gives 3 on a
     * 10inchTablet and 2 elsewhere, and portrait gives 2 for the known sizes and 1 for unknown
     * ones. Example: "20" on a portrait phone returns 2. Any exception returns 1.
     */
    public int getNumColumns() {

        try {

            String deviceSizeStr = getResources().getString(R.string.deviceSize);
            String gridpref = PrefHelper.readPref("pref_ent_mode", getActivity());
            if (gridpref == null) {
                gridpref = "";
            }
            boolean showOneColumn = (gridpref.equals("10") || !gridpref.equals("20") && getResources().getConfiguration()
                    .orientation == Configuration.ORIENTATION_PORTRAIT && deviceSizeStr
                    .equals("Phone"));
            if (showOneColumn) {
                return 1;
            } else {
                // Landscape
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (deviceSizeStr.equals("Phone")) {
                        return 2;
                    } else if (deviceSizeStr.equals("7inchTablet")) {
                        return 2;
                    } else if (deviceSizeStr.equals("10inchTablet")) {
                        return 3;
                    } else {
                        return 2;
                    }
                }
                // Portrait
                else {
                    if (deviceSizeStr.equals("Phone")) {
                        return 2;
                    } else if (deviceSizeStr.equals("7inchTablet")) {
                        return 2;
                    } else if (deviceSizeStr.equals("10inchTablet")) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            }
        } catch (Exception ex) {
            return 1;
        }
    }

    /**
     * True only for a phone in portrait that still shows more than one column, which requires
     * pref_ent_mode "20"; the adapter receives this flag.
     */
    private boolean isPortraitPhone() {
        String deviceSizeStr = getResources().getString(R.string.deviceSize);
        boolean isPhoneMode = deviceSizeStr.equals("Phone");
        if (isPhoneMode && getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_PORTRAIT) {
            return getNumColumns() > 1;
        } else {
           return false;
        }
    }
}
