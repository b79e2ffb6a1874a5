/*
 * A plain holder with public string fields only. ActivityHelper writes each field to the matching
 * Branch column and reads them back in the same order.
 */
package com.galnofen.itsdolphinbusservice;

/**
 * One branch office from the GetContactDetails reply, as stored by ActivityHelper.
 */
public class ContactBranch {
    public String orderBy;
    public String cityName;
    public String cityAreaName;
    public String address;
    public String stateName;
    public String contactNumber;
    public String emailId;
    public String isActive;
    public String createDate;
    public String modifyDate;
}
