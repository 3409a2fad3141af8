package com.branerix.ln.qualityinspections.settings;

import java.util.ArrayList;

/**
 * The selection being edited in SettingsSetupActivity. Nothing is null by default; an empty
 * list means "all".
 */
public class SettingsInfo {
    public Site site = new Site();
    public ArrayList<QOrigin> origins = new ArrayList<>();
    public ArrayList<Warehouse> warehouses = new ArrayList<>();
    public ArrayList<WorkCenter> workCenters = new ArrayList<>();
}
