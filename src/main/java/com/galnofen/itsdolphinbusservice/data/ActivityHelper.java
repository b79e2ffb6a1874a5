/*
 * Keeps three unrelated tables in one SQLite file and offers replace, append, clear and read
 * operations on them. Cities are replaced as a whole, and recent searches only grow until cleared.
 * Branches go through an in-memory queue: insertBranches adds to it and saveBranches writes and
 * empties it, while clearBranches is a separate step. Readers return fresh lists or arrays and
 * close their cursors, except getCityCursor, whose caller owns the cursor.
 */
package com.galnofen.itsdolphinbusservice.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnofen.itsdolphinbusservice.ContactBranch;
import com.galnofen.itsdolphinbusservice.common.City;

import java.util.ArrayList;
import java.util.List;

/**
 * Local database: source cities, recent searches and contact branches. Creating the helper does
 * not open the database; each call opens it as needed, and close() closes it.
 */
public class ActivityHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "BusService.db";
    /**
     * onCreate runs only when the file does not exist yet. Raising this number calls onUpgrade,
     * which leaves the existing tables untouched.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CITY = "City";
    private static final String TABLE_RECENT_SEARCH = "RecentSearch";
    private static final String TABLE_BRANCH = "Branch";

    /**
     * Branches waiting for saveBranches. The queue belongs to this helper instance and is lost if
     * the instance is dropped first.
     */
    private List<ContactBranch> pendingBranches = new ArrayList<ContactBranch>();

    public ActivityHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // City has no key, so the same id or name may appear more than once.
        db.execSQL("CREATE TABLE " + TABLE_CITY + " (City_Id INTEGER, City_Name TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_RECENT_SEARCH + " (Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " Source_City_Id TEXT, Source_City_Name TEXT, Destination_City_Id TEXT,"
                + " Destination_City_Name TEXT, Journey_Date TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_BRANCH + " (Order_By TEXT, City_Name TEXT,"
                + " City_Area_Name TEXT, Address TEXT, State_Name TEXT, Contact_Number TEXT,"
                + " Email_Id TEXT, Is_Active TEXT, Create_Date TEXT, Modify_Date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the database file and its tables if they do not exist yet.
     */
    public void createDatabase() {
        // The helper keeps the opened handle, so later calls reuse it until close(); openDatabase
        // has the same effect.
        getWritableDatabase();
    }

    public void openDatabase() {
        getWritableDatabase();
    }

    /**
     * Replaces the stored cities with the given list.
     */
    public void saveCities(List<City> cities) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and all inserts share one transaction. If an exception escapes,
        // endTransaction runs without setTransactionSuccessful, the work rolls back and the old
        // cities stay.
        db.beginTransaction();
        try {
            db.delete(TABLE_CITY, null, null);
            for (City city : cities) {
                ContentValues values = new ContentValues();
                values.put("City_Id", city.cityId);
                values.put("City_Name", city.cityName);
                db.insert(TABLE_CITY, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stored city names in alphabetical order; an empty array when none are stored.
     */
    public String[] getCityNames() {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT City_Name FROM " + TABLE_CITY + " ORDER BY City_Name", null);
        // The array is sized from the row count and filled in cursor order, so index i holds the
        // i-th name alphabetically.
        String[] names = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            names[i] = cursor.getString(0);
        }
        cursor.close();
        return names;
    }

    /**
     * Id of the stored city with exactly this name, 0 when there is none.
     */
    public int getCityId(String cityName) {
        // The name is bound as a parameter, so quotes in it need no escaping. With duplicate
        // names, the first row SQLite returns wins.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT City_Id FROM " + TABLE_CITY + " WHERE City_Name = ?", new String[]{cityName});
        int cityId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return cityId;
    }

    public void addRecentSearch(RecentSearch search) {
        ContentValues values = new ContentValues();
        values.put("Source_City_Id", search.sourceCityId);
        values.put("Source_City_Name", search.sourceCityName);
        values.put("Destination_City_Id", search.destinationCityId);
        values.put("Destination_City_Name", search.destinationCityName);
        values.put("Journey_Date", search.journeyDate);
        // Every call adds a new row, even when the same search is repeated; the city ids are
        // stored as TEXT, as the schema declares.
        getWritableDatabase().insert(TABLE_RECENT_SEARCH, null, values);
    }

    /**
     * Saved searches, newest first.
     */
    public List<RecentSearch> getRecentSearches() {
        List<RecentSearch> searches = new ArrayList<RecentSearch>();
        // AUTOINCREMENT ids only grow, so sorting by descending Id puts the latest insert first.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT Source_City_Id, Source_City_Name,"
                + " Destination_City_Id, Destination_City_Name, Journey_Date FROM "
                + TABLE_RECENT_SEARCH + " ORDER BY Id DESC", null);
        while (cursor.moveToNext()) {
            RecentSearch search = new RecentSearch();
            search.sourceCityId = cursor.getString(0);
            search.sourceCityName = cursor.getString(1);
            search.destinationCityId = cursor.getString(2);
            search.destinationCityName = cursor.getString(3);
            search.journeyDate = cursor.getString(4);
            searches.add(search);
        }
        cursor.close();
        return searches;
    }

    public void clearRecentSearches() {
        getWritableDatabase().delete(TABLE_RECENT_SEARCH, null, null);
    }

    public void clearBranches() {
        getWritableDatabase().delete(TABLE_BRANCH, null, null);
    }

    /**
     * Queues branches for saveBranches, which writes them.
     */
    public void insertBranches(List<ContactBranch> branches) {
        // Adds to whatever is already queued; the database is not touched here.
        pendingBranches.addAll(branches);
    }

    /**
     * Writes the branches queued by insertBranches in one transaction.
     */
    public void saveBranches() {
        // Existing rows are not deleted, so saving the same branches twice without clearBranches
        // stores them twice.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContactBranch branch : pendingBranches) {
                ContentValues values = new ContentValues();
                values.put("Order_By", branch.orderBy);
                values.put("City_Name", branch.cityName);
                values.put("City_Area_Name", branch.cityAreaName);
                values.put("Address", branch.address);
                values.put("State_Name", branch.stateName);
                values.put("Contact_Number", branch.contactNumber);
                values.put("Email_Id", branch.emailId);
                values.put("Is_Active", branch.isActive);
                values.put("Create_Date", branch.createDate);
                values.put("Modify_Date", branch.modifyDate);
                db.insert(TABLE_BRANCH, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The queue is cleared only after the transaction ends. If an exception escapes earlier,
        // this line is skipped and the queue is kept.
        pendingBranches.clear();
    }

    /**
     * Stored branches by their OrderBy number.
     */
    public List<ContactBranch> getBranches() {
        List<ContactBranch> branches = new ArrayList<ContactBranch>();
        // Order_By is TEXT, so the cast sorts it as a number: "2" comes before "10", where text
        // order would put "10" first.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT Order_By, City_Name, City_Area_Name,"
                + " Address, State_Name, Contact_Number, Email_Id, Is_Active, Create_Date, Modify_Date"
                + " FROM " + TABLE_BRANCH + " ORDER BY CAST(Order_By AS INTEGER)", null);
        while (cursor.moveToNext()) {
            ContactBranch branch = new ContactBranch();
            branch.orderBy = cursor.getString(0);
            branch.cityName = cursor.getString(1);
            branch.cityAreaName = cursor.getString(2);
            branch.address = cursor.getString(3);
            branch.stateName = cursor.getString(4);
            branch.contactNumber = cursor.getString(5);
            branch.emailId = cursor.getString(6);
            branch.isActive = cursor.getString(7);
            branch.createDate = cursor.getString(8);
            branch.modifyDate = cursor.getString(9);
            branches.add(branch);
        }
        cursor.close();
        return branches;
    }

    /**
     * The distinct cities that have a branch, in column City_Name, alphabetically.
     */
    public Cursor getCityCursor() {
        // The caller owns and must close this cursor. Cities shared by several branches appear
        // once.
        return getReadableDatabase().rawQuery(
                "SELECT DISTINCT City_Name FROM " + TABLE_BRANCH + " ORDER BY City_Name", null);
    }
}
