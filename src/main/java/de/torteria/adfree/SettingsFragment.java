/*
 * Builds the settings screen from an XML resource, fills the currency list with codes and labels,
 * and opens a custom PIN dialog whose values are written through PrefHelper. While the fragment is
 * resumed it listens for preference changes. A colour or theme key makes the host activity
 * refresh, and the transfer_balance key starts a background task that opens the data source and
 * either recomputes or resets future balances. That task shows and hides the shared progress
 * dialog on the UI thread; the dialog is created once, reused across runs and dismissed in
 * onDestroy. Nested preference screens that open as dialogs get a toolbar inserted at their top.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.ajalt.reprint.core.Reprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created lazily by showProgress and reused on later runs; it stays null until progress is
     * first shown.
     */
    ProgressDialog progress = null;
    /**
     * Holds the most recently started transfer task; onPostExecute and onCancelled set it back to
     * null.
     */
    TransferBalanceTask mTransferBalanceTask = null;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {

        // Any exception during setup is swallowed, so a missing preference leaves the screen
        // partly configured instead of crashing the fragment.
        try {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_pro);

            PreferenceScreen prefScreen = getPreferenceScreen();
            // Clicking this entry opens the custom PIN dialog instead of a default editor;
            // returning true marks the click as handled.
            Preference pin_settings = prefScreen.findPreference("pin_settings");
            pin_settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    showPinSettings();
                    return true;
                }
            });

            ListPreference list = (ListPreference) prefScreen.findPreference("currency");
            if (list != null) {
                // The default locale supplies the list's default value, e.g. a locale with country
                // US gives the code USD.
                Locale l = Locale.getDefault();
                // A locale without a country has no currency of its own
                String sCurrency = l.getCountry().length() == 0 ? null : Currency.getInstance(l).getCurrencyCode();

                CharSequence[] currencyEntries;
                CharSequence[] currency_value;
                // From KitKat on, Currency.getAvailableCurrencies gives the full set directly;
                // older versions build the set from the currencies of all available locales.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Set<Currency> currencies = Currency.getAvailableCurrencies();

                    // Both arrays are sized to the whole set and indexed by ii, which advances
                    // even when a label is skipped, so each label stays at the same index as its
                    // code.
                    currencyEntries = new CharSequence[currencies.size()];
                    currency_value = new CharSequence[currencies.size()];
                    int ii = 0;
                    for (Currency cur : currencies) {
                        // Label format is "symbol - display name", e.g. "$ - US Dollar" in a US
                        // locale.
                        String s = String.format("%s - %s", cur.getSymbol(), cur.getDisplayName());
                        if (!s.trim().isEmpty()) {
                            currencyEntries[ii] = s;
                            currency_value[ii] = cur.getCurrencyCode();
                        }
                        ii++;
                    }
                } else {

                    // Collects distinct currency codes from every available locale; locales that
                    // Currency.getInstance rejects throw, and those are ignored.
                    final ArrayList<String> currList = new ArrayList<String>();
                    Locale[] locs = Locale.getAvailableLocales();

                    for (Locale loc : locs) {
                        try {
                            String currencyCode = Currency.getInstance(loc).getCurrencyCode();
                            if (!currList.contains(currencyCode)) {
                                currList.add(currencyCode);
                            }
                        } catch (Exception ignored) {
                        }
                        // Sorting keeps the codes in alphabetical order, so the list shows them
                        // that way.
                        Collections.sort(currList);
                    }

                    currencyEntries = new CharSequence[currList.size()];
                    currency_value = new CharSequence[currList.size()];
                    int ii = 0;

                    // On this path the label is the symbol alone, and ii advances only when the
                    // code resolves to a Currency.
                    for (String currencyCode : currList) {
                        try {
                            Currency c = Currency.getInstance(currencyCode);
                            String s = c.getSymbol();
                            if (!s.trim().isEmpty()) {
                                currencyEntries[ii] = s;
                                currency_value[ii] = c.getCurrencyCode();
                            }
                            ii++;
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Labels and codes are matched by index; the default is the locale's code, or null
                // when the locale has no country.
                list.setEntries(currencyEntries);
                list.setDefaultValue(sCurrency);
                list.setEntryValues(currency_value);
            } else {
                Toast.makeText(getActivity(), "ListPreference is null", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Dialog state comes from the stored pref_pin and pref_fingerprint values; OK validates the
     * input and writes both values, and Cancel closes the dialog without saving.
     */
    private void showPinSettings() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        builder.setTitle(R.string.security);
        View dialogLayout = inflater.inflate(R.layout.pin_settings, null);
        builder.setView(dialogLayout);

        final Button btnCancel = (Button) dialogLayout.findViewById(R.id.buttonCancel);
        final Button btnOK = (Button) dialogLayout.findViewById(R.id.buttonOK);
        final CheckBox checkBoxEnable = (CheckBox) dialogLayout.findViewById(R.id.checkBoxEnable);
        final CheckBox checkBoxFingerprint = (CheckBox) dialogLayout.findViewById(R.id.checkBoxFingerprint);
        final EditText editTextPin1 = (EditText) dialogLayout.findViewById(R.id.editTextPin1);
        final EditText editTextPin2 = (EditText) dialogLayout.findViewById(R.id.editTextPin2);

        final String pin = PrefHelper.readPref("pref_pin", getActivity());
        final boolean fingerprint = PrefHelper.readPrefBool("pref_fingerprint", getActivity(), false);

        // A stored non-empty PIN means protection is on, so the dialog opens enabled with that PIN
        // in both fields.
        boolean isTogglePressed = (pin != null && pin.length() != 0);
        enableControls(isTogglePressed,checkBoxEnable, checkBoxFingerprint, editTextPin1, editTextPin2, pin, fingerprint);

        // Toggling reapplies the originally stored PIN and fingerprint flag, so re-enabling
        // restores the saved values rather than anything typed earlier.
        checkBoxEnable.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        enableControls(isChecked,checkBoxEnable, checkBoxFingerprint, editTextPin1, editTextPin2,pin, fingerprint);
                    }
                }
        );

        final AlertDialog alert = builder.create();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turning protection off writes null to pref_pin and closes the dialog;
                // pref_fingerprint is not changed.
                if (!checkBoxEnable.isChecked()) {
                    PrefHelper.writePref("pref_pin", null, getActivity());
                    alert.cancel();
                    return;
                }

                // An empty PIN is rejected with a message, and the dialog stays open for another
                // try.
                if (editTextPin1.getText().toString().length() < 1) {
                    editTextPin1.requestFocus();
                    MsgBox.msg(getActivity(), getString(R.string.set_pin));
                    return;
                }

                // Mismatched entries clear both fields so the user starts again, e.g. "1234" and
                // "1243".
                if (!editTextPin1.getText().toString().equals(editTextPin2.getText().toString())) {
                    editTextPin1.setText("");
                    editTextPin2.setText("");
                    editTextPin1.requestFocus();

                    MsgBox.msg(getActivity(), getString(R.string.differnt_pins));
                    return;
                }

                // The PIN and fingerprint flag are written only after both checks pass.
                PrefHelper.writePref("pref_pin", editTextPin1.getText().toString(), getActivity());
                PrefHelper.writePref("pref_fingerprint", checkBoxFingerprint.isChecked(), getActivity());

                alert.cancel();
            }
        });

        alert.show();
    }

    /**
     * When off, clears and disables every input. When on, fills both fields with pin and enables
     * them; the fingerprint box is enabled only if hardware is present and a fingerprint is
     * registered, and its check state comes from fingerprintValue.
     */
    private void enableControls(boolean isEnabled, CheckBox checkBoxEnable, CheckBox checkBoxFingerprint, EditText editTextPin1, EditText editTextPin2, String pin, boolean fingerprintValue) {
        if (!isEnabled) {
            checkBoxEnable.setChecked(false);
            checkBoxFingerprint.setChecked(false);
            editTextPin1.setText("");
            editTextPin2.setText("");
            checkBoxFingerprint.setEnabled(false);
            editTextPin1.setEnabled(false);
            editTextPin2.setEnabled(false);

        } else {
            checkBoxEnable.setChecked(true);
            editTextPin1.setText(pin);
            editTextPin2.setText(pin);
            checkBoxFingerprint.setEnabled(true);
            editTextPin1.setEnabled(true);
            editTextPin2.setEnabled(true);

            boolean fingerprintEnabled = (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered());
            checkBoxFingerprint.setEnabled(fingerprintEnabled);
            checkBoxFingerprint.setChecked(fingerprintValue);
        }
    }

    /**
     * For a nested PreferenceScreen, adds a toolbar to that screen's dialog; returns false
     * whatever super returned.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference instanceof PreferenceScreen) {
            initializeActionBar((PreferenceScreen) preference);
        }

        return false;
    }

    /**
     * Sets up the action bar for an {@link PreferenceScreen}
     *
     * @param preferenceScreen The preference screen.
     */

    @SuppressLint("NewApi")
    public void initializeActionBar(PreferenceScreen preferenceScreen) {

        // Without a dialog there is nothing to decorate.
        final Dialog dialog = preferenceScreen.getDialog();

        if (dialog == null) {
            return;
        }

        try {

            // Applies the theme to the dialog's context before the toolbar is added.
            ThemeSetter.setThemeWithActionbar(dialog.getContext());

            // Inject a list view toolbar.
            LinearLayout root = (LinearLayout) dialog.findViewById(android.R.id.list)
                    .getParent();

            // Inflated with root for its layout parameters but not attached, so it can be added
            // explicitly at index 0, above the list.
            Toolbar bar = (Toolbar) LayoutInflater.from(getActivity()).inflate(
                    R.layout.settings_toolbar, root, false);

            // Add list view toolbar
            bar.setTitle(preferenceScreen.getTitle());
            root.addView(bar, 0); // insert at top
            // The navigation button closes only the nested screen's dialog.
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            // Toolbar and status bar share the same action bar colour.
            bar.setBackgroundColor(Util.getActionBarColor(getActivity()));
            ThemeSetter.setStatusBarColor(getActivity(), Util.getActionBarColor(getActivity()));

        } catch (Exception ignored) {
        }
    }

    /**
     * The listener is registered here and removed in onPause, so changes are handled only while
     * the screen is resumed; a saved account also replaces the account entry's title.
     */
    @Override
    public void onResume() {
        super.onResume();

        EditTextPreference emailPref = (EditTextPreference) findPreference("pref_google_account");
        String pref_google_account = PrefHelper.readPref("pref_google_account", getActivity());

        // setup a listener to update title
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // if requested account is available, update title

        if ((pref_google_account != null) && (pref_google_account.length() > 0))
            emailPref.setTitle(pref_google_account);
    }

    @Override
    public void onPause() {
        // The timestamp is set on every pause, before the listener is removed.
        Util.getInstance().setTimestampToNow();
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving the activity window.
        if (progress != null)
            progress.dismiss();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A colour or theme change needs the host to be a SettingsActivity, which rebuilds the
        // screen.
        if (key.equals("pref_color") || (key.equals("pref_theme_3"))) {
            // refresh preference
            ((SettingsActivity) getActivity()).refresh();
        }

        // Each change starts a new task, and the stored value picks the work: true, or true when
        // absent, recomputes balances, and false resets them.
        if (key.equals("transfer_balance")) {
            mTransferBalanceTask = new TransferBalanceTask(sharedPreferences.getBoolean("transfer_balance", true));
            mTransferBalanceTask.execute((Void) null);
        }
    }

    /**
     * Runs the balance work off the UI thread, using the application context so it does not hold
     * the activity.
     */
    public class TransferBalanceTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Replaced by the constructor argument before execute runs.
         */
        Boolean transferBalance = true;
        // The screen may close before the task ends
        final Context context = getActivity().getApplicationContext();

        TransferBalanceTask(boolean transferBalance) {
            this.transferBalance = transferBalance;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // showProgress posts its work to the UI thread because this method runs on a
            // background thread.
            showProgress();
            MyDataSource data = new MyDataSource(context);
            // The data source is opened here and closed in finally, even if the update throws.
            data.open();

            try {
                if (transferBalance) {
                    updateFutureBalances(context, data);
                } else {
                    resetFutureBalances(context, data);
                }
                return true;
            } finally {
                data.close();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // doInBackground either returns true or throws, so the progress dialog is hidden on
            // normal completion.
            mTransferBalanceTask = null;
            if (success) {
                hideProgress();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task also hides the progress dialog so it is not left showing.
            mTransferBalanceTask = null;
            hideProgress();
        }
    }

    /**
     * Returns early if detached, and checks again inside the runnable because the fragment may
     * detach before it runs; the dialog keeps the screen on while shown.
     */
    public void showProgress() {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                if (progress == null) progress = new ProgressDialog(activity);
                progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progress.setMessage("Processing...");
                progress.show();
            }
        });
    }

    /**
     * Errors from dismissing, such as a dialog that was never created, are caught and logged only
     * when they carry a message.
     */
    public void hideProgress() {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    progress.dismiss();
                } catch (Exception ex) {

                    if (ex.getMessage() != null) {
                        Log.e("TorteRia", ex.getMessage());
                    }
                }
            }
        });

    }

    /**
     * Recomputes from a date two months before the DateHelper's initial date.
     */
    private void updateFutureBalances(Context context, MyDataSource data) {
        DateHelper updateFrom = new DateHelper(context);
        updateFrom.addMonth(-2);
        data.updateFutureBalancesInternal(updateFrom);
    }

    /**
     * Resets from a date one month before the DateHelper's initial date.
     */
    private void resetFutureBalances(Context context, MyDataSource data) {
        DateHelper updateFrom = new DateHelper(context);
        updateFrom.addMonth(-1);
        data.resetFutureBalancesInternal(updateFrom);
    }
}
