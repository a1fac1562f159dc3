/*
 * Screen for creating or editing one money entry. onResume reads intent extras and the database
 * through MyDataSource, fills the name, amount, note, date, account, person, category and repeat
 * controls, and wires listeners that write the user's choices into fields such as accountUuid,
 * personUuid, categoryUuid and intervalType. The amount field uses an in-layout calculator pad in
 * place of the system keyboard: setupKeyboard binds its keys, and tvKeyboardValue and
 * tvKeyboardOperation hold a pending operand and operator. save reads those fields back into an
 * Entry and creates or updates it; for an edited recurring entry it asks whether to change this
 * and later occurrences or only this one, then refreshes future balances. Photos are stored per
 * entry uuid through Util.createImgFile and arrive from the camera or gallery via
 * onActivityResult.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.view.ContextThemeWrapper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * All form state lives in fields, because the listeners created in onResume read and write it long
 * after onResume has returned, and save, saveThisAndFuture and saveOnlyThis read it back from
 * there.
 */
public class EntryActivity extends BaseActivity {
    /**
     * Opened in onCreate and again in every onResume, and closed in onPause, so the queries made
     * by listeners and dialogs run while the activity is resumed.
     */
    private MyDataSource datasource;

    /**
     * Milliseconds between steps while a plus or minus button is held; at 50 ms a held +1 button
     * adds roughly 20 per second.
     */
    private static final long REPEAT_DELAY = 50;
    /**
     * Created while the activity is constructed on the main thread, so the RepetetiveUpdater
     * runnables posted to it run on the UI thread and may change etValue directly.
     */
    private final Handler repeatUpdateHandler = new Handler();
    /**
     * Set when the account or person popup opens and cleared by that popup's item-click or dismiss
     * listener, so a second tap while a popup is showing does not open another one.
     */
    protected boolean contextMenuActive = false;

    /**
     * Set by a long click on the +1 button and cleared on ACTION_UP; RepetetiveUpdater keeps
     * reposting itself while this or one of the other three flags is true.
     */
    private boolean autoIncrement1 = false;
    private boolean autoDecrement1 = false;

    /**
     * The "2" flags drive the 0.01 step buttons, the "1" flags above drive the 1.0 step buttons.
     */
    private boolean autoIncrement2 = false;
    private boolean autoDecrement2 = false;

    /**
     * Date of the occurrence being edited, taken from the "entryDateInThisMonth" extra;
     * saveThisAndFuture and saveOnlyThis compare it with the stored start date to tell whether the
     * first or a later occurrence of a series was edited. It stays null while a new entry is being
     * created.
     */
    private Date originalDate = null;

    private AutoCompleteTextView etName = null;
    private TextView etNote = null;
    private EditText etValue = null;

    /**
     * Overwritten in onResume from the "categoryUuid" extra, which can make it null, and
     * afterwards by the category spinner's selection listener.
     */
    private String categoryUuid = new String();
    private String entryUuid = new String();

    private Spinner mAccountSpinner;
    private Spinner mAccountSpinner2;
    private Spinner mPersonSpinner;

    private AccountSpinnerAdapter mAccountSpinnerAdapter;
    private AccountSpinnerAdapter mAccountSpinnerAdapter2;
    private PersonSpinnerAdapter mPersonSpinnerAdapter;
    private Spinner mCategorySpinner;
    private Spinner mIntervalSpinner;

    private ArrayList<Category> mCategories;

    private CustomSpinnerAdapter mCategorySpinnerAdapter;

    private Button dateButton = null;
    private Button repeatDateButton = null;

    /**
     * "0" marks that no account is chosen: the account popup then inflates a different menu
     * resource. The value is replaced from preferences, the edited entry or clone extras in
     * onResume, and by the spinner listener.
     */
    private String accountUuid = "0";
    private String accountUuid2 = "0";
    private String personUuid = "0";
    /**
     * Position in the interval spinner, stored as is: 0 is the first label (months), 1 the second
     * (weeks), following the order of valueArray in onResume.
     */
    private int intervalType = 0;

    private ProgressDialog mProgressDialog;

    /**
     * True when the intent carries "MakeTransfer" or the edited entry is a transfer; onResume then
     * hides category, repeat and photo controls and shows the second account spinner, and save
     * stores accountUuid2 and a null category.
     */
    private boolean makeTransfer = false;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * camera results from gallery results.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int SELECT_PICTURE_FROM_GALLERY = 2;
    /**
     * Written only as a side effect of createImageFile; onActivityResult calls createImageFile
     * again before reading it, so the path is recomputed when results arrive.
     */
    private String mCurrentPhotoPath;
    /**
     * Read once from the "fromReminder" extra in onCreate; when true, close() finishes the
     * activity after Util.showAdImmediatly even if stayOpen was requested.
     */
    private boolean fromReminder;

    /**
     * Carries the month being viewed: onResume sets it from the "Date" extra, and save moves it
     * back to an earlier entry date before balances are recomputed.
     */
    DateHelper mDateHelper;

    /**
     * True only for one manufacturer string on API 21 or 22; showDateDialog then builds the picker
     * with a Holo light dialog theme wrapper instead of the activity context.
     */
    private static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    /**
     * Both bounds are inclusive, so (21, 22) matches SDK 21 and SDK 22 and nothing else.
     */
    private static boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    /**
     * Decodes the full stored image for the given entry uuid. Returns null when Util.createImgFile
     * gives no file or when opening or decoding throws; BitmapFactory.decodeStream can also return
     * null for data it cannot decode. The stream is closed in finally on every path that opened
     * it.
     */
    public static Bitmap loadImageFile(String entUuid) {
        Bitmap bm = null;

        File imgFile = Util.createImgFile(entUuid);
        if (imgFile == null) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(imgFile);
            bm = BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bm;
    }

    @SuppressLint("NewApi")
    private void showDateDialog(final Button associatedText) {
        try {
            Locale loc = Locale.getDefault();
            Date date1 = DateFormat.getDateInstance(DateFormat.MEDIUM, loc).parse(associatedText.getText().toString());

            Calendar c = Calendar.getInstance();
            c.setTime(date1);

            Context context = this;

            // The themed wrapper replaces the activity context only on the device range matched by
            // isBrokenSamsungDevice; everywhere else the picker uses the activity's own theme.
            if (isBrokenSamsungDevice()) {
                context = new ContextThemeWrapper(
                        this, android.R.style.Theme_Holo_Light_Dialog);
            }
            DatePickerDialog dpd = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int selectedYear,
                                      int selectedMonth, int selectedDay) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(selectedYear, selectedMonth, selectedDay, 12, 0); // Use noon as the time of day

                    Date date1 = cal.getTime();

                    Locale loc = Locale.getDefault();
                    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, loc);

