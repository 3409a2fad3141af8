/*
 * Holds one site's id, description, warehouses, work centers and a selection flag. toString shows
 * the id and description joined by "  -  ", or the id alone when the description is null.
 */
package com.branerix.ln.qualityinspections.settings;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class Site {

    public static final String ALL_SITE_DESC = "All Sites";
    public static final String ALL_SITE_ID = "All";
    //------MEMBERS-----\\
    public String siteId = "";
    public String siteDesc = "";
    public ArrayList<Warehouse> warehouses = new ArrayList<>();
    public ArrayList<WorkCenter> workCenters = new ArrayList<>();
    public boolean isSelected;

    @NonNull
    @Override
    public String toString() {
        if (siteDesc != null) {
            return siteId + "  -  " + siteDesc;
        }

        return siteId;
    }
}
