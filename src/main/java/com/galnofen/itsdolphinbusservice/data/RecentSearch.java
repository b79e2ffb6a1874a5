/*
 * Holds one past search as five public text fields for the source and destination cities and the
 * journey date, read and written directly, with no methods or checks.
 */
package com.galnofen.itsdolphinbusservice.data;

import java.io.Serializable;

/**
 * One saved search. It travels to SelectJourneyActivity as the "data" extra, so it must stay
 * Serializable. City ids are kept as text.
 */
public class RecentSearch implements Serializable {
    private static final long serialVersionUID = 1L;

    public String sourceCityId;
    public String sourceCityName;
    public String destinationCityId;
    public String destinationCityName;
    public String journeyDate;
}
