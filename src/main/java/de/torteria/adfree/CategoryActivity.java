/*
 * Shows one category's entries for a chosen month as a grid of cards, and lets the user move
 * through months, edit the category, add entries or move all of them to another category. onCreate
 * reads the category id and month from the launching intent, opens the data source and wires the
 * toolbar and add button. refresh() then reloads the category and its entries, builds a header row
 * and one row per entry (creating missing thumbnails on disk), and installs a new adapter and grid
 * layout. The scroll position is captured into mListState on pause, on state save and by the
 * adapter, and is reapplied at the end of each refresh. The data source is closed in onPause and
 * reopened in onResume before refreshing.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity for a single category; mDateHelper holds the month being shown, and every reload goes
 * through refresh().
 */
@SuppressLint("NewApi")
public class CategoryActivity extends BaseActivity {

    /**
     * Text color for amounts whose category has isExpense == 0; COLOR_EXPENSE below is used for
     * all other categories.
     */
    protected static int COLOR_INCOME = 0xFF4CAF50;
    protected static int COLOR_EXPENSE = 0xFFF44336;
    /**
     * Entries whose uuid equals this marker are rendered as separator rows holding only their
     * name, not as real entries.
     */
    private static final String HEADER = "###header###";
    private MyDataSource mDataSource;
    /**
     * Category id taken from the "categoryUuid" intent extra in onCreate; every data source query
     * in this class is keyed on it.
     */
    private String mCategoryUuid = new String();
    private Category mCategory = null;

    private DateHelper mDateHelper;
    private boolean contextMenuActive = false;
    private String mDeviceSize;
    protected int mLastFirstVisibleItem = 0;

    /**
     * Reused across refreshes; each refresh swaps in a fresh adapter and layout manager.
     */
    private RecyclerView mRecyclerView;
    /**
     * Saved scroll state of the grid, written by saveStateRunnable and onRestoreInstanceState and
     * reapplied at the end of refresh().
     */
    private Parcelable mListState;

    /**
     * Handed to the adapter so it can make the activity reload the list after it changes data.
     */
    Runnable refreshRunnable = new Runnable() {
        public void run() {
            refresh();
        }
    };

