/*
 * Carries out actions on one Entry picked from a list. editEntry builds an Intent describing the
 * entry and passes two runnables, each of which starts DetailsActivity (or EntryActivity for edit
 * and clone) with request code 27, to Util.showAd. move shows a dialog of categories and moves the
 * entry to the one tapped. HandlePopupMenu maps a menu id to clone, edit, move or delete; delete
 * asks for confirmation and, for a recurring entry, asks whether to end the series or drop only
 * this occurrence, then updates future balances and runs the caller's refresh.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EntryPopupMenuHandler {
	@SuppressLint("NewApi")
	public static void editEntry(final Entry entry, Category category, final DateHelper mDateHelper, final Context context,
			final View view, final boolean cloneEntry, final boolean editEntry) {
		Runnable onNoadFailedRunnable;
		final Runnable onClickRunnable;
		// Viewing goes to DetailsActivity, and edit or clone go to EntryActivity.
		Class<?> newActivity = DetailsActivity.class;
		if (cloneEntry || editEntry)
			newActivity = EntryActivity.class;
		final Intent myIntent = new Intent(context, newActivity);
		myIntent.putExtra("categoryUuid", entry.getCategoryUuid());
		if (category != null)
			myIntent.putExtra("categoryName", category.getCategory());
		myIntent.putExtra("entryUuid", entry.getUuid());
		// The occurrence of the entry in the shown month is passed as epoch milliseconds, and
		// "Date" carries the start of the caller's month.
		myIntent.putExtra("entryDateInThisMonth", entry.getDateInCurrentMonth().getTime());
		myIntent.putExtra("Date", mDateHelper.getStartOfMonthWithoutOffset());
		// A clone carries all entry fields as extras, and "Date" is overwritten with the month
		// start from a new DateHelper built from the context instead of the caller's mDateHelper.
		if (cloneEntry) {
			myIntent.putExtra("clone", true);
			DateHelper d = new DateHelper(context);
			myIntent.putExtra("Date", d.getStartOfMonthWithoutOffset());
			myIntent.putExtra("endDate", entry.getEndDate());
			myIntent.putExtra("interval", entry.getInterval());
			myIntent.putExtra("name", entry.getName());
			myIntent.putExtra("recurring", entry.isRecurring());
			myIntent.putExtra("personUuid", entry.getPersonUuid());
			myIntent.putExtra("accountUuid", entry.getAccountUuid());
			myIntent.putExtra("fatherUuid", entry.getFatherUuid());
			myIntent.putExtra("value", entry.getValue());
			myIntent.putExtra("intervalType", entry.getIntervalType());
			myIntent.putExtra("note", entry.getNote());
		}

		// Both runnables start the same intent on the UI thread, with a scene transition when
		// Util.useLollipopAnimation() returns true; any exception during the launch is caught and
		// ignored.
		onClickRunnable = new Runnable() {

			public void run() {

				try {
					Activity act = (Activity) context;
					act.runOnUiThread(new Runnable() {

						public void run() {
							try {
								if (Util.useLollipopAnimation()) {
									ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) context);
									((Activity) context).startActivityForResult(myIntent, 27, options.toBundle());
								} else {
									((Activity) context).startActivityForResult(myIntent, 27);
								}
							} catch (Exception e) {
							}
						}
					});

				} catch (Exception e) {
				}
			}
		};

		onNoadFailedRunnable = new Runnable() {

			public void run() {

				try {
					Activity act = (Activity) context;
					act.runOnUiThread(new Runnable() {

						public void run() {
							try {
								if (Util.useLollipopAnimation()) {
									ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) context);
									((Activity) context).startActivityForResult(myIntent, 27, options.toBundle());
								} else {
									((Activity) context).startActivityForResult(myIntent, 27);
								}
							} catch (Exception e) {
							}
						}
					});

				} catch (Exception e) {
				}
			}
		};

		// Util.showAd receives both runnables, and which one runs, and when, is decided there.
		Util.showAd((Activity) context, onClickRunnable, onNoadFailedRunnable);

	}

	public static void move(final Entry ent, final MyDataSource dataSource, final Context context,
			final Runnable runnableRefresh) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.move_to);
		// Categories are loaded for the first of the month from a new DateHelper, and items
		// mirrors cats index for index, so a clicked position maps straight back to its Category.
		final ArrayList<Category> cats = dataSource.getAllCategorys(new DateHelper(context).getFirstOfMonthWithoutOffset());
		final ArrayList<String> items = new ArrayList<String>();
		for (Category category : cats) {
			items.add(category.getCategory());
		}

		final ListView itemList = new ListView(context);
		ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				android.R.id.text1, items);
		itemList.setAdapter(itemsAdapter);
		builder.setView(itemList);
		final Dialog dialog = builder.create();
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only the category uuid changes; after the save the dialog closes, the caller
				// refreshes, the account is flagged modified, and a toast names the new category.
				ent.setCategoryUuid(cats.get(position).getUuid());
				dataSource.updateEntry(ent, false);
				dialog.dismiss();
				runnableRefresh.run();
				Util.getInstance().setAccountModified(true, context);
				Toast.makeText(context, context.getString(R.string.entry_moved_to) + cats.get(position).getCategory(), Toast.LENGTH_LONG)
						.show();
			}
		});
		dialog.show();
	}

	public static void HandlePopupMenu(MenuItem item, final Entry ent, final Context context, final MyDataSource datasource,
			final DateHelper mDateHelper, View v, final Runnable runnableRefresh) {

		// Ids other than these four cases do nothing.
		switch (item.getItemId()) {
		case R.id.menu_clone:
			// clone selected entry:
			Category category = datasource.getCategory(ent.getCategoryUuid(), mDateHelper.getFirstOfMonthWithoutOffset());

			// The copy gets a null uuid so it does not carry the original's id into EntryActivity.
			final Entry edited = new Entry(ent);
			edited.setUuid(null);
			editEntry(edited, category, mDateHelper, context, v, true, false);
			break;
		case R.id.menu_edit:
			// edit selected entry:
			Category category2 = datasource.getCategory(ent.getCategoryUuid(), mDateHelper.getFirstOfMonthWithoutOffset());
			editEntry(ent, category2, mDateHelper, context, v, false, true);
			break;
		case R.id.menu_move:
			move(ent, datasource, context, runnableRefresh);
			break;
		case R.id.menu_delete:
			// delete selected entry:
			MsgBox.ask(context, context.getString(R.string.delete_entry), context.getString(R.string.delete), context.getString(R.string.cancel),
					new Runnable() {

						public void run() {

							// A recurring entry gets a second question: the first runnable ends
							// the series at the selected occurrence, and the second removes only
							// that occurrence.
							if (ent.isRecurring()) {
								MsgBox.ask(context, context.getString(R.string.delete_series), context.getString(R.string.this_and_future),
										context.getString(R.string.delete_only_this), new Runnable() {

											// this and future
											public void run() {
												// Dates are compared at the last minute of their
												// day, so times within a day don't matter. If the
												// selected occurrence is the series start, the whole
												// entry is deleted; otherwise the end date is moved
												// to one unit before it. Example: a monthly series
												// from Jan 15 with Apr 15 selected ends Mar 15,
												// which keeps Jan to Mar.
												Date selEntryEnd = DateHelper.setToLastMinute(ent.getDateInCurrentMonth());
												Date entryEnd = DateHelper.setToLastMinute(ent.getDate());
												if (selEntryEnd.getTime() == entryEnd.getTime()) {
													datasource.deleteEntry(ent);
												} else {

													// end the series before
													Date newDate = ent.getDateInCurrentMonth();
													Calendar cal = Calendar.getInstance();
													cal.setTime(newDate);
													// Only Entry.MONTH steps by months; any other
													// interval type steps by weeks.
													if (ent.getIntervalType() == Entry.MONTH)
														cal.add(Calendar.MONTH, -1);
													else
														// weeks
														cal.add(Calendar.WEEK_OF_YEAR, -1);
													Date newEndDate = cal.getTime();
													ent.setEndDate(newEndDate);
													datasource.updateEntry(ent, false);
												}
												// Future balances are recomputed after either
												// branch, and only then does the caller refresh.
												MyDataSource.updateFutureBalances(context, mDateHelper, true);
												runnableRefresh.run();
											}
										}, new Runnable() {

											// just this,make new series
											// after delete if needed
											public void run() {
												// The stored entry is reloaded as the template for
												// the continuation. If the selected occurrence is
												// before the series end, a copy with a cleared uuid
												// starts one interval after it; the original is then
												// deleted or ended as above. Example: every 2 weeks
												// from Mar 1 with Mar 15 selected gives a new entry
												// from Mar 29, and the original ends Mar 8.
												Entry nextEntry = datasource.getEntry(ent.getUuid());
												// first create new entry after
												// selected
												Date selEntryEnd = DateHelper.setToLastMinute(ent.getDateInCurrentMonth());
												Date entryEnd = DateHelper.setToLastMinute(ent.getDate());
												Date newEntryEnd = DateHelper.setToLastMinute(ent.getEndDate());
												if (selEntryEnd.getTime() < newEntryEnd.getTime()) {

													Calendar cal = Calendar.getInstance();
													cal.setTime(ent.getDateInCurrentMonth());
													if (ent.getIntervalType() == Entry.MONTH)
														cal.add(Calendar.MONTH, nextEntry.getInterval());
													else
														// weeks
														cal.add(Calendar.WEEK_OF_YEAR, nextEntry.getInterval());
													nextEntry.setDate(cal.getTime());
													nextEntry.setUuid(null);

													datasource.createEntry(nextEntry);
												}
												// then delete the
												// current entry
												if (selEntryEnd.getTime() == entryEnd.getTime()) {
													datasource.deleteEntry(ent);
												} else {

													// end the series before
													Date newDate = ent.getDateInCurrentMonth();
													Calendar cal = Calendar.getInstance();
													cal.setTime(newDate);
													if (ent.getIntervalType() == Entry.MONTH)
														cal.add(Calendar.MONTH, -1);
													else
														// weeks
														cal.add(Calendar.WEEK_OF_YEAR, -1);
													Date newEndDate = cal.getTime();
													ent.setEndDate(newEndDate);
													datasource.updateEntry(ent, false);
												}
												MyDataSource.updateFutureBalances(context, mDateHelper, true);
												runnableRefresh.run();
												runnableRefresh.run();
											}
										});

							}

							// A non-recurring entry is deleted directly, without the second
							// question.
							if (!ent.isRecurring()) {
								datasource.deleteEntry(ent);
								MyDataSource.updateFutureBalances(context, mDateHelper, true);
								runnableRefresh.run();
							}
							// The account is marked modified once deletion is confirmed, whichever
							// branch ran above.
							Util.getInstance().setAccountModified(true, context);
						}
					}, null);
			break;
		}
	}
}
