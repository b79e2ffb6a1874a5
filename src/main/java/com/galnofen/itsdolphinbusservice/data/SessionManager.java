/*
 * Wraps one private SharedPreferences file with typed getters and setters for the trip being
 * searched, the user's login and contact details, saved passenger details, version info and
 * feature flags. Each setter writes its related keys in a single edit committed with apply(),
 * which saves in the background. Each getter returns a fixed default (0, false or an empty string)
 * when its key was never written. Everything goes through prefs(), so the context is not touched
 * until the first read or write. The combined methods getToken and saveLogoutDetails build on the
 * simpler ones, so their results depend on which calls came before.
 */
package com.galnofen.itsdolphinbusservice.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings and the current search, kept in SharedPreferences. Screens create it in field
 * initialisers, before their context is ready, so the preferences are opened on first use.
 */
public class SessionManager {
    /**
     * The name of the preferences file; changing it leaves values saved under the old name unread.
     */
    private static final String PREFS_NAME = "BusSession";

    /**
     * These key strings are the names actually stored, so renaming one makes existing installs
     * read the default instead of their saved value.
     */
    private static final String KEY_ACCESS_FLAGS = "AccessFlags";
    private static final String KEY_TRIP_MODE = "TripMode";
    private static final String KEY_FROM_CITY_ID = "FromCityId";
    private static final String KEY_FROM_CITY_NAME = "FromCityName";
    private static final String KEY_TO_CITY_ID = "ToCityId";
    private static final String KEY_TO_CITY_NAME = "ToCityName";
    private static final String KEY_JOURNEY_DATE = "JourneyDate";
    private static final String KEY_JOURNEY_DAY = "JourneyDay";
    private static final String KEY_RETURN_DATE = "ReturnJourneyDate";
    private static final String KEY_RETURN_DAY = "ReturnJourneyDay";
    private static final String KEY_USER_CONFIRMED = "UserConfirmed";
    private static final String KEY_USER_NAME = "UserName";
    private static final String KEY_MOBILE = "Mobile";
    private static final String KEY_EMAIL = "Email";
    private static final String KEY_LOGGED_IN = "LoggedIn";
    private static final String KEY_REGISTERED = "Registered";
    private static final String KEY_EDIT_DETAILS = "EditDetails";
    private static final String KEY_EDIT_NAME = "EditName";
    private static final String KEY_EDIT_MOBILE = "EditMobile";
    private static final String KEY_EDIT_EMAIL = "EditEmail";
    private static final String KEY_PASSENGER_SAVED = "PassengerSaved";
    private static final String KEY_PASSENGER_NAME = "PassengerName";
    private static final String KEY_PASSENGER_PHONE = "PassengerPhone";
    private static final String KEY_PASSENGER_EMAIL = "PassengerEmail";
    private static final String KEY_VERSION_CODE = "VersionCode";
    private static final String KEY_VERSION_NAME = "VersionName";
    private static final String KEY_LATEST_VERSION_CODE = "LatestVersionCode";
    private static final String KEY_UPDATE_TYPE = "UpdateType";
    private static final String KEY_CITY_ID = "CityId";

    /**
     * Kept only for prefs(), and it must be usable by the time the first getter or setter runs.
     */
    private Context context;
    private SharedPreferences preferences;

