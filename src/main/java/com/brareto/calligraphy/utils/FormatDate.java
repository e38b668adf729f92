/*
 * Reads today's year, month and day from a fresh Calendar on each call, and turns date digit
 * strings into Chinese text. Both parsers drop the "-" sign. They treat the last four digits as
 * month and day and everything before them as the year. Each part passes through number, so
 * leading zeros go. Strings of four digits or fewer are returned as those digits, without "年".
 */
package com.brareto.calligraphy.utils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Today's date parts, and calligraphers' dates stored as digits "yyyyMMdd" (BC years with a leading
 * "-", unknown month and day as "0000"). The callers add "公元前" themselves.
 */
public class FormatDate {

    public static int getYearInt() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** Current month, 1-12. */
    public static int getMondelInt() {
        // Calendar.MONTH counts from 0, so January reads 0 and is returned as 1.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getDayInt() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /** Current year, "yyyy". */
    public static String getYearString() {
        return String.valueOf(getYearInt());
    }

    /** Current month, "01".."12". */
    public static String getMondelString() {
        return String.format(Locale.ROOT, "%02d", getMondelInt());
    }

    /** "-3030000" -> "303年", "13030000" -> "1303年". */
    public static String getYear(String date) {
        String digits = date.replace("-", "").trim();
        // Without more than four digits there is no year part to split off, so "303" comes back as
        // "303".
        if (digits.length() <= 4) {
            return digits;
        }
        // "-03030000" becomes "03030000"; its year part "0303" is parsed to "303", giving "303年".
        return number(digits.substring(0, digits.length() - 4)) + "年";
    }

    /** "13030905" -> "1303年9月5日", "13030900" -> "1303年9月". */
    public static String formatDateT(String date) {
        String digits = date.replace("-", "").trim();
        if (digits.length() <= 4) {
            return digits;
        }
        int n = digits.length();
        String text = number(digits.substring(0, n - 4)) + "年";
        // Month and day sit at fixed positions counted from the end: "13030905" gives "09" -> "9"
        // and "05" -> "5".
        String month = number(digits.substring(n - 4, n - 2));
        String day = number(digits.substring(n - 2));
        // A month of 0 means unknown and ends the text at the year; a day of 0 keeps the month but
        // drops the day.
        if (!month.equals("0")) {
            text += month + "月";
            if (!day.equals("0")) {
                text += day + "日";
            }
        }
        return text;
    }

    /**
     * Strips leading zeros by parsing; text that is not a number, or is too large for an int,
     * comes back as given.
     */
    private static String number(String s) {
        try {
            return String.valueOf(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return s;
        }
    }
}
