/*
 * Holds one work center's id, description and checked flag.
 */
package com.branerix.ln.qualityinspections.settings;

public class WorkCenter {
    public String wcId;
    public String wcDesc;
    public boolean isChecked;
}
