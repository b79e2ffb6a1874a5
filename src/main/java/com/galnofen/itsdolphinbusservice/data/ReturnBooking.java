/*
 * A subclass of OneWayBooking whose only difference is the name "ReturnBooking" that it passes to
 * the parent constructor.
 */
package com.galnofen.itsdolphinbusservice.data;

import android.content.Context;

/**
 * The bus and seats chosen for the return leg of a round trip, kept apart from the onward leg.
 */
public class ReturnBooking extends OneWayBooking {

    public ReturnBooking(Context context) {
        super(context, "ReturnBooking");
    }
}
