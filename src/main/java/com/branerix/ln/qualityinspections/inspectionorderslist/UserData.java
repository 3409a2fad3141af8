/*
 * Plain mutable record of a user's identity, company and site, app settings, period, passcode and
 * security flags, and profile photo, with no logic of its own.
 */
package com.branerix.ln.qualityinspections.inspectionorderslist;

import android.graphics.Bitmap;

public class UserData {

    public String id;
    public String userId;
    public String userName;
    public String title;
    public String firstName;
    public String lastName;
    public String userCompId;
    public String userCompDesc;
    public String userSiteId;
    /**
     * Numeric choices and counts are kept as strings, as here and in passcodeFailCount and
     * lockTime; the defaults are "0" here and for displayPeriodChoice, and "1" for lockTime.
     */
    public String cameraQualityChoice = "0";

    public String displayPeriodChoice = "0";

    public boolean hasPasscode, shouldErase, isDebugEnabled, isAssgToMe, isIncludeCompletedOrders;
    public String passcodeFailCount, userPin, userEmail;
    public String ifsPersonId;

    public String periodYear, periodNumber;
    public String periodStartDate, periodEndDate;
    public boolean isSiteImpl, isInsertDefault, isTapNext;
    public String personId;
    public boolean hasLoggedInFirstTime;
    public boolean isOffline = false;
    public boolean hasFingerPrint = true;
    public String lockTime = "1";
    public Bitmap bitmap;
    public String profilePhotoPath;
}
