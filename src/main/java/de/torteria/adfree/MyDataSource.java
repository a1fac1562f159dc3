package de.torteria.adfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class MyDataSource {

	private SQLiteDatabase database;
	private final MySQLiteHelper dbHelper;
	/**
	 * Column order is load-bearing: cursorToCategory reads these positions by index 0 to 7, so
	 * adding or moving a name here needs the same change there.
	 */
	private final String[] allCategoryColumns = { "uuid",
			"category", "is_expense",
			"budget", "deleted",
			"changed", "color",
			"sort_order" };
	/**
	 * Positions 0 to 16 are read by index in cursorToEntry; getEntryColumnsString also builds the
	 * raw-search select list from this array, so both query styles return the same column order.
	 */
	private final String[] allEntryColumns = { "uuid",
			"father_uuid",
			"category_uuid", "name",
			"date_num", "value",
			"deleted", "changed",
			"account_uuid",
			"person_uuid",
			"recurring",
			"end_date", "interval",
			"interval_type", "note",
			"is_transfer",
			"account_uuid2"};
	/**
	 * Read by cursorToAccount at positions 0 to 3.
	 */
	private final String[] allAccountColumns = { "uuid",
			"name", "deleted",
			"changed" };
	/**
	 * Read by cursorToPerson at positions 0 to 3, the same layout as accounts.
	 */
	private final String[] allPersonColumns = { "uuid",
			"name", "deleted",
			"changed" };
	/**
	 * Read by cursorToStartBalance; the row is keyed by the month value alone, with no uuid
	 * column.
	 */
	private final String[] allStartBalanceColumns = { "month",
			"balance", "changed" };
	/**
	 * Read by cursorToMonthBudget; a row is identified by the pair of category uuid and month
	 * time.
	 */
	private final String[] allMonthBudgetColumns = { "uuid_cat",
			"month",
			"budget", "changed" };
	/**
	 * Read by cursorToMonthStart; a row is identified by the pair of account uuid and month time,
	 * and manually_changed stops updateFutureBalancesInternal from overwriting its balance.
	 */
	private final String[] allMonthStartColumns = { "uuid_account",
			"month",
			"balance", "changed",
			"manually_changed"};

	/**
	 * Holds the earliest entry date passed to setStartDateForAutoBalance since the last reset;
	 * null means no entry has been written by an upsert since then.
	 */
	Date mStartDateForAutoBalance = null;

	/**
	 * With nothing recorded it returns a fresh current time rather than null, so callers always
	 * receive a usable date.
	 */
	public Date getStartDateForAutoBalance(){
		if( mStartDateForAutoBalance == null)
			return new Date();
		return mStartDateForAutoBalance;
	}

	/**
	 * Clearing to null makes the next setStartDateForAutoBalance call start again from the current
	 * time.
	 */
	public void resetDateForAutoBalance(){
		mStartDateForAutoBalance = null;
	}

	/**
	 * Only builds the helper; no database handle exists until open() is called.
	 */
	public MyDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * Assigns the shared database handle that every other method uses; without this call the query
	 * methods find a null handle.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Reopens the handle if it was closed, then inserts; the return is SQLiteDatabase's row id,
	 * which is -1 when the insert fails.
	 */
	public long insert(String table, String nullColumnHack, ContentValues cv) {
		if (!database.isOpen()) {
			open();
		}
		return database.insert(table, nullColumnHack, cv);
	}

	/**
	 * Reopens a closed handle like insert does, then returns the count of rows the update changed.
	 */
	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		if (!database.isOpen()) {
			open();
		}
		return database.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Builds the bind arguments for "?" placeholders. String.valueOf on a null String yields the
	 * text "null", so a null uuid is bound as that four-letter word and matches no real uuid
	 * instead of failing.
	 */
	private static String[] selectionArgs(String... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; ++i) {
			args[i] = String.valueOf(values[i]);
		}
		return args;
	}

	/**
	 * Inserts a new categories row and returns the same object it received; when the object has no
	 * uuid a random one is generated and written only to the row.
	 */
	public Category createCategory(Category category) {
		try {
			ContentValues values = new ContentValues();
			String uuid = category.getUuid();
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
			}
			values.put("uuid", uuid);
			values.put("category", category.getCategory());
			values.put("is_expense", category.getIsExpense());
			values.put("budget", category.getBudget());
			values.put("deleted", category.isDeleted());
			// The changed column always gets the insert time, not the object's own changed value,
			// so a category created through upsertCategory carries the local insert time.
			Date changed = new Date();
			values.put("changed", changed.getTime());
			values.put("color", category.getColor());
			values.put("sort_order", category.getSortOrder());

			insert("categories", null, values);

		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
		return category;
	}

	/**
	 * Rewrites the row with the same uuid. With keepChanged true the object's own changed time and
	 * its budget are written; with false the changed time becomes now and the budget column is
	 * left as it is in the row.
	 */
	public void updateCategory(Category category, boolean keepChanged) {
		try {
			ContentValues values = new ContentValues();
			values.put("category", category.getCategory());
			values.put("is_expense", category.getIsExpense());
			values.put("deleted", category.isDeleted());

			if (keepChanged) {
				values.put("budget", category.getBudget());
				values.put("changed", category.getChanged()
						.getTime());
			} else {
				Date changed = new Date();
				values.put("changed", changed.getTime());
			}

			// The uuid column is set to the same value the where clause matches, so it never
			// changes here.
			values.put("uuid", category.getUuid());
			values.put("color", category.getColor());
			values.put("sort_order", category.getSortOrder());

			update("categories", values,
					"uuid = ?", selectionArgs(category.getUuid()));
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
	}

	/**
	 * Soft delete: the category and every entry in it get deleted = 1 and one shared changed time;
	 * the rows stay in the tables until removeDeleted runs.
	 */
	public void deleteCategory(Category category) {
		try {
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			Date date = new Date();
			values.put("changed", date.getTime());
			update("categories", values,
					"uuid = ?", selectionArgs(category.getUuid()));

			// A fresh ContentValues is needed because the first one was already used for the
			// categories update; reusing the same timestamp keeps both tables aligned.
			values = new ContentValues();
			values.put("deleted", 1);
			values.put("changed", date.getTime());
			update("entries", values,
					"category_uuid = ?", selectionArgs(category.getUuid()));
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
	}

	/**
	 * Shorthand for the descending order, which lists expense categories (is_expense 1) before the
	 * others.
	 */
	public ArrayList<Category> getAllCategorys(Date date) {
		return getAllCategorys(false, date);
	}

	/**
	 * Returns non-deleted categories sorted by is_expense in the chosen direction, then
	 * sort_order, then name. On error it returns whatever was collected so far, possibly an empty
	 * list.
	 */
	public ArrayList<Category> getAllCategorys(boolean asc, Date date) {
		ArrayList<Category> categorys = new ArrayList<Category>();

		try {
			// The trailing comma lets the order string continue with the secondary keys, giving
			// for example "is_expense DESC,sort_order,category".
			String sortAsc = asc ? " ASC," : " DESC,";
			Cursor cursor = database.query("categories",
					allCategoryColumns, "deleted = 0",
					null, null, null, "is_expense" + sortAsc +
							"sort_order,category");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Category category = cursorToCategory(cursor);
				if (category.getIsExpense() == 1) {
					// Expense categories take their budget from the newest month budget at or
					// before date, replacing the column value; if none exists the stored budget
					// column stays. Example: month budgets in January (200) and April (250) give
					// 200 for March and 250 for June.
					MonthBudget mb = findLastMonthBudget(category.getUuid(), date);
					if( mb != null){
						category.setBudget(mb.getBudget());
					}
				}
				categorys.add(category);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}

		return categorys;
	}

	/**
	 * Looks up one category by uuid, including soft-deleted ones because the query has no deleted
	 * filter; returns null when it is missing or any step fails.
	 */
	public Category getCategory(String uuid, Date date) {
		try {
			// Unlike the other readers this one reopens a closed handle before querying.
			if (!database.isOpen()) {
				open();
			}
			Cursor cursor = database.query("categories",
					allCategoryColumns, "uuid = ?",
					selectionArgs(uuid), null, null, null);

			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return null;
			}
			Category category = cursorToCategory(cursor);

			cursor.close();

			// The same month-budget override as getAllCategorys, applied after the cursor is
			// closed.
			if (category.getIsExpense() == 1) {
				MonthBudget mb = findLastMonthBudget(uuid, date);
				if( mb != null){
					category.setBudget(mb.getBudget());
				}
			}

			return category;
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
		return null;
	}

	/**
	 * Maps columns 0 to 7 of allCategoryColumns into a new Category; deleted is true for any
	 * non-zero stored value.
	 */
	private Category cursorToCategory(Cursor cursor) {
		Category category = new Category();
		category.setUuid(cursor.getString(0));
		category.setCategory(cursor.getString(1));
		category.setIsExpense(cursor.getInt(2));
		category.setBudget(cursor.getDouble(3));
		category.setDeleted(cursor.getLong(4) != 0);
		Date date = new Date();
		date.setTime(cursor.getLong(5));
		category.setChanged(date);
		category.setColor(cursor.getInt(6));
		// A stored color of 0 is replaced with a color derived from the category name; the
		// replacement lives only in the returned object and is not written back.
		if( category.getColor() == 0){
			category.setColor(ColorGenerator.DEFAULT.getColor(category.getCategory()));
		}
		category.setSortOrder(cursor.getLong(7));
		return category;
	}

	/**
	 * Inserts a new entries row. For recurring entries the end date is raised to at least the
	 * start date, and non-recurring rows always store end_date 0.
	 */
	public Entry createEntry(Entry entry) {
		try {
			ContentValues values = new ContentValues();
			String uuid = entry.getUuid();
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
			}
			// The generated uuid is also stored into entry, so the returned object matches its
			// row.
			entry.setUuid(uuid);
			values.put("uuid", uuid);
			values.put("category_uuid",
					entry.getCategoryUuid());
			values.put("father_uuid", entry.getFatherUuid());

			values.put("name", entry.getName());
			long date = entry.getDate().getTime();
			values.put("date_num", date);
			values.put("value", entry.getValue());
			values.put("deleted", entry.isDeleted());
			Date changed = new Date();
			values.put("changed", changed.getTime());
			values.put("account_uuid",
					entry.getAccountUuid());
			values.put("person_uuid",
					entry.getPersonUuid());
			values.put("recurring",
					entry.isRecurring());
			// Example: start date 1000 ms and end date 500 ms store end_date 1000; for a recurring
			// entry with a null end date the getTime call throws, the exception is logged and no
			// row is inserted.
			long end = 0;
			if( entry.isRecurring()){
				end = entry.getEndDate().getTime();
				if( end < date ){
					end = date;
				}
			}
			values.put("end_date", end);
			values.put("interval", entry.getInterval());
			values.put("interval_type", entry.getIntervalType());
			values.put("note", entry.getNote());
			values.put("is_transfer", entry.getIsTransfer());
			values.put("account_uuid2", entry.getAccountUuid2());
			insert("entries", null, values);
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
		return entry;
	}

	/**
	 * Overwrites every column of the row with the same uuid from the object; keepChanged chooses
	 * between the object's own changed time and now, as in updateCategory.
	 */
	public void updateEntry(Entry entry, boolean keepChanged) {
		try {
			ContentValues values = new ContentValues();
			values.put("uuid", entry.getUuid());
			values.put("category_uuid",
					entry.getCategoryUuid());
			values.put("father_uuid", entry.getFatherUuid());

			values.put("name", entry.getName());

			long date = entry.getDate().getTime();
			values.put("date_num", date);
			values.put("value", entry.getValue());

			values.put("deleted", entry.isDeleted());
			if (keepChanged) {
				values.put("changed", entry.getChanged()
						.getTime());
			} else {
				Date changed = new Date();
				values.put("changed", changed.getTime());
			}
			values.put("account_uuid",
					entry.getAccountUuid());
			values.put("person_uuid", entry.getPersonUuid());

			values.put("recurring",
					entry.isRecurring());
			// Applies the same clamp as createEntry, so after any update a recurring row's
			// end_date is never before its start date.
			long end = 0;
			if( entry.isRecurring()){
				end = entry.getEndDate().getTime();
				if( end < date ){
					end = date;
				}
			}
			values.put("end_date", end);
			values.put("interval", entry.getInterval());
			values.put("interval_type", entry.getIntervalType());
			values.put("note", entry.getNote());
			values.put("is_transfer", entry.getIsTransfer());
			values.put("account_uuid2", entry.getAccountUuid2());
			update("entries", values,
					"uuid = ?",
					selectionArgs(entry.getUuid()));
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
	}

	/**
	 * Soft delete of a single row. For a recurring entry the whole series is hidden, because its
	 * occurrences are generated from this one row.
	 */
	public void deleteEntry(Entry entry) {
		try {
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			Date changed = new Date();
			values.put("changed", changed.getTime());

			update("entries", values,
					"uuid = ?",
					selectionArgs(entry.getUuid()));
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
	}

	/**
	 * Returns every row of the category newest first, including deleted rows and recurring
	 * templates as stored, without expanding occurrences.
	 */
	public ArrayList<Entry> getAllEntriesForCategory(String categoryUuid) {
		ArrayList<Entry> entrys = new ArrayList<Entry>();

		try {
			Cursor cursor = database.query("entries",
					allEntryColumns, "category_uuid = ?",
					selectionArgs(categoryUuid), null, null,
					"date_num DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				entrys.add(e);

				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
		return entrys;
	}

	/**
	 * Returns every row in the table, deleted ones included, newest first, with no expansion of
	 * recurring entries.
	 */
	public ArrayList<Entry> getAllEntries() {
		ArrayList<Entry> entrys = new ArrayList<Entry>();

		try {
			Cursor cursor = database.query("entries",
					allEntryColumns, null, null, null, null,
					"date_num DESC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				entrys.add(e);

				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
		return entrys;
	}

	/**
	 * Builds the month view in two passes. The first adds non-deleted single entries dated inside
	 * the month. The second loads recurring templates that start by the month's end and end on or
	 * after its start, then walks their occurrences and adds a copy for each one inside the month.
	 */
	public ArrayList<Entry> getThisMonthsEntries(DateHelper dateHelper) {
		ArrayList<Entry> entrys = new ArrayList<Entry>();

		try {
			// The bounds are epoch milliseconds from DateHelper, concatenated straight into the
			// clause; both ends are inclusive.
			String clause = "date_num >= "
					+ dateHelper.getStartOfMonth() + " AND "
					+ "date_num <= " + dateHelper.getEndOfMonth()
					+ " AND deleted = 0 AND "
					+ "recurring = 0";

			Cursor cursor = database.query("entries",
					allEntryColumns, clause, null, null, null,
					"date_num DESC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				entrys.add(e);
				cursor.moveToNext();
			}
			cursor.close();

			// This filter only narrows the candidates; the loop below still decides which
			// occurrences land inside the month.
			clause = "deleted = 0 and "
					+ "recurring = 1" +
					" and "
					+ "date_num <= " + dateHelper.getEndOfMonth() +
					" AND end_date >= " + dateHelper.getStartOfMonth();

			cursor = database.query("entries",
					allEntryColumns, clause,	null, null, null,
					"date_num DESC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				Date date = e.getDate();
				Date end = e.getEndDate();
				// The do-while checks the first date before stepping. Example: a monthly series
				// from Jan 15 ending Dec 31, viewed for April, steps Jan 15, Feb 15, Mar 15
				// (skipped), adds Apr 15, then stops at May 15 because it passes the month's end.
				do {
					if( dateHelper.getStartOfMonth() <= date.getTime() &&
					dateHelper.getEndOfMonth() >= date.getTime()){
						Entry e2 = new Entry(e);
						e2.setDateInCurrentMonth(date);
						entrys.add(e2);
					}

					// Each step adds the interval to the previous result using the default time
					// zone. A clamped day stays clamped: Jan 31 plus one month gives Feb 28 (in a
					// non-leap year), and the next step gives Mar 28.
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					if( e.getIntervalType() == Entry.MONTH) {
						cal.add(Calendar.MONTH, e.getInterval());
					} else {
						cal.add(Calendar.WEEK_OF_YEAR, e.getInterval());
					}
					// The loop ends once the next occurrence is after the series end or after the
					// window's end, so later occurrences are never generated.
					date = cal.getTime();
				} while( !date.after(end) && date.getTime() <= dateHelper.getEndOfMonth() );
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
		return entrys;
	}

	/**
	 * Same two-pass scheme as the month view, but the window runs from the start of the year to
	 * the end of the DateHelper's current month, so it covers the year up to and including that
	 * month rather than the whole year.
	 */
	public ArrayList<Entry> getThisYearsEntries(DateHelper dateHelper) {
		ArrayList<Entry> entrys = new ArrayList<Entry>();

		try {
			// The upper bound is getEndOfMonth, not an end of year, which is what makes this a
			// year-to-date window.
			String clause = "date_num >= "
					+ dateHelper.getStartOfYear()
					+ " AND " +
					"date_num <= " + dateHelper.getEndOfMonth() +
					" AND deleted = 0 AND " +
					"recurring = 0";

			Cursor cursor = database.query("entries",
					allEntryColumns, clause, null, null, null,
					"date_num DESC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				entrys.add(e);

				cursor.moveToNext();
			}
			cursor.close();

			// Recurring templates qualify if they start by the month's end and have not ended
			// before the year began.
			clause = "deleted = 0 and " +
					"recurring = 1 and "
					+ "date_num <= " + dateHelper.getEndOfMonth() +
					" AND end_date >= " + dateHelper.getStartOfYear();

			cursor = database.query("entries",
					allEntryColumns, clause, null, null, null,
					"date_num DESC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				Date date = e.getDate();
				Date end = e.getEndDate();
				do {
					if( dateHelper.getStartOfYear() <= date.getTime() &&
					dateHelper.getEndOfMonth() >= date.getTime()){
						Entry e2 = new Entry(e);
						e2.setDateInCurrentMonth(date);
						entrys.add(e2);
					}

					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					if( e.getIntervalType() == Entry.MONTH) {
						cal.add(Calendar.MONTH, e.getInterval());
					} else {
						cal.add(Calendar.WEEK_OF_YEAR, e.getInterval());
					}
					date = cal.getTime();
				} while( !date.after(end) && date.getTime() <= dateHelper.getEndOfMonth() );
				cursor.moveToNext();
			}
			cursor.close();

		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
		return entrys;
	}

	/**
	 * Searches recurring templates active in the current month whose account name starts with the
	 * text or whose entry name contains it, ignoring case, then expands occurrences as
	 * getThisMonthsEntries does. Any exception is swallowed, and the list holds whatever was added
	 * before it.
	 */
	private ArrayList<Entry> searchThisMonthRecurringEntries(DateHelper dateHelper, String searchString) {
		ArrayList<Entry> entrys = new ArrayList<Entry>();
		try {
			// Doubling single quotes keeps the text inside the SQL string literal. With an empty
			// search the patterns become "%", so every active recurring entry in the month
			// matches.
			String search = searchString.replace("'", "''");
			search = search.trim();
			// The inner join on accounts drops entries whose account_uuid has no accounts row,
			// whether or not their name matches.
			String selectAllSql = "select "+ getEntryColumnsString() +
					" from entries e, accounts a " +
					" where a.uuid = e.account_uuid" +
					" and e.end_date >= "+ dateHelper.getStartOfMonth()+
					" and e.date_num <= "+ dateHelper.getEndOfMonth()+
					" and e.deleted = 0 AND e."+
					"recurring = 1 and (lower(a."+
					"name) like lower('" + search +
					"%') or lower(e.name) like lower('%" +
					search + "%')) order by e.date_num desc";

			// The select list comes from getEntryColumnsString, so cursorToEntry can read this
			// cursor by the same positions as a normal query.
			Cursor cursor = database.rawQuery(selectAllSql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				Date date = e.getDate();
				Date end = e.getEndDate();
				do {
					if( dateHelper.getStartOfMonth() <= date.getTime() &&
					dateHelper.getEndOfMonth() >= date.getTime()){
						Entry e2 = new Entry(e);
						e2.setDateInCurrentMonth(date);
						entrys.add(e2);
					}

					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					if( e.getIntervalType() == Entry.MONTH) {
						cal.add(Calendar.MONTH, e.getInterval());
					} else {
						cal.add(Calendar.WEEK_OF_YEAR, e.getInterval());
					}
					date = cal.getTime();
				} while( !date.after(end) && date.getTime() <= dateHelper.getEndOfMonth() );
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
		}
		return entrys;
	}

	/**
	 * Joins the entry columns with an "e." prefix, giving
	 * "e.uuid,e.father_uuid,...,e.account_uuid2".
	 */
	String getEntryColumnsString() {
		String ret = "";
		int i = 0;
		for( String s : allEntryColumns) {
			ret +="e." + s;
			// The pre-increment counts the columns written so far, so a comma follows every column
			// except the last.
			if( ++i < allEntryColumns.length) {
				ret +=",";
			}
		}
		return ret;
	}

	/**
	 * Single-entry variant of the month search: non-recurring, non-deleted rows dated inside the
	 * month whose account name starts with, or entry name contains, the text.
	 */
	private ArrayList<Entry> searchThisMonthSingleEntries(DateHelper dateHelper, String searchString) {
		ArrayList<Entry> entrys = new ArrayList<Entry>();
		try {
			String search = searchString.replace("'", "''");
			search = search.trim();
			String selectAllSql = "select "+ getEntryColumnsString() +
					" from entries e, accounts a " +
					" where a.uuid = e.account_uuid" +
					" and e.date_num >= "+ dateHelper.getStartOfMonth()+
					" and e.date_num <= "+ dateHelper.getEndOfMonth()+
					" and e.deleted = 0 AND e."+
					"recurring = 0 and (lower(a."+
					"name) like lower('" + search +
					"%') or lower(e.name) like lower('%" +
					search + "%')) order by e.date_num desc";

			Cursor cursor = database.rawQuery(selectAllSql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				entrys.add(e);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entrys;
	}

	/**
	 * Example: "it's " becomes "it''s", quote doubled and surrounding whitespace removed.
	 */
	private String fixSearchString(String searchString) {
		return searchString.replace("'", "''").trim();
	}

	/**
	 * Same matching as the month search but without date bounds, over all non-deleted single
	 * entries.
	 */
	private ArrayList<Entry> searchAllSingleEntries(String searchString) {
		ArrayList<Entry> entrys = new ArrayList<Entry>();
		try {
			String search = fixSearchString(searchString);
			String selectAllSql = "select "+ getEntryColumnsString() +
					" from entries e, accounts a " +
					" where a.uuid = e.account_uuid" +
					" and e.deleted = 0 AND e."+
					"recurring = 0 and (lower(a."+
					"name) like lower('" + search +
					"%') or lower(e.name) like lower('%" +
					search + "%')) order by e.date_num desc";

			Cursor cursor = database.rawQuery(selectAllSql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				entrys.add(e);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
		}
		return entrys;
	}

	/**
	 * The all-time search runs only when allTime is set and the text is non-empty; an empty text
	 * falls back to the current month. searchString must not be null, because length() is called
	 * outside any try.
	 */
	public ArrayList<Entry> searchSingleEntries(boolean allTime, DateHelper dateHelper, String searchString) {
		if( allTime && searchString.length() > 0) {
			return searchAllSingleEntries(searchString);
		}
		return searchThisMonthSingleEntries(dateHelper, searchString);
	}

	/**
	 * Same dispatch as searchSingleEntries: all-time only with non-empty text, otherwise the month
	 * search with occurrence expansion.
	 */
	public ArrayList<Entry> searchRecurringEntries(boolean allTime, DateHelper dateHelper, String searchString) {
		if( allTime && searchString.length() > 0) {
			return searchAllRecurringEntries(searchString);
		}
		return searchThisMonthRecurringEntries(dateHelper, searchString);
	}

	/**
	 * Returns matching recurring templates as stored, one per series, with no occurrence expansion
	 * because there is no date window.
	 */
	private ArrayList<Entry> searchAllRecurringEntries(String searchString) {
		ArrayList<Entry> entrys = new ArrayList<Entry>();
		try {
			String search = fixSearchString(searchString);
			String selectAllSql = "select "+ getEntryColumnsString() +
					" from entries e, accounts a " +
					" where a.uuid = e.account_uuid" +
					" and e.deleted = 0 AND e."+
					"recurring = 1 and (lower(a."+
					"name) like lower('" + search +
					"%') or lower(e.name) like lower('%" +
					search + "%')) order by e.date_num desc";

			Cursor cursor = database.rawQuery(selectAllSql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				entrys.add(e);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
		}
		return entrys;
	}

	/**
	 * Year-to-date entries for one category: single entries dated from the start of the year to
	 * the end of the current month, plus the occurrences of recurring templates in that window.
	 * The category is bound through a placeholder in both passes.
	 */
	public ArrayList<Entry> getThisYearsEntriesForCategory(String categoryUuid, DateHelper dateHelper) {
		ArrayList<Entry> entrys = new ArrayList<Entry>();

		try {
			// Only the category uuid is bound; the date bounds are literal numbers in the clause.
			String clause = "category_uuid = ? AND " +
					"date_num >= " + dateHelper.getStartOfYear()
					+ " AND " +
					"date_num <= " + dateHelper.getEndOfMonth() +
					" AND deleted = 0 AND " +
					"recurring = 0";

			Cursor cursor = database.query("entries",
					allEntryColumns, clause, selectionArgs(categoryUuid), null, null,
					"date_num DESC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				entrys.add(e);

				cursor.moveToNext();
			}
			cursor.close();

			clause = "deleted = 0 and " +
					"recurring = 1" +
					" and "
					+ "date_num <= " + dateHelper.getEndOfMonth() +
					" AND end_date >= " + dateHelper.getStartOfYear() +
					" AND category_uuid = ?";

			cursor = database.query("entries",
					allEntryColumns, clause, selectionArgs(categoryUuid), null, null,
					"date_num DESC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				Date date = e.getDate();
				Date end = e.getEndDate();
				do {
					if( dateHelper.getStartOfYear() <= date.getTime() &&
					dateHelper.getEndOfMonth() >= date.getTime()){
						Entry e2 = new Entry(e);
						e2.setDateInCurrentMonth(date);
						entrys.add(e2);
					}

					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					if( e.getIntervalType() == Entry.MONTH) {
						cal.add(Calendar.MONTH, e.getInterval());
					} else {
						cal.add(Calendar.WEEK_OF_YEAR, e.getInterval());
					}
					date = cal.getTime();
				} while( !date.after(end) && date.getTime() <= dateHelper.getEndOfMonth() );
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entrys;
	}

	/**
	 * Current-month entries of one category, with recurring occurrences expanded the same way as
	 * in getThisMonthsEntries.
	 */
	public ArrayList<Entry> getThisMonthsEntriesForCategory(String categoryUuid, DateHelper dateHelper) {
		ArrayList<Entry> entrys = new ArrayList<Entry>();

		try {
			String clause = "category_uuid = ? AND " +
					"date_num >= " + dateHelper.getStartOfMonth()
					+ " AND " +
					"date_num <= " + dateHelper.getEndOfMonth() +
					" AND deleted = 0 AND " +
					"recurring = 0";

			Cursor cursor = database.query("entries",
					allEntryColumns, clause, selectionArgs(categoryUuid), null, null,
					"date_num DESC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				entrys.add(e);

				cursor.moveToNext();
			}
			cursor.close();

			clause = "deleted = 0 and " +
					"recurring = 1" +
					" and "
					+ "date_num <= " + dateHelper.getEndOfMonth() +
					" AND end_date >= " + dateHelper.getStartOfMonth() +
					" AND category_uuid = ?";

			cursor = database.query("entries",
					allEntryColumns, clause, selectionArgs(categoryUuid), null, null,
					"date_num DESC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry e = cursorToEntry(cursor);
				Date date = e.getDate();
				Date end = e.getEndDate();
				do {
					if( dateHelper.getStartOfMonth() <= date.getTime() &&
					dateHelper.getEndOfMonth() >= date.getTime()){
						Entry e2 = new Entry(e);
						e2.setDateInCurrentMonth(date);
						entrys.add(e2);
					}

					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					if( e.getIntervalType() == Entry.MONTH) {
						cal.add(Calendar.MONTH, e.getInterval());
					} else {
						cal.add(Calendar.WEEK_OF_YEAR, e.getInterval());
					}
					date = cal.getTime();
				} while( !date.after(end) && date.getTime() <= dateHelper.getEndOfMonth() );
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entrys;
	}

	/**
	 * Returns a cursor of names for autocomplete: distinct non-deleted entry names and non-deleted
	 * account names starting with the prefix, merged and sorted. dateHelper is not used, so names
	 * from every month match. The caller owns and must close the cursor, and it is null on
	 * failure.
	 */
	public Cursor getThisMonthsEntryNames(DateHelper dateHelper, String startsWith) {
		try {
			// A null prefix is concatenated as the text "null", so the pattern becomes "null%".
			// Because entry and account ids differ, a name used by both an entry and an account
			// survives the UNION twice.
			String search = startsWith == null ? null : startsWith.replace("'", "''");
			// entry names use their lowest rowid as _id, account names get an offset so the ids stay apart
			String selectAllSql = " select * from ("
					+
					"select min(rowid) _id, name from entries" +
					" where deleted = 0 AND lower (name" +
					") like lower('"+ search+ "%') " +
					" group by name order by name) "
					+
					" union select * from (select rowid+10000000 _id, name from " +
					"accounts where deleted = 0 AND lower (" +
					"name) like lower('" + search+ "%') " +
					"group by name order by name)" +
					" order by name";

			return database.rawQuery(selectAllSql, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Plain sum of the values from the year-to-date list, counting each recurring occurrence
	 * separately; the expense flag is not applied, so values add as stored.
	 */
	public double getYearSumForCategory(String category, DateHelper dateHelper) {
		double sum = 0.0;
		ArrayList<Entry> entrys = getThisYearsEntriesForCategory(category, dateHelper);
		for (Entry entry : entrys) {
			sum += entry.getValue();
		}
		return sum;
	}
	/**
	 * Sum of the category's current-month values, with each recurring occurrence counted once.
	 */
	public double getSumForCategory(String category, DateHelper dateHelper) {
		double sum = 0.0;
		ArrayList<Entry> entrys = getThisMonthsEntriesForCategory(category, dateHelper);
		for (Entry entry : entrys) {
			sum += entry.getValue();
		}
		return sum;
	}

	/**
	 * Like getSumForCategory but skips entries dated after the cutoff. When the month lies in the
	 * past, its end is earlier than today, so the whole month counts; for the current month only
	 * entries up to today count.
	 */
	public double getSumForCategoryUntilToday(String category, DateHelper dateHelper) {
		double sum = 0.0;
		ArrayList<Entry> entrys = getThisMonthsEntriesForCategory(category, dateHelper);
		// Entries are compared by getDateInCurrentMonth, which the recurring copies get set to
		// their occurrence date.
		long limit = Math.min(dateHelper.getToday(), dateHelper.getEndOfMonth());
		for (Entry entry : entrys) {
			if( entry.getDateInCurrentMonth().getTime() <= limit) {
				sum += entry.getValue();
			}
		}
		return sum;
	}

	/**
	 * Maps positions 0 to 16 of the entry column order into a new Entry; any read error is printed
	 * and null is returned instead of an entry.
	 */
	private Entry cursorToEntry(Cursor cursor) {
		try {
			Entry entry = new Entry();
			entry.setUuid(cursor.getString(0));
			entry.setFatherUuid(cursor.getString(1));
			entry.setCategoryUuid(cursor.getString(2));
			entry.setName(cursor.getString(3));
			Date date = new Date();
			date.setTime(cursor.getLong(4));
			entry.setDate(date);
			entry.setValue(cursor.getDouble(5));
			entry.setDeleted(cursor.getLong(6) != 0);
			Date changed = new Date();
			changed.setTime(cursor.getLong(7));
			entry.setChanged(changed);
			entry.setAccountUuid(cursor.getString(8));
			entry.setPersonUuid(cursor.getString(9));
			entry.setRecurring(cursor.getLong(10) != 0);
			Date ed = new Date();
			ed.setTime(cursor.getLong(11));
			entry.setEndDate(ed);
			entry.setInterval(cursor.getInt(12));
			entry.setIntervalType(cursor.getInt(13));
			entry.setNote(cursor.getString(14));
			entry.setIsTransfer(cursor.getInt(15));
			entry.setAccountUuid2(cursor.getString(16));

			return entry;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/***********************************************************************************************
	 *
	 * Suggested entries functions
	 *
	 **********************************************************************************************/
	public ArrayList<String> getSuggestedEntriesNames() {
		// Returns every stored suggestion name in alphabetical order; on error it returns what was
		// read so far.
		ArrayList<String> names = new ArrayList<String>();

		try {
			String columns[] = { "name" };
			Cursor cursor = database.query("entry_names",
					columns, null, null, null, null, "name");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				names.add(cursor.getString(0));
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return names;
	}

	/**
	 * Adds name to entry_names only if that exact name is not already there, so repeated calls
	 * keep one row per name.
	 */
	public void createSuggestedEntriesName(String name) {
		try {
			String[] columns = { "name" };
			// The name is quoted inline with single quotes doubled; a null name becomes the
			// literal text null.
			String clause = "name = '" + (name == null ? null : name.replace("'", "''")) + "'";
			Cursor cursor = database.query("entry_names",
					columns, clause, null, null, null, null);

			// Without moveToFirst the cursor sits before the first row, and isAfterLast is true
			// there only for an empty cursor, so this check means no match was found.
			if (cursor.isAfterLast()) {
				ContentValues values = new ContentValues();
				values.put("name", name);
				insert("entry_names", null, values);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges an imported category: inserts it when the uuid is new; otherwise it writes only if
	 * the incoming changed time is strictly later. Example: local 1000 and incoming 1500 updates,
	 * while equal times keep the local row.
	 */
	public Category upsertCategory(Category category) {
		String[] columns = allCategoryColumns;
		Cursor cursor = database.query("categories",
				columns,
				"uuid = ?",
				selectionArgs(category.getUuid()), null, null, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return createCategory(category);
		} else {
			Category current = cursorToCategory(cursor);
			cursor.close();
			// updateCategory with keepChanged true stores the incoming changed time, so a later
			// import of the same record compares equal and is skipped.
			if (current.getChanged().getTime() < category.getChanged().getTime()) {
				updateCategory(category, true);
			}
			return category;
		}
	}

	/**
	 * Import variant that overwrites an existing row regardless of timestamps.
	 */
	public Category upsertCategoryAlways(Category category) {
		String[] columns = allCategoryColumns;
		Cursor cursor = database.query("categories",
				columns,
				"uuid = ?",
				selectionArgs(category.getUuid()), null, null, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return createCategory(category);
		} else {
			cursor.close();
			updateCategory(category, true);
			return category;
		}
	}

	/**
	 * Keeps the earliest date seen since the last reset. The first call starts from now, so a
	 * future date leaves the value at about now. Example: calls with March 3 and then January 10
	 * leave January 10.
	 */
	public void setStartDateForAutoBalance(Date changed) {
		if( mStartDateForAutoBalance == null){
			mStartDateForAutoBalance = new Date();
		}
		// Keeps the stored Date object only if the new one is strictly earlier; equal times leave
		// it unchanged.
		if (mStartDateForAutoBalance.getTime() > changed.getTime()) {
			mStartDateForAutoBalance =  changed;
		}
	}

	/**
	 * Same newer-wins merge as upsertCategory; each entry that is actually written also lowers the
	 * auto-balance start date to its own date.
	 */
	public Entry upsertEntry(Entry entry) {
		String[] columns = allEntryColumns;

		Cursor cursor = database.query("entries", columns,
				"uuid= ?", selectionArgs(entry.getUuid()),
				null, null, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			// Recorded before the insert, so the date is kept even if createEntry then fails and
			// only logs.
			setStartDateForAutoBalance(entry.getDate());
			return createEntry(entry);
		} else {
			Entry current = cursorToEntry(cursor);
			cursor.close();
			if (current.getChanged().getTime() < entry.getChanged().getTime()) {
				setStartDateForAutoBalance(entry.getDate());
				updateEntry(entry, true);
			}
			return entry;
		}
	}

	/**
	 * Overwrites or inserts unconditionally, lowering the auto-balance start date for every entry
	 * it processes.
	 */
	public Entry upsertEntryAlways(Entry entry) {
		String[] columns = allEntryColumns;

		Cursor cursor = database.query("entries", columns,
				"uuid= ?", selectionArgs(entry.getUuid()),
				null, null, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			setStartDateForAutoBalance(entry.getDate());
			return createEntry(entry);
		} else {

			cursor.close();
			setStartDateForAutoBalance(entry.getDate());
			updateEntry(entry, true);
			return entry;
		}
	}

	/**
	 * Newer-wins merge for a person, with the same comparison as upsertCategory.
	 */
	public void upsertPerson(Person person) {
		String[] columns = allPersonColumns;
		Cursor cursor = database.query("persons", columns,
				"uuid = ?", selectionArgs(person.getUuid()),
				null, null, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			createPerson(person);
		} else {
			Person current = cursorToPerson(cursor);
			cursor.close();
			if (current.getChanged().getTime() < person.getChanged().getTime()) {
				updatePerson(person, true);
			}
		}
	}

	/**
	 * Overwrites an existing person regardless of timestamps.
	 */
	public void upsertPersonAlways(Person person) {
		String[] columns = allPersonColumns;
		Cursor cursor = database.query("persons", columns,
				"uuid = ?", selectionArgs(person.getUuid()),
				null, null, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			createPerson(person);
		} else {
			cursor.close();
			updatePerson(person, true);
		}
	}

	/**
	 * Newer-wins merge for an account, with the same comparison as upsertCategory.
	 */
	public void upsertAccount(Account account) {
		String[] columns = allAccountColumns;
		Cursor cursor = database.query("accounts", columns,
				"uuid = ?", selectionArgs(account.getUuid()),
				null, null, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			createAccount(account);
		} else {
			Account current = cursorToAccount(cursor);
			cursor.close();
			if (current.getChanged().getTime() < account.getChanged().getTime()) {
				updateAccount(account, true);
			}
		}
	}

	/**
	 * Overwrites an existing account regardless of timestamps.
	 */
	public void upsertAccountAlways(Account account) {
		String[] columns = allAccountColumns;
		Cursor cursor = database.query("accounts", columns,
				"uuid = ?", selectionArgs(account.getUuid()),
				null, null, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			createAccount(account);
		} else {
			cursor.close();
			updateAccount(account, true);
		}
	}

	/**
	 * Fetches one row by uuid, soft-deleted ones included; null when missing or on error.
	 */
	public Entry getEntry(String uuid) {
		try {
			String[] columns = allEntryColumns;

			Cursor cursor = database.query("entries", columns,
					"uuid = ?", selectionArgs(uuid), null,
					null, null);
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return null;
			} else {
				Entry current = cursorToEntry(cursor);
				cursor.close();
				return current;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}


	/**
	 * Returns the latest date among non-deleted rows sharing this entry's father_uuid.
	 */
	public long getLastDateOfRow(Entry entry) {
		try {
			String[] columns = new String[]{ "MAX(DATE_NUM)" };

			Cursor cursor = database.query("entries",
					columns,
					"father_uuid = ? AND "
					+ "deleted = 0", selectionArgs(entry.getFatherUuid()), null, null, null);
			// An aggregate query always yields one row, so the empty branch is not reached; with
			// no matching rows MAX is NULL, which Android's SQLite cursor reads as 0.
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return 0;
			} else {
				Long current = cursor.getLong(0);
				cursor.close();
				return current;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the earliest date in the same series strictly after this entry's date, or 0 when
	 * there is none, since NULL reads as 0.
	 */
	public long getNextDateOfRow(Entry entry) {
		try {
			String[] columns = new String[]{ "MIN(DATE_NUM)" };

			Cursor cursor = database.query("entries",
					columns,
					"father_uuid = ? AND "
					+ "date_num > " +
					entry.getDate().getTime() + " AND " +
					"deleted = 0", selectionArgs(entry.getFatherUuid()), null, null, null);
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return 0;
			} else {
				Long current = cursor.getLong(0);
				cursor.close();
				return current;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Hard-deletes all rows of all eight tables one after another without a transaction; if one
	 * delete throws, the tables already cleared stay empty.
	 */
	public void deleteEverything() {
		try {
			database.delete("entry_names", null, null);
			database.delete("entries", null, null);
			database.delete("categories", null, null);
			database.delete("persons", null, null);
			database.delete("accounts", null, null);
			database.delete("start_balance", null, null);
			database.delete("month_budget", null, null);
			database.delete("month_start", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears only the autocomplete name table, leaving entries untouched.
	 */
	public void deleteSuggestedEntries() {
		try {
			database.delete("entry_names", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts an accounts row with a random uuid when none is set; changed is the insert time, and
	 * the object is returned as given.
	 */
	public Account createAccount(Account account) {
		try {
			ContentValues values = new ContentValues();
			String uuid = account.getUuid();
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
			}

			values.put("uuid", uuid);
			values.put("name", account.getName());
			values.put("deleted", account.isDeleted());
			Date changed = new Date();
			values.put("changed", changed.getTime());

			insert("accounts", null, values);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return account;
	}

	/**
	 * Writes name, deleted and changed for the matching uuid; keepChanged works as in
	 * updateCategory.
	 */
	public void updateAccount(Account account, boolean keepChanged) {
		try {

			ContentValues values = new ContentValues();

			values.put("name", account.getName());
			values.put("deleted", account.isDeleted());

			if (keepChanged) {
				values.put("changed", account.getChanged()
						.getTime());
			} else {
				Date changed = new Date();
				values.put("changed", changed.getTime());
			}

			update("accounts", values,
					"uuid = ?",
					selectionArgs(account.getUuid()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves every entry of the account to account uuid "0" (the uuid initAccounts gives its first
	 * default account), then soft-deletes the account. Each step takes its own current time, so
	 * the two changed values can differ by a few milliseconds.
	 */
	public void deleteAccount(Account account) {
		try {
			ContentValues values = new ContentValues();
			values.put("account_uuid", "0");
			values.put("changed", new Date().getTime());
			update("entries", values,
					"account_uuid = ?", selectionArgs(account.getUuid()));
			// The account is marked deleted only after its entries were moved, so no entry is left
			// pointing at a deleted account when both steps succeed.
			values = new ContentValues();
			values.put("deleted", 1);
			values.put("changed", new Date().getTime());
			update("accounts", values,
					"uuid = ?",
					selectionArgs(account.getUuid()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Person createPerson(Person person) {
		try {
			ContentValues values = new ContentValues();
			String uuid = person.getUuid();
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
			}
			values.put("uuid", uuid);
			values.put("name", person.getName());
			values.put("deleted", person.isDeleted());
			Date changed = new Date();
			values.put("changed", changed.getTime());

			insert("persons", null, values);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return person;
	}

	public void updatePerson(Person person, boolean keepChanged) {
		try {

			ContentValues values = new ContentValues();
			values.put("name", person.getName());
			values.put("deleted", person.isDeleted());
			if (keepChanged) {
				values.put("changed", person.getChanged()
						.getTime());
			} else {
				Date changed = new Date();
				values.put("changed", changed.getTime());
			}

			update("persons", values,
					"uuid = ?",
					selectionArgs(person.getUuid()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the person's entries to person uuid "0" (the first default from initPersons), then
	 * soft-deletes the person, in the same order as deleteAccount.
	 */
	public void deletePerson(Person person) {
		try {
			ContentValues values = new ContentValues();
			values.put("person_uuid", "0");
			values.put("changed", new Date().getTime());
			update("entries", values,
					"person_uuid = ?", selectionArgs(person.getUuid()));
			values = new ContentValues();
			values.put("deleted", 1);
			values.put("changed", new Date().getTime());
			update("persons", values,
					"uuid = ?",
					selectionArgs(person.getUuid()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns non-deleted accounts sorted by name; updateFutureBalancesInternal relies on this
	 * order staying the same between its two loops.
	 */
	public ArrayList<Account> getAllAccounts() {
		ArrayList<Account> accounts = new ArrayList<Account>();

		try {

			Cursor cursor = database.query("accounts",
					allAccountColumns, "deleted = 0",
					null, null, null, "name");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Account account = cursorToAccount(cursor);
				accounts.add(account);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return accounts;
	}

	/**
	 * Keys the non-deleted accounts by uuid; if two rows shared a uuid, the later one in name
	 * order would replace the earlier.
	 */
	public HashMap<String, Account> getInternalAccountMap(){
		HashMap<String, Account> map = new HashMap<String, Account>();
		ArrayList<Account> accounts = getAllAccounts();
		for(Account account:accounts){
			map.put(account.getUuid(), account);
		}
		return map;
	}

	/**
	 * Keys the non-deleted persons by uuid in the same way.
	 */
	public HashMap<String, Person> getInternalPersonMap(){
		HashMap<String, Person> map = new HashMap<String, Person>();
		ArrayList<Person> persons = getAllPersons();
		for(Person person:persons){
			map.put(person.getUuid(), person);
		}
		return map;
	}


	/**
	 * Returns non-deleted persons sorted by name.
	 */
	public ArrayList<Person> getAllPersons() {
		ArrayList<Person> persons = new ArrayList<Person>();

		try {

			Cursor cursor = database.query("persons",
					allPersonColumns, "deleted = 0",
					null, null, null, "name");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Person person = cursorToPerson(cursor);
				persons.add(person);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return persons;
	}

	/**
	 * Maps columns 0 to 3 into an Account; deleted is true for any non-zero value.
	 */
	private Account cursorToAccount(Cursor cursor) {
		Account account = new Account();
		account.setUuid(cursor.getString(0));
		account.setName(cursor.getString(1));
		account.setDeleted(cursor.getLong(2) != 0);
		Date date = new Date();
		date.setTime(cursor.getLong(3));
		account.setChanged(date);

		return account;
	}

	/**
	 * Same column layout as cursorToAccount, filling a Person.
	 */
	private Person cursorToPerson(Cursor cursor) {
		Person user = new Person();
		user.setUuid(cursor.getString(0));
		user.setName(cursor.getString(1));
		user.setDeleted(cursor.getLong(2) != 0);
		Date date = new Date();
		date.setTime(cursor.getLong(3));
		user.setChanged(date);

		return user;
	}

	/**
	 * Runs only when no non-deleted category exists. It asks the user, and on OK creates eight
	 * default categories whose uuid is their localized name, so two installs in the same language
	 * produce the same uuids. context must be a MainActivity, since both answers cast it to
	 * restart.
	 */
	public void initCategories(final Context context) {
		Date now = new DateHelper(context).getFirstOfMonthWithoutOffset();

		ArrayList<Category> allCats = getAllCategorys(now);
		// Any existing category, expense or income, skips the whole setup including the dialog.
		if (allCats.size() > 0)
			return;

		// Both callbacks end by restarting the activity; the OK path also marks the account data
		// as modified before restarting.
		MsgBox.ask(context, context.getString(R.string.default_cats),
				context.getString(android.R.string.ok),
				context.getString(android.R.string.cancel),
				new Runnable() {
					@Override
					public void run() {
						try {
							// Each default is created separately; if one creation throws, the
							// defaults before it remain and the restart in this path is skipped.
							String uuid = context.getResources().getString(R.string.groceries);
							Category category = new Category(uuid, 1L, 300.0, -6543440L, 1L);
							category.setUuid(uuid);
							createCategory(category);
							uuid = context.getResources().getString(R.string.leisure_time);
							category = new Category(uuid, 1L, 300.0, -16121L, 2L);
							category.setUuid(uuid);
							createCategory(category);
							uuid = context.getResources().getString(R.string.clothing);
							category = new Category(uuid, 1L, 200.0, -14575885L, 3L);
							category.setUuid(uuid);
							createCategory(category);
							uuid = context.getResources().getString(R.string.car);
							category = new Category(uuid, 1L, 200.0, -11751600L, 4L);
							category.setUuid(uuid);
							createCategory(category);
							uuid = context.getResources().getString(R.string.habitation);
							category = new Category(uuid, 1L, 500.0, -1499549L, 5L);
							category.setUuid(uuid);
							createCategory(category);
							uuid = context.getResources().getString(R.string.other_spendings);
							category = new Category(uuid, 1L, 200.0, -26624L, 6L);
							category.setUuid(uuid);
							createCategory(category);
							uuid = context.getResources().getString(R.string.salary);
							category = new Category(uuid, 0L, 0.0, -12627531L, 7L);
							category.setUuid(uuid);
							createCategory(category);
							uuid = context.getResources().getString(R.string.other_earnings);
							category = new Category(uuid, 0L, 0.0, -16121L, 8L);
							category.setUuid(uuid);
							createCategory(category);

							// Flags the data as modified before the restart, so it is set by the
							// time the activity comes back.
							Util.getInstance().setAccountModified(true, context);
							((MainActivity) context).restart();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				},
				new Runnable() {
					// Declining creates no categories; it only enables showing fragments and
					// restarts.
					@Override
					public void run() {
						MainActivity ma = (MainActivity) context;
						MainActivity.setShowFragments(true);
						ma.restart();
					}
				});
	}

	/**
	 * When there is no non-deleted account, creates five defaults with uuids "0" to "4" in the
	 * order of nameIds, so "0" is the no-account entry that deleteAccount reassigns entries to.
	 */
	public void initAccounts(Context context) {
		try {
			ArrayList<Account> accounts = getAllAccounts();
			int[] nameIds = new int[] { R.string.no_account, R.string.cash,
					R.string.giro, R.string.credit_card, R.string.ec };
			if (accounts.isEmpty()) {
				for (int i = 0; i < nameIds.length; ++i) {
					// The uuid is the array index as text, which fixes the same ids on every
					// install.
					Account account = new Account(Integer.toString(i), context
							.getResources().getString(nameIds[i]));
					createAccount(account);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When there is no non-deleted person, creates person "0" (no person) and then one person per
	 * username, using the username as both uuid and name.
	 */
	public void initPersons(Context context) {
		try {
			ArrayList<Person> persons = getAllPersons();
			int[] nameIds = new int[] { R.string.no_person };

			if (persons.isEmpty()) {
				for (int i = 0; i < nameIds.length; ++i) {
					createPerson(new Person( Integer.toString(i), context
							.getResources().getString(nameIds[i])));
				}
				// These people are added only together with the default person, inside the same
				// empty check.
				ArrayList<String> usernames = Util.getUsernames(context);
				for( int i=0; i < usernames.size(); ++i){
					createPerson(new Person(usernames.get(i), usernames.get(i)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Permanently removes soft-deleted rows from entries, categories, accounts and persons; the
	 * month budget, month start and start balance tables are left untouched.
	 */
	public void removeDeleted() {
		try {
			database.delete("entries",
					"deleted = 1", null);

			database.delete("categories",
					"deleted = 1", null);
			database.delete("accounts",
					"deleted = 1", null);
			database.delete("persons",
					"deleted = 1", null);
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
	}

	/**
	 * Counts every row in the table, deleted ones included, which matches the unfiltered queries
	 * the write methods use after writing this count. Returns 0 on error.
	 */
	public int getCount(String table) {
		try {
			Cursor cursor = database.rawQuery("select count(*) from " + table,
					null);
			cursor.moveToFirst();
			int result = cursor.getInt(0);
			cursor.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * where is appended as raw SQL after "where"; returns 0 and logs on error.
	 */
	public int getCountWhere(String table, String where) {
		try {
			Cursor cursor = database.rawQuery("select count(*) from " + table
					+ " where " + where, null);
			cursor.moveToFirst();
			int result = cursor.getInt(0);
			cursor.close();
			return result;
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
		return 0;
	}

	/**
	 * Counts rows with deleted = 1; the table must have a deleted column, otherwise the error path
	 * returns 0.
	 */
	public int getDeletedCount(String table) {
		try {
			Cursor cursor = database.rawQuery("select count(*) from " + table
					+ " where deleted = 1", null);
			cursor.moveToFirst();
			int result = cursor.getInt(0);
			cursor.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reads the stream written by writeFile: an int version, then categories, entries, accounts
	 * and persons, each as an int count followed by that many records. Start balances follow from
	 * version 1, month budgets from 2 and month starts from 3. Each record is merged with
	 * newer-wins upserts, and records merged before a failure stay.
	 */
	public void readFile(InputStream is) throws IOException {
		try {
			ObjectInputStream ois = new ObjectInputStream(is);
			int version = ois.readInt();

			readCategoriesFromFile(ois);
			readEntriesFromFile(ois);
			readAccountsFromFile(ois);
			readPersonsFromFile(ois);

			// Sections must be read in the order they were written, because each reader consumes a
			// count and then exactly that many records.
			if( version>0) {
				readStartBalanceFromFile(ois);

				if( version>1)
					readMonthBudgetsFromFile(ois);
				if( version>2)
					readMonthStartsFromFile(ois);
			}

		} catch (StreamCorruptedException e1) {
			// A corrupted stream is rethrown as is; every other failure is wrapped in an
			// IOException below.
			e1.printStackTrace();
			throw e1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	/**
	 * Same layout as readFile, but every record overwrites the local row.
	 */
	public void readFileAlways(InputStream is) throws IOException {
		try {
			ObjectInputStream ois = new ObjectInputStream(is);
			int version = ois.readInt();
			readCategoriesFromFileAlways(ois);
			readEntriesFromFileAlways(ois);
			readAccountsFromFileAlways(ois);
			readPersonsFromFileAlways(ois);
			if( version>0) {
				// Start balances have no overwrite variant, so this section still uses the
				// newer-wins merge.
				readStartBalanceFromFile(ois);

				if( version>1)
					readMonthBudgetsFromFileAlways(ois);
				if( version>2)
					readMonthStartsFromFileAlways(ois);
			}
		} catch (StreamCorruptedException e1) {
			e1.printStackTrace();
			throw e1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	/**
	 * Reads a count, then that many entries, merging each; a failure is printed and rethrown so
	 * readFile aborts.
	 */
	private void readEntriesFromFile(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				Entry e = new Entry();
				e.readObject(ois);
				upsertEntry(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Reads a count, then that many categories, merging each with upsertCategory.
	 */
	private void readCategoriesFromFile(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				Category c = new Category();
				c.readObject(ois);
				upsertCategory(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Reads a count, then that many accounts, merging each with upsertAccount.
	 */
	private void readAccountsFromFile(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				Account c = new Account();
				c.readObject(ois);

				upsertAccount(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Reads a count, then that many persons, merging each with upsertPerson.
	 */
	private void readPersonsFromFile(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				Person c = new Person();
				c.readObject(ois);

				upsertPerson(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Reads a count, then that many entries, overwriting each with upsertEntryAlways.
	 */
	private void readEntriesFromFileAlways(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				Entry e = new Entry();
				e.readObject(ois);
				upsertEntryAlways(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void readCategoriesFromFileAlways(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				Category c = new Category();
				c.readObject(ois);
				upsertCategoryAlways(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void readAccountsFromFileAlways(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				Account c = new Account();
				c.readObject(ois);

				upsertAccountAlways(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Reads a count, then that many start balances, merging each with upsertStartBalance; both
	 * import paths use it.
	 */
	private void readStartBalanceFromFile(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				StartBalance sb = new StartBalance();
				sb.readObject(ois);
				upsertStartBalance(sb);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void readPersonsFromFileAlways(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				Person c = new Person();
				c.readObject(ois);

				upsertPersonAlways(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Reads a count, then that many month budgets, merging each with upsertMonthBudget.
	 */
	private void readMonthBudgetsFromFile(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				MonthBudget mb = new MonthBudget();
				mb.readObject(ois);
				upsertMonthBudget(mb);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Reads a count, then that many month starts, merging each with upsertMonthStart.
	 */
	private void readMonthStartsFromFile(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				MonthStart ms = new MonthStart();
				ms.readObject(ois);
				upsertMonthStart(ms);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void readMonthBudgetsFromFileAlways(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				MonthBudget mb = new MonthBudget();
				mb.readObject(ois);
				upsertMonthBudgetAlways(mb);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void readMonthStartsFromFileAlways(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			int size = ois.readInt();
			for (int i = 0; i < size; ++i) {
				MonthStart ms = new MonthStart();
				ms.readObject(ois);
				upsertMonthStartAlways(ms);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Serializes all seven tables to a file and returns the full path used; failures are printed
	 * and rethrown.
	 */
	public String writeFile(String filenamePath, Context context, DateHelper dateHelper, boolean
			inAppFiles) throws IOException {
		String fullFileName = filenamePath;

		// With inAppFiles the name is placed under the app's private files directory; otherwise
		// filenamePath is used as given.
		if (inAppFiles) {
			fullFileName = context.getFilesDir().getPath() + "/"
					+ filenamePath;
		}
		// try-with-resources closes the stream even when a write throws.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(
					fullFileName))) {
			// The version must match what readFile checks: 3 means start balance, month budget and
			// month start sections all follow.
			oos.writeInt(3); //version number
			writeCategoriesToFile( oos);
			writeEntriesToFile( oos, dateHelper);
			writeAccountsToFile( oos);
			writePersonsToFile( oos);

			writeStartBalanceToFile( oos);
			writeMonthBudgetsToFile( oos);
			writeMonthStartsToFile( oos);
			oos.flush();
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return fullFileName;
	}

	public void writeCategoriesToFile(ObjectOutputStream oos) {
		try {
			// The count must equal the rows written after it, because the reader loops exactly
			// that many times; both sides count all rows, deleted ones included.
			oos.writeInt(getCount("categories"));
			Cursor cursor = database.query("categories",
					allCategoryColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Category c = cursorToCategory(cursor);
				c.writeObject( oos);
				cursor.moveToNext();
			}

			cursor.close();

		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("TorteRia", e.getMessage());
		}
	}

	/**
	 * Writes the entry count, then each row in table order.
	 */
	public void writeEntriesToFile(ObjectOutputStream oos, DateHelper dateHelper) {
		try {
			oos.writeInt(getCount("entries"));
			Cursor cursor = database.query("entries",
					allEntryColumns, null, null, null, null, null);
			cursor.moveToFirst();
			int i = 0;
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);
				entry.writeObject(oos);
				cursor.moveToNext();

				// reset() makes the stream drop its references to already written objects
				if(++i % 100 == 0){
					// i counts written entries, so the reset runs after the 100th, 200th and so
					// on.
					oos.reset();
				}
			}
			// make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the account count, then each row.
	 */
	public void writeAccountsToFile(ObjectOutputStream oos) {
		try {
			oos.writeInt(getCount("accounts"));
			Cursor cursor = database.query("accounts",
					allAccountColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Account c = cursorToAccount(cursor);
				c.writeObject(oos);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writePersonsToFile(ObjectOutputStream oos) {
		try {
			oos.writeInt(getCount("persons"));
			Cursor cursor = database.query("persons",
					allPersonColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Person c = cursorToPerson(cursor);
				c.writeObject(oos);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeStartBalanceToFile(ObjectOutputStream oos ) {
		try {
			oos.writeInt(getCount("start_balance"));
			Cursor cursor = database.query("start_balance",
					allStartBalanceColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				StartBalance sb = cursorToStartBalance(cursor);
				sb.writeObject( oos);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void writeMonthBudgetsToFile(ObjectOutputStream oos ) {
		try {
			oos.writeInt(getCount("month_budget"));
			Cursor cursor = database.query("month_budget",
					allMonthBudgetColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				cursorToMonthBudget(cursor).writeObject( oos);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void writeMonthStartsToFile(ObjectOutputStream oos ) {
		try {
			oos.writeInt(getCount("month_start"));
			Cursor cursor = database.query("month_start",
					allMonthStartColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				MonthStart sb = cursorToMonthStart(cursor);
				sb.writeObject( oos);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one line per table as "Name: total - Del: deleted", each ending in CRLF.
	 */
	public String createDebugString() {
		String debugString = new String();
		debugString += "Categories: "+getCount("categories");
		debugString += " - Del: "+getDeletedCount("categories")+"\r\n";
		debugString += "Entries: "+getCount("entries");
		debugString += " - Del: "+getDeletedCount("entries")+"\r\n";
		debugString += "Accounts: "+getCount("accounts");
		debugString += " - Del: "+getDeletedCount("accounts")+"\r\n";
		debugString += "Persons: "+getCount("persons");
		debugString += " - Del: "+getDeletedCount("persons")+"\r\n";
		return debugString;
	}

	/**
	 * One-time schema upgrade. It adds recurring, end_date and interval, and collapses each old
	 * series (rows sharing father_uuid) to its father row, setting end_date to the latest
	 * occurrence and interval to the month gap between the two latest occurrences. Everything runs
	 * in one transaction, so any Throwable is printed and all changes are rolled back.
	 */
	public void doMigration(MainActivity activity) {
		try {
			// Each step relies on the previous ones, so none of them can be committed alone; the
			// commit happens only at the end.
			database.beginTransaction();

			activity.showProgress(activity.getString(R.string.database_update_step)+"1 - 7");
			// add recurring column
			database.execSQL("alter table entries add recurring int not null default 0");

			// add end_date column
			database.execSQL("alter table entries add end_date int not null default 0");

			// add interval column
			database.execSQL("alter table entries add interval int not null default 0");

			// set recurrent for existing rows (those with father_uuid)
			database.execSQL("update entries set recurring = 1 where length(father_uuid) <> 0");

			// Soft-deleted rows are removed first, so they cannot be picked as a series' latest
			// occurrences.
			database.execSQL("delete from entries where deleted = 1");

			// create temp e
			database.execSQL("create table temp_e as select uuid, father_uuid, date_num " +
					" from entries where recurring = 1 order by date_num desc");
			// keep marks the rows to retain; order_num becomes 1 for the latest occurrence and 2
			// for the next one.
			database.execSQL("alter table temp_e add keep int not null default 0");
			database.execSQL("alter table temp_e add order_num int not null default 0");
			// The father row of each series is always kept, because the template survives as that
			// row.
			database.execSQL("update temp_e set keep = 1 where uuid == father_uuid");

			// The indexes serve the correlated subqueries below, which look up temp_e and entries
			// by date, father and uuid.
			database.execSQL("create index idx_date1 on temp_e (date_num)");
			database.execSQL("create index idx_date2 on entries(date_num)");

			database.execSQL("create index idx_father1 on temp_e(father_uuid)");
			database.execSQL("create index idx_father2 on entries(father_uuid)");

			database.execSQL("create index idx_uuid1 on temp_e(uuid)");
			database.execSQL("create index idx_uuid2 on entries(uuid)");

			database.execSQL("create index idx_recurring on entries(recurring)");


			activity.showProgress(activity.getString(R.string.database_update_step)+"2 - 7");

			// Marks the row whose date equals the newest date in its series as order 1, which may
			// be the father row itself.
			database.execSQL(
					"update temp_e set keep = 1, order_num = 1 where uuid in (select uuid from entries" +
							" where date_num in (select max(date_num) from temp_e" +
							" where entries.father_uuid = temp_e.father_uuid))");

			activity.showProgress(activity.getString(R.string.database_update_step)+"3 - 7");
			// Only rows still at keep = 0 are candidates, so the father row can never become order
			// 2; this picks the newest remaining occurrence.
			database.execSQL(
					"update temp_e set keep = 1, order_num = 2 where uuid in (select uuid from entries" +
							" where date_num in (select max(date_num) from temp_e" +
							" where entries.father_uuid = temp_e.father_uuid and temp_e.keep = 0))");

			activity.showProgress(activity.getString(R.string.database_update_step)+"4 - 7");
			// Leaves at most the father, the latest and the second-latest row of each series.
			database.execSQL("delete from temp_e where keep = 0");

			// A series with no other kept row than this one is not a series, so it becomes a
			// single entry. Rows with a null father_uuid find no match and keep recurring 0.
			database.execSQL("update entries set recurring = 0 where not exists " +
					"(select temp_e.uuid from temp_e where temp_e.father_uuid = entries.father_uuid " +
					"and entries.uuid <> temp_e.uuid)");

			// Removes every old occurrence that is not among the kept rows.
			database.execSQL("delete from entries where recurring = 1 and uuid not in " +
					"(select uuid from temp_e)");

			activity.showProgress(activity.getString(R.string.database_update_step)+"5 - 7");
			try {
				// The latest occurrence's date becomes the series end date.
				database.execSQL(
						"update entries set end_date = " +
								"(select date_num from temp_e where temp_e.father_uuid = entries.father_uuid" +
								" and temp_e.order_num = 1) where recurring = 1");
			} catch( Throwable t){
				// fall back to a fixed end date
				database.execSQL("update entries set end_date = 1576126800000 where recurring = 1");
			}

			// interval is first set to the difference in milliseconds between the two latest
			// occurrences; IFNULL substitutes 1 when one of them is missing.
			activity.showProgress(activity.getString(R.string.database_update_step)+"6 - 7");
			// set interval
			database.execSQL(
					"update entries set interval = " +
					"IFNULL((select date_num from temp_e where temp_e.father_uuid = entries.father_uuid" +
					" and order_num = 1)" +
					" - (select date_num from temp_e where temp_e.father_uuid = entries.father_uuid" +
					" and order_num = 2), 1)" +
					" where recurring = 1"
			);

			// Dividing by 30 days of milliseconds converts the gap to months: a 31-day gap gives
			// round(1.03) = 1, and a 61-day gap gives round(2.03) = 2.
			activity.showProgress(activity.getString(R.string.database_update_step)+"7 - 7");
			// calculate months from the milliseconds
			database.execSQL("update entries set interval = round(interval/2592000000.0)");

			// cleanup
			database.execSQL(
					"drop table temp_e"
			);

			// Only the father row of each series remains, acting as the template from which
			// occurrences are expanded.
			database.execSQL("delete from entries where recurring = 1 and father_uuid <> uuid");

			// Reached only when every step succeeded; endTransaction in finally then commits, and
			// otherwise it rolls back.
			database.setTransactionSuccessful();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Runs on both paths, so the transaction is always ended.
			database.endTransaction();
		}
	}

	/**
	 * Detects the old schema by checking whether the entries cursor has an interval column.
	 */
	public boolean migrationNecessay() {
		Cursor cursor = database.rawQuery("select * from entries", null);
		cursor.moveToFirst();
		// Column names come from the statement itself, so the check also works on an empty table.
		boolean ret = cursor.getColumnIndex("interval") == -1;
		cursor.close();
		return ret;
	}

	/**
	 * Maps month, balance and changed into a StartBalance, turning both long values into Dates.
	 */
	private StartBalance cursorToStartBalance(Cursor cursor) {
		StartBalance sb = new StartBalance();
		Date m = new Date();
		m.setTime(cursor.getLong(0));
		sb.setMonth(m);
		sb.setBalance(cursor.getDouble(1));
		Date changed = new Date();
		changed.setTime(cursor.getLong(2));
		sb.setChanged(changed);

		return sb;
	}

	/**
	 * Inserts a start balance keyed by its month in milliseconds; changed is the insert time.
	 */
	public StartBalance createStartBalance(StartBalance sb) {
		try {
			ContentValues values = new ContentValues();

			values.put("month", sb.getMonth().getTime());
			values.put("balance", sb.getBalance());
			Date changed = new Date();
			values.put("changed", changed.getTime());

			insert("start_balance", null, values);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb;
	}

	/**
	 * Updates balance and changed for the row whose month equals this one exactly; the month is
	 * compared as a literal number.
	 */
	public void updateStartBalance(StartBalance sb, boolean keepChanged) {
		try {
			ContentValues values = new ContentValues();

			values.put("balance", sb.getBalance());

			if (keepChanged) {
				values.put("changed", sb.getChanged().getTime());
			} else {
				Date changed = new Date();
				values.put("changed", changed.getTime());
			}

			// A row matches only if the stored month is the identical millisecond value, so months
			// must be normalized the same way on both sides.
			update("start_balance", values,
					"month = "+ sb.getMonth().getTime(),
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exact-month lookup; null when there is no row or on error.
	 */
	public StartBalance getStartBalance(long time) {
		StartBalance current = null;
		try {
			Cursor cursor = database.query("start_balance",
					allStartBalanceColumns,
					"month = "+ time,
					null, null, null, null);

			cursor.moveToFirst();
			if( !cursor.isAfterLast()) {
				current = cursorToStartBalance(cursor);
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return current;
	}

	/**
	 * Returns all start balances in table order; on error, the ones read so far.
	 */
	public ArrayList<StartBalance> getAllStartBalances(){
		ArrayList<StartBalance> ret = new ArrayList<StartBalance>();
		try {
			Cursor cursor = database.query("start_balance",
					allStartBalanceColumns,
					null, null, null, null, null);

			cursor.moveToFirst();
			while( !cursor.isAfterLast()) {
				ret.add(cursorToStartBalance(cursor));
				cursor.moveToNext();
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Newer-wins merge keyed by month: inserts when missing, and otherwise writes only if the
	 * incoming changed time is strictly later.
	 */
	public void upsertStartBalance(StartBalance lastStartBalance) {
		String[] columns = allStartBalanceColumns;
		Cursor cursor = database.query("start_balance", columns,
				"month = " +
						lastStartBalance.getMonth().getTime(),
				null, null, null, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			createStartBalance(lastStartBalance);
		} else {
			StartBalance current = cursorToStartBalance(cursor);
			cursor.close();
			// updateStartBalance with keepChanged true keeps the incoming time, so a repeated
			// import compares equal and is skipped.
			if (current.getChanged().getTime() < lastStartBalance.getChanged().getTime()) {
				updateStartBalance(lastStartBalance, true);
			}
		}
	}

	/**
	 * Maps uuid_cat, month, budget and changed into a MonthBudget.
	 */
	private MonthBudget cursorToMonthBudget(Cursor cursor) {
		MonthBudget mb = new MonthBudget();
		mb.setUuidCat(cursor.getString(0));
		Date m = new Date();
		m.setTime(cursor.getLong(1));
		mb.setMonth(m);
		mb.setBudget(cursor.getDouble(2));
		Date changed = new Date();
		changed.setTime(cursor.getLong(3));
		mb.setChanged(changed);

		return mb;
	}

	/**
	 * Inserts one category's budget for one month; changed is the insert time.
	 */
	public MonthBudget createMonthBudget(MonthBudget mb) {
		try {
			ContentValues values = new ContentValues();

			values.put("uuid_cat", mb.getUuidCat());
			values.put("month", mb.getMonth().getTime());
			values.put("budget", mb.getBudget());
			Date changed = new Date();
			values.put("changed", changed.getTime());

			insert("month_budget", null, values);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mb;
	}

	/**
	 * Updates the budget for the exact pair of month and category; keepChanged works as elsewhere.
	 */
	public void updateMonthBudget(MonthBudget mb, boolean keepChanged) {
		try {
			ContentValues values = new ContentValues();

			values.put("budget", mb.getBudget());

			if (keepChanged) {
				values.put("changed", mb.getChanged().getTime());
			} else {
				Date changed = new Date();
				values.put("changed", changed.getTime());
			}

			// The month is a literal number in the clause, while the category uuid is bound.
			update("month_budget", values,
					"month = "+ mb.getMonth().getTime()+
					" and uuid_cat = ?",
					selectionArgs(mb.getUuidCat()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the budget row with the greatest month not after date for this category, or null.
	 * Example: rows for January and April and a date in March give January's row.
	 */
	public MonthBudget findLastMonthBudget(String catUuid, Date date) {
		Long time = date.getTime();
		MonthBudget current = null;
		try {
			Cursor cursor = database.query("month_budget",
					allMonthBudgetColumns,
					"month <= "+ time+" and "+
					"uuid_cat = ?",
					selectionArgs(catUuid), null, null, "month desc");

			cursor.moveToFirst();
			// Descending order puts the closest earlier month first, so only the first row is
			// read.
			if( !cursor.isAfterLast()) {
				current = cursorToMonthBudget(cursor);
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return current;
	}

	/**
	 * Exact match on category and month; upsertMonthBudget uses it to decide between insert and
	 * update.
	 */
	public MonthBudget getMonthBudget(String catUuid, Date date) {
		Long time = date.getTime();
		MonthBudget current = null;
		try {
			Cursor cursor = database.query("month_budget",
					allMonthBudgetColumns,
					"month = "+ time+" and "+
							"uuid_cat = ?",
					selectionArgs(catUuid), null, null, null);

			cursor.moveToFirst();
			if( !cursor.isAfterLast()) {
				current = cursorToMonthBudget(cursor);
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return current;
	}

	/**
	 * Newer-wins merge for month budgets, keyed by category and month.
	 */
	public void upsertMonthBudget(MonthBudget monthBudget) {
		MonthBudget current = getMonthBudget( monthBudget.getUuidCat(), monthBudget.getMonth());
		if (current == null) {
			createMonthBudget(monthBudget);
		} else {
			// Equal timestamps keep the local row.
			if (current.getChanged().getTime() < monthBudget.getChanged().getTime()) {
				updateMonthBudget(monthBudget, true);
			}
		}
	}

	/**
	 * Overwrites an existing month budget regardless of timestamps.
	 */
	public void upsertMonthBudgetAlways(MonthBudget monthBudget) {
		MonthBudget current = getMonthBudget( monthBudget.getUuidCat(), monthBudget.getMonth());
		if (current == null) {
			createMonthBudget(monthBudget);
		} else {
			updateMonthBudget(monthBudget, true);
		}
	}
	/**
	 * Maps account uuid, month, balance, changed and the manual flag; manual is true for any
	 * non-zero value.
	 */
	private MonthStart cursorToMonthStart(Cursor cursor) {
		MonthStart ms = new MonthStart();
		ms.setUuidAccount(cursor.getString(0));
		Date m = new Date();
		m.setTime(cursor.getLong(1));
		ms.setMonth(m);
		ms.setBalance(cursor.getDouble(2));
		Date changed = new Date();
		changed.setTime(cursor.getLong(3));
		ms.setChanged(changed);
		ms.setManuallyChanged(cursor.getLong(4) != 0);

		return ms;
	}

	/**
	 * Inserts one account's start balance for one month; changed is always the insert time,
	 * whatever the object holds.
	 */
	public MonthStart createMonthStart(MonthStart ms) {
		try {
			ContentValues values = new ContentValues();

			values.put("uuid_account", ms.getUuidAccount());
			values.put("month", ms.getMonth().getTime());
			values.put("balance", ms.getBalance());
			Date changed = new Date();
			values.put("changed", changed.getTime());
			// The flag is stored as 1 or 0 so cursorToMonthStart's non-zero test reads it back.
			values.put("manually_changed", ms.isManuallyChanged() ? 1 : 0 );

			insert("month_start", null, values);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ms;
	}

	/**
	 * Updates balance, changed and the manual flag for the exact pair of month and account.
	 */
	public void updateMonthStart(MonthStart ms, boolean keepChanged) {
		try {
			ContentValues values = new ContentValues();

			values.put("balance", ms.getBalance());

			if (keepChanged) {
				values.put("changed", ms.getChanged().getTime());
			} else {
				Date changed = new Date();
				values.put("changed", changed.getTime());
			}
			values.put("manually_changed", ms.isManuallyChanged() ? 1 : 0 );

			update("month_start", values,
					"month = "+ ms.getMonth().getTime()+
							" and uuid_account = ?",
					selectionArgs(ms.getUuidAccount()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the newest month start at or before date for the account, or null, with the same
	 * descending-order lookup as findLastMonthBudget.
	 */
	public MonthStart findLastMonthStart(String accountUuid, Date date) {
		Long time = date.getTime();
		MonthStart current = null;
		try {
			Cursor cursor = database.query("month_start",
					allMonthStartColumns,
					"month <= "+ time+" and "+
							"uuid_account = ?",
					selectionArgs(accountUuid), null, null, "month desc");

			cursor.moveToFirst();
			if( !cursor.isAfterLast()) {
				current = cursorToMonthStart(cursor);
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return current;
	}

	/**
	 * Exact match on account and month; null when there is none or on error.
	 */
	public MonthStart getMonthStart(String accountUuid, Date date) {
		Long time = date.getTime();
		MonthStart current = null;
		try {
			Cursor cursor = database.query("month_start",
					allMonthStartColumns,
					"month = "+ time+" and "+
							"uuid_account = ?",
					selectionArgs(accountUuid), null, null, null);

			cursor.moveToFirst();
			if( !cursor.isAfterLast()) {
				current = cursorToMonthStart(cursor);
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return current;
	}

	/**
	 * Newer-wins merge for month starts, keyed by account and month.
	 */
	public void upsertMonthStart(MonthStart monthStart) {
		MonthStart current = getMonthStart( monthStart.getUuidAccount(), monthStart.getMonth());
		if (current == null) {
			createMonthStart(monthStart);
		} else {
			if (current.getChanged().getTime() < monthStart.getChanged().getTime()) {
				updateMonthStart(monthStart, true);
			}
		}
	}

	/**
	 * Overwrites an existing month start regardless of timestamps.
	 */
	public void upsertMonthStartAlways(MonthStart monthStart) {
		MonthStart current = getMonthStart( monthStart.getUuidAccount(), monthStart.getMonth());
		if (current == null) {
			createMonthStart(monthStart);
		} else {
			updateMonthStart(monthStart, true);
		}
	}

	/**
	 * Recomputes future month start balances with its own MyDataSource, opened, used and closed
	 * inside the runnable. When inThread is false, run() executes on the caller's thread and
	 * blocks, including the 500 ms sleep.
	 */
	public static void updateFutureBalances(final Context context, DateHelper dateHelper, boolean inThread) {
		final DateHelper dh = new DateHelper(context);
		// A separate DateHelper is used because the internal pass advances it by 60 months; the
		// caller's helper keeps its month.
		dh.setFirstOfCurrentMonth( dateHelper.getFirstOfMonthWithoutOffset());
		// The preference defaults to true, so nothing happens only when it was explicitly turned
		// off.
		if(!PrefHelper.readPrefBool("transfer_balance", context, true))
			return;
		Thread thread = new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							// Waits half a second before opening the database; the wait also
							// applies on the synchronous path.
							Thread.sleep(500);
							MyDataSource dataSource = new MyDataSource(context);
							dataSource.open();
							dataSource.updateFutureBalancesInternal(dh);
							dataSource.resetDateForAutoBalance();
							dataSource.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		// start() runs the work on a new thread, while run() executes it right here and returns
		// only when it is done.
		if(inThread)
			thread.start();
		else
			thread.run();
	}

	/**
	 * Sets the balance of every existing, not manually changed month start to 0 for 60 consecutive
	 * months from dateHelper's month, advancing dateHelper as it goes.
	 */
	public void resetFutureBalancesInternal(DateHelper dateHelper) {
		for( int months=0; months < 60; ++ months) {
			try {
				ArrayList<Account> accounts = getAllAccounts();
				for (Account account : accounts) {
					String accountUuid = account.getUuid();
					Date month = dateHelper.getFirstOfMonthWithoutOffset();
					MonthStart monthStart = getMonthStart(accountUuid, month);
					// Missing rows are not created, and manual rows keep their value.
					if( monthStart != null && !monthStart.isManuallyChanged()){
						monthStart.setBalance(0.0);
						updateMonthStart(monthStart, false);
					}
				}
				dateHelper.addMonth(1);
			} catch( Exception e){
				// Any exception ends the whole loop, leaving later months untouched.
				break;
			}
		}

	}

	/**
	 * For each of 60 months: reads every account's start balance (0 if none), applies that month's
	 * entries, advances one month and stores the results as the next month's starts. Each later
	 * pass reads the starts just written, so a change ripples forward through all 60 months.
	 */
	public void updateFutureBalancesInternal(DateHelper dateHelper) {
		for( int months=0; months < 60; ++ months) {
			try {
				ArrayList<Account> accounts = getAllAccounts();
				double[] amounts = new double[accounts.size()];
				double[] endAmounts = new double[accounts.size()];
				int i = 0;
				for (Account account : accounts) {
					String accountUuid = account.getUuid();
					Date month = dateHelper.getFirstOfMonthWithoutOffset();
					// No row means the account starts the month at 0.
					MonthStart monthStart = getMonthStart(accountUuid, month);
					double ms = 0;
					if (monthStart != null) {
						ms = monthStart.getBalance();
					}
					amounts[i] = ms;
					endAmounts[i] = ms;
					++i;
				}

				// Includes one copy per recurring occurrence in the month, so each occurrence
				// moves the balance.
				ArrayList<Entry> entries = getThisMonthsEntries(dateHelper);
				ArrayList<Category> allCats = getAllCategorys(dateHelper.getFirstOfMonthWithoutOffset());

				for (Entry entry : entries) {
					// A transfer subtracts from account_uuid and adds to account_uuid2. When both
					// are the same account, the two cancel out.
					if (entry.getIsTransfer() == 1) {
						for( i=0; i < accounts.size(); ++i) {
							if (accounts.get(i).getUuid().equals(entry.getAccountUuid())) {
								endAmounts[i] -= entry.getValue();
							}
							if (accounts.get(i).getUuid().equals(entry.getAccountUuid2())) {
								endAmounts[i] += entry.getValue();
							}
						}
					} else {
						// Non-transfer entries count only if their category is among the
						// non-deleted categories; an entry with a missing or deleted category
						// changes no balance. Example: start 100, an expense of 30 and an income
						// of 50 give 120.
						for (Category category : allCats) {
							if (entry.getCategoryUuid() != null && entry.getCategoryUuid().equals(category.getUuid())) {
								for (i = 0; i < accounts.size(); ++i) {
									if (accounts.get(i).getUuid().equals(entry.getAccountUuid())) {
										if (category.getIsExpense() == 1) {
											endAmounts[i] -= entry.getValue();
										} else {
											endAmounts[i] += entry.getValue();
										}
									}
								}
							}
						}
					}
				}

				// After this call, getFirstOfMonthWithoutOffset returns the next month, where the
				// results are stored.
				dateHelper.addMonth(1);
				i = 0;
				for (Account account : accounts) {
					String accountUuid = account.getUuid();
					Date month = dateHelper.getFirstOfMonthWithoutOffset();
					MonthStart monthStart = getMonthStart(accountUuid, month);
					if (monthStart != null) {
						// A manually set start is kept, and the next pass builds on it instead of
						// on the computed value.
						if( !monthStart.isManuallyChanged()){
							monthStart.setBalance(endAmounts[i]);
							updateMonthStart(monthStart, false);
						}
					} else {
						monthStart = new MonthStart();
						monthStart.setUuidAccount(accountUuid);
						monthStart.setBalance(endAmounts[i]);
						monthStart.setMonth(dateHelper.getFirstOfMonthWithoutOffset());
						monthStart.setChanged( new Date() );
						createMonthStart(monthStart);
					}
					++i;
				}
			} catch( Exception e){
				break;
			}
		}
	}
}
