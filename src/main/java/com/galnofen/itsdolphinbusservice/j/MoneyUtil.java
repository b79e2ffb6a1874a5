/*
 * Rounds doubles to cents through BigDecimal.valueOf, which works from the double's shortest
 * decimal text, so 2.675 becomes 2.68 rather than 2.67.
 */
package com.galnofen.itsdolphinbusservice.j;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MoneyUtil {

    /**
     * Rounds an amount to 2 decimal places, halves going up: 10.005 gives 10.01.
     */
    public static double round(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
