package com.branerix.ln.qualityinspections.inspectionorderslist;

import android.content.Context;

import com.branerix.ln.qualityinspections.settings.Company;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

import java.util.ArrayList;

/**
 * Values of the signed-in session that requests and screens share: the company list fetched for
 * the company picker and the employee read from the inspection orders response.
 */
public class RequestProperties {

    private static RequestProperties requestProperties = null;
    private static Context appContext;

    private ArrayList<Company> companies = new ArrayList<>();
    private String empId;
    private String empName;
    private String empPicture;

    private RequestProperties() {
    }

    /**
     * Keeps the application context, which isCloudSuiteMTEnv uses to read the stored server.
     */
    public static synchronized RequestProperties getInstance(Context context) {
        if (requestProperties == null) {
            requestProperties = new RequestProperties();
        }
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
        return requestProperties;
    }

    /**
     * True when the selected server's environment `ev` (stored by
     * SettingsUtil.setServerDataInPreferences) is "MT", ignoring case. Any other value, such as
     * "X", or no stored server gives false.
     */
    public static boolean isCloudSuiteMTEnv() {
        if (appContext == null) return false;
        return "MT".equalsIgnoreCase(SharedPrefs.getInstance(appContext).getEnvironmentVariable());
    }

    // Never null: an empty list means the companies are not fetched yet.
    public ArrayList<Company> getCompanies() {
        return companies;
    }

    public void setCompanies(ArrayList<Company> companies) {
        this.companies = companies != null ? companies : new ArrayList<Company>();
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }

    // Null when the response carries no EmployeePicture.
    public void setEmpPicture(String empPicture) {
        this.empPicture = empPicture;
    }
}
