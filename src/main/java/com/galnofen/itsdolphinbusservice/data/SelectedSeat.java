/*
 * A plain mutable holder for one chosen seat's grid position, seat type, fare figures and gender.
 * It has no constructor arguments and no checks, so a new instance holds zeros and null strings
 * until the setters run. Only seat number, category, total fare, berth, base fare, service tax and
 * gender have getters; the other values can be set but not read back through this class.
 */
package com.galnofen.itsdolphinbusservice.data;

/**
 * One seat picked on the seat arrangement screen, copied from the deck's arrays, with the gender
 * chosen for it.
 */
public class SelectedSeat {
    /**
     * The seat label as text, kept apart from the numeric seatId.
     */
    private String seatNo;
    private int seatId;
    private String ladiesSeat;
    private int seatType;
    private int seatCategory;
    private double seatRate;
    private double totalFare;
    /**
     * Row, column, their spans and the block type are copied unchanged from the deck arrays and
     * are not checked against each other.
     */
    private int row;
    private int column;
    private int rowSpan;
    private int columnSpan;
    private int blockType;
    private String berth;
    private String available;
    private int lowPrice;
    /**
     * The fare figures are stored exactly as given; nothing here adds baseFare and serviceTax into
     * totalFare or rounds any of them.
     */
    private double baseFare;
    private double serviceTax;
    /**
     * Stays null until setGender is called, and is kept apart from ladiesSeat, which comes from
     * the deck data.
     */
    private String gender;

    public String getSeatNo() {
        return seatNo;
    }

    public void setSeatNo(String seatNo) {
        this.seatNo = seatNo;
    }

    public void setSeatId(int seatId) {
        this.seatId = seatId;
    }

    public void setLadiesSeat(String ladiesSeat) {
        this.ladiesSeat = ladiesSeat;
    }

    public void setSeatType(int seatType) {
        this.seatType = seatType;
    }

    public int getSeatCategory() {
        return seatCategory;
    }

    public void setSeatCategory(int seatCategory) {
        this.seatCategory = seatCategory;
    }

    public void setSeatRate(double seatRate) {
        this.seatRate = seatRate;
    }

    public double getTotalFare() {
        return totalFare;
    }

    public void setTotalFare(double totalFare) {
        this.totalFare = totalFare;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    public void setBlockType(int blockType) {
        this.blockType = blockType;
    }

    public String getBerth() {
        return berth;
    }

    public void setBerth(String berth) {
        this.berth = berth;
    }

    public void setAvailable(String available) {
        this.available = available;
    }

    public void setLowPrice(int lowPrice) {
        this.lowPrice = lowPrice;
    }

    public double getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    public double getServiceTax() {
        return serviceTax;
    }

    public void setServiceTax(double serviceTax) {
        this.serviceTax = serviceTax;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
