/*
 * Plain holder for one period: its number, year, and start and end dates as strings.
 */
package com.branerix.ln.qualityinspections.network;

public class PeriodResponseValues {
    public long periodNumber;
    public long year;
    public String endDate;
    public String startDate;
}
