/*
 * Builds a monthly report as an HTML page by filling placeholder templates read from raw
 * resources, writes it to external storage, and then asks the user whether to view or share it.
 * export does all the work on a background thread: it opens the data source, computes the month's
 * totals with Saldo, then appends a section for income categories, one for expense categories and
 * one for transfers, each made from the same category and entry templates. readRaw supplies every
 * template with its lines trimmed and joined, and replaceString HTML-escapes each value as it
 * fills a placeholder. After the file is written, the dialog is posted to the UI thread, which
 * requires the Context passed in to be an Activity.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class HtmlExporter {

    private final MyDataSource mDataSource;
    private final Context mContext;
    private final DateHelper mDateHelper;

    public HtmlExporter(MyDataSource ds, DateHelper dh, Context context) {
        this.mDataSource = ds;
        this.mDateHelper = dh;
        this.mContext = context;
    }

    /**
     * Replaces every occurrence of search in target with the html-escaped value.
     */
    @SuppressLint("NewApi")
    String replaceString(String target, String search, String value) {
        // Picks Html.escapeHtml on Jelly Bean and later and TextUtils.htmlEncode before that; both
        // escape markup characters, so a category named "A<B" shows as text instead of breaking
        // the page.
        return target.replace(search, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? Html.escapeHtml(value)
                : TextUtils.htmlEncode(value));
    }

    /**
     * Exports the current month's data to an html file and offers to open or send it
     */
    public void export() {
        // Runs off the UI thread because it reads the database and resources and writes a file;
        // export returns at once and reports nothing to its caller, so failures surface only
        // through Util.showEx.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // #month is filled at once, but the header's total placeholders are filled
                    // further down, after Saldo has run, by replacing across the whole text built
                    // so far.
                    String text = readRaw(R.raw.export_header);
                    text = replaceString(text, "#month",
                            mDateHelper.getMonthYearString());
                    text += "<h1>";
                    text += mContext.getString(R.string.inc);
                    text += "</h1>";
                    // The data source must be open before any query below; the finally block
                    // closes it whether the export succeeds or fails.
                    mDataSource.open();
                    ArrayList<Category> categories = mDataSource
                            .getAllCategorys(mDateHelper.getFirstOfMonthWithoutOffset());
                    // Both maps are built once and then looked up by uuid for every entry, so each
                    // entry's person and account name costs no extra query here.
                    AccountMap accounts = new AccountMap(mDataSource);
                    PersonMap persons = new PersonMap(mDataSource);
                    NumberFormat nf = Util.getCurrencyFormat(mContext);
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
                            Locale.getDefault());
                    Saldo saldo = new Saldo();
                    // computeSaldo must run before the four getters below, which read the figures
                    // it computes.
                    saldo.computeSaldo(mDataSource, mDateHelper, categories);
                    text = replaceString(text, "#overall_total",
                            nf.format(saldo.getSaldoMonth()));
                    text = replaceString(text, "#booked",
                            nf.format(saldo.getSaldoToday()));
                    text = replaceString(text, "#income",
                            nf.format(saldo.getIncomeMonth()));
                    text = replaceString(text, "#expense",
                            nf.format(saldo.getExpenseMonth()));

                    // This pass keeps only categories whose getIsExpense is 0 and the next pass
                    // only those with 1, so a category with any other value appears in neither
                    // section.
                    for (Category cat : categories) {
                        if (cat.getIsExpense() != 0)
                            continue;

                        String block = readRaw(R.raw.export_header_cat);
                        block = replaceString(block, "#budget",
                                nf.format(cat.getBudget()));
                        block = replaceString(block, "#category",
                                cat.getCategory());
                        text += block;
                        ArrayList<Entry> temp = mDataSource
                                .getThisMonthsEntriesForCategory(cat.getUuid(),
                                        mDateHelper);
                        // Entries are listed in date order using SORT_STYLE_DATE_FIRSTFIRST; the
                        // transfer section below does not sort.
                        Collections.sort(temp, new SortList(mDateHelper, SortList.SORT_STYLE_DATE_FIRSTFIRST));
                        // Sums the raw double values and formats only the final sum, so rounding
                        // in the currency format does not accumulate per entry.
                        double total = 0;
                        for (Entry e : temp) {
                            block = readRaw(R.raw.export_entry);
                            block = replaceString(block, "#name", e.getName());
                            block = replaceString(block, "#value",
                                    nf.format(e.getValue()));
                            block = replaceString(block, ("#date"),
                                    df.format(e.getDateInCurrentMonth()));
                            block = replaceString(block, "#person",
                                    persons.get(e.getPersonUuid()).getName());
                            block = replaceString(block, "#account",
                                    accounts.get(e.getAccountUuid()).getName());
                            block = replaceString(block, "#note", e.getNote());
                            text += block;
                            total += e.getValue();
                        }
                        // Replacing across the whole text fills only the #total markers still
                        // unfilled, because earlier categories already had theirs filled; this
                        // puts the sum into the current category's header.
                        text = replaceString(text, "#total", nf.format(total));
                        text += readRaw(R.raw.export_end_cat);
                    }
                    text += "<h1>";
                    text += mContext.getString(R.string.exp);
                    text += "</h1>";
                    // Mirrors the income pass for expense categories, with the same template order
                    // and per-category total.
                    for (Category cat : categories) {
                        if (cat.getIsExpense() != 1)
                            continue;
                        String block = readRaw(R.raw.export_header_cat);
                        block = replaceString(block, "#budget",
                                nf.format(cat.getBudget()));
                        block = replaceString(block, "#category",
                                cat.getCategory());
                        text += block;
                        ArrayList<Entry> temp = mDataSource
                                .getThisMonthsEntriesForCategory(cat.getUuid(),
                                        mDateHelper);
                        Collections.sort(temp, new SortList(mDateHelper, SortList.SORT_STYLE_DATE_FIRSTFIRST));

                        double total = 0;
                        for (Entry e : temp) {
                            block = readRaw(R.raw.export_entry);
                            block = replaceString(block, "#name", e.getName());
                            block = replaceString(block, "#value",
                                    nf.format(e.getValue()));
                            block = replaceString(block, "#date",
                                    df.format(e.getDateInCurrentMonth()));
                            block = replaceString(block, "#person",
                                    persons.get(e.getPersonUuid()).getName());
                            block = replaceString(block, "#account",
                                    accounts.get(e.getAccountUuid()).getName());
                            block = replaceString(block, "#note", e.getNote());
                            text += block;
                            total += e.getValue();
                        }

                        // As in the income pass, this fills the #total still unfilled from the
                        // header just appended.
                        text = replaceString(text, "#total", nf.format(total));
                        text += readRaw(R.raw.export_end_cat);
                    }
                    text += "<h1>";
                    text += mContext.getString(R.string.transfer);
                    text += "</h1>";
                    // Transfers reuse the category header with budget and total blanked, since the
                    // section has no budget and its entries are not summed.
                    String block = readRaw(R.raw.export_header_cat);
                    block = replaceString(block, "#budget", "");
                    block = replaceString(block, "#total", "");
                    block = replaceString(block, "#category",
                            mContext.getString(R.string.transfer));
                    text += block;

                    // Fetches all of the month's entries and keeps only those whose getIsTransfer
                    // is 1.
                    ArrayList<Entry> temp = mDataSource
                            .getThisMonthsEntries(mDateHelper);

                    for (Entry e : temp) {
                        if (e.getIsTransfer() != 1)
                            continue;
                        block = readRaw(R.raw.export_entry);
                        block = replaceString(block, "#name", e.getName());
                        block = replaceString(block, "#value",
                                nf.format(e.getValue()));
                        block = replaceString(block, "#date",
                                df.format(e.getDateInCurrentMonth()));
                        block = replaceString(block, "#person",
                                persons.get(e.getPersonUuid()).getName());
                        // The account column shows source and destination, for example "Cash ->
                        // Bank", from getAccountUuid and getAccountUuid2.
                        block = replaceString(block, "#account",
                                accounts.get(e.getAccountUuid()).getName()
                                        + " -> "
                                        + accounts.get(e.getAccountUuid2())
                                        .getName());
                        block = replaceString(block, "#note", e.getNote());
                        text += block;
                    }
                    // The closing template completes the page before it is written.
                    text += readRaw(R.raw.export_end);
                    String fileName = "";
                    File sdCard = Environment.getExternalStorageDirectory();
                    // The file is written only if the external storage root is writable; otherwise
                    // a FileNotFoundException naming that path goes to the outer catch and is
                    // shown to the user.
                    if (sdCard.canWrite()) {

                        File dir = new File(sdCard.getAbsolutePath()
                                + "/Html_Export");

                        // Creates Html_Export if absent; every export writes the same Data.html,
                        // and FileOutputStream replaces its earlier contents.
                        dir.mkdirs();
                        fileName = dir + "/Data.html";
                        try {
                            // OutputStreamWriter is built without a charset, so the page is
                            // written in the platform's default encoding.
                            Writer output = new BufferedWriter(
                                    new OutputStreamWriter(
                                    new FileOutputStream(fileName)));
                            output.write(text);
                            output.close();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // Each catch logs and rethrows so the outer catch reports the error;
                            // the two subclasses must precede IOException or the compiler rejects
                            // the unreachable catches.
                            throw e;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            throw e;
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                    } else {
                        throw new FileNotFoundException(sdCard.getAbsolutePath());
                    }
                    // fileName is non-empty here, since the unwritable branch has already thrown.
                    final Uri uri = Uri.parse("file://" + fileName);
                    ((Activity) mContext).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // MsgBox.ask receives a title, two labels and two runnables; the first
                            // runnable, paired with open_in_browser, views the file and the
                            // second, paired with send, shares it.
                            MsgBox.ask(mContext, mContext
                                            .getString(R.string.html_export), mContext.
                                            getString(R.string.open_in_browser),
                                    mContext.getString(R.string.send),
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                // startActivity throws if no app handles the view
                                                // intent; the catch shows that error instead of
                                                // crashing.
                                                Intent intent = new Intent(
                                                        Intent.ACTION_VIEW);
                                                intent.setDataAndType(uri,
                                                        "multipart/related");
                                                mContext.startActivity(intent);
                                            } catch (Exception err) {
                                                Util.showEx(mContext, err);
                                            }
                                        }
                                    }, new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                Intent intent = new Intent(
                                                        Intent.ACTION_SEND);
                                                // Subject and body are the fixed text "HTML Export";
                                                // the file itself is attached through EXTRA_STREAM
                                                // with type text/html.
                                                intent.putExtra(
                                                        Intent.EXTRA_SUBJECT,
                                                        "HTML Export");
                                                intent.putExtra(
                                                        Intent.EXTRA_TEXT,
                                                        "HTML Export");
                                                intent.putExtra(
                                                        Intent.EXTRA_STREAM, uri);
                                                intent.setType("text/html");
                                                mContext.startActivity(intent);

                                            } catch (Exception err) {
                                                Util.showEx(mContext, err);
                                            }
                                        }
                                    });

                        }

                    });

                } catch (Exception e) {
                    Util.showEx(mContext, e);
                } finally {
                    // May run before the user answers the dialog, which is safe here because the
                    // dialog actions use only the file URI and never the data source.
                    mDataSource.close();
                }
            }
        }).start();
    }

    /**
     * @param c
     *            the resource-id
     * @return contents as string, lines trimmed and joined
     */
    protected String readRaw(int c) {
        // Reads the resource line by line, trims each line and joins them without separators, so
        // "<td>" and "  #name</td>" become "<td>#name</td>"; on an IOException it prints the trace
        // and returns null.
        try {
            String out = new String();
            InputStream inputStream = mContext.getResources()
                    .openRawResource(
                    c);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    inputStream));
            String read = null;
            while ((read = in.readLine()) != null) {
                out += read.trim();
            }
            // Closing the BufferedReader also closes the InputStreamReader and the resource stream
            // it wraps.
            in.close();
            return out;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
