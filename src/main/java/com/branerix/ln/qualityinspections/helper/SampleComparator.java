/*
 * Sorts test data by its sample value read as an integer, in ascending order. If either value
 * fails to parse, the stack trace is printed and the pair compares equal (0).
 */
package com.branerix.ln.qualityinspections.helper;

import com.branerix.ln.qualityinspections.testresults.InspectionOrderTestData;

import java.util.Comparator;

public class SampleComparator implements Comparator<InspectionOrderTestData> {

    @Override
    public int compare(InspectionOrderTestData first, InspectionOrderTestData second) {
        int value = 0;
        try {
            value = Integer.valueOf(Integer.parseInt(first.sample))
                    .compareTo(Integer.valueOf(Integer.parseInt(second.sample)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }
}
