/*
 * Renders one row per index of parallel arrays held by reference. routeNames sets the count, so
 * every array read here must be at least as long. For each row it picks the AC or non-AC fare
 * triple by bus type and builds one fare line through the fare helper.
 */
package com.galnofen.itsdolphinbusservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per bus of AvailableRoutesActivity's parallel arrays: route, departure and arrival,
 * base fares, empty seats and seat arrangement. Rows stay in array order, so the list position
 * is the array index the screen's click handler reads. BusType 1 is an AC bus (Ac fares), any
 * other a Non AC bus; only fares above 0 are shown.
 */
public class RouteAdapter extends BaseAdapter {
    private Context context;
    private String[] routeNames, cityTimes, arrivalTimes, arrangementNames;
    private double[] acSeatRates, acSlumberRates, acSleeperRates, nonAcSeatRates, nonAcSlumberRates,
            nonAcSleeperRates;
    private int[] emptySeats, busTypes;

    public RouteAdapter(Context context, String[] routeNames, String[] toCityNames, String[] cityTimes,
                        double[] acSeatRates, double[] acSlumberRates, double[] acSleeperRates,
                        double[] nonAcSeatRates, double[] nonAcSlumberRates, double[] nonAcSleeperRates,
                        int[] emptySeats, int[] busTypes, String[] arrivalTimes, String[] arrangementNames) {
        this.context = context;
        this.routeNames = routeNames;
        this.cityTimes = cityTimes;
        this.acSeatRates = acSeatRates;
        this.acSlumberRates = acSlumberRates;
        this.acSleeperRates = acSleeperRates;
        this.nonAcSeatRates = nonAcSeatRates;
        this.nonAcSlumberRates = nonAcSlumberRates;
        this.nonAcSleeperRates = nonAcSleeperRates;
        this.emptySeats = emptySeats;
        this.busTypes = busTypes;
        this.arrivalTimes = arrivalTimes;
        this.arrangementNames = arrangementNames;
    }

    @Override
    public int getCount() {
        return routeNames.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns only the route name; other fields are read from the arrays by position.
        return routeNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.route_row, parent, false);
        }
        // Any bus type other than 1, such as 0 or 2, takes the non-AC arrays.
        boolean ac = busTypes[position] == 1;
        // The order is Seat, Sleeper, then Semi Sleeper, the last fed by the Slumber arrays. For
        // example, an AC bus with rates 500, 0 and 650 yields "Seat: Rs 500.0   Semi Sleeper: Rs
        // 650.0   " before trimming.
        String fares = fare("Seat", ac ? acSeatRates[position] : nonAcSeatRates[position])
                + fare("Sleeper", ac ? acSleeperRates[position] : nonAcSleeperRates[position])
                + fare("Semi Sleeper", ac ? acSlumberRates[position] : nonAcSlumberRates[position]);

        ((TextView) row.findViewById(R.id.tv_row_route)).setText(routeNames[position]);
        ((TextView) row.findViewById(R.id.tv_row_times)).setText(cityTimes[position] + " - " + arrivalTimes[position]);
        ((TextView) row.findViewById(R.id.tv_row_fares)).setText(fares.trim());
        ((TextView) row.findViewById(R.id.tv_row_seats)).setText(emptySeats[position] + " " + context.getString(R.string.empty_seats));
        ((TextView) row.findViewById(R.id.tv_row_arrangement)).setText(arrangementNames[position]);
        return row;
    }

    /**
     * Each positive fare ends with three spaces as a separator, and the caller's trim removes the
     * last ones. A row with no positive fare gets an empty fare line. The double prints with its
     * decimal, so 500 shows as 500.0.
     */
    private String fare(String label, double rate) {
        return rate > 0 ? label + ": Rs " + rate + "   " : "";
    }
}
