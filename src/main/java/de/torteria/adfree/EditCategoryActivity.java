/*
 * Lets the user create a category or edit an existing one, setting its name, its expense or income
 * type, a color picked from a spinner of swatches and a budget. onCreate reads the "Date" and
 * "categoryUuid" intent extras. Without a uuid it preselects a random palette color; with one it
 * loads the category, and for expenses also the month budget for the month derived from the date.
 * The save menu item either creates the category or updates it, writing a month budget when an
 * expense budget changed, then marks the account modified and closes. The data source is opened in
 * onCreate and onResume and closed in onPause.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EditCategoryActivity extends BaseActivity {
    /**
     * Palette shared by the spinner adapter and the selection listener, so a spinner position is
     * also an index into this list.
     */
    private final ArrayList<Integer> mColors = new ArrayList<>();
    /**
     * Color value last chosen in the spinner; save() writes it into the category.
     */
    private int mColor = 0;
    private CustomSpinnerAdapter mSpinnerAdapter;
    private EditText mEditTextCategory;
    private EditText mEditTextBudget;
    private RadioButton mRadioButton;
    private DateHelper mDateHelper;
    private String mCategoryUuid;
    private MyDataSource mDatasource;

    /**
     * Budget shown when an existing category was loaded (its month budget if one exists); stays 0
     * for a new category and is compared in save() to decide whether a month budget is written.
     */
    private double prevBudget = 0;

    private double getValueFromEditText(EditText editText) {
        return Util.getValueFromEditText(editText, EditCategoryActivity.this);
    }

    /**
     * Negative values are shown as 0, formatted as a locale integer with grouping.
     */
    private void setValueToEditText(EditText editText, int value) {
        if (value < 0)
            value = 0;

        NumberFormat nf = NumberFormat.getIntegerInstance();
        String formatted = nf.format(value);
        editText.setText(formatted);
    }

    /**
     * Same clamping as the int overload, but formatted with the currency format from Util.
     */
    private void setValueToEditText(EditText editText, double value) {
        if (value < 0)
            value = 0;

        NumberFormat nf = Util.getCurrencyFormat(EditCategoryActivity.this);
        String formatted = nf.format(value);
        editText.setText(formatted);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        ThemeSetter.setThemeWithActionbar(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_category);

        // Opened here because the category lookup later in onCreate runs before onResume.
        mDatasource = new MyDataSource(this);
        mDatasource.open();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setBackgroundDrawable(new IcsColorDrawable(Util.getActionBarColor(this)));
        ThemeSetter.setStatusBarColor(this, Util.getActionBarColor(this));
        ThemeSetter.setBackground(this, findViewById(R.id.main_content));

        mColors.addAll(ColorGenerator.DEFAULT.getColors());
        mSpinnerAdapter = new CustomSpinnerAdapter(EditCategoryActivity.this, mColors);
        mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);

        // The spinner is created in code and placed inside the layoutSpinner container.
        final Spinner colorSpinner = new Spinner(EditCategoryActivity.this);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutSpinner);
        layout.addView(colorSpinner);
        colorSpinner.setAdapter(mSpinnerAdapter);

        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int position,
                                       long id) {
                // Works because the adapter serves the same mColors list, so positions line up.
                mColor = mColors.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        mEditTextCategory = (EditText) findViewById(R.id.editTextCat);
        mEditTextBudget = (EditText) findViewById(R.id.editTextBudget);
        mRadioButton = (RadioButton) findViewById(R.id.radioTypExpense);

        final TextView tvBudget = (TextView) findViewById(R.id.textView4);

        // The budget field and its label are shown only while the expense radio is checked.
        mRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (!isChecked) {
                    mEditTextBudget.setVisibility(View.GONE);
                    tvBudget.setVisibility(View.GONE);
                } else {
                    mEditTextBudget.setVisibility(View.VISIBLE);
                    tvBudget.setVisibility(View.VISIBLE);
                }
            }
        });

        Intent intent = getIntent();
        Date date = new Date();
        // A missing "Date" extra gives 0; the month used for loading and saving month budgets is
        // derived from this date.
        date.setTime(intent.getLongExtra("Date", 0));
        mDateHelper = new DateHelper(this);
        mDateHelper.setFirstOfCurrentMonth(date);

        mCategoryUuid = intent.getStringExtra("categoryUuid");
        // A null or empty uuid means a new category is being created.
        if (mCategoryUuid == null || mCategoryUuid.isEmpty()) {
            // new category: preselect a random color
            int color = ColorGenerator.DEFAULT.getRandomColor();
            // Every match calls setSelection, so the last equal color in the palette wins.
            for (int i = 0; i < mColors.size(); i++) {
                if (mColors.get(i) == color) {
                    colorSpinner.setSelection(i);
                }
            }
            getSupportActionBar().setTitle("");
        } else {

            Category category = mDatasource.getCategory(
                    mCategoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());

            // The category's base budget is shown first and replaced below when a month budget
            // exists for this month.
            setValueToEditText(mEditTextBudget, category.getBudget());

            mEditTextCategory.setText(category.getCategory());

            prevBudget = category.getBudget();

            // Only expense categories (isExpense == 1) consult the per-month budget.
            if (category.getIsExpense() == 1) {
                // check for monthbudget
                MonthBudget mb = mDatasource.getMonthBudget(category.getUuid(),
                        mDateHelper.getFirstOfMonthWithoutOffset());
                if (mb != null) {
                    setValueToEditText(mEditTextBudget, mb.getBudget());
                    prevBudget = mb.getBudget();
                }
            }

            // select correct color
            for (int i = 0; i < mColors.size(); i++) {
                if (mColors.get(i) == category.getColor()) {
                    colorSpinner.setSelection(i);
                }
            }

            final RadioButton radioExpense = (RadioButton) findViewById(R.id.radioTypExpense);
            final RadioButton radioIncome = (RadioButton) findViewById(R.id.radioTypIncome);

            // Any nonzero isExpense counts as expense; when this changes the expense radio's
            // state, the listener above shows or hides the budget field.
            radioExpense.setChecked(category.getIsExpense() != 0);
            radioIncome.setChecked(category.getIsExpense() == 0);
        }

    }

    @Override
    protected void onResume() {
        // Paired with onPause so the data source is open only while the screen is in front.
        mDatasource.open();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mDatasource.close();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If inflation throws, the error is swallowed and true is still returned.
        try {
            getMenuInflater().inflate(R.menu.activity_entry, menu);
            return super.onCreateOptionsMenu(menu);
        } catch (Exception e) {
            // ignore menu inflation errors
            return true;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes without saving; only menu_save writes data. Every item, handled or not,
        // reports true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_save:
                save();
                break;
        }

        return true;
    }

    /**
     * Falls back from the localized message to the plain message, then to the generic
     * unknown_error string.
     */
    private void showEx(Exception e) {
        String message = e.getLocalizedMessage();
        if (message != null && message.length() > 0) {
            showToast(message);
        } else {
            message = e.getMessage();
            if (message != null && message.length() > 0) {
                showToast(message);
            } else {
                showToast(getString(R.string.unknown_error));
            }
        }
    }

    private void save() {
        // Any exception here is shown as a toast and the activity stays open, so nothing after the
        // failing step runs.
        try {

            Double budget = getValueFromEditText(mEditTextBudget);

            // A new category gets the entered budget directly in its constructor; isExpense is 1
            // when the expense radio is checked.
            if (mCategoryUuid == null || mCategoryUuid.isEmpty()) {
                // Add new category
                Category newCategory = new Category(mEditTextCategory
                        .getText().toString(), mRadioButton.isChecked() ? 1
                        : 0, budget, mColor, 0);
                mDatasource.createCategory(newCategory);

            } else {
                // The existing category is reloaded and only its name, type and color are
                // overwritten; its base budget is left alone, and budget edits go to a MonthBudget
                // instead.
                Category category = mDatasource.getCategory(
                        mCategoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());

                category.setCategory(mEditTextCategory.getText().toString());
                category.setIsExpense(mRadioButton.isChecked() ? 1 : 0);
                category.setColor(mColor);
                mDatasource.updateCategory(category, false);

                // budget is a Double compared numerically with the double prevBudget. Example:
                // loaded 100, entered 150 on an expense gives a MonthBudget of 150 for this month;
                // entering 100 again writes nothing.
                if (category.getIsExpense() == 1
                        && prevBudget != budget) {
                    MonthBudget monthBudget = new MonthBudget();

                    monthBudget.setBudget(budget);
                    monthBudget.setUuidCat(mCategoryUuid);
                    monthBudget.setMonth(mDateHelper.getFirstOfMonthWithoutOffset());
                    monthBudget.setChanged(new Date());

                    // An existing record for the same category and month decides between create
                    // and update.
                    MonthBudget monthBudgetLoaded = mDatasource.getMonthBudget(monthBudget.getUuidCat(),
                            monthBudget.getMonth());
                    if (monthBudgetLoaded == null) {
                        mDatasource.createMonthBudget(monthBudget);
                    } else {
                        mDatasource.updateMonthBudget(monthBudget, false);
                    }

                }
            }
            // Flagged before finish() so the account counts as modified once the save has
            // succeeded.
            Util.getInstance().setAccountModified(true,EditCategoryActivity.this);

            finish();
        } catch (Exception ex) {
            showEx(ex);
        }
    }

    public void showToast(final String toast) {
        // Posting through runOnUiThread lets callers on any thread show the toast.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast t = Toast.makeText(EditCategoryActivity.this, toast,
                        Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });
    }

    /**
     * Returns 0 when the text is not an integer, after toasting the parser's message if it has
     * one.
     */
    private int parseNumber(String number) {
        int value = 0;
        try {
            value = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            if (e.getLocalizedMessage() != null)
                showToast(e.getLocalizedMessage());
            else if (e.getMessage() != null)
                showToast(e.getMessage());
        }
        return value;
    }

    /**
     * Shows each palette color as a blank row painted in that color. Count and items are read from
     * the outer mColors, which is the same list passed in as colors.
     */
    public class CustomSpinnerAdapter extends ArrayAdapter<Integer>
            implements SpinnerAdapter {

        private final Context context;
        private final List<Integer> colors;

        public CustomSpinnerAdapter(Context context, List<Integer> colors) {
            super(context, R.layout.spinner_item, colors);
            this.context = context;
            this.colors = colors;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // The superclass view is discarded; the row is built below from spinner_item or the
            // recycled view.
            super.getDropDownView(position, convertView, parent);

            TextView row = (TextView) convertView;

            if (row == null) {
                row = (TextView) getLayoutInflater().inflate(R.layout.spinner_item,
                        null);
                // The text is cleared so only the background color is visible.
                row.setBackgroundColor(colors.get(position));
                row.setText("");
            } else {
                row.setBackgroundColor(colors.get(position));
                row.setText("");
            }

            return row;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) convertView;

            if (row == null) {
                row = (TextView) getLayoutInflater().inflate(R.layout.spinner_item,
                        null);
                row.setBackgroundColor(colors.get(position));
                row.setText("");
            } else {
                row.setBackgroundColor(colors.get(position));
                row.setText("");
            }

            return row;
        }

        @Override
        public boolean isEmpty() {
            return mColors.isEmpty();
        }

        /**
         * Observers are not kept; mColors is filled before the adapter is built and is not changed
         * later in this class.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return mColors.size();
        }

        @Override
        public Integer getItem(int position) {
            return mColors.get(position);
        }

        /**
         * The position doubles as the id, which is why stable ids can be reported.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * With one view type, any convertView handed back is a spinner_item TextView, so the casts
         * hold.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

}