    public SessionManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the preferences on the first call and caches them, so later calls reuse the same
     * instance.
     */
    private SharedPreferences prefs() {
        if (preferences == null) {
            preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Comma list of feature switches from the version check, "0" = disabled. All enabled until the
     * first check has stored a list.
     */
    public String getAccessFlags() {
        // The default has ten entries, matching the ten arguments of saveActivities, so readers
        // see the same shape before and after the first version check.
        return prefs().getString(KEY_ACCESS_FLAGS, "1,1,1,1,1,1,1,1,1,1");
    }

    public void saveActivities(String a0, String a1, String a2, String a3, String a4,
                               String a5, String a6, String a7, String a8, String a9) {
        // Joins the values in argument order with commas and no spaces; for example "1","0"
        // followed by eight "1"s is stored as "1,0,1,1,1,1,1,1,1,1".
        prefs().edit().putString(KEY_ACCESS_FLAGS, a0 + "," + a1 + "," + a2 + "," + a3 + ","
                + a4 + "," + a5 + "," + a6 + "," + a7 + "," + a8 + "," + a9).apply();
    }

    /**
     * 0 one-way, 1 onward leg of a round trip, 2 return leg.
     */
    public int getTripMode() {
        // Defaults to 0, so a fresh install behaves as one-way until setTripMode stores another
        // value.
        return prefs().getInt(KEY_TRIP_MODE, 0);
    }

    public void setTripMode(int tripMode) {
        prefs().edit().putInt(KEY_TRIP_MODE, tripMode).apply();
    }

    public void setSourceCity(int cityId, String cityName) {
        // Id and name go in one edit so they stay paired; an id never set reads as 0 and a name as
        // "".
        prefs().edit().putInt(KEY_FROM_CITY_ID, cityId).putString(KEY_FROM_CITY_NAME, cityName).apply();
    }

    public void setDestinationCity(int cityId, String cityName) {
        prefs().edit().putInt(KEY_TO_CITY_ID, cityId).putString(KEY_TO_CITY_NAME, cityName).apply();
    }

    public int getFromCityId() {
        return prefs().getInt(KEY_FROM_CITY_ID, 0);
    }

    public String getFromCityName() {
        return prefs().getString(KEY_FROM_CITY_NAME, "");
    }

    public int getToCityId() {
        return prefs().getInt(KEY_TO_CITY_ID, 0);
    }

    public String getToCityName() {
        return prefs().getString(KEY_TO_CITY_NAME, "");
    }

    /**
     * date as dd-MM-yyyy, day as the day's name.
     */
    public void setOnwardJourneyDate(String date, String day) {
        prefs().edit().putString(KEY_JOURNEY_DATE, date).putString(KEY_JOURNEY_DAY, day).apply();
    }

    public String getJourneyDate() {
        return prefs().getString(KEY_JOURNEY_DATE, "");
    }

    public String getJourneyDay() {
        return prefs().getString(KEY_JOURNEY_DAY, "");
    }

    public void setReturnJourneyDate(String date, String day) {
        // Uses keys separate from the onward date, so setting one leg never clears the other.
        prefs().edit().putString(KEY_RETURN_DATE, date).putString(KEY_RETURN_DAY, day).apply();
    }

    public String getReturnJourneyDate() {
        return prefs().getString(KEY_RETURN_DATE, "");
    }

    public String getReturnJourneyDay() {
        return prefs().getString(KEY_RETURN_DAY, "");
    }

    /**
     * confirmed is true once the user is past registration (verified or skipped).
     */
    public void saveUserDetails(boolean confirmed, String name, String mobile, String email) {
        // All four values go in one edit, so getUserName, getMobile and getEmail always read
        // values that were saved together.
        prefs().edit().putBoolean(KEY_USER_CONFIRMED, confirmed).putString(KEY_USER_NAME, name)
                .putString(KEY_MOBILE, mobile).putString(KEY_EMAIL, email).apply();
    }

    public String getUserName() {
        return prefs().getString(KEY_USER_NAME, "");
    }

    public String getMobile() {
        return prefs().getString(KEY_MOBILE, "");
    }

    public String getEmail() {
        return prefs().getString(KEY_EMAIL, "");
    }

    public void setLoggedIn(boolean loggedIn) {
        prefs().edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    public boolean isLoggedIn() {
        // False until setLoggedIn(true) has been stored.
        return prefs().getBoolean(KEY_LOGGED_IN, false);
    }

    /**
     * Only written here; this class has no getter for the registered flag.
     */
    public void setRegistered(boolean registered) {
        prefs().edit().putBoolean(KEY_REGISTERED, registered).apply();
    }

    /**
     * The logged-in user's mobile, which My Bookings asks the backend by; "" when nobody is logged
     * in.
     */
    public String getToken() {
        // Checks the login flag first, so even a mobile still stored is hidden as "" once
        // setLoggedIn(false) has run.
        return isLoggedIn() ? getMobile() : "";
    }

    /**
     * Details the registration screen reopens with when edit is true.
     */
    public void saveEditDetails(boolean edit, String name, String mobile, String email) {
        prefs().edit().putBoolean(KEY_EDIT_DETAILS, edit).putString(KEY_EDIT_NAME, name)
                .putString(KEY_EDIT_MOBILE, mobile).putString(KEY_EDIT_EMAIL, email).apply();
    }

    public boolean isEditDetails() {
        return prefs().getBoolean(KEY_EDIT_DETAILS, false);
    }

    public String getEditName() {
        return prefs().getString(KEY_EDIT_NAME, "");
    }

    public String getEditMobile() {
        return prefs().getString(KEY_EDIT_MOBILE, "");
    }

    public String getEditEmail() {
        return prefs().getString(KEY_EDIT_EMAIL, "");
    }

    /**
     * Logs the user out and keeps the details for the registration screen.
     */
    public void saveLogoutDetails(boolean edit, String name, String mobile, String email) {
        // Order of steps: clear the login flag, then blank the user details and mark them
        // unconfirmed, then save the passed values under the separate edit keys. After this call
        // getUserName returns "" while getEditName returns the given name.
        setLoggedIn(false);
        saveUserDetails(false, "", "", "");
        saveEditDetails(edit, name, mobile, email);
    }

    public void savePassengerDetails(boolean saved, String name, String phone, String email) {
        // The saved flag is written, but this class has no getter for it; the three details read
        // as "" until saved.
        prefs().edit().putBoolean(KEY_PASSENGER_SAVED, saved).putString(KEY_PASSENGER_NAME, name)
                .putString(KEY_PASSENGER_PHONE, phone).putString(KEY_PASSENGER_EMAIL, email).apply();
    }

    public String getPassengerName() {
        return prefs().getString(KEY_PASSENGER_NAME, "");
    }

    public String getPassengerPhone() {
        return prefs().getString(KEY_PASSENGER_PHONE, "");
    }

    public String getPassengerEmail() {
        return prefs().getString(KEY_PASSENGER_EMAIL, "");
    }

    /**
     * The installed version.
     */
    public void saveVersionInfo(int versionCode, String versionName) {
        // Written only; this class offers no getter for the installed version code or name.
        prefs().edit().putInt(KEY_VERSION_CODE, versionCode).putString(KEY_VERSION_NAME, versionName).apply();
    }

    /**
     * The latest version the server reports and how it is offered (0/1 optional, 2 mandatory).
     */
    public void saveUpdateInfo(int latestVersionCode, int updateType) {
        // Only the latest code can be read back through this class; the update type is stored
        // without a getter.
        prefs().edit().putInt(KEY_LATEST_VERSION_CODE, latestVersionCode).putInt(KEY_UPDATE_TYPE, updateType).apply();
    }

    public int getLatestVersionCode() {
        // Reads 0 until a version check has stored a value, which is below any positive version
        // code.
        return prefs().getInt(KEY_LATEST_VERSION_CODE, 0);
    }

    /**
     * The city picked on the contact screen.
     */
    public void saveCityId(String cityId) {
        // Stored as text under its own key, apart from the int source and destination city ids.
        prefs().edit().putString(KEY_CITY_ID, cityId).apply();
    }

    // Nothing in this app sets a partner, a phone booking balance or an order description, so
    // these give fixed values.

    public int getPartnerId() {
        return 0;
    }

    public String getPartnerCode() {
        return "";
    }

    public double getAccountBalance() {
        return 0;
    }

    public String getOrderDescription() {
        return "Bus ticket booking";
    }
}
