/*
 * Wraps one SharedPreferences file. Two bulk writers store a route and a seat selection under
 * fixed string keys, and many small getters read single keys back through text and number, which
 * return "" or 0 for anything never stored. The writers are independent, so a new saveRoute leaves
 * the previous seat keys in place until saveSeatSelection runs again. Several getters are aliases
 * that read the same key under different names.
 */
package com.galnofen.itsdolphinbusservice.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The bus and seats chosen for the onward (or only) leg: saveRoute stores the tapped route row,
 * saveSeatSelection the seats picked on it; payment reads them back. ReturnBooking keeps the return
 * leg the same way in its own file. Preferences are opened on first use.
 */
public class OneWayBooking {
    /**
     * These strings are what is stored on the device, and a constant's name need not match its
     * string: KEY_BUS_ID is stored as ReferenceNumber. Changing a string means values saved under
     * the old one are no longer found.
     */
    private static final String KEY_OPERATOR_ID = "CompanyID";
    private static final String KEY_OPERATOR_NAME = "CompanyName";
    private static final String KEY_FROM_CITY_ID = "FromCityId";
    private static final String KEY_FROM_CITY_NAME = "FromCityName";
    private static final String KEY_TO_CITY_ID = "ToCityId";
    private static final String KEY_TO_CITY_NAME = "ToCityName";
    private static final String KEY_ROUTE_ID = "RouteID";
    private static final String KEY_ROUTE_TIME_ID = "RouteTimeID";
    private static final String KEY_ROUTE_NAME = "RouteName";
    private static final String KEY_DEPARTURE_TIME = "CityTime";
    private static final String KEY_ARRIVAL_TIME = "ArrivalTime";
    private static final String KEY_BUS_TYPE_ID = "BusType";
    private static final String KEY_BUS_TYPE_NAME = "BusTypeName";
    private static final String KEY_DROP_POINT_NAME = "DroppingPoints";
    private static final String KEY_BUS_ID = "ReferenceNumber";
    private static final String KEY_CATEGORY_ID = "BusSeatType";
    private static final String KEY_ROUND_UP = "ServiceTaxRoundUp";

    private static final String KEY_SEAT_COUNT = "SeatCount";
    private static final String KEY_SEAT_NUMBERS = "SeatNumbers";
    private static final String KEY_TOTAL_FARE = "TotalFare";
    private static final String KEY_TOTAL_TAX = "TotalTax";
    private static final String KEY_TOTAL_BASE_FARE = "TotalBaseFare";
    private static final String KEY_BOARDING_LABEL = "BoardingPointLabel";
    private static final String KEY_BOARDING_ID = "BoardingPointId";
    private static final String KEY_BOARDING_NAME = "BoardingPointName";
    private static final String KEY_SEAT_GENDER_PAIRS = "SeatGenderPairs";
    private static final String KEY_SEATER_COUNT = "SeaterCount";
    private static final String KEY_SLEEPER_COUNT = "SleeperCount";
    private static final String KEY_SEMI_SLEEPER_COUNT = "SemiSleeperCount";
    private static final String KEY_GENDER_CODES = "GenderCodes";
    private static final String KEY_SEAT_TAXES = "SeatTaxes";
    private static final String KEY_SEAT_BASE_FARES = "SeatBaseFares";
    private static final String KEY_PASSENGER_DETAILS = "PassengerDetails";
    private static final String KEY_SEAT_DETAILS = "SeatDetails";

    private Context context;
    /**
     * Name of the preferences file. The public constructor uses OneWayBooking, while subclasses
     * pass their own name so two legs never overwrite each other's keys.
     */
    private String prefsName;
    private SharedPreferences preferences;

    public OneWayBooking(Context context) {
        this(context, "OneWayBooking");
    }

