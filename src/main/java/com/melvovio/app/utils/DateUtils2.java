/*
 * Converts dates into UTC strings and maps numeric zone ids to GMT offset strings. convertToUtc
 * and formatUtc each build a fresh SimpleDateFormat with the default locale per call, so nothing
 * is shared between calls. getGmtOffset is a fixed lookup table.
 */
package com.melvovio.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils2 {

    public static String convertToUtc(String raw, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        // Returned unchanged when raw doesn't match pattern, so callers get "" instead of an
        // exception.
        String utcTime = "";
        try {
            // Parsing happens before the zone is switched, so raw is read in the device's default
            // zone; with pattern "HH:mm" on a device at GMT+02:00, "10:00" is reformatted in UTC
            // as "08:00".
            Date lDate = sdf.parse(raw);

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            utcTime = sdf.format(lDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return utcTime;
    }

    public static String formatUtc(Date raw, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        // The Date is an instant, so only the output zone matters; no default-zone reading takes
        // place here.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(raw);
    }

    /**
     * Ids "1" to "75" map to strings in the "GMT±hh:mm" form that TimeZone.getTimeZone accepts,
     * with "26" giving "UTC" and "27" "GMT"; several ids share one offset. A null id throws
     * NullPointerException from the string switch.
     */
    public static String getGmtOffset(String id) {
        switch (id) {
            case "1":
                return "GMT-12:00";

            case "2":
                return "GMT-11:00";

            case "3":
                return "GMT-10:00";

            case "4":
                return "GMT-09:00";

            case "5":
                return "GMT-08:00";

            case "6":
            case "7":
            case "8":
                return "GMT-07:00";

            case "9":
            case "10":
            case "11":
            case "12":
                return "GMT-06:00";

            case "13":
            case "14":
            case "15":
                return "GMT-05:00";

            // "16" and "18" share -04:00 while "17" between them is -04:30, so offsets don't rise
            // strictly with the id; "23" likewise sorts above "20" to "22".
            case "16":
            case "18":
                return "GMT-04:00";

            case "17":
                return "GMT-04:30";

            case "19":
                return "GMT-03:30";

            case "23":
                return "GMT-02:00";

            case "20":
            case "21":
            case "22":
                return "GMT-03:00";

            case "24":
            case "25":
                return "GMT-01:00";

            case "26":
                return "UTC";

            case "27":
                return "GMT";

            case "28":
            case "29":
            case "30":
            case "31":
            case "32":
                return "GMT+01:00";

            case "33":
            case "34":
            case "35":
            case "36":
            case "37":
            case "38":
                return "GMT+02:00";

            case "39":
            case "40":
            case "41":
            case "42":
            case "43":
                return "GMT+03:00";

            case "44":
            case "45":
                return "GMT+04:00";

            case "46":
                return "GMT+04:30";

            case "47":
            case "48":
                return "GMT+05:00";

            case "49":
                return "GMT+05:30";

            case "50":
                return "GMT+05:45";

            case "51":
            case "52":
            case "53":
                return "GMT+06:00";

            case "54":
                return "GMT+06:30";

            case "55":
            case "56":
                return "GMT+07:00";

            case "57":
            case "58":
            case "59":
            case "60":
            case "61":
                return "GMT+08:00";

            case "62":
            case "63":
            case "64":
                return "GMT+09:00";

            case "65":
            case "66":
                return "GMT+09:30";

            case "67":
            case "68":
            case "69":
            case "70":
            case "71":
                return "GMT+10:00";

            case "72":
                return "GMT+11:00";

            case "73":
                return "GMT+12:00";

            // Same offset as "73".
            case "74":
                return "GMT+12:00";

            case "75":
                return "GMT+13:00";
        }
        // Unknown ids give "", which TimeZone.getTimeZone treats as an unrecognised id and
        // resolves to GMT.
        return "";
    }
}
