package com.branerix.ln.qualityinspections.helper;

import android.text.TextUtils;

import com.branerix.ln.qualityinspections.network.PeriodResponseValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

/**
 * This class is used to format Date and Fromatting Values
 */
public class DateUtils {
    /**
     * This pattern uses 24-hour time, while the next one uses 12-hour time with no AM/PM marker.
     * Both have two spaces between date and time, and input must match that exactly.
     */
    public static final String DATE_FORMAT_1 = "MM/dd/yyyy  HH:mm:ss";
    public static final String DATE_FORMAT_2 = "MM/dd/yyyy  hh:mm:ss";
    public static final String DATE_FORMAT_3 = "yyyy-MM-dd";
    public static final String DATE_FORMAT_4 = "MM/dd/yyyy";
    public static final String GET_UTC = "UTC";
    public static final String DATE_FORMAT_5 = "yyyy/MM/dd";
    /**
     * The year here has two digits.
     */
    public static final String DATE_FORMAT_6 = "dd/MM/yy";
    public static final String DATE_FORMAT_7 = "EEE MMM dd, yyyy";
    public static final String DATE_FORMAT_8 = "hh:mm a";
    /**
     * The T is literal, and no zone is parsed.
     */
    public static final String DATE_FORMAT_9 = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_FORMAT_10 = "dd/MM";
    public static final String DATE_FORMAT_11 = "dd";
    public static final String DATE_FORMAT_12 = "dd/MM/yyyy  hh:mm a";
    public static final String DATE_FORMAT_13 = "MMM dd";
    public static final String DATE_FORMAT_14 = "MMM dd, yyyy";

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private DateUtils() {

    }

    public static final String DATE_FORMAT_15 = "MMMM yyyy";

    /*
 This method is used to return the month name from given period number
  */
    public static String getMonthNameFromNumber(PeriodResponseValues periodResponseValues) {
        Calendar cal = Calendar.getInstance();
        if ((int) periodResponseValues.periodNumber == 0)
            cal.set((int) periodResponseValues.year, (int) (periodResponseValues.periodNumber), 5);
        else
            cal.set((int) periodResponseValues.year, (int) periodResponseValues.periodNumber - 1, 5);

        SimpleDateFormat month_date = new SimpleDateFormat(DATE_FORMAT_15);
        String month_name = month_date.format(cal.getTime());
        String firstLetter = month_name.substring(0, 1).toUpperCase();
        month_name = firstLetter + month_name.substring(1);
        return month_name;
    }

