/*
 * Shows a read-only detail screen for one budget entry. onCreate applies the theme, the enter
 * transition, the layout and the toolbar, and opens the data source. onResume reads the category,
 * entry and date extras, reopens the data source, and fills the views from the entry, its category
 * color, the account and person maps and any stored photo. onPause closes the data source, so
 * every open in onResume is paired with a close. The floating button opens EntryActivity with the
 * same identifiers and finishes this screen.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class DetailsActivity extends BaseActivity {
    static final int REQUEST_IMAGE_CAPTURE = 1;
    final EditText etValue = null;
    final private long REPEAT_DELAY = 50;
    private MyDataSource datasource;
    private DateHelper mDateHelper;
    private String categoryUuid;
    private String entryUuid;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window being built.
        ThemeSetter.setTheme(this);
        // --- enter animations
        if (Util.useLollipopAnimation()) {
            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.BOTTOM);
            getWindow().setEnterTransition(slide);
        }

        // Built before super.onCreate. The constructor reads the offset preference.
        mDateHelper = new DateHelper(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);

        datasource = new MyDataSource(this);
        datasource.open();

        // set theme and background
        ThemeSetter.setBackground(this, findViewById(R.id.main_content));

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // A blank title is shown until onResume sets the entry name.
        collapsingToolbar.setTitle(" ");
    }

    @SuppressLint("NewApi")
    private void setImageBm(ImageView imageView, final String photoPath, String signature) {
        // The signature is the file's modification time, so a replaced photo at the same path is
        // not served from Glide's cache.
        Glide.with(this).load(photoPath).signature(new StringSignature(signature)).into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Opens the photo in an external viewer through a file URI.
                intent.setDataAndType(Uri.parse("file://" + photoPath), "image/*");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Reopened on every resume because onPause closes it.
        datasource.open();

        Intent intent = getIntent();
        categoryUuid = intent.getStringExtra("categoryUuid");
        entryUuid = intent.getStringExtra("entryUuid");
        final Category cat;

        if (categoryUuid != null) {
            // The category is looked up for the named calendar month of the period.
            cat = datasource.getCategory(categoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());
        } else {
            cat = null;
        }

        // Fallback color, equal to the first entry of ColorPreference's list, used when there is
        // no category.
        int color = -12285185;
        if (cat != null) {
            ((TextView) findViewById(R.id.textCat)).setText(cat.getCategory());

            color = (int) cat.getColor();
        }

        // Apply date of entry
        Date date = new Date();
        date.setTime(intent.getLongExtra("Date", 0));
        // Moves the helper to the entry's month. The button below passes this month's unshifted
        // start to the editor.
        mDateHelper.setFirstOfCurrentMonth(date);

        final Entry ent = datasource.getEntry(entryUuid);

        // if transfer don't show category
        if (ent.getIsTransfer() == 1) {
            findViewById(R.id.ivCat).setVisibility(View.GONE);
            findViewById(R.id.textCat).setVisibility(View.GONE);
            findViewById(R.id.ivRepeats).setVisibility(View.GONE);
            findViewById(R.id.textRepeats).setVisibility(View.GONE);
        }

        date = new Date();
        date.setTime(intent.getLongExtra("entryDateInThisMonth", 0));
        // The date shown is the occurrence in the viewed month, which can differ from the original
        // date for recurring entries.
        ent.setDateInCurrentMonth(date);
        getSupportActionBar().setTitle(ent.getName());

        // set color of status bar and collapse menu
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(ent.getName());
        collapsingToolbar.setContentScrimColor(color);
        collapsingToolbar.setBackgroundColor(color);
        ThemeSetter.setStatusBarColor(this, color);

        File file = Util.createImgFile(entryUuid);
        final ImageView backdrop = (ImageView) findViewById(R.id.backdrop);

        // A saved photo becomes the backdrop. Otherwise the backdrop is cleared and the action bar
        // takes the category color.
        if (file.exists()) {
            setImageBm(backdrop, file.getAbsolutePath(), Long.toString(file.lastModified()));
        } else {
            backdrop.setImageResource(R.color.transparent);
            getSupportActionBar().setBackgroundDrawable(new IcsColorDrawable(color));
        }

        // set fab color
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(Util.getDarkerColor(color)));

        // edit entry
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(DetailsActivity.this, EntryActivity.class);
                i.putExtra("categoryUuid", ent.getCategoryUuid());
                if (cat != null)
                    i.putExtra("categoryName", cat.getCategory());
                i.putExtra("entryUuid", ent.getUuid());
                // Passes the unshifted start of the named month, not the shifted period start.
                i.putExtra("Date", mDateHelper.getStartOfMonthWithoutOffset());
                i.putExtra("entryDateInThisMonth", ent.getDateInCurrentMonth().getTime());
                DetailsActivity.this.startActivity(i);
                // Finishing here means going back from the editor does not return to these
                // possibly outdated details.
                DetailsActivity.this.finish();
            }
        });

        // fill data
        TextView tvValue = (TextView) findViewById(R.id.textValue);
        TextView tvDate = (TextView) findViewById(R.id.textDate);
        TextView tvAccount = (TextView) findViewById(R.id.textAccount);
        TextView tvPerson = (TextView) findViewById(R.id.textPerson);
        TextView tvRepeats = (TextView) findViewById(R.id.textRepeats);
        TextView tvNote = ((TextView) findViewById(R.id.textNote));
        ImageView ivNote = (ImageView) findViewById(R.id.ivNote);

        NumberFormat format = Util.getCurrencyFormat(DetailsActivity.this);
        DateFormat fullFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());

        // fill widgets
        tvValue.setText(format.format(ent.getValue()));
        tvDate.setText(fullFormat.format(ent.getDateInCurrentMonth()));

        AccountMap accountMap = new AccountMap(datasource);
        PersonMap personMap = new PersonMap(datasource);
        String caption = accountMap.get(ent.getAccountUuid()).getName();
        if (ent.getIsTransfer() == 1) {
            // A transfer reads as source account, then an arrow, then the target account.
            caption += " -> ";
            caption += accountMap.get(ent.getAccountUuid2()).getName();
        }

        tvAccount.setText(caption);
        tvPerson.setText(personMap.get(ent.getPersonUuid()).getName());

        // don't show empty note
        if (ent.getNote().length() > 0) {
            tvNote.setVisibility(View.VISIBLE);
            ivNote.setVisibility(View.VISIBLE);
            tvNote.setText(ent.getNote());
        } else {
            tvNote.setVisibility(View.GONE);
            ivNote.setVisibility(View.GONE);
        }

        // set repeat caption
        if (ent.isRecurring() == false) {
            tvRepeats.setText(getString(R.string.one_time_payment));
        } else {
            // Interval 1 reads as monthly for type 0 and weekly otherwise. Other intervals read
            // as, for example, "every 3 months" for interval 3 and type 0.
            if (ent.getInterval() == 1) {
                if (ent.getIntervalType() == Entry.MONTH) {
                    tvRepeats.setText(getString(R.string.repeats_monthly));
                } else {
                    tvRepeats.setText(getString(R.string.repeats_weekly));
                }
            } else {
                String text = getString(R.string.repeats_every) + " ";
                text += ent.getInterval();
                text += " ";

                if (ent.getIntervalType() == Entry.MONTH) {
                    text += getString(R.string.months);
                } else {
                    text += getString(R.string.weeks);
                }

                tvRepeats.setText(text);
            }
        }

        // super.onResume runs only after all views are filled.
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes the connection opened in onResume.
        datasource.close();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.activity_details, menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                // Every item is forced into the action bar, never the overflow menu.
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            return super.onCreateOptionsMenu(menu);
        } catch (Exception e) {
            // Any exception during inflation is caught and true is still returned.
            return true;
        }
    }

    public void onClick(View view) {
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // From Lollipop on, finishing after the transition plays the slide animation in
                // reverse; older versions simply finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.finishAfterTransition();
                } else {
                    this.finish();
                }
                break;
            default:
                break;
        }

        // true is returned for every item, including ones not handled, so none fall through to
        // default handling.
        return true;
    }
}
