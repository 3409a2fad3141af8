/*
 * Plain holder for a request's period type, period number and year.
 */
package com.branerix.ln.qualityinspections.inspectionorderslist;

public class InspectionsRequest {
    public String requestPeriodType;
    public int requestPeriodNumber;
    public int requestYear;
}