    /*
        This method is used to return the formatted date as string

        @param receivedDate - Date as String value for format
        @param receivedFormat - Date format for formatting
        @param requiredFormat - Date format for required

     */
    public static String getDateFormat(String receivedDate, String receivedFormat, String requiredFormat) throws Exception {
        // An empty target format throws. Input that does not parse gives "". The input is read as
        // UTC and the output is written in the device zone. Example: "01/15/2024  23:30:00" with
        // DATE_FORMAT_1 to DATE_FORMAT_8, in a UTC-5 zone, gives "06:30 PM".
        if (TextUtils.isEmpty(requiredFormat))
            throw new Exception("Date conversion failed. Unknown required format " + requiredFormat);

        try {
            SimpleDateFormat currFormat = new SimpleDateFormat(receivedFormat);
            currFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = currFormat.parse(receivedDate);
            currFormat.setTimeZone(TimeZone.getDefault());
            return new SimpleDateFormat(requiredFormat).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Input must be yyyy-MM-dd. It is read as midnight UTC, so west of UTC the date shown is the
     * previous day. Example: "2024-03-01" to DATE_FORMAT_4 in UTC-5 gives "02/29/2024".
     */
    public static String getDateFormat(String receivedDate, String requiredFormat) throws Exception {
        if (TextUtils.isEmpty(requiredFormat))
            throw new Exception("Date conversion failed. Unknown required format " + requiredFormat);

        try {
            SimpleDateFormat currFormat = new SimpleDateFormat(DATE_FORMAT_3);
            currFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = currFormat.parse(receivedDate);
            currFormat.setTimeZone(TimeZone.getDefault());
            return new SimpleDateFormat(requiredFormat).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * This method is used to return the given Date object formatted as string
     *
     * @param date           - Date value for fromatting
     * @param requiredFormat - Date format for required
     * @return
     * @throws Exception
     */
    public static String getDateFormat(Date date, String requiredFormat) throws Exception {
        // Output is in UTC, not the device zone. Any failure returns "".
        if (TextUtils.isEmpty(requiredFormat))
            throw new Exception("Date conversion failed. Unknown required format " + requiredFormat);

        try {
            SimpleDateFormat currFormat = new SimpleDateFormat(requiredFormat);
            currFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return currFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sets the given Date to the current time and returns it formatted with the given string format
     *
     * @param givenDate          -Date to be formatted
     * @param requriedDateFormat - String format to be used
     * @return - String date with the required format
     * @throws Exception
     */
    public static String getUTCFormattedString(Date givenDate, String requriedDateFormat) throws Exception {
        // Overwrites the caller's Date with the current time. The text is formatted in UTC.
        if (TextUtils.isEmpty(requriedDateFormat))
            throw new Exception("Date conversion failed. Unknown required format " + requriedDateFormat);

        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        givenDate.setTime(cal.getTimeInMillis()); // sets calendar time/date
        SimpleDateFormat sdf = new SimpleDateFormat(requriedDateFormat); // creates a new format
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(givenDate); // format returns a string
    }

    /**
     * Returns the new Date with added hours
     *
     * @param date
     * @param hours
     * @return
     */
    public static Date addHours(Date date, int hours) {
        // Changes the given Date and returns that same object. Example: 10:00 plus 3 gives 13:00,
        // and a negative value subtracts.
        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.setTime(date); // sets calendar time/date
        cal.add(Calendar.HOUR_OF_DAY, hours); // adds the given hours
        date.setTime(cal.getTimeInMillis());
        return date;
    }

    /*
   This method is used to parse the given string with the default format, or return null
    */
    public static Date getDate(String dateString) {
        // The no-argument pattern depends on the locale, so this only reads text written by the
        // same default pattern. Returns null when parsing fails.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat();
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Convert Date string to date
     *
     * @param dateString
     * @param format
     * @return
     */
    public static Date getDate(String dateString, String format) {
        // Parses in the device zone and returns null when the text does not match.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts the given Date to UTC
     *
     * @param date
     * @return
     */
    public static Date convertLocalToUTC(Date date) {
        // Writes the date as UTC text and reads it back as local time, which shifts it by the zone
        // offset. Precision is limited to what the default pattern keeps.
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return getDate(dateFormat.format(date));
    }

    /**
     * Converts the given Date from UTC
     *
     * @param date
     * @return
     */
    public static Date convertUTCToLocal(Date date) {
        // Uses the offset in effect now, not at the given date. Example: in UTC+2 this adds
        // 7,200,000 ms.
        return new Date(date.getTime() + TimeZone.getDefault().getOffset(new Date().getTime()));
    }

    /**
     * This method is used to return the changed string format
     *
     * @param date
     * @param format
     * @return
     */
    public static String changeDateFormat(Date date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    /*
   This method is used to return the current date and time as string
    */
    public static String getCurrentDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_1);
        return dateFormat.format(new Date());
    }

    /*
   This method is used to return the converted minutes
    */
    public static String getHoursOrMinutesFromLN(double lnHours) {
        // Converts decimal hours to "HH:m". Example: 1.5 gives "01:30", and 1.05 gives "01:3"
        // because minutes are not padded. Zero or negative input gives "0.0".
        if (lnHours <= 0)
            return "0.0";

        String hoursText = lnHours + "";
        if (hoursText.contains(".")) {
            String[] parts = hoursText.split("\\.");
            int hours = Integer.parseInt(parts[0]);
            int min = (int) (Float.parseFloat("0." + parts[1]) * 60);
            if (hours < 10) {
                return "0" + hours + ":" + min;
            } else {
                return hours + ":" + min;
            }
        } else {
            return hoursText;
        }
    }

    /*
    This method is used to return the converted hours
     */
    public static String convertMinutesToLNHours(int minutes) {

        // Example: 90 gives "1.50". The decimal separator follows the default locale.
        if (minutes <= 0)
            return "0.0";

        float hours = minutes / 60.0f;
        return String.format("%.2f", hours);
    }

    /*
    This method is used to return the formatted String from the given Date
     */
    public static String getTimeFormatFromDate(Date givenDate, String currentFormat) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(currentFormat);
        return dateFormat.format(givenDate);
    }

    /**
     * Returns the difference between two dates in string format
     *
     * @param fromDate
     * @param toDate
     * @return
     */
    public static String getPlannedDurationFormat(Date fromDate, Date toDate) {
        // Hours are not wrapped at 24 and minutes are not padded. Example: 26 h 5 min gives
        // "26:5". If toDate is earlier, the result is negative.
        long diff = toDate.getTime() - fromDate.getTime();
        long seconds = diff / 1000 % 60;
        long minutes = diff / (60 * 1000) % 60;
        long hours = diff / (60 * 60 * 1000);
        long days = diff / (24 * 60 * 60 * 1000);

        return hours + ":" + minutes;
    }


    /*
  This method is used to return the time from milliseconds
   */
    public static String getDateFromMillis(long milliseconds) {
        // GMT keeps the device offset out of this duration. The value wraps at 24 h. Example:
        // 3,723,000 gives "01:02:03", and 90,000,000 gives "01:00:00".
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(milliseconds);
    }

    /*
    This method is used to return the period text to display on screen
     */
    public static String getPeriodText(PeriodResponseValues periodResponseValues, boolean isStartDate) {
        SimpleDateFormat textFormat = null;
        try {
            if (isStartDate) {
                textFormat = new SimpleDateFormat(DATE_FORMAT_13);
                LocalDate dateTime = new LocalDate().withWeekOfWeekyear((int) periodResponseValues.periodNumber).withYear((int) periodResponseValues.year).withDayOfWeek(DateTimeConstants.SUNDAY);
                dateTime = dateTime.minusDays(7);
                return textFormat.format(dateTime.toDate());

            } else {
                textFormat = new SimpleDateFormat(DateUtils.DATE_FORMAT_14);
                LocalDate dateTime = new LocalDate().withWeekOfWeekyear((int) periodResponseValues.periodNumber).withYear((int) periodResponseValues.year).withDayOfWeek(DateTimeConstants.MONDAY);
                dateTime = dateTime.plusDays(5);
                return textFormat.format(dateTime.toDate());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return textFormat.format(new LocalDate().toDate());
    }

    /*
    This method is used to return the period text to display on screen
     */
    public static String getPeriodText(String date, boolean isStartDate) {

        // Input has no zone and is parsed in the device zone. On failure, the current time is
        // returned in this input pattern, not in a display format.
        SimpleDateFormat format_date = new SimpleDateFormat(DATE_FORMAT_9);

        try {

            Date mDate = format_date.parse(date);
            SimpleDateFormat textFormat = null;

            if (isStartDate) {
                textFormat = new SimpleDateFormat(DATE_FORMAT_13);
                return textFormat.format(mDate);
            } else {
                textFormat = new SimpleDateFormat(DATE_FORMAT_14);
                return textFormat.format(mDate);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return format_date.format(new Date());
    }

}