    /**
     * Captures the grid's layout manager state into mListState; run before pausing, before saving
     * instance state, and by the adapter, so the next refresh can return to the same scroll
     * position.
     */
    Runnable saveStateRunnable = new Runnable() {
        public void run() {
            RecyclerView listView = (RecyclerView) findViewById(R.id.recyclerView);
            if (listView != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) listView
                        .getLayoutManager();
                if (layoutManager != null) {
                    mListState = layoutManager.onSaveInstanceState();
                }
            }
        }
    };

    /**
     * Rebuilds the whole list for the month in mDateHelper; any exception along the way is shown
     * as a toast instead of crashing, leaving the previous list in place.
     */
    public void refresh() {

        try {
            mDeviceSize = getResources().getString(R.string.deviceSize);

            // Category data is read for the shown month, so color and budget follow that month's
            // values.
            mCategory = mDataSource.getCategory(mCategoryUuid,
                    mDateHelper.getFirstOfMonthWithoutOffset());
            ThemeSetter.setStatusBarColor(this, (int) mCategory.getColor());

            List<Entry> values = mDataSource.getThisMonthsEntriesForCategory(
                    mCategoryUuid, mDateHelper);

            // Sort order comes from the PREF_SORT_ORDER preference and falls back to date, last
            // entry first, when unset.
            Collections.sort(values, new SortList(mDateHelper, PrefHelper
                    .readPrefInt(PrefHelper.PREF_SORT_ORDER, this, SortList.SORT_STYLE_DATE_LASTFIRST)));

            ArrayList<EntryListItem> RowItems = new ArrayList<EntryListItem>();
            AccountMap accountMap = new AccountMap(mDataSource);
            PersonMap personMap = new PersonMap(mDataSource);

            // Folder in the public Pictures directory where full entry images and their thumb_
            // copies are looked up by entry uuid.
            File path = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    + "/TorteRiaBook");

            Category cat;
            cat = mDataSource.getCategory(mCategoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());

            // Guarded because substring(0, 1) throws on an empty name; an empty name gives a round
            // badge with no letter.
            String firstLetter = (cat.getCategory().length() > 0) ? cat
                    .getCategory().substring(0, 1) : "";
            // Create a custom drawable
            TextDrawable textDrawable = TextDrawable.builder().buildRound(
                    firstLetter, (int) cat.getColor());

            // Month total for this category, shown in the header row as the "total" string
            // followed by the formatted currency value.
            double totalMonth = mDataSource.getSumForCategory(mCategoryUuid,
                    mDateHelper);

            NumberFormat nf = Util.getCurrencyFormat(this);

            EntryListItem header = new EntryListItem();
            header.txtMonth = mDateHelper.getMonthYearString();
            header.txtTotal = getString(R.string.total2)
                    + nf.format(totalMonth);
            // The header uses a darker shade of the category color, while the status bar uses the
            // plain color.
            header.headerColor = Util.getDarkerColor((int) cat.getColor());

            // The budget line is set only for a positive budget; with zero or negative the header
            // leaves txtBudget unset.
            if (mCategory.getBudget() > 0) {
                String budget;
                budget = getString(R.string.budget);
                budget += nf.format(mCategory.getBudget());
                header.txtBudget = budget;
            }

            // The header is always added first, which the span lookup below relies on to give
            // position 0 the full width.
            header.itemType = EntryListItem.HEADER;
            RowItems.add(header);

            for (Entry entry : values) {
                EntryListItem item = new EntryListItem();

                if (entry.getUuid().equals(HEADER)) {
                    item.name = entry.getName();
                    item.itemType = EntryListItem.SEPARATOR;
                } else {
                    item.itemType = EntryListItem.ITEM;
                    item.entry = entry;
                    item.name = entry.getName();
                    DateFormat dateFormat = DateFormat.getDateInstance(
                            DateFormat.SHORT, Locale.getDefault());

                    // Second line of a card: short localized date of the entry in the current
                    // month, then the category name, e.g. "3/14/24 - Food".
                    item.category = dateFormat.format(entry
                            .getDateInCurrentMonth())
                            + " - " + cat.getCategory();
                    item.cat = cat;
                    item.textDrawable = textDrawable;
                    item.amount = Util.getCurrencyFormat(this).format(
                            entry.getValue());

                    // Account and person names are resolved through maps built once per refresh
                    // rather than one query per entry.
                    String accountName = accountMap.get(entry.getAccountUuid())
                            .getName();
                    String personName = personMap.get(entry.getPersonUuid())
                            .getName();
                    item.account = accountName;

                    // A person uuid of "0" means no person, so the label stays just the account
                    // name; otherwise it becomes "Account - Person".
                    if (!entry.getPersonUuid().equals("0"))
                        item.account += " - " + personName;

                    // Amount color depends only on the category type: isExpense == 0 picks
                    // COLOR_INCOME, any other value COLOR_EXPENSE.
                    item.amountTextColor = cat.getIsExpense() == 0 ? COLOR_INCOME
                            : COLOR_EXPENSE;
                    item.isRecurring = entry.isRecurring();

                    // First try the cached thumbnail; decodeFile returns null for a missing file,
                    // and extractThumbnail then yields no bitmap, so the else branch runs.
                    String path1 = path + "/thumb_" + entry.getUuid() + ".jpg";
                    Bitmap b = BitmapFactory.decodeFile(path1);
                    final Bitmap thumbnail = ThumbnailUtils.extractThumbnail(b,
                            64, 64);

                    if (thumbnail != null)
                        item.image = thumbnail;
                    else {
                        // lets try to make the thumbnail
                        path1 = path + "/" + entry.getUuid() + ".jpg";
                        b = BitmapFactory.decodeFile(path1);
                        Bitmap thumbnail1 = ThumbnailUtils.extractThumbnail(b,
                                64, 64);
                        if (thumbnail1 != null) {
                            FileOutputStream fos = new FileOutputStream(
                                    path + "/thumb_" + entry.getUuid() + ".jpg");

                            if (thumbnail1 != null) {
                                thumbnail1.compress(Bitmap.CompressFormat.PNG,
                                        100, fos);
                                item.image = thumbnail1;
                            }
                            fos.close();
                        }

                    }
                }
                // Separator rows and entry rows share this add, so list order matches the sorted
                // entry order after the header.
                RowItems.add(item);
            }

            // Column count depends on the view-mode preference, orientation and device size; see
            // getNumColumns().
            int numColums = getNumColumns();
            EntryListAdapter adapter = new EntryListAdapter(this, RowItems,
                    mDataSource, mDateHelper, true, refreshRunnable,
                    saveStateRunnable, isPortraitPhone());

            adapter.setColumns(numColums);

            // Declared final so the span lookup below can read its span count.
            final GridLayoutManager layoutManager = new GridLayoutManager(
                    mRecyclerView.getContext(), numColums);

            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    // the month header spans the full width
                    if (position == 0)
                        return layoutManager.getSpanCount();
                    else
                        return 1;
                }
            });

            mRecyclerView.setLayoutManager(layoutManager);

            mRecyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Restored only after the new adapter is attached, so the saved position applies to
            // the freshly built rows.
            if (mListState != null)
                layoutManager.onRestoreInstanceState(mListState);

            ActionBar actionBar = getSupportActionBar();
            // Title follows the category as loaded for the shown month.
            actionBar.setTitle(mCategory.getCategory());
        } catch (Exception ex) {
            showEx(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Date helper and theme are set before super.onCreate and setContentView so the theme
        // applies to the inflated layout.
        mDateHelper = new DateHelper(this);
        ThemeSetter.setTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);

        // Slide animation only in 5.0+
        if (Util.useLollipopAnimation()) {
            Slide slide = new Slide();
            // Slide in from the right edge
            int edge = Gravity.RIGHT;
            slide.setSlideEdge(edge);
            // Setting the transition
            getWindow().setEnterTransition(slide);
        }

        mDataSource = new MyDataSource(this);
        mDataSource.open();

        Intent myIntent = getIntent();
        // Month comes from the "Date" extra in milliseconds; a missing extra gives 0, i.e. the
        // epoch, as the starting date.
        mCategoryUuid = myIntent.getStringExtra("categoryUuid");

        Date date = new Date();
        date.setTime(myIntent.getLongExtra("Date", 0));
        mDateHelper.setFirstOfCurrentMonth(date);

        // Loaded here as well as in refresh() because the toolbar title and collapsing-toolbar
        // color below need it before the first refresh in onResume.
        mCategory = mDataSource.getCategory(mCategoryUuid,
                mDateHelper.getFirstOfMonthWithoutOffset());
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Item spacing is chosen once, from the column count at creation time.
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(2,
                getNumColumns() == 1));

        final android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mCategory.getCategory());

        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        collapsingToolbar.setBackgroundColor((int) mCategory.getColor());

        ThemeSetter.setBackground(this, findViewById(R.id.main_content));

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                {
                    // New entries open preset to this category and to the start of the shown
                    // month.
                    final Intent myIntent = new Intent(CategoryActivity.this,
                            EntryActivity.class);
                    myIntent.putExtra("categoryUuid",
                            mCategoryUuid);
                    myIntent.putExtra("categoryName",
                            mCategory.getCategory());
                    myIntent.putExtra(
                            "Date",
                            mDateHelper.getStartOfMonthWithoutOffset());

                    // Starts the entry screen on the UI thread with request code 27; failures are
                    // swallowed so a failed launch leaves this screen unchanged.
                    Runnable doAdRunnable = new Runnable() {
                        public void run() {
                            try {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            startActivityForResult(myIntent,
                                                    27);
                                        } catch (Exception e) {
                                            // do nothing at the
                                            // moment
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // do nothing at the
                                // moment
                            }
                        }
                    };

                    // The same runnable is passed for both callbacks, so the entry screen opens
                    // whichever one showAd invokes.
                    Util.showAd(CategoryActivity.this, doAdRunnable,
                            doAdRunnable);
                }
            }
        });
        
        // The banner is hidden here; the pause, resume and destroy calls below still forward to it
        // when present.
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
    }

    /**
     * Uses the system wallpaper as the background of R.id.main when the theme asks for it,
     * choosing setBackground or the older setBackgroundDrawable by API level.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    // API 16
    protected void setupActionBar() {

        View layout = findViewById(R.id.main);
        boolean useWallPaper = ThemeSetter.useWallpaper(this);

        if (useWallPaper) {

            WallpaperManager wpm = WallpaperManager.getInstance(this);
            Drawable wallpaperDrawable = wpm.getFastDrawable();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                layout.setBackground(wallpaperDrawable);
            else
                layout.setBackgroundDrawable(wallpaperDrawable);
        }
    }

    /**
     * Ad view is destroyed before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Reopens the data source closed in onPause before refreshing, so every return to this screen
     * reloads from storage.
     */
    @Override
    protected void onResume() {
        // Resume ads
        AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            adView.resume();
        }

        try {
            mDataSource.open();
            refresh();
        } catch (Exception e) {
            showEx(e);
        }

        super.onResume();
    }

    /**
     * Posts to the UI thread, so callers on any thread can show a long, centered toast.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toastMsg = Toast.makeText(CategoryActivity.this, toast,
                        Toast.LENGTH_LONG);
                toastMsg.setGravity(Gravity.CENTER, 0, 0);
                toastMsg.show();
            }
        });
    }

    /**
     * Prefers the localized message, then the plain message, and shows the generic unknown-error
     * text only when both are null or empty.
     */
    private void showEx(Exception ex) {
        String message = ex.getLocalizedMessage();
        if (message != null && message.length() > 0)
            showToast(message);
        else {
            message = ex.getMessage();
            if (message != null && message.length() > 0)
                showToast(message);
            else
                showToast(getString(R.string.unknown_error));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_category, menu);
        // Sets the toggle icon from the current column count; invalidateOptionsMenu in toggleView
        // brings control back here to update it.
        handleToggleIcon(menu);

        return true;
    }

    /**
     * Offers a list of categories and moves every entry of this category in the shown month to the
     * one picked.
     */
    private void moveAll() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(R.string.move_to);

        // Category list uses a fresh DateHelper, while the entries to move come from the month in
        // mDateHelper.
        DateHelper dh = new DateHelper(this);
        final ArrayList<Category> cats = mDataSource.getAllCategorys(dh
                .getFirstOfMonthWithoutOffset());
        final ArrayList<Entry> entries = mDataSource
                .getThisMonthsEntriesForCategory(mCategoryUuid, mDateHelper);
        final ArrayList<String> catStrings = new ArrayList<String>();

        for (Category cat : cats) {
            catStrings.add(cat.getCategory());
        }

        final ListView lv = new ListView(this);
        lv.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1,
                catStrings));

        builderSingle.setView(lv);

        final Dialog dialog = builderSingle.create();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which,
                    long id) {

                // which is the tapped row index, matching the cats order used to build catStrings,
                // so cats.get(which) is the chosen target.
                for (Entry entry : entries) {
                    entry.setCategoryUuid(cats.get(which).getUuid());
                    mDataSource.updateEntry(entry, false);
                }

                // After moving, the list is rebuilt (this category now shows fewer entries) and
                // the account is flagged as modified.
                dialog.dismiss();
                refresh();
                Util.getInstance().setAccountModified(true, CategoryActivity.this);
                Toast.makeText(
                        CategoryActivity.this,
                        getString(R.string.entries_moved_to)
                                + cats.get(which).getCategory(),
                        Toast.LENGTH_LONG).show();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Every item id, including unknown ones, returns true, so the menu event is always treated
        // as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finish();
                } else {
                    this.finish();
                }
                break;
            case R.id.menu_edit_category:
                intent = new Intent(this, EditCategoryActivity.class);
                intent.putExtra("categoryUuid",
                        mCategory.getUuid());
                // Edit screen gets the same category and month start; its result comes back with
                // request code 27.
                intent.putExtra("Date",
                        mDateHelper.getStartOfMonthWithoutOffset());
                startActivityForResult(intent, 27);
                break;
            case R.id.menu_move_all:
                moveAll();
                break;
            // Month navigation shifts the shared mDateHelper by one month and rebuilds the list
            // for the new month.
            case R.id.menu_next_month:
                mDateHelper.addMonth(+1);
                refresh();
                break;
            case R.id.menu_prev_month:
                mDateHelper.addMonth(-1);
                refresh();
                break;
            case R.id.menu_toggle_view:
                toggleView();
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 27 comes from both the add-entry button and edit-category; either result,
        // whatever its resultCode, restarts the activity.
        if (requestCode == 27) {
            restart();
        }
    }

    /**
     * Relaunches with the launching intent and its original extras, without an animation, so the
     * whole screen is rebuilt from stored data.
     */
    public void restart() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

    /**
     * Computes the balance of the month before the shown one and books it as a carry-over entry on
     * the first day of the shown month.
     */
    private void transferBalance() {
        DateHelper dateHelper = new DateHelper(this);
        dateHelper.setFirstOfCurrentMonth(mDateHelper
                .getFirstOfMonthWithoutOffset());
        dateHelper.addMonth(-1);

        Saldo saldo = new Saldo();
        ArrayList<Category> cats = mDataSource.getAllCategorys(dateHelper
                .getFirstOfMonthWithoutOffset());
        saldo.computeSaldo(mDataSource, dateHelper, cats);

        double saldoMonth = saldo.getSaldoMonth();
        String sSaldoMonth = Util.getCurrencyFormat(this).format(saldoMonth);

        // Income categories accept only a positive balance, expense categories only a negative
        // one; otherwise a toast explains and nothing is created. Example: -120 in an expense
        // category passes and is negated to 120, while +50 there is rejected.
        if (mCategory.getIsExpense() == 0) {
            if (saldoMonth <= 0) {
                String message = getString(R.string.carry_over1) + sSaldoMonth;
                message += getString(R.string.carry_over2);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (saldoMonth >= 0) {
                String message = getString(R.string.carry_over1) + sSaldoMonth;
                message += getString(R.string.carry_over3);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            saldoMonth = 0 - saldoMonth;
        }

        Entry newEntry = new Entry();
        newEntry.setCategoryUuid(mCategoryUuid);
        newEntry.setChanged(new Date());
        Date first = mDateHelper.getFirstOfcurrentMonth();
        // Time set to 6 o'clock on the first of the month.
        first.setHours(6);
        newEntry.setDate(first);
        newEntry.setName(getString(R.string.carry_over4));
        newEntry.setValue(saldoMonth);

        mDataSource.createEntry(newEntry);
        refresh();
    }

    /**
     * One column when the view-mode preference is "10", or when it is not "20" on a phone in
     * portrait. Otherwise by orientation and device size, e.g. landscape 10-inch tablet gives 3,
     * portrait phone with "20" gives 2, an unrecognized size in portrait gives 1.
     */
    private int getNumColumns() {
        String deviceSize = getResources().getString(R.string.deviceSize);
        String pref = PrefHelper.readPref("pref_ent_mode", this);

        // An unset preference is treated as empty, which falls through to the default rule for
        // portrait phones.
        if (pref == null)
            pref = "";

        boolean showOneColumn = pref.equals("10")
                || (!pref.equals("20")
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && deviceSize
                .equals("Phone"));

        if (showOneColumn) {
            return 1;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (deviceSize.equals("Phone"))
                return 2;
            else if (deviceSize.equals("7inchTablet"))
                return 2;
            else if (deviceSize.equals("10inchTablet"))
                return 3;
            else {
                return 2;
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (deviceSize.equals("Phone"))
                return 2;
            else if (deviceSize.equals("7inchTablet"))
                return 2;
            else if (deviceSize.equals("10inchTablet"))
                return 2;
            else {
                return 1;
            }
        } else {
            if (deviceSize.equals("Phone"))
                return 2;
            else if (deviceSize.equals("7inchTablet"))
                return 2;
            else if (deviceSize.equals("10inchTablet"))
                return 2;
            else {
                return 1;
            }
        }

    }

    /**
     * True only on a phone in portrait that still shows more than one column, which requires the
     * preference to be "20".
     */
    private boolean isPortraitPhone() {
        if (getResources().getString(R.string.deviceSize).equals("Phone")
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return getNumColumns() > 1;

        return false;
    }

    /**
     * Flips the view mode: with several columns it writes "10" (force one column), with one column
     * it writes "20" (force multiple). It then rebuilds the grid and the menu icon.
     */
    private void toggleView() {

        boolean showOneColumn = getNumColumns() == 1 ? false : true;
        if (showOneColumn) {
            PrefHelper.writePref("pref_ent_mode", "10", this);
        } else {
            PrefHelper.writePref("pref_ent_mode", "20", this);
        }
        refresh();
        invalidateOptionsMenu();

    }

    /**
     * The icon reflects the current layout: stream icon when several columns are shown, module
     * icon when one is shown.
     */
    private void handleToggleIcon(Menu menu) {

        boolean showOneColumn = getNumColumns() == 1 ? false : true;
        MenuItem item = menu.findItem(R.id.menu_toggle_view);

        if (showOneColumn) {
            item.setIcon(R.drawable.ic_view_stream_24dp);

        } else {
            item.setIcon(R.drawable.ic_view_module_24dp);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Captures the current scroll state first so the bundle gets the latest position, not the
        // one from the last pause.
        saveStateRunnable.run();

        // Save list state
        savedInstanceState.putParcelable("myStateSearch", mListState);
    }

    /**
     * Runs before onResume, so the refresh there reapplies the restored scroll state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Retrieve list state
            mListState = savedInstanceState.getParcelable("myStateSearch");
        }

    }

    @Override
    public void onPause() {
        AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            adView.pause();
        }
        // Scroll state is captured before the data source is closed; onResume reopens it and
        // refreshes.
        saveStateRunnable.run();
        mDataSource.close();
        super.onPause();
    }

}
