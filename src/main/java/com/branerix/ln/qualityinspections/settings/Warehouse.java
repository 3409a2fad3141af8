/*
 * Holds a warehouse's id, description and checked flag for WarehousesFragment rows.
 */
package com.branerix.ln.qualityinspections.settings;

public class Warehouse {
    public String whId;
    public String whDesc;
    public boolean isChecked;
}