                    associatedText.setText(df.format(date1));

                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                    .get(Calendar.DAY_OF_MONTH));

            dpd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls with an int argument, such as the repeat interval in the clone path, resolve here and
     * use a plain integer format with grouping; the double overload further down uses the currency
     * format instead.
     */
    private void setValueToEditText(EditText etVal, int val) {
        NumberFormat format = NumberFormat.getIntegerInstance();
        String num = format.format(val);
        etVal.setText(num);
    }

    /**
     * Parses the current amount with Util.getValueFromEditText, adds 1.0 and writes it back
     * through the double overload, so the text is reformatted with the currency format on every
     * step.
     */
    public void increment1(EditText editText) {
        double currentValue = Util.getValueFromEditText(editText, this);
        currentValue = currentValue + 1.0;
        setValueToEditText(editText, currentValue);
    }

    public void decrement1(EditText editText) {
        double currentValue = Util.getValueFromEditText(editText, this);
        currentValue = currentValue - 1.0;
        setValueToEditText(editText, currentValue);
    }

    /**
     * Adds 0.01, e.g. 2.50 becomes 2.51; small floating point errors from repeated sums are hidden
     * by the currency format when the value is written back.
     */
    public void increment2(EditText editText) {
        double currentValue = Util.getValueFromEditText(editText, this);
        currentValue = currentValue + 0.01;
        setValueToEditText(editText, currentValue);
    }

    public void decrement2(EditText editText) {
        double currentValue = Util.getValueFromEditText(editText, this);
        currentValue = currentValue - 0.01;
        setValueToEditText(editText, currentValue);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeSetter.setThemeWithActionbar(this);

        mDateHelper = new DateHelper(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        datasource = new MyDataSource(this);
        datasource.open();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(" ");

        ThemeSetter.setBackground(this, findViewById(R.id.main_content));

        // Kept for the whole life of the activity and consulted by close(); when set,
        // Util.preLoadAd is started right away.
        fromReminder = getIntent().getBooleanExtra("fromReminder", false);
        if (fromReminder) {
            Util.preLoadAd(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * On API 14 and 15 only, waits 500 ms on a background thread and then flips the switch to the
     * opposite state and back on the UI thread, ending in the state given by isReccuring. Each
     * flip fires the switch's checked-change listener, so the repeat views' visibility is applied
     * again.
     */
    private void Android40Hack(final Switch sw, final boolean isReccuring) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Thread thread = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!isReccuring) {
                                sw.setChecked(true);
                                sw.setChecked(false);
                            } else {
                                sw.setChecked(false);
                                sw.setChecked(true);
                            }

                        }
                    });
                }
            };
            thread.start();
        }
    }

    @Override
    protected void onPause() {
        hideCustomKeyboard(false);
        datasource.close();
        super.onPause();
    }

    @Override
    protected void onResume() {
        datasource.open();
        super.onResume();

        Intent intent = getIntent();
        categoryUuid = intent.getStringExtra("categoryUuid");
        String name = intent.getStringExtra("categoryName");
        entryUuid = intent.getStringExtra("entryUuid");
        makeTransfer = intent.getBooleanExtra("MakeTransfer", false);

        Category category = null;
        // With a category extra, the category is fixed: its colour tints the status bar here and
        // the action bar further down, and the category spinner is hidden later in this method.
        if (categoryUuid != null) {
            category = datasource.getCategory(categoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());
            ThemeSetter.setStatusBarColor(this, (int) category.getColor());
        }

        Date firstDate = new Date();
        // The "Date" extra is milliseconds since the epoch; 0 or a missing extra keeps the current
        // time.
        long l = intent.getLongExtra("Date", 0);
        if (l > 0) {
            firstDate.setTime(l);
        }
        mDateHelper.setFirstOfCurrentMonth(firstDate);

        etName = (AutoCompleteTextView) findViewById(R.id.editTextName);
        etValue = (EditText) findViewById(R.id.editTextActValue);
        etNote = (EditText) findViewById(R.id.editTextNote);

        // Must run after etValue is looked up, because it attaches the focus and touch listeners
        // that drive the calculator pad to that field.
        setupKeyboard();

        // Keeps the system keyboard closed when the screen opens, since the amount field is typed
        // through the calculator pad.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final Button incrementButton1 = (Button) findViewById(R.id.Plus1);
        final Button incrementButton2 = (Button) findViewById(R.id.Plus2);
        final Button decrementButton1 = (Button) findViewById(R.id.Minus1);
        final Button decrementButton2 = (Button) findViewById(R.id.Minus2);

        dateButton = (Button) findViewById(R.id.buttonDate);
        repeatDateButton = (Button) findViewById(R.id.buttonRepeatDate);

        final EditText etRepeats = (EditText) findViewById(R.id.editTextRepeats);

        final ImageButton accountButton = (ImageButton) findViewById(R.id.buttonEditAcc);
        final ImageButton personButton = (ImageButton) findViewById(R.id.buttonEditPerson);
        final ImageButton plusMinusButton = (ImageButton) findViewById(R.id.buttonPlusMinus);

        final ImageButton photoButton = (ImageButton) findViewById(R.id.buttonPhoto);

        // The four step buttons start visible or hidden according to the stored "show_plus_minus"
        // preference; the toggle button below flips all four and stores the new state.
        boolean plusMinusVisible = PrefHelper.readPrefBool("show_plus_minus", this, false);

        incrementButton1.setVisibility(plusMinusVisible ? View.VISIBLE : View.GONE);
        incrementButton2.setVisibility(plusMinusVisible ? View.VISIBLE : View.GONE);
        decrementButton1.setVisibility(plusMinusVisible ? View.VISIBLE : View.GONE);
        decrementButton2.setVisibility(plusMinusVisible ? View.VISIBLE : View.GONE);

        plusMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                boolean thisVisible = incrementButton1.getVisibility() == View.VISIBLE;

                // Toggle visibility
                incrementButton1.setVisibility(thisVisible ? View.GONE : View.VISIBLE);
                incrementButton2.setVisibility(thisVisible ? View.GONE : View.VISIBLE);
                decrementButton1.setVisibility(thisVisible ? View.GONE : View.VISIBLE);
                decrementButton2.setVisibility(thisVisible ? View.GONE : View.VISIBLE);

                PrefHelper.writePref("show_plus_minus", !thisVisible, EntryActivity.this);
            }
        });

        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // contextMenuActive prevents stacking popups when the button is tapped again
                // before the first popup is closed.
                if (!contextMenuActive) {
                    contextMenuActive = true;

                    PopupMenu popup = new PopupMenu(EntryActivity.this, accountButton);

                    // "0" means no account is selected, so a separate menu resource is used for
                    // that case.
                    if (accountUuid.equals("0")) {
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.account_menu_new, popup.getMenu());
                    } else {
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.account_menu, popup.getMenu());
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            HandleAccountPopupMenu(item);
                            contextMenuActive = false;
                            return true;
                        }
                    });
                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            contextMenuActive = false;
                        }
                    });
                    popup.show();

                }
            }
        });

        personButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!contextMenuActive) {
                    contextMenuActive = true;

                    PopupMenu popup = new PopupMenu(EntryActivity.this, personButton);

                    // Same scheme as the account button: "0" means no person is selected and
                    // selects the other menu resource.
                    if (personUuid.equals("0")) {
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.person_menu_new, popup.getMenu());
                    } else {
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.person_menu, popup.getMenu());
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            HandlePersonPopupMenu(item);
                            contextMenuActive = false;
                            return true;
                        }
                    });
                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            contextMenuActive = false;
                        }
                    });
                    popup.show();

                }
            }
        });

        // Without any camera the photo button is disabled, so neither the camera or gallery choice
        // nor viewing an existing image can be reached from it.
        boolean hasCamera = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY);
        if (!hasCamera) {
            photoButton.setEnabled(false);
        }

        // File for this entry's image. When it exists, the thumbnail is decoded off the UI thread
        // by setImageBm, which posts the bitmap back to the UI thread, and the delete button is
        // shown.
        final File img = Util.createImgFile(entryUuid);

        boolean imageExisting = false;
        if (img != null && img.exists()) {
            new Thread(new Runnable() {
                public void run() {
                    setImageBm(photoButton, img.getAbsolutePath());
                }
            }).start();
            imageExisting = true;
        }

        final Button btnDelPhoto = (Button) findViewById(R.id.buttonDeletePhoto);

        if (!imageExisting) {
            btnDelPhoto.setVisibility(View.GONE);
        } else {
            btnDelPhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // After confirmation, the full image and the "thumb_" image for this entry are
                    // deleted from storage and their rows removed from the media store, then the
                    // button shows the camera icon again.
                    MsgBox.ask(EntryActivity.this, getString(R.string.del_photo), getString(android.R.string.yes), getString(android.R.string.no), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (entryUuid != null) {
                                    File img = Util.createImgFile(entryUuid);
                                    if (img != null && img.exists()) {
                                        img.delete();
                                        deleteFromDatabase(EntryActivity.this, img);
                                    }
                                    File thumb = Util.createImgFile("thumb_" + entryUuid);
                                    if (thumb != null && thumb.exists()) {
                                        thumb.delete();
                                        deleteFromDatabase(EntryActivity.this, thumb);
                                    }
                                }
                                photoButton.setImageResource(R.drawable.ic_photo_camera_24dp);
                                btnDelPhoto.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, null);

                }
            });

        }

        if (photoButton != null) {
            // The image state is captured once per onResume: the click opens the viewer when an
            // image existed at that time, otherwise it offers camera or gallery through a
            // two-choice dialog.
            final boolean imageIsExisting = imageExisting;
            photoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (imageIsExisting) {
                        showImage();
                    } else {

                        Runnable camera = new Runnable() {
                            @Override
                            public void run() {
                                getPhotoFromCamera();
                            }
                        };

                        Runnable gallery = new Runnable() {
                            @Override
                            public void run() {
                                getPhotoFromGallery();
                            }
                        };

                        MsgBox.ask(EntryActivity.this, getString(R.string.add_photo), getString(R.string.camera), getString(R.string.gallery), camera, gallery);
                    }

                }

            });
        }

        if (name != null) {
            etName.setText(name);
        }

        // Names offered while typing come from the datasource; threshold 1 shows suggestions after
        // the first typed character.
        ArrayList<String> values = datasource.getSuggestedEntriesNames();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.dropdown_text, values);
        etName.setAdapter(adapter);
        etName.setThreshold(1);

        Locale loc = Locale.getDefault();
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, loc);

        // A new entry defaults to today within the viewed month; the repeat end date defaults to
        // five years from now, e.g. resuming on 3 March of year Y shows 3 March of year Y+5.
        Date today = mDateHelper.getTodayInCurrentMonth();

        dateButton.setText(df.format(today));

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 5);
        repeatDateButton.setText(df.format(cal.getTime()));

        boolean repeatSwitch = false;

        // Editing an existing entry: the stored values fill the form, but the date shown is the
        // clicked occurrence from "entryDateInThisMonth", which also becomes originalDate for the
        // recurring save paths.
        if (entryUuid != null && entryUuid.length() > 0) {

            Entry entry = datasource.getEntry(entryUuid);

            if (entry.getIsTransfer() == 1) {
                makeTransfer = true;
                accountUuid2 = entry.getAccountUuid2();
            }

            Date date = new Date();
            date.setTime(intent.getLongExtra("entryDateInThisMonth", 0));
            entry.setDateInCurrentMonth(date);

            originalDate = date;

            dateButton.setText(df.format(entry.getDateInCurrentMonth()));
            etName.setText(entry.getName());
            etNote.setText(entry.getNote());

            setValueToEditText(etValue, entry.getValue());

            accountUuid = entry.getAccountUuid();
            personUuid = entry.getPersonUuid();
            intervalType = entry.getIntervalType();

            if (entry.isRecurring()) {
                repeatSwitch = true;

                Date repeatDate = entry.getEndDate();
                DateFormat df2 = DateFormat.getDateInstance(DateFormat.MEDIUM, loc);
                repeatDateButton.setText(df2.format(repeatDate));
                setValueToEditText(etRepeats, entry.getInterval());
            }

        } else {
            // New entries start with the account and person last written by save.
            accountUuid = PrefHelper.readPref("account_uuid", this, accountUuid);
            personUuid = PrefHelper.readPref("person_uuid", this, personUuid);
        }

        // Clone extras override whatever was loaded above, including account, person, interval and
        // note. The "endDate" extra must be present, because df.format is called on it directly.
        boolean clone = intent.getBooleanExtra("clone", false);

        if (clone) {
            getSupportActionBar().setTitle(R.string.menu_clone);

            etName.setText(intent.getStringExtra("name"));
            double value = intent.getDoubleExtra("value", 0);
            setValueToEditText(etValue, value);
            repeatSwitch = intent.getBooleanExtra("recurring", false);
            personUuid = intent.getStringExtra("personUuid");
            accountUuid = intent.getStringExtra("accountUuid");

            Date repeatDate = (Date) intent.getSerializableExtra("endDate");
            String dateString = df.format(repeatDate);
            repeatDateButton.setText(dateString);

            int interval = intent.getIntExtra("interval", 1);
            intervalType = intent.getIntExtra("intervalType", 1);
            setValueToEditText(etRepeats, interval);
            etNote.setText(intent.getStringExtra("note"));
        }

        incrementButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increment1(etValue);
            }
        });
        // Sets the flag and starts the repeating updater; returning false leaves the long press
        // unconsumed, so the framework still runs the click listener when the finger lifts.
        incrementButton1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                autoIncrement1 = true;
                repeatUpdateHandler.post(new RepetetiveUpdater(etValue));
                return false;
            }
        });
        // Returns false so the button keeps its normal press and click handling; clearing the flag
        // on ACTION_UP makes the next RepetetiveUpdater run stop reposting.
        incrementButton1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && autoIncrement1) {
                    autoIncrement1 = false;
                }
                return false;
            }
        });


        incrementButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increment2(etValue);
            }
        });
        incrementButton2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                autoIncrement2 = true;
                repeatUpdateHandler.post(new RepetetiveUpdater(etValue));
                return false;
            }
        });
        incrementButton2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && autoIncrement2) {
                    autoIncrement2 = false;
                }
                return false;
            }
        });

        decrementButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement1(etValue);
            }
        });
        decrementButton1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                autoDecrement1 = true;
                repeatUpdateHandler.post(new RepetetiveUpdater(etValue));
                return false;
            }
        });
        decrementButton1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && autoDecrement1) {
                    autoDecrement1 = false;
                }
                return false;
            }
        });


        decrementButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement2(etValue);
            }
        });
        decrementButton2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                autoDecrement2 = true;
                repeatUpdateHandler.post(new RepetetiveUpdater(etValue));
                return false;
            }
        });
        decrementButton2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && autoDecrement2) {
                    autoDecrement2 = false;
                }
                return false;
            }
        });

        // Both date buttons share showDateDialog, which writes the picked date back into whichever
        // button was tapped.
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDateDialog(dateButton);
            }
        });

        repeatDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDateDialog(repeatDateButton);
            }
        });

        // The seven repeat views are hidden unless the entry repeats; the switch listener below
        // shows or hides the same seven views.
        if (!repeatSwitch) {
            findViewById(R.id.editTextRepeats).setVisibility(View.GONE);
            findViewById(R.id.textViewRepeat1).setVisibility(View.GONE);
            findViewById(R.id.spinnerIntervalType).setVisibility(View.GONE);
            findViewById(R.id.textViewRepeat3).setVisibility(View.GONE);
            findViewById(R.id.buttonRepeatDate).setVisibility(View.GONE);
            findViewById(R.id.divRepeat1).setVisibility(View.GONE);
            findViewById(R.id.divRepeat2).setVisibility(View.GONE);
        }

        final Switch sw = (Switch) findViewById(R.id.switch1);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                int newVal = sw.isChecked() ? View.VISIBLE : View.GONE;

                findViewById(R.id.editTextRepeats).setVisibility(newVal);
                findViewById(R.id.textViewRepeat1).setVisibility(newVal);
                findViewById(R.id.spinnerIntervalType).setVisibility(newVal);
                findViewById(R.id.textViewRepeat3).setVisibility(newVal);
                findViewById(R.id.buttonRepeatDate).setVisibility(newVal);
                findViewById(R.id.divRepeat1).setVisibility(newVal);
                findViewById(R.id.divRepeat2).setVisibility(newVal);

            }
        });

        // setChecked(true) fires the listener just set, which makes the repeat views visible
        // again.
        if (repeatSwitch) {
            sw.setChecked(true);
        }

        // add data to the list
        ArrayList<Account> accounts = datasource.getAllAccounts();

        // create an adapter from the list
        mAccountSpinnerAdapter = new AccountSpinnerAdapter(
                this, accounts);
        // The drop-down rows use my_spinner_item; the adapter's getDropDownView inflates that same
        // layout itself.
        mAccountSpinnerAdapter.setDropDownViewResource(R.layout.my_spinner_item);

        mAccountSpinner = (Spinner) findViewById(R.id.spinnerAccount);
        // set the adapter to provide layout of rows and content
        mAccountSpinner.setAdapter(mAccountSpinnerAdapter);

        // Selects the saved account by uuid. If none matches, the spinner stays at position 0 and
        // its selection listener stores that account's uuid once the spinner reports its initial
        // selection.
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getUuid().equals(accountUuid)) {
                mAccountSpinner.setSelection(i);
                break;
            }
        }

        mAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                Account mAccount = mAccountSpinnerAdapter.getItem(arg2);
                accountUuid = mAccount.getUuid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The second account spinner, for transfers
        // add data to the list
        ArrayList<Account> accounts2 = datasource.getAllAccounts();

        // create an adapter from the list
        mAccountSpinnerAdapter2 = new AccountSpinnerAdapter(this, accounts2);
        // A separate list and adapter for the transfer target, so the two account spinners never
        // share one ArrayList.
        mAccountSpinnerAdapter2.setDropDownViewResource(R.layout.my_spinner_item);

        mAccountSpinner2 = (Spinner) findViewById(R.id.spinnerAccount2);
        // set the adapter to provide layout of rows and content
        mAccountSpinner2.setAdapter(mAccountSpinnerAdapter2);

        // accountUuid2 stays "0" unless the edited entry was a transfer, so for new transfers the
        // second spinner starts at its first account, which the listener then stores.
        for (int i = 0; i < accounts2.size(); i++) {
            if (accounts2.get(i).getUuid().equals(accountUuid2)) {
                mAccountSpinner2.setSelection(i);
                break;
            }
        }

        mAccountSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                Account mAccount = mAccountSpinnerAdapter2.getItem(arg2);
                accountUuid2 = mAccount.getUuid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Person Spinner
        // add data to the list
        ArrayList<Person> persons = datasource.getAllPersons();

        // create an adapter from the list
        mPersonSpinnerAdapter = new PersonSpinnerAdapter(this, persons);
        mPersonSpinnerAdapter.setDropDownViewResource(R.layout.my_spinner_item);

        mPersonSpinner = (Spinner) findViewById(R.id.spinnerPerson);
        // set the adapter to provide layout of rows and content
        mPersonSpinner.setAdapter(mPersonSpinnerAdapter);

        // Same uuid lookup as for accounts; with no match the first person ends up in personUuid
        // through the listener.
        for (int i = 0; i < persons.size(); i++) {
            if (persons.get(i).getUuid().equals(personUuid)) {
                mPersonSpinner.setSelection(i);
                break;
            }
        }

        mPersonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                Person mPerson = mPersonSpinnerAdapter.getItem(arg2);
                personUuid = mPerson.getUuid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Categories for the viewed month. With none, a toast is shown and finish() is requested,
        // but the rest of onResume still runs because finish() does not return early.
        mCategories = datasource.getAllCategorys(mDateHelper.getFirstOfMonthWithoutOffset());

        if (mCategories.size() == 0) {
            showToast(getString(R.string.no_categories_found));
            finish();
        }

        // Create an adapter for the categories
        mCategorySpinnerAdapter = new CustomSpinnerAdapter(this, mCategories);
        // Specify the layout to use when the list of choices appears
        mCategorySpinnerAdapter.setDropDownViewResource(R.layout.category_spinner_item);

        mCategorySpinner = (Spinner) findViewById(R.id.spinnerCategory);
        // Apply the adapter to the spinner
        mCategorySpinner.setAdapter(mCategorySpinnerAdapter);

        final TextView tvCatName = (TextView) findViewById(R.id.textViewCategoryLabel);

        // On each selection, the name field is replaced by the new category's name only when it
        // still equals the old category's name or there was no old category, so a typed name
        // survives. Example: old "Food", name "Food", pick "Rent" gives "Rent"; name "Pizza" stays
        // "Pizza". The choice is also saved as "last_category" and, above API 15, tints the bars.
        mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                Category oldCategory = datasource.getCategory(categoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());
                Category mCategory = mCategorySpinnerAdapter.getItem(arg2);
                categoryUuid = mCategory.getUuid();

                if (oldCategory != null) {
                    if (oldCategory.getCategory().equals(etName.getText().toString())) {
                        etName.setText(mCategory.getCategory());
                    }
                } else {
                    etName.setText(mCategory.getCategory());
                }

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    getSupportActionBar().setBackgroundDrawable(new IcsColorDrawable((int) mCategory.getColor()));
                    ThemeSetter.setStatusBarColor(EntryActivity.this, (int) mCategory.getColor());
                }

                PrefHelper.writePref("last_category", mCategory.getUuid(), EntryActivity.this);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // A fixed category from the intent is selected and its spinner, label and divider are
        // hidden; otherwise the last used category is preselected and the spinner gets focus.
        if (category != null) {
            for (int i = 0; i < mCategories.size(); i++) {
                if (mCategories.get(i).getUuid().equals(category.getUuid())) {
                    mCategorySpinner.setSelection(i);
                    break;
                }
            }

            mCategorySpinner.setVisibility(View.GONE);
            tvCatName.setVisibility(View.GONE);
            findViewById(R.id.divCategory).setVisibility(View.GONE);

        } else {
            String lastCatUuid = PrefHelper.readPref("last_category", this, "");
            for (int i = 0; i < mCategories.size(); i++) {
                if (mCategories.get(i).getUuid().equals(lastCatUuid)) {
                    mCategorySpinner.setSelection(i);
                    break;
                }
            }
            mCategorySpinner.requestFocus();
        }

        // The label order defines intervalType: position 0 is months, position 1 is weeks, and the
        // listener stores the position unchanged.
        String valueArray[] = new String[2];
        valueArray[0] = getString(R.string.months);
        valueArray[1] = getString(R.string.weeks);
        mIntervalSpinner = (Spinner) findViewById(R.id.spinnerIntervalType);
        ArrayAdapter<String> mIntervalSpinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, valueArray);
        mIntervalSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mIntervalSpinner.setAdapter(mIntervalSpinnerAdapter);
        mIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                intervalType = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Restores the stored interval; the clone path defaults to 1 when the "intervalType" extra
        // is missing.
        mIntervalSpinner.setSelection(intervalType);


        if (category != null) {
            Drawable background = new IcsColorDrawable((int) category.getColor());

            getSupportActionBar().setBackgroundDrawable(background);
        }

        ThemeSetter.setBackground(this, findViewById(R.id.main_content));

        // Requesting focus triggers the focus listener installed by setupKeyboard, which opens the
        // calculator pad.
        etValue.requestFocus();

        Android40Hack(sw, repeatSwitch);

        // Transfer layout: no category, repeat, photo or account-edit controls, the name is fixed
        // to the transfer string, and both account spinners are labelled with numbers.
        if (makeTransfer) {
            tvCatName.setVisibility(View.GONE);
            findViewById(R.id.divCategory).setVisibility(View.GONE);

            mCategorySpinner.setVisibility(View.GONE);


            etName.setText(R.string.transfer);
            sw.setVisibility(View.GONE);

            findViewById(R.id.divRepeat2).setVisibility(View.GONE);
            findViewById(R.id.textViewRepeat1).setVisibility(View.GONE);
            findViewById(R.id.editTextRepeats).setVisibility(View.GONE);
            findViewById(R.id.spinnerIntervalType).setVisibility(View.GONE);
            findViewById(R.id.divRepeat1).setVisibility(View.GONE);
            findViewById(R.id.divRepeat2).setVisibility(View.GONE);
            findViewById(R.id.divRepeat3).setVisibility(View.GONE);
            findViewById(R.id.divRepeat4).setVisibility(View.GONE);
            findViewById(R.id.textViewRepeat3).setVisibility(View.GONE);
            findViewById(R.id.buttonRepeatDate).setVisibility(View.GONE);
            findViewById(R.id.textViewPhoto).setVisibility(View.GONE);
            findViewById(R.id.buttonDeletePhoto).setVisibility(View.GONE);
            findViewById(R.id.buttonPhoto).setVisibility(View.GONE);
            findViewById(R.id.buttonEditAcc).setVisibility(View.GONE);

            TextView tvAccountLabel = (TextView) findViewById(R.id.textViewAccount);
            TextView tvAccountLabel2 = (TextView) findViewById(R.id.textViewAccount2);

            String str1 = getString(R.string.account) + " 1";
            String str2 = getString(R.string.account) + " 2";

            tvAccountLabel.setText(str1);
            tvAccountLabel2.setText(str2);

        } else {
            // Hide the account2 spinner

            findViewById(R.id.textViewAccount2).setVisibility(View.GONE);
            findViewById(R.id.spinnerAccount2).setVisibility(View.GONE);

        }


    }

    /**
     * Hides the pad and moves focus either to the name field with the system keyboard or to a
     * dummy layout so etValue loses focus. It clears the pending operand and operator, so a
     * pending operation is dropped unless performOp ran first, as handleOkButton does. Finally it
     * resets the padding and reformats the amount.
     */
    private void hideCustomKeyboard(boolean showEtName) {

        mKeyboardView.setVisibility(View.GONE);
        animate(R.anim.keyboard_hide);
        mKeyboardView.setEnabled(false);

        if (showEtName) {
            etName.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etName, 0);
        } else {
            LinearLayout dummyLayout = (LinearLayout) findViewById(R.id.dummy);
            dummyLayout.requestFocus();
        }

        tvKeyboardOperation.setText("");
        tvKeyboardValue.setText("");

        // Undoes showCustomKeyboard's bottom padding by setting every side to the top padding,
        // e.g. top 16 and bottom 600 become 16 on all sides.
        View cnt = findViewById(R.id.itemLayout);
        int padding = cnt.getPaddingTop();
        cnt.setPadding(padding, padding, padding, padding);

        normalizeValue();
    }

    /**
     * An id of 0 skips the animation.
     */
    private void animate(int id) {
        if (id != 0) {
            Animation anim = AnimationUtils.loadAnimation(mKeyboardView.getContext(), id);
            mKeyboardView.startAnimation(anim);
        }
    }

    /**
     * Round-trips the amount text through Util.getValueFromEditText and the currency format, so
     * partly typed input like a trailing separator becomes a formatted number.
     */
    private void normalizeValue() {
        double d = Util.getValueFromEditText(etValue, this);
        setValueToEditText(etValue, d);
    }

    /**
     * Uses the currency format from Util with grouping turned off, so no thousands separators are
     * written and the calculator and parser see only digits and the decimal separator.
     */
    private void setValueToEditText(EditText editText, double value) {
        NumberFormat format = Util.getCurrencyFormat(this);
        format.setGroupingUsed(false);
        String num = format.format(value);
        editText.setText(num);
    }

    /**
     * Saves first with stayOpen true so a new entry gets a uuid for naming the image file, and
     * stores that uuid in the activity's intent so onActivityResult and onResume can recover it
     * after the chooser returns.
     */
    private void getPhotoFromGallery() {
        save(true);

        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        getIntent().putExtra("entryUuid", entryUuid);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_FROM_GALLERY);
    }

    /**
     * Looks up the file path of a picked image by querying the MediaStore DATA column through
     * managedQuery and reading the first row; with no cursor it falls back to the URI's own path,
     * and a null URI gives null. onActivityResult decodes through the content resolver when this
     * returns null.
     */
    public String getPath(Uri uri) {
        if (uri == null)
            return null;

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return uri.getPath();
    }

    /**
     * Saves the entry first, as for the gallery, then asks a camera app to write straight to this
     * entry's image file; createImageFile also records mCurrentPhotoPath. If no camera app
     * resolves the intent nothing happens, and any exception is shown as a toast.
     */
    private void getPhotoFromCamera() {
        try {
            save(true);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(createImageFile(entryUuid)));
                getIntent().putExtra("entryUuid", entryUuid);

                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }

        } catch (Exception ex) {
            showEx(ex);
        }
    }

    private void showImage() {

        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        File imgFile = Util.createImgFile(entryUuid);

        if (imgFile != null) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Uri data = Uri.parse("file://" + imgFile.getAbsolutePath());
            intent.setDataAndType(data, "image/*");
            intent.putExtra("entryUuid", entryUuid);

            startActivity(intent);
        }
    }

    /**
     * Every item is forced into the action bar; if inflating throws, true is returned so the menu
     * is still displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.activity_entry, menu);

            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            return super.onCreateOptionsMenu(menu);
        } catch (Exception ex) {
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home leaves without saving; only the save item calls save(false).
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_save:
                save(false);
                break;
        }

        return true;
    }

    /**
     * Shows the localized message, else the plain message, else the generic unknown-error string,
     * so the toast is never empty.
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
     * Builds an Entry from the form and stores it. stayOpen is reassigned: it becomes true on the
     * recurring-edit path, where the dialog callbacks close the screen, and on any exception, so
     * the typed input stays; the finally block then calls close with the final value.
     */
    private void save(boolean stayOpen) {
        try {
            Entry entry = new Entry();
            Date date = new Date();
            // An existing entry is loaded first, so fields this method does not set, such as the
            // father uuid or a stored end date, keep their stored values.
            if (entryUuid != null && entryUuid.length() != 0) {
                entry = datasource.getEntry(entryUuid);
            }

            // The chosen account and person are written before anything else can fail; onResume
            // reads them back as defaults for new entries.
            PrefHelper.writePref("account_uuid", accountUuid, this);
            PrefHelper.writePref("person_uuid", personUuid, this);

            try {
                Locale loc = Locale.getDefault();
                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM,
                        loc);

                // On a ParseException a toast is shown and date keeps the current time set above,
                // and saving continues with it.
                date = df.parse(dateButton.getText().toString());

                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date);
                Calendar cal2 = Calendar.getInstance();
                // Keep the current time of day
                cal1.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
                cal1.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                cal1.set(Calendar.SECOND, cal2.get(Calendar.SECOND));

                date = cal1.getTime();


            } catch (ParseException e) {
                showEx(e);
                e.printStackTrace();
            }

            if (date.before(mDateHelper.getFirstOfcurrentMonth())) {
                // Carry the balances on from the entry's own month when it is earlier than the month shown
                mDateHelper.setFirstOfCurrentMonth(date);
            }

            entry.setDate(date);
            entry.setName(etName.getText().toString());
            entry.setNote(etNote.getText().toString());
            entry.setValue(Util.getValueFromEditText(etValue, this));
            entry.setCategoryUuid(categoryUuid);
            entry.setAccountUuid(accountUuid);
            entry.setPersonUuid(personUuid);
            entry.setIntervalType(intervalType);

            boolean recurringEnabled = ((Switch) findViewById(R.id.switch1))
                    .isChecked();

            // Unchecking the switch clears recurring on an edited entry; for new entries recurring
            // is set below only when the switch is checked.
            if (!recurringEnabled) {
                entry.setRecurring(false);
            }

            if (makeTransfer) {
                entry.setIsTransfer(1);
                entry.setAccountUuid2(accountUuid2);
                entry.setCategoryUuid(null);
            }

            // New entry. The interval is clamped to at least 1: an empty or unparsable field gives
            // 0 from parseNumber and is stored as 1, "3" stays 3. An unparsable end date gives 0
            // from parseDate, i.e. a date at the epoch.
            if (entryUuid == null || entryUuid.length() == 0) {
                if (recurringEnabled) {
                    entry.setRecurring(true);

                    String repeatsString = ((EditText) findViewById(R.id.editTextRepeats)).getText().toString();
                    int repeats = parseNumber(repeatsString);
                    entry.setInterval(Math.max(repeats, 1));

                    String repeatDateString = repeatDateButton.getText().toString();
                    long repeatTime = parseDate(repeatDateString);
                    Date repeatDate = new Date();
                    repeatDate.setTime(repeatTime);
                    entry.setEndDate(repeatDate);
                }

                datasource.createEntry(entry);
                Util.getInstance().setAccountModified(true, this);
                datasource.createSuggestedEntriesName(entry.getName());

                // Keeping the new uuid makes later saves, e.g. after a photo round trip, update
                // this entry instead of creating another; the stored date becomes originalDate in
                // the next onResume.
                entryUuid = entry.getUuid();
                getIntent().putExtra("entryDateInThisMonth", entry.getDate().getTime());

                MyDataSource.updateFutureBalances(this, mDateHelper, true);
            } else {
                Util.getInstance().setAccountModified(true, this);

                datasource.createSuggestedEntriesName(entry.getName());

                // Non-recurring edits overwrite the stored row directly under entryUuid and
                // recompute future balances without any question.
                if (!recurringEnabled) {
                    // Save changes without asking for non-recurring entries
                    entry.setUuid(entryUuid);
                    datasource.updateEntry(entry, false);
                    MyDataSource.updateFutureBalances(this, mDateHelper, true);
                } else {

                    // Ask what to do with the changes
                    final Entry entCopy = entry;
                    final Date dateCopy = date;
                    final boolean stay_open = stayOpen;
                    MsgBox.ask(this, getString(R.string.save_changes), getString(R.string.save_this_and_future), getString(R.string.save_only_this), new Runnable() {
                        @Override
                        public void run() {
                            saveThisAndFuture(entCopy, dateCopy, stay_open);
                        }

                    }, new Runnable() {
                        @Override
                        public void run() {
                            saveOnlyThis(entCopy, dateCopy, stay_open);
                        }

                    });

                    stayOpen = true; // Closing is handled by the dialog callbacks
                }
            }

        } catch (Exception ex) {
            showEx(ex);
            stayOpen = true; // keep the input to save again
        } finally {

            // Runs on every path, including after an exception, when stayOpen has been forced to
            // true.
            close(stayOpen);

        }

    }

    /**
     * Compares the stored start date with originalDate, both passed through
     * DateHelper.setToLastMinute. If equal, the first occurrence was edited and the whole series
     * is updated in place. Otherwise the old series is ended one month or week before the clicked
     * occurrence, independent of the interval count, and the form becomes a new series with a
     * fresh uuid. Example: monthly from 15 Jan, clicked 15 Apr: the old series ends 15 Mar and the
     * new one starts at the edited date.
     */
    private void saveThisAndFuture(Entry entry, Date clickedDate, boolean stayOpen) {
        String repeatsString = ((EditText) findViewById(R.id.editTextRepeats)).getText().toString();
        int repeats = parseNumber(repeatsString);
        String repeatDateString = repeatDateButton.getText().toString();
        long repeatTime = parseDate(repeatDateString);
        Date repeatDate = new Date();
        repeatDate.setTime(repeatTime);

        // Read from the database rather than from entry, because the form may already have changed
        // entry's date.
        Entry oldEntry = datasource.getEntry(entry.getUuid());

        Date oldDate = oldEntry.getDate();
        oldDate = DateHelper.setToLastMinute(oldDate);
        Date clickedDateTmp = DateHelper.setToLastMinute(originalDate);

        if (oldDate.getTime() == clickedDateTmp.getTime()) {
            entry.setFatherUuid(entry.getUuid());
            entry.setRecurring(true);
            entry.setInterval(Math.max(repeats, 1));
            entry.setEndDate(repeatDate);
            entry.setIntervalType(intervalType);

            // The first occurrence was edited, so only this entry is updated
            datasource.updateEntry(entry, false);
        } else {
            // Loaded as a separate object so shortening the old series does not touch entry, which
            // becomes the new series.
            Entry oldEntryMod = datasource.getEntry(entry.getUuid());

            // A later occurrence was edited: end the original series before it and start a new one
            Calendar c = Calendar.getInstance();
            c.setTime(originalDate);

            // The step back uses the old series' own interval type, not the one chosen in the
            // form.
            int field = oldEntryMod.getIntervalType() == Entry.MONTH ? Calendar.MONTH : Calendar.WEEK_OF_YEAR;
            c.add(field, -1);

            oldEntryMod.setEndDate(c.getTime());

            datasource.updateEntry(oldEntryMod, false);

            Entry newEntry = entry;

            newEntry.setUuid(UUID.randomUUID().toString());
            newEntry.setFatherUuid(newEntry.getUuid());
            newEntry.setRecurring(true);
            newEntry.setInterval(Math.max(repeats, 1));
            newEntry.setIntervalType(intervalType);
            newEntry.setEndDate(repeatDate);

            datasource.createEntry(newEntry);
            // Later saves from this screen now target the new series.
            entryUuid = newEntry.getUuid();
        }

        MyDataSource.updateFutureBalances(this, mDateHelper, true);

        if (!stayOpen) {
            finish();
        }

    }

    /**
     * Splits a series into up to three rows: the edited occurrence keeps the original uuid as a
     * single occurrence (start and end both the edited date); if the original began before the
     * clicked occurrence, a copy ending one unit before it is created; if it ended after it, a
     * copy starting interval units later is created. Example: monthly, interval 1, 15 Jan to 15
     * Dec, clicked 15 May: May alone, plus Jan to Apr and Jun to Dec.
     */
    private void saveOnlyThis(Entry entry, Date date, boolean stayOpen) {
        String repeatsString = ((EditText) findViewById(R.id.editTextRepeats)).getText().toString();
        String repeatDateString = repeatDateButton.getText().toString();
        long repeatTime = parseDate(repeatDateString);
        Date repeatDate = new Date();
        repeatDate.setTime(repeatTime);

        // Two independent loads, both taken before updateEntry overwrites the row, so the earlier
        // part and the later part can each be changed and stored separately.
        Entry before = datasource.getEntry(entry.getUuid());
        Entry after = datasource.getEntry(entry.getUuid());

        entry.setFatherUuid(entry.getUuid());
        entry.setRecurring(true);
        entry.setDate(date);
        entry.setIntervalType(intervalType);
        entry.setEndDate(date);

        datasource.updateEntry(entry, false);

        // All three dates pass through DateHelper.setToLastMinute so they are compared on the same
        // basis.
        Date dateBefore = DateHelper.setToLastMinute(before.getDate());
        Date dateBeforeEnd = DateHelper.setToLastMinute(before.getEndDate());
        Date clickedDate = DateHelper.setToLastMinute(originalDate);

        if (dateBefore.getTime() < clickedDate.getTime()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(originalDate);

            int field = entry.getIntervalType() == Entry.MONTH ? Calendar.MONTH : Calendar.WEEK_OF_YEAR;
            cal.add(field, -1);

            before.setEndDate(cal.getTime());
            // The uuid is cleared before createEntry so the earlier part is stored as its own row
            // instead of reusing the edited entry's uuid.
            before.setUuid(null);
            datasource.createEntry(before);
        }

        if (dateBeforeEnd.getTime() > clickedDate.getTime()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(originalDate);

            int field = entry.getIntervalType() == Entry.MONTH ? Calendar.MONTH : Calendar.WEEK_OF_YEAR;
            // The later part resumes interval units after the clicked occurrence, e.g. interval 2
            // monthly clicked on 15 May resumes on 15 Jul, using the interval type just taken from
            // the form.
            cal.add(field, after.getInterval());

            after.setDate(cal.getTime());
            after.setUuid(null);
            datasource.createEntry(after);
        }

        MyDataSource.updateFutureBalances(this, mDateHelper, true);

        close(stayOpen);

    }

    /**
     * Posts to the UI thread, so it may be called from any thread; the toast is long and centred.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast1 = Toast.makeText(EntryActivity.this, toast,
                        Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
            }
        });
    }

    /**
     * Parses a whole number; on failure it shows the exception's message when there is one and
     * returns 0, e.g. "" gives 0 with a toast and "12" gives 12. Callers clamp the result with
     * Math.max(repeats, 1).
     */
    private int parseNumber(String value) {
        int num;

        try {
            num = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            String msg = e.getLocalizedMessage();
            if (msg != null) {
                showToast(msg);
                return 0;
            } else {
                msg = e.getMessage();
                if (msg != null) {
                    showToast(msg);
                    return 0;
                } else {
                    return 0;
                }
            }
        }

        return num;
    }

    /**
     * Creates and shows a new dialog on the UI thread each time; hideProgress dismisses the last
     * one created.
     */
    public void showProgress(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(EntryActivity.this);
                mProgressDialog.setMessage(message);
                mProgressDialog.show();
            }
        });
    }

    /**
     * Exceptions from dismiss, including when no dialog was ever shown, are caught and only
     * logged.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        Log.e("TorteRia", ex.getMessage());
                    }
                }
            }
        });

    }

    /**
     * Returns milliseconds since the epoch of a MEDIUM-format locale date, or 0 after a toast when
     * parsing fails; callers turn 0 into a date at the epoch.
     */
    private long parseDate(String value) {
        Locale loc = Locale.getDefault();
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, loc);

        Date date = null;
        try {
            date = df.parse(value);
        } catch (ParseException e) {
            String msg = e.getLocalizedMessage();
            if (msg != null) {
                showToast(msg);
                return 0;
            } else {
                msg = e.getMessage();
                if (msg != null) {
                    showToast(msg);
                    return 0;
                } else {
                    return 0;
                }
            }

        }

        return date.getTime();
    }

    /**
     * Routes the new, edit and delete items of either account menu resource; other ids are
     * ignored.
     */
    private void HandleAccountPopupMenu(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new:
                createAccount();
                break;
            case R.id.menu_edit:
                updateAccount();
                break;
            case R.id.menu_delete:
                deleteAccount();
                break;
        }

    }

    private void HandlePersonPopupMenu(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new:
                createPerson();
                break;
            case R.id.menu_edit:
                updatePerson();
                break;
            case R.id.menu_delete:
                deletePerson();
                break;
        }

    }

    /**
     * After confirmation, deletes the account found through AccountMap for accountUuid and gives
     * the spinner a fresh adapter over a reloaded list. accountUuid itself is not changed here; it
     * follows the spinner's selection listener.
     */
    private void deleteAccount() {

        MsgBox.ask(this, getString(R.string.del_account), getString(android.R.string.yes), getString(android.R.string.no), new Runnable() {
            @Override
            public void run() {

                try {
                    Account account = new AccountMap(datasource).get(accountUuid);

                    datasource.deleteAccount(account);
                    ArrayList<Account> values = datasource.getAllAccounts();
                    // create an adapter from the list
                    mAccountSpinnerAdapter = new AccountSpinnerAdapter(
                            EntryActivity.this, values);
                    // set the adapter to provide layout of rows and content
                    mAccountSpinner.setAdapter(mAccountSpinnerAdapter);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, null);


    }

    /**
     * Same as deleteAccount for the person looked up through PersonMap by personUuid.
     */
    private void deletePerson() {

        MsgBox.ask(this, getString(R.string.del_person), getString(android.R.string.yes), getString(android.R.string.no), new Runnable() {
            @Override
            public void run() {

                try {
                    Person person = new PersonMap(datasource).get(personUuid);

                    datasource.deletePerson(person);
                    ArrayList<Person> values = datasource.getAllPersons();
                    // create an adapter from the list
                    mPersonSpinnerAdapter = new PersonSpinnerAdapter(
                            EntryActivity.this, values);
                    // set the adapter to provide layout of rows and content
                    mPersonSpinner.setAdapter(mPersonSpinnerAdapter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, null);

    }

    /**
     * Dialog with one text field; OK creates an account with the typed name, which may be empty,
     * and gives the spinner a fresh adapter because the adapters ignore data-set observers.
     */
    private void createAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.create_acc);
        builder.setMessage(R.string.enter_acc_name);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSelectAllOnFocus(true);
        input.setHint(R.string.acc_name);

        // This first setView is replaced by the padded container set further down, which holds the
        // same input field.
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        Account account = new Account();
                        account.setName(name);
                        datasource.createAccount(account);

                        ArrayList<Account> values = datasource.getAllAccounts();
                        // create an adapter from the list
                        mAccountSpinnerAdapter = new AccountSpinnerAdapter(
                                EntryActivity.this, values);
                        // set the adapter to provide layout of rows and content
                        mAccountSpinner.setAdapter(mAccountSpinnerAdapter);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // LayoutParams margins and View padding are in raw pixels, so the 16 here is not scaled by
        // screen density.
        lp.setMargins(16, 16, 16, 16);

        container.setPadding(16, 16, 16, 16);
        container.addView(input, lp);

        builder.setView(container);

        AlertDialog alert = builder.create();
        // The dialog's window asks for the system keyboard, overriding the hidden-keyboard mode
        // that onResume set for the activity window.
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alert.show();
    }

    /**
     * Requires accountUuid to name an existing account, since acc.getName() is read right away;
     * the menu offering edit is only inflated when accountUuid is not "0". After renaming, the
     * list is reloaded and the same account is selected again by uuid.
     */
    private void updateAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edit_acc);
        builder.setMessage(R.string.change_acc_name);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSelectAllOnFocus(true);
        input.setHint(R.string.acc_name);

        final Account acc = new AccountMap(datasource).get(accountUuid);
        input.setText(acc.getName());

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        acc.setName(name);
                        datasource.updateAccount(acc, false);

                        ArrayList<Account> values = datasource.getAllAccounts();
                        // create an adapter from the list
                        mAccountSpinnerAdapter = new AccountSpinnerAdapter(
                                EntryActivity.this, values);
                        // set the adapter to provide layout of rows and content
                        mAccountSpinner.setAdapter(mAccountSpinnerAdapter);
                        for (int i = 0; i < values.size(); i++) {
                            if (values.get(i).getUuid().equals(acc.getUuid())) mAccountSpinner.setSelection(i);
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(16, 16, 16, 16);

        container.setPadding(16, 16, 16, 16);
        container.addView(input, lp);

        builder.setView(container);

        AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alert.show();
    }

    /**
     * Same dialog as createAccount, creating a Person and reloading the person spinner.
     */
    private void createPerson() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.create_person);
        builder.setMessage(R.string.enter_person_name);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSelectAllOnFocus(true);
        input.setHint(R.string.person_name);

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        Person person = new Person();
                        person.setName(name);
                        datasource.createPerson(person);

                        ArrayList<Person> values = datasource.getAllPersons();
                        // create an adapter from the list
                        mPersonSpinnerAdapter = new PersonSpinnerAdapter(
                                EntryActivity.this, values);
                        // set the adapter to provide layout of rows and content
                        mPersonSpinner.setAdapter(mPersonSpinnerAdapter);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(16, 16, 16, 16);

        container.setPadding(16, 16, 16, 16);
        container.addView(input, lp);

        builder.setView(container);

        AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alert.show();
    }

    /**
     * Same flow as updateAccount for the person named by personUuid, reselecting it by uuid after
     * the reload.
     */
    private void updatePerson() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edit_person);
        builder.setMessage(R.string.change_person_name);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setHint(R.string.person_name);
        input.setSelectAllOnFocus(true);

        final Person person = new PersonMap(datasource).get(personUuid);
        input.setText(person.getName());

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        person.setName(name);
                        datasource.updatePerson(person, false);

                        ArrayList<Person> values = datasource.getAllPersons();
                        // create an adapter from the list
                        mPersonSpinnerAdapter = new PersonSpinnerAdapter(
                                EntryActivity.this, values);
                        // set the adapter to provide layout of rows and content
                        mPersonSpinner.setAdapter(mPersonSpinnerAdapter);
                        for (int i = 0; i < values.size(); i++) {
                            if (values.get(i).getUuid().equals(person.getUuid())) mPersonSpinner.setSelection(i);
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(16, 16, 16, 16);

        container.setPadding(16, 16, 16, 16);
        container.addView(input, lp);

        builder.setView(container);

        AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            ImageButton photoButton = (ImageButton) findViewById(R.id.buttonPhoto);
            entryUuid = getIntent().getStringExtra("entryUuid");

            if (requestCode == REQUEST_IMAGE_CAPTURE
                    && resultCode == Activity.RESULT_OK) {

                // Recomputes mCurrentPhotoPath from the uuid, so the path is set again before it
                // is read.
                createImageFile(entryUuid);

                // Here setImageBm runs on the UI thread; its final UI update is simply posted to
                // the same thread.
                setImageBm(photoButton, mCurrentPhotoPath);

            } else if (requestCode == SELECT_PICTURE_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                String path = getPath(uri);

                createImageFile(entryUuid);
                if (path != null) {
                    Util.copyFile(path, mCurrentPhotoPath);
                } else {
                    Util.saveBitmap(this, getBitmapFromUri(uri), mCurrentPhotoPath);
                }

                setImageBm(photoButton, mCurrentPhotoPath);
            }

            Util.getInstance().setTimestampToNow();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Opens the content read-only, decodes it straight from the file descriptor and closes the
     * descriptor; an exception from opening propagates to onActivityResult's catch.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Besides returning the file, records its absolute path in mCurrentPhotoPath when the file is
     * not null.
     */
    private File createImageFile(String uuid) throws IOException {
        File imageFile = Util.createImgFile(uuid);
        if (imageFile != null) {
            mCurrentPhotoPath = imageFile.getAbsolutePath();
        }
        return imageFile;
    }

    /**
     * Two-pass decode. The first pass reads only the image bounds; the sample size is the smaller
     * rounded ratio of image to button size, e.g. 4000x3000 into 200x150 gives 20 for both and
     * thus 20, which the decoder may round down to a power of two. A value of 0, e.g. a 50x40
     * image, is treated as 1. When a size is unknown, for example a button not yet laid out, 3 is
     * used. Failures are swallowed and the button keeps its image.
     */
    private void setImageBm(final ImageButton photoButton, final String path) {
        try {
            int dstWidth = photoButton.getWidth();
            int dstHeight = photoButton.getHeight();

            // Get the dimensions of the bitmap
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(path, bmOptions);

            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            int scaleFactor;
            if (photoW > 0 && dstWidth > 0 && photoH > 0 && dstHeight > 0) {
                scaleFactor = Math.min(Math.round((float) photoW / dstWidth), Math.round((float) photoH / dstHeight));
            } else {
                scaleFactor = 3;
            }

            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;

            final Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photoButton.setImageBitmap(bitmap);
                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        if (isCustomKeyboardVisible()) {
            hideCustomKeyboard(false);
        } else {
            close(false);
        }
    }

    /**
     * Each run does one step for the first flag that is true, checked in the fixed order +1, -1,
     * +0.01, -0.01, and posts a fresh updater after REPEAT_DELAY; once every flag is false it
     * posts nothing and the chain ends.
     */
    class RepetetiveUpdater implements Runnable {
        private EditText editValue = null;

        public RepetetiveUpdater(EditText ev) {
            editValue = ev;
        }

        public void run() {
            if (autoIncrement1) {
                increment1(editValue);
                repeatUpdateHandler.postDelayed(new RepetetiveUpdater(editValue), REPEAT_DELAY);
            } else if (autoDecrement1) {
                decrement1(editValue);
                repeatUpdateHandler.postDelayed(new RepetetiveUpdater(editValue), REPEAT_DELAY);
            } else if (autoIncrement2) {
                increment2(editValue);
                repeatUpdateHandler.postDelayed(new RepetetiveUpdater(editValue), REPEAT_DELAY);
            } else if (autoDecrement2) {
                decrement2(editValue);
                repeatUpdateHandler.postDelayed(new RepetetiveUpdater(editValue), REPEAT_DELAY);
            }
        }
    }

    /**
     * Keeps its own list for count and items. Both views inflate my_spinner_item and cast its root
     * to TextView, so that layout's root must be a TextView. Item ids are positions, and observer
     * registration is a no-op, so notifyDataSetChanged does not reach the spinner; the dialogs
     * install a new adapter instead.
     */
    public class AccountSpinnerAdapter extends ArrayAdapter<Account>
            implements SpinnerAdapter {
        private final Context context;
        private final ArrayList<Account> accounts;

        public AccountSpinnerAdapter(Context context, ArrayList<Account> accounts) {
            super(context, R.layout.my_spinner_item, accounts);
            this.context = context;
            this.accounts = accounts;
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Account getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // The superclass result is discarded; the row is built below, reusing convertView when
            // one is given.
            super.getDropDownView(position, convertView, parent);

            Account account = accounts.get(position);
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.my_spinner_item, null);
            }

            TextView tv = (TextView) v;
            tv.setText(account.getName());

            return v;
        }

        @Override
        public boolean isEmpty() {
            return accounts.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Account account = accounts.get(position);

            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.my_spinner_item, null);
            }

            TextView tv = (TextView) v;
            tv.setText(account.getName());

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        }
    }

    /**
     * Same structure as AccountSpinnerAdapter, showing person names in my_spinner_item.
     */
    public class PersonSpinnerAdapter extends ArrayAdapter<Person>
            implements SpinnerAdapter {
        private final Context context;
        private final ArrayList<Person> persons;

        public PersonSpinnerAdapter(Context context, ArrayList<Person> persons) {
            super(context, R.layout.my_spinner_item, persons);
            this.context = context;
            this.persons = persons;
        }

        @Override
        public int getCount() {
            return persons.size();
        }

        @Override
        public Person getItem(int position) {
            return persons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            super.getDropDownView(position, convertView, parent);

            Person person = persons.get(position);
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.my_spinner_item, null);
            }

            TextView tv = (TextView) v;
            tv.setText(person.getName());

            return v;
        }

        @Override
        public boolean isEmpty() {
            return persons.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Person person = persons.get(position);

            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.my_spinner_item, null);
            }

            TextView tv = (TextView) v;
            tv.setText(person.getName());

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }
    }

    public void onClick(View arg0) {
    }

    /**
     * Category rows for both the closed spinner and the drop-down: getView delegates to
     * getDropDownView, which paints the row in the category's colour, narrowed from long to an int
     * ARGB value, with white text.
     */
    public class CustomSpinnerAdapter extends ArrayAdapter<Category>
            implements SpinnerAdapter {

        private final List<Category> cats;

        public CustomSpinnerAdapter(Context context, List<Category> objects) {
            super(context, R.layout.spinner_item, objects);

            cats = objects;
        }

        @Override
        public int getCount() {
            return cats.size();
        }

        @Override
        public Category getItem(int position) {
            return cats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {

            super.getDropDownView(position, convertView, parent);

            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.category_spinner_item, null);
            }

            // The colour is stored as a long and cast to int, which keeps its low 32 bits as the
            // ARGB value.
            int c = (int) cats.get(position).getColor();
            TextView tv = (TextView) v;
            tv.setBackgroundColor(c);
            tv.setText(cats.get(position).getCategory());
            tv.setTextColor(0xffffffff);

            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getDropDownView(position, convertView, parent);
        }

        @Override
        public boolean isEmpty() {
            return cats.isEmpty();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        }

    }

    /**
     * The pad counts as shown exactly when its view is VISIBLE; the focus, touch and back handlers
     * use this to avoid showing or hiding it twice.
     */
    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * fromReminder takes precedence: in that case the activity finishes even when stayOpen is
     * true.
     */
    private void close(boolean stayOpen) {

        if (fromReminder) {
            Util.showAdImmediatly();
            finish();
        } else if (!stayOpen) {
            finish();
        }
    }

    /**
     * Removes rows from the external MediaStore images table whose DATA column matches the file's
     * path with LIKE, so galleries stop listing a deleted image.
     */
    public void deleteFromDatabase(Context context, File file) {
        Uri uri = MediaStore.Images.Media.getContentUri("external");
        context.getContentResolver().delete(uri,
                MediaStore.Images.Media.DATA + " LIKE ?",
                new String[]{file.getPath()});
    }


    /**
     * tvKeyboardValue holds the first operand's text and tvKeyboardOperation the pending operator;
     * both empty means no operation is pending.
     */
    private View mKeyboardView;
    private TextView tvKeyboardValue, tvKeyboardOperation;

    /**
     * The focus listener opens the pad when etValue gains focus and closes it on any other focus
     * change while it is shown. The touch listener hides the system keyboard, opens the pad, and
     * passes the touch to the field with its input type briefly set to TYPE_NULL, so the cursor
     * moves without the system keyboard appearing; it then consumes the event.
     */
    void setupKeyboard() {
        mKeyboardView = (View) findViewById(R.id.calc);

        etValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !isCustomKeyboardVisible()) {
                    showCustomKeyboard();
                } else if (isCustomKeyboardVisible()) {
                    hideCustomKeyboard(false);
                }
            }
        });
        etValue.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent evt) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(etValue.getWindowToken(), 0);

                if (!isCustomKeyboardVisible()) {
                    showCustomKeyboard();
                }

                EditText edittext = (EditText) v;
                int inType = edittext.getInputType();       // Backup the input type
                edittext.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
                edittext.onTouchEvent(evt);               // Call native handler
                edittext.setInputType(inType);              // Restore input type

                return true; // Consume touch event
            }
        });

        // Returning false leaves editor actions to the default handling.
        etValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        int[] btnRes = new int[]{R.id.button0, R.id.button1, R.id.button2, R.id.button3,
                R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9
        };

        // Digit buttons in button0 to button9 order, so the index k is the digit each button
        // appends.
        for (int i = 0; i < btnRes.length; i++) {
            final int k = i;
            Button btn = (Button) findViewById(btnRes[i]);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleNumberButton(k);
                }

            });
        }

        ImageButton btnOK = (ImageButton) findViewById(R.id.buttonOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOkButton();
            }

        });

        Button btnKomma = (Button) findViewById(R.id.buttonKomma);
        // The separator key is labelled with the locale's decimal separator, the same character
        // getKomma checks when digits are typed.
        btnKomma.setText(getKomma());
        btnKomma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKommaButton();
            }

        });

        ImageButton btnDel = (ImageButton) findViewById(R.id.buttonDel);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDelButton();
            }

        });

        Button btnPlus = (Button) findViewById(R.id.buttonPlus);
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOpButton("+");
            }

        });

        Button btnMinus = (Button) findViewById(R.id.buttonMinus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOpButton("-");
            }

        });

        Button btnMal = (Button) findViewById(R.id.buttonMal);
        btnMal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOpButton("*");
            }

        });

        Button btnDurch = (Button) findViewById(R.id.buttonDurch);
        btnDurch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOpButton("/");
            }

        });

        tvKeyboardValue = (TextView) findViewById(R.id.tvKeyboardValue);
        tvKeyboardOperation = (TextView) findViewById(R.id.tvKeyboardOperation);
    }

    /**
     * Appends the digit at the end, wherever the cursor is, unless two decimals are already typed:
     * that is detected by the separator sitting third from the end. Example: "12.34" has "." at
     * index 2 and is blocked, "12.3" has "2" there and becomes "12.34"; "1.23" has length 4 and is
     * blocked too.
     */
    private void handleNumberButton(int val) {
        String current = etValue.getText().toString();

        // Limit to 2 decimal places
        if (current.contains(getKomma())) {
            int length = current.length();
            if (length > 3) {
                String str = current.substring(length - 3, length -2);
                if (str.equals(getKomma())) {
                    return;
                }
            }
        }

        current += Integer.toString(val);

        etValue.setText(current);
        etValue.setSelection(current.length());
    }

    /**
     * Decimal separator of a default-locale DecimalFormat, e.g. "." or ",", returned as a
     * one-character string.
     */
    private String getKomma() {
        char komma = new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator();
        return Character.toString(komma);
    }

    /**
     * Allows one separator only and prefixes "0" when the field is empty, so "" becomes "0." in a
     * locale using a dot.
     */
    private void handleKommaButton() {
        String current = etValue.getText().toString();

        if (current.contains(getKomma())) {
            return;
        }

        if (current.length() == 0) {
            current += "0";
        }

        current += getKomma();

        etValue.setText(current);
        etValue.setSelection(current.length());
    }

    /**
     * Applies the pending operator to tvKeyboardValue and the current input and writes the result
     * into etValue through the currency format; with no operator it does nothing. Example: "10",
     * "-" and input 3 give 7. A zero divisor is replaced by 1, so 8 / 0 gives 8. The operator
     * labels are left for the caller to clear.
     */
    private void performOp() {
        String op = tvKeyboardOperation.getText().toString();

        if (op.length() > 0) {
            double val1 = Util.getValueFromTextView(tvKeyboardValue, this);
            double val2 = Util.getValueFromEditText(etValue, this);

            switch (op) {
                case "+":
                    setValueToEditText(etValue, val1 + val2);
                    break;
                case "-":
                    setValueToEditText(etValue, val1 - val2);
                    break;
                case "*":
                    setValueToEditText(etValue, val1 * val2);
                    break;
                case "/":
                    double divisor = val2;
                    if (val2 == 0) {
                        divisor = 1; // Avoid division by zero
                    }
                    double res = val1 / divisor;
                    setValueToEditText(etValue, res);
                    break;

            }
        }
    }

    /**
     * performOp must run before hideCustomKeyboard, because hiding clears the operand and operator
     * that performOp reads.
     */
    private void handleOkButton() {

        performOp();

        hideCustomKeyboard(true);

    }

    /**
     * Removes the last character, e.g. "12." becomes "12" and "5" becomes "". Pressing it on an
     * already empty field also clears the pending operand and operator.
     */
    private void handleDelButton() {
        String current = etValue.getText().toString();
        int length = current.length();

        if (length > 1) {
            current = current.substring(0, current.length() - 1);
            etValue.setText(current);
            etValue.setSelection(current.length());
        } else {
            etValue.setText("");
        }

        if (length == 0) {
            tvKeyboardOperation.setText("");
            tvKeyboardValue.setText("");
        }


    }

    private void handleOpButton(String val) {

        // Read before performOp replaces etValue with a result, so the zero test below looks at
        // what the user typed.
        double currentInput = Util.getValueFromEditText(etValue, this);

        performOp();

        // Only non-zero input becomes the new operand, which chains operations: "5 + 3" then "*"
        // makes performOp produce 8, stores "8" and "*", and clears the field for the next number.
        if (currentInput != 0) {

            tvKeyboardValue.setText(etValue.getText().toString());

            tvKeyboardOperation.setText(val);
            etValue.setText("");
        }
        double result = Util.getValueFromTextView(tvKeyboardValue, this);

        // A minus pressed with no input and no non-zero operand starts a negative number, e.g. an
        // empty pad plus "-" shows "-".
        if (currentInput == 0 && result == 0 && val.equals("-")) {
            etValue.setText("-");
            etValue.setSelection("-".length());
        }


    }

    /**
     * Hides the system keyboard, then after 110 ms opens the pad on the UI thread with its
     * animation and rewrites the amount with at most two fraction digits and no grouping, turning
     * "0" into an empty field so typing starts fresh, e.g. 12.5 shows "12.5". After another 150 ms
     * the form's bottom padding is set to the pad's height so the fields can scroll above it; the
     * delay lets the pad be laid out so its height is no longer 0.
     */
    private void showCustomKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(etValue.getWindowToken(), 0);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(110);
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        mKeyboardView.setVisibility(View.VISIBLE);
                        animate(R.anim.keyboard_show);
                        mKeyboardView.setEnabled(true);

                        double currentVal = Util.getValueFromEditText(etValue, EntryActivity.this);

                        NumberFormat format = NumberFormat.getNumberInstance();
                        format.setGroupingUsed(false);
                        format.setMaximumFractionDigits(2);

                        String value = format.format(currentVal);
                        if (value.equals("0")) value = "";
                        etValue.setText(value); // Normalized value first
                        etValue.setSelection(value.length());

                        Thread thread2 = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(150);
                                } catch (InterruptedException e) {
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        View cnt = findViewById(R.id.itemLayout);
                                        int padding = cnt.getPaddingTop();
                                        int keyboardHeight = mKeyboardView.getHeight();

                                        cnt.setPadding(padding, padding, padding, keyboardHeight);

                                        Log.e("HEIGHT", Integer.toString(keyboardHeight));
                                    }
                                });
                            }
                        });

                        thread2.start();
                    }
                });

            }
        });

        thread.start();
    }

}
