/*
 * Binds parallel arrays, held by reference, to recycled booking_row views. The PNR array sets the
 * row count, so every other array read here must be at least as long. Each order status is used as
 * an index into the booking_status string array, so it must lie between 0 and that array's length
 * minus 1; for example, status 2 shows the array's third entry.
 */
package com.galnofen.itsdolphinbusservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of My Bookings, one per booking, from the parallel arrays MyBookingActivity parsed.
 */
public class BookingAdapter extends BaseAdapter {
	private Context context;
	private int[] pnrNumbers, orderStatuses;
	private String[] journeyDates, pickupTimes, subRoutes, seatLists, pickupNames;

	public BookingAdapter(Context context, String[] customerNames, int[] orderIds, int[] pnrNumbers,
			String[] journeyDates, String[] pickupTimes, String[] subRoutes, String[] seatLists,
			int[] orderStatuses, String[] pickupNames) {
		this.context = context;
		this.pnrNumbers = pnrNumbers;
		this.journeyDates = journeyDates;
		this.pickupTimes = pickupTimes;
		this.subRoutes = subRoutes;
		this.seatLists = seatLists;
		this.orderStatuses = orderStatuses;
		this.pickupNames = pickupNames;
	}

	@Override
	public int getCount() {
		return pnrNumbers.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the PNR number boxed as an Integer, not a booking object.
		return pnrNumbers[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when there is no view to recycle. Every text field is
			// overwritten below, so a recycled row keeps no values from its earlier position.
			convertView = LayoutInflater.from(context).inflate(R.layout.booking_row, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_row_pnr)).setText("PNR No : " + pnrNumbers[position]);
		((TextView) convertView.findViewById(R.id.tv_row_status)).setText(context.getResources()
				.getStringArray(R.array.booking_status)[orderStatuses[position]]);
		((TextView) convertView.findViewById(R.id.tv_row_route)).setText(subRoutes[position]);
		((TextView) convertView.findViewById(R.id.tv_row_journey)).setText(journeyDates[position]
				+ "  Pick up : " + pickupTimes[position] + " @ " + pickupNames[position]);
		((TextView) convertView.findViewById(R.id.tv_row_seats)).setText("Seats : " + seatLists[position]);
		return convertView;
	}
}