    protected OneWayBooking(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    /**
     * Opened on the first read or write and reused afterwards, so the Context must still be usable
     * at that first access.
     */
    private SharedPreferences prefs() {
        if (preferences == null) {
            preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Stores one AllRouteBusLists row, in the order AvailableRoutesActivity parses it. Only the
     * values the getters read back are kept.
     */
    public void saveRoute(int companyId, String companyName, int fromCityId, String fromCityName,
                          int toCityId, String toCityName, int routeId, int routeTimeId,
                          String routeName, String routeTime, String cityTime, String arrivalTime,
                          int busType, String busTypeName, String bookingDate, int arrangementId,
                          String arrangementName, String acSeatRate, String acSleeperRate,
                          String acSlumberRate, String nonAcSeatRate, String nonAcSleeperRate,
                          String nonAcSlumberRate, String boardingPoints, String droppingPoints,
                          int emptySeats, String referenceNumber, String acSeatServiceTax,
                          String acSleeperServiceTax, String acSlumberServiceTax,
                          String nonAcSeatServiceTax, String nonAcSleeperServiceTax,
                          String nonAcSlumberServiceTax, String baseAcSeat, String baseAcSleeper,
                          String baseAcSlumber, String baseNonAcSeat, String baseNonAcSleeper,
                          String baseNonAcSlumber, int busSeatType, String serviceTax,
                          String serviceTaxRoundUp, int includeTax) {
        // apply updates the in-memory values at once and writes to disk in the background, so
        // getters called right after see the new route. The departure key receives cityTime, not
        // routeTime. A null string argument removes its key, so the matching getter falls back to
        // its default.
        prefs().edit()
                .putInt(KEY_OPERATOR_ID, companyId)
                .putString(KEY_OPERATOR_NAME, companyName)
                .putInt(KEY_FROM_CITY_ID, fromCityId)
                .putString(KEY_FROM_CITY_NAME, fromCityName)
                .putInt(KEY_TO_CITY_ID, toCityId)
                .putString(KEY_TO_CITY_NAME, toCityName)
                .putInt(KEY_ROUTE_ID, routeId)
                .putInt(KEY_ROUTE_TIME_ID, routeTimeId)
                .putString(KEY_ROUTE_NAME, routeName)
                .putString(KEY_DEPARTURE_TIME, cityTime)
                .putString(KEY_ARRIVAL_TIME, arrivalTime)
                .putInt(KEY_BUS_TYPE_ID, busType)
                .putString(KEY_BUS_TYPE_NAME, busTypeName)
                .putString(KEY_DROP_POINT_NAME, droppingPoints)
                .putString(KEY_BUS_ID, referenceNumber)
                .putInt(KEY_CATEGORY_ID, busSeatType)
                .putString(KEY_ROUND_UP, serviceTaxRoundUp)
                .apply();
    }

    /**
     * Stores the seats picked for this leg, in the order SeatArrangementActivity passes them.
     * Counts and fares are per seat category: 0 seater, 1 sleeper, 2 semi-sleeper.
     */
    public void saveSeatSelection(int seatCount, String seatNumbers, String totalFare,
                                  String totalTax, String totalBaseFare, String boardingPointLabel,
                                  int boardingPointId, String boardingPointName,
                                  String boardingPointTime, String seatGenderPairs,
                                  int seaterCount, int sleeperCount, int semiSleeperCount,
                                  String seaterFare, String sleeperFare, String semiSleeperFare,
                                  String seatFares, String genderCodes, String seatTaxes,
                                  String seatBaseFares, String passengerDetails, String seatDetails) {
        // Stores the counts, totals and per-seat strings. boardingPointTime, the three
        // per-category fares and seatFares are accepted but not stored. As in saveRoute, the
        // in-memory values change immediately.
        prefs().edit()
                .putInt(KEY_SEAT_COUNT, seatCount)
                .putString(KEY_SEAT_NUMBERS, seatNumbers)
                .putString(KEY_TOTAL_FARE, totalFare)
                .putString(KEY_TOTAL_TAX, totalTax)
                .putString(KEY_TOTAL_BASE_FARE, totalBaseFare)
                .putString(KEY_BOARDING_LABEL, boardingPointLabel)
                .putInt(KEY_BOARDING_ID, boardingPointId)
                .putString(KEY_BOARDING_NAME, boardingPointName)
                .putString(KEY_SEAT_GENDER_PAIRS, seatGenderPairs)
                .putInt(KEY_SEATER_COUNT, seaterCount)
                .putInt(KEY_SLEEPER_COUNT, sleeperCount)
                .putInt(KEY_SEMI_SLEEPER_COUNT, semiSleeperCount)
                .putString(KEY_GENDER_CODES, genderCodes)
                .putString(KEY_SEAT_TAXES, seatTaxes)
                .putString(KEY_SEAT_BASE_FARES, seatBaseFares)
                .putString(KEY_PASSENGER_DETAILS, passengerDetails)
                .putString(KEY_SEAT_DETAILS, seatDetails)
                .apply();
    }

    private String text(String key) {
        // A key that was never stored reads as the empty string.
        return prefs().getString(key, "");
    }

    private int number(String key) {
        // A key that was never stored reads as 0. Every key read here is written with putInt by
        // the writers above, so getInt finds the type it expects.
        return prefs().getInt(key, 0);
    }

    public String getRouteId() {
        // Stored as an int but returned as text, so an unset route id reads "0".
        return String.valueOf(number(KEY_ROUTE_ID));
    }

    public int getRouteTimeId() {
        return number(KEY_ROUTE_TIME_ID);
    }

    public int getFromCityId() {
        return number(KEY_FROM_CITY_ID);
    }

    public String getFromCityName() {
        return text(KEY_FROM_CITY_NAME);
    }

    public String getRouteFromCity() {
        // Same key as getFromCityName.
        return text(KEY_FROM_CITY_NAME);
    }

    public int getToCityId() {
        return number(KEY_TO_CITY_ID);
    }

    public String getToCityName() {
        return text(KEY_TO_CITY_NAME);
    }

    public String getRouteToCity() {
        // Same key as getToCityName.
        return text(KEY_TO_CITY_NAME);
    }

    public String getRouteName() {
        return text(KEY_ROUTE_NAME);
    }

    public String getServiceName() {
        // Same key as getRouteName, the stored route name.
        return text(KEY_ROUTE_NAME);
    }

    public String getDepartureTime() {
        // Holds the cityTime argument of saveRoute.
        return text(KEY_DEPARTURE_TIME);
    }

    public String getArrivalTime() {
        return text(KEY_ARRIVAL_TIME);
    }

    public int getOperatorId() {
        return number(KEY_OPERATOR_ID);
    }

    public String getOperatorName() {
        return text(KEY_OPERATOR_NAME);
    }

    public int getBusTypeId() {
        return number(KEY_BUS_TYPE_ID);
    }

    public String getBusTypeName() {
        return text(KEY_BUS_TYPE_NAME);
    }

    public int getCategoryId() {
        // Holds the busSeatType argument of saveRoute.
        return number(KEY_CATEGORY_ID);
    }

    public String getBusId() {
        // Holds the referenceNumber argument, kept as text.
        return text(KEY_BUS_ID);
    }

    /**
     * "0" when the route row had no ServiceTaxRoundUp.
     */
    public String getRoundUpAmount() {
        return prefs().getString(KEY_ROUND_UP, "0");
    }

    /**
     * The drop point is the leg's destination city.
     */
    public int getDropPointId() {
        return number(KEY_TO_CITY_ID);
    }

    public String getDropPointName() {
        // The droppingPoints text from the route row, stored as passed and not parsed.
        return text(KEY_DROP_POINT_NAME);
    }

    public int getPickupId() {
        // The boarding point id from the seat selection; it is 0 until saveSeatSelection runs.
        return number(KEY_BOARDING_ID);
    }

    public String getPickupName() {
        return text(KEY_BOARDING_NAME);
    }

    public String getBoardingPoint() {
        // The boarding point label, stored separately from the boarding point name above.
        return text(KEY_BOARDING_LABEL);
    }

    public int getTotalPassengers() {
        // The seatCount argument of saveSeatSelection.
        return number(KEY_SEAT_COUNT);
    }

    /**
     * Seat and gender pairs, e.g. "A1,M|A2,F".
     */
    public String getSeatList() {
        return text(KEY_SEAT_GENDER_PAIRS);
    }

    public String getSeatGenders() {
        // The genderCodes string, stored as passed.
        return text(KEY_GENDER_CODES);
    }

    public String getSeatStringPara() {
        // The seatNumbers string, stored as passed.
        return text(KEY_SEAT_NUMBERS);
    }

    public String getTotalAmount() {
        return text(KEY_TOTAL_FARE);
    }

    public String getBaseFare() {
        return text(KEY_TOTAL_BASE_FARE);
    }

    public String getFareWithoutTax() {
        // Same key as getBaseFare.
        return text(KEY_TOTAL_BASE_FARE);
    }

    public String getActualFare() {
        // Same key as getBaseFare.
        return text(KEY_TOTAL_BASE_FARE);
    }

    public String getActualTax() {
        return text(KEY_TOTAL_TAX);
    }

    public String getGst() {
        // Same key as getActualTax.
        return text(KEY_TOTAL_TAX);
    }

    public String getTaxAmount() {
        // Same key as getActualTax.
        return text(KEY_TOTAL_TAX);
    }

    /**
     * Per-seat base fares, with a leading comma: ",500.0,450.0".
     */
    public String getBaseFareList() {
        return text(KEY_SEAT_BASE_FARES);
    }

    public String getServiceTaxList() {
        // Per-seat taxes, stored exactly as saveSeatSelection received them.
        return text(KEY_SEAT_TAXES);
    }

    public String getPassengerDetails() {
        return text(KEY_SEAT_DETAILS);
    }

    public String getBlockSeatDetails() {
        return text(KEY_PASSENGER_DETAILS);
    }

    public int getSeaterCount() {
        // Count for seat category 0; the sleeper and semi-sleeper counts below work the same way,
        // and each is 0 until a selection is saved.
        return number(KEY_SEATER_COUNT);
    }

    public int getSleeperCount() {
        return number(KEY_SLEEPER_COUNT);
    }

    public int getSemiSleeperCount() {
        return number(KEY_SEMI_SLEEPER_COUNT);
    }
}
