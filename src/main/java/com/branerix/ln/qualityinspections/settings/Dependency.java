package com.branerix.ln.qualityinspections.settings;

/**
 * Hold the data of the third-party library used in this app
 */
public class Dependency {
    /**
     * These fields are never set here, so each one starts as null.
     */
    public String libName;
    public String libVersion;
    public String libLicenseUrl;
}
