/*
 * Defines the SQLite schema for the budget data (categories, entries, entry-name suggestions,
 * accounts, persons, start balances, monthly budgets and monthly start balances) and creates or
 * migrates it through Android's SQLiteOpenHelper. Other classes can build queries from the public
 * table, column and index name constants, so those names live in one place. onCreate runs the base
 * statements and then the later version steps in ascending order. onUpgrade runs only the blocks
 * whose version is above the stored one. onOpen turns on foreign key enforcement each time a
 * writable database is opened.
 */
package de.torteria.adfree;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private final Context mContext;
    ProgressDialog mProgressDialog;

    /**
     * Passes the fixed file name and schema version to SQLiteOpenHelper; raising DATABASE_VERSION
     * is what makes the helper call onUpgrade on a database already on the device.
     */
    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Columns of start_balance; month is the integer primary key, so the table holds at most one
     * balance row per month value.
     */
    public static final String COLUMN_START_BALANCE_MONTH = "month";
    public static final String COLUMN_START_BALANCE_BALANCE = "balance";
    public static final String COLUMN_START_BALANCE_CHANGED = "changed";

    public static final String TABLE_INFO = "info";
    public static final String COLUMN_INFO_ID = "_id";
    public static final String COLUMN_INFO_SYNC_ACCOUNT = "account";
    public static final String COLUMN_INFO_SYNC_TIMESTAMP = "sync_timestamp";
    public static final String COLUMN_INFO_SYNC_PWD = "pwd";

    /**
     * Accounts and persons share one shape: a text uuid primary key, a name, a deleted flag and a
     * changed value, all not null except the key.
     */
    public static final String TABLE_ACCOUNTS = "accounts";
    public static final String COLUMN_ACCOUNTS_NAME = "name";
    public static final String COLUMN_ACCOUNTS_DELETED = "deleted";
    public static final String COLUMN_ACCOUNTS_CHANGED = "changed";
    public static final String COLUMN_ACCOUNTS_UUID = "uuid";

    public static final String TABLE_PERSONS = "persons";
    public static final String COLUMN_PERSONS_NAME = "name";
    public static final String COLUMN_PERSONS_DELETED = "deleted";
    public static final String COLUMN_PERSONS_CHANGED = "changed";
    public static final String COLUMN_PERSONS_UUID = "uuid";


    public static final String TABLE_START_BALANCE = "start_balance";

    /**
     * month_budget declares no primary key or unique constraint, so several rows can exist for the
     * same category uuid and month.
     */
    public static final String TABLE_MONTH_BUDGET = "month_budget";
    public static final String COLUMN_MONTH_BUDGET_UUID_CAT = "uuid_cat";
    public static final String COLUMN_MONTH_BUDGET_CHANGED = "changed";
    public static final String COLUMN_MONTH_BUDGET_BUDGET = "budget";
    public static final String COLUMN_MONTH_BUDGET_MONTH = "month";

    /**
     * month_start is keyed the same loose way, by account uuid and month, with manually_changed
     * stored as a not-null int.
     */
    public static final String TABLE_MONTH_START = "month_start";
    public static final String COLUMN_MONTH_START_CHANGED = "changed";
    public static final String COLUMN_MONTH_START_BALANCE = "balance";
    public static final String COLUMN_MONTH_START_UUID_ACCOUNT = "uuid_account";
    public static final String COLUMN_MONTH_START_MONTH = "month";
    public static final String COLUMN_MONTH_START_MANUALLY_CHANGED = "manually_changed";


    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_ENTRIES = "entries";
    public static final String TABLE_ENTRY_NAMES = "entry_names";

    public static final String COLUMN_CATEGORY_CATEGORY = "category";
    public static final String COLUMN_CATEGORY_IS_EXPENSE = "is_expense";
    public static final String COLUMN_CATEGORY_COLOR = "color";
    public static final String COLUMN_CATEGORY_SORT_ORDER = "sort_order";
    public static final String COLUMN_CATEGORY_BUDGET = "budget";
    public static final String COLUMN_CATEGORY_DELETED = "deleted";
    public static final String COLUMN_CATEGORY_CHANGED = "changed";
    public static final String COLUMN_CATEGORY_UUID = "uuid";

    /**
     * Entry columns; account_uuid2 and is_transfer are added together in the version 31 step.
     */
    public static final String COLUMN_ENTRY_FATHER_UUID = "father_uuid";
    public static final String COLUMN_ENTRY_NAME = "name";
    public static final String COLUMN_ENTRY_DATE_NUM = "date_num";
    public static final String COLUMN_ENTRY_VALUE = "value";
    public static final String COLUMN_ENTRY_DELETED = "deleted";
    public static final String COLUMN_ENTRY_CHANGED = "changed";
    public static final String COLUMN_ENTRY_UUID = "uuid";
    public static final String COLUMN_ENTRY_CATEGORY_UUID = "category_uuid";
    public static final String COLUMN_ENTRY_PERSON_UUID = "person_uuid";
    public static final String COLUMN_ENTRY_ACCOUNT_UUID = "account_uuid";
    public static final String COLUMN_ENTRY_ACCOUNT_UUID2 = "account_uuid2";
    public static final String COLUMN_ENTRY_RECURRING = "recurring";
    public static final String COLUMN_ENTRY_INTERVAL = "interval";
    public static final String COLUMN_ENTRY_INTERVAL_TYPE = "interval_type";
    public static final String COLUMN_ENTRY_END_DATE = "end_date";
    public static final String COLUMN_ENTRY_NOTE = "note";
    public static final String COLUMN_ENTRY_IS_TRANSFER = "is_transfer";




    /**
     * entry_names uses an integer autoincrement _id, so SQLite does not reuse ids of deleted rows.
     */
    public static final String COLUMN_ENTRY_NAME_ID = "_id";
    public static final String COLUMN_ENTRY_NAME_NAME = "name";

    public static final String INDEX_ENTRIES_1 = "idx_entries_1";
    public static final String INDEX_ENTRIES_2 = "idx_entries_2";
    public static final String INDEX_CATEGORIES_1 = "idx_categories_1";
    public static final String INDEX_CATEGORIES_2 = "idx_categories_2";
    public static final String INDEX_ENTRIES_3 = "idx_entries_3";

    private static final String DATABASE_NAME = "budgetbook.db";
    /**
     * Current schema version; each "if (oldVersion < N)" block in onUpgrade migrates up to N, so a
     * new step needs a block with N equal to the new value here plus the same statement in
     * onCreate.
     */
    private static final int DATABASE_VERSION = 31;

    // Database creation sql statement
    private static final String DATABASE_CREATE1 =
            "create table " + TABLE_CATEGORIES + "("
                    + COLUMN_CATEGORY_UUID + " text primary key,"
                    + COLUMN_CATEGORY_CATEGORY + " text not null,"
                    + COLUMN_CATEGORY_IS_EXPENSE + " int not null,"
                    + COLUMN_CATEGORY_BUDGET + " real not null, "
                    + COLUMN_CATEGORY_DELETED + " int not null, "
                    + COLUMN_CATEGORY_CHANGED + " int not null );";

    /**
     * category_uuid may be null and references categories(uuid); SQLite checks that reference only
     * while foreign_keys is on, which onOpen sets.
     */
    private static final String DATABASE_CREATE2 =
            "create table " + TABLE_ENTRIES + "("
                    + COLUMN_ENTRY_UUID + " text primary key,"
                    + COLUMN_ENTRY_CATEGORY_UUID + " text references " + TABLE_CATEGORIES + "(" + COLUMN_CATEGORY_UUID + "), "
                    + COLUMN_ENTRY_FATHER_UUID + " text not null, "
                    + COLUMN_ENTRY_NAME + " text not null, "
                    + COLUMN_ENTRY_DATE_NUM + " integer not null, "
                    + COLUMN_ENTRY_VALUE + " real not null, "
                    + COLUMN_ENTRY_DELETED + " int not null, "
                    + COLUMN_ENTRY_CHANGED + " int not null );";

    private static final String DATABASE_CREATE3 =
            "create table " + TABLE_ENTRY_NAMES + "("
                    + COLUMN_ENTRY_NAME_ID + " integer primary key autoincrement, "
                    + COLUMN_ENTRY_NAME_NAME + " text not null );";

    /**
     * Index statements: idx_entries_1 is composite on category_uuid, date_num and deleted, the
     * others are single-column on entry uuid, category deleted, category uuid and entry
     * father_uuid.
     */
    private static final String DATABASE_CREATE5 =
            "create index " + INDEX_ENTRIES_1 + " on " + TABLE_ENTRIES + "(" + COLUMN_ENTRY_CATEGORY_UUID + ", " + COLUMN_ENTRY_DATE_NUM  + ", " + COLUMN_ENTRY_DELETED  + ");"
                    + " create index " + INDEX_ENTRIES_2 + " on " + TABLE_ENTRIES + "(" + COLUMN_ENTRY_UUID  + ");"
                    + " create index " + INDEX_CATEGORIES_1 + " on " + TABLE_CATEGORIES + "(" + COLUMN_CATEGORY_DELETED  + ");"
                    + " create index " + INDEX_CATEGORIES_2 + " on " + TABLE_CATEGORIES + "(" + COLUMN_CATEGORY_UUID  + ");"
                    + " create index " + INDEX_ENTRIES_3 + " on " + TABLE_ENTRIES + "(" + COLUMN_ENTRY_FATHER_UUID  + "); ";

    private static final String DATABASE_CREATE_MONTH_BUDGET =
            "create table " + TABLE_MONTH_BUDGET
                    + " (" + COLUMN_MONTH_BUDGET_UUID_CAT + " text, " + COLUMN_MONTH_BUDGET_MONTH + " int not null, " + COLUMN_MONTH_BUDGET_BUDGET + " real not null, " + COLUMN_MONTH_BUDGET_CHANGED + " int not null); ";

    private static final String DATABASE_CREATE_MONTH_START =
            "create table " + TABLE_MONTH_START
                    + " (" + COLUMN_MONTH_START_UUID_ACCOUNT + " text, " + COLUMN_MONTH_START_MONTH + " int not null, " + COLUMN_MONTH_START_BALANCE + " real not null, " + COLUMN_MONTH_START_CHANGED + " int not null, " + COLUMN_MONTH_START_MANUALLY_CHANGED + " int not null); ";

    /**
     * An integer primary key in SQLite aliases the rowid, so month doubles as the row's internal
     * id.
     */
    private static final String DATABASE_CREATE_START_BALANCE =
            "create table " + TABLE_START_BALANCE
                    + " (" + COLUMN_START_BALANCE_MONTH + " integer primary key, " + COLUMN_START_BALANCE_BALANCE + " real not null, " + COLUMN_START_BALANCE_CHANGED + " int not null);";


    @Override
    public void onCreate(SQLiteDatabase database) {
        // All steps share one try block: the first failing statement skips the rest and is only
        // logged, and onCreate still returns normally, so the helper records the database as being
        // at DATABASE_VERSION.
        try {
            // Categories are created before entries, and both before the index statement and the
            // later alter steps that name these tables.
            database.execSQL(DATABASE_CREATE1);
            database.execSQL(DATABASE_CREATE2);
            database.execSQL(DATABASE_CREATE3);
            database.execSQL(DATABASE_CREATE5);

            // version 21
            database.execSQL("alter table " + TABLE_CATEGORIES + " add " + COLUMN_CATEGORY_COLOR + " not null default 0;");

            // version 22

            database.execSQL("create table " + TABLE_ACCOUNTS + " ("
                    + COLUMN_ACCOUNTS_UUID + " text primary key, "
                    + COLUMN_ACCOUNTS_NAME + " text not null, "
                    + COLUMN_ACCOUNTS_DELETED + " int not null, "
                    + COLUMN_ACCOUNTS_CHANGED + " int not null)");

            database.execSQL("create table " + TABLE_PERSONS + " ("
                    + COLUMN_PERSONS_UUID + " text primary key, "
                    + COLUMN_PERSONS_NAME + " text not null, "
                    + COLUMN_PERSONS_DELETED + " int not null, "
                    + COLUMN_PERSONS_CHANGED + " int not null)");
            // SQLite requires a default when adding a not-null column with ALTER TABLE, even on an
            // empty table, hence the empty-string and zero defaults on every added column.
            database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_PERSON_UUID + " text not null default \"\"");
            database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_ACCOUNT_UUID + " text not null default \"\"");


            database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_RECURRING + " int not null default 0");
            database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_END_DATE + " int not null default 0");
            database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_INTERVAL + " int not null default 0");


            // version 24
            database.execSQL(DATABASE_CREATE_START_BALANCE);

            // version 25
            database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_INTERVAL_TYPE + " int not null default 0");
            database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_NOTE + " text not null default \"\"");


            // version 26
            database.execSQL("alter table " + TABLE_CATEGORIES + " add " + COLUMN_CATEGORY_SORT_ORDER + " int not null default 0;");

            // version 28
            database.execSQL(DATABASE_CREATE_MONTH_BUDGET);

            // version 30
            database.execSQL(DATABASE_CREATE_MONTH_START);

            // version 31
            database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_IS_TRANSFER + " int not null default 0");
            database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_ACCOUNT_UUID2 + " text not null default \"\"");

        }
        catch (Exception e) {
            // Logs only the exception message under a fixed tag; the exception is not rethrown.
            Log.e("torteria", e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Blocks are checked in ascending order and each tests oldVersion < N, so an older
        // database runs every later block; for example, from version 25 it runs the 26, 28, 30 and
        // 31 blocks.
        try {
            Log.w(MySQLiteHelper.class.getName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion);

            // version 21

            if (oldVersion < 21)
                database.execSQL("alter table " + TABLE_CATEGORIES + " add " + COLUMN_CATEGORY_COLOR + " not null default 0;");

            // version 22

            if (oldVersion < 22) {
                database.execSQL("create table " + TABLE_ACCOUNTS + " ("
                        + COLUMN_ACCOUNTS_UUID + " text primary key, "
                        + COLUMN_ACCOUNTS_NAME + " text not null, "
                        + COLUMN_ACCOUNTS_DELETED + " int not null, "
                        + COLUMN_ACCOUNTS_CHANGED + " int not null)");

                database.execSQL("create table " + TABLE_PERSONS + " ("
                        + COLUMN_PERSONS_UUID + " text primary key, "
                        + COLUMN_PERSONS_NAME + " text not null, "
                        + COLUMN_PERSONS_DELETED + " int not null, "
                        + COLUMN_PERSONS_CHANGED + " int not null)");
                database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_PERSON_UUID + " text not null default \"\"");
                database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_ACCOUNT_UUID + " text not null default \"\"");
            }

            if (oldVersion < 24) {
                // Same statement as DATABASE_CREATE_START_BALANCE, written out inline here.
                database.execSQL("create table " + TABLE_START_BALANCE + " ("
                        + COLUMN_START_BALANCE_MONTH + " integer primary key, "
                        + COLUMN_START_BALANCE_BALANCE + " real not null, "
                        + COLUMN_START_BALANCE_CHANGED + " int not null);");

            }

            if (oldVersion < 25) {
                database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_INTERVAL_TYPE + " int not null default 0");
                database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_NOTE + " text not null default \"\"");
            }


            // version 26

            if (oldVersion < 26) {
                database.execSQL("alter table " + TABLE_CATEGORIES + " add " + COLUMN_CATEGORY_SORT_ORDER + " int not null default 0;");
            }

            // version 28
            if (oldVersion < 28) {
                database.execSQL(DATABASE_CREATE_MONTH_BUDGET);
            }

            // version 30
            if (oldVersion < 30) {
                database.execSQL(DATABASE_CREATE_MONTH_START);
            }

            // version 31
            if (oldVersion < 31) {
                database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_IS_TRANSFER + " int not null default 0");
                database.execSQL("alter table " + TABLE_ENTRIES + " add " + COLUMN_ENTRY_ACCOUNT_UUID2 + " text not null default \"\"");
            }

        }
        catch (Exception e) {
            // A failed step stops the remaining steps; as in onCreate, the error is only logged.
            Log.e("torteria", e.getMessage());
        }
    }

    @Override
    public void onOpen(SQLiteDatabase database)    {
        super.onOpen(database);
        if (!database.isReadOnly())    {
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

}
