/*
 * Holds no state; its constructor accepts a Context and ignores it.
 */
package com.galnofen.itsdolphinbusservice;

import android.content.Context;

/**
 * Screen helper that AvailableRoutesActivity creates and does not keep.
 */
public class ScreenHelper {

    public ScreenHelper(Context context) {
    }
}
