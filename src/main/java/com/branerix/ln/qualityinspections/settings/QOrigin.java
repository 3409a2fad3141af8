/*
 * One origin entry: an id, a description and a checked flag; toString gives "id-desc".
 */
package com.branerix.ln.qualityinspections.settings;

public class QOrigin {
    public String orgId;
    public String orgDesc;
    public boolean isChecked;

    @Override
    public String toString() {
        return orgId + "-" + orgDesc;
    }
}
