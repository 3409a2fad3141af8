/*
 * Holds the outcome of one database operation: the result rows, an error message and a success
 * flag.
 */
package com.branerix.ln.qualityinspections.offline;

import java.util.ArrayList;
import java.util.List;

public class QIDBResult {

    List<?> list = new ArrayList<>();
    String errorMessage = "";
    boolean isSuccess;
}
