/*
 * Pairs a numeric city id with its display name.
 */
package com.galnofen.itsdolphinbusservice.common;

/**
 * One source city from the GetSources_B2C reply.
 */
public class City {
    public int cityId;
    public String cityName;
}
