package com.ralvatec.werewolf.util;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

/**
 * Date helpers for the media cache. Dates are "year-month-day" without zero padding (e.g.
 * "2025-3-7"), the form MainActivity.getSystemTimeString() stores as keys of the cache-date file.
 */
public class Misc {

    /** Today as "year-month-day", month and day not zero-padded. */
    public static String getFormatSystemDate() {
        Calendar ca = Calendar.getInstance();
        return ca.get(Calendar.YEAR) + "-" + (ca.get(Calendar.MONTH) + 1) + "-" + ca.get(Calendar.DATE);
    }

    /**
     * Whole days from a to b (b minus a): positive when a is the earlier date, e.g.
     * ("2025-3-1", "2025-3-8") gives 7. A string that is not a valid "year-month-day" date gives 0.
     */
    public static long getDaysBetween(String a, String b) {
        LocalDate from = parse(a);
        LocalDate to = parse(b);
        if (from == null || to == null) {
            return 0;
        }
        return ChronoUnit.DAYS.between(from, to);
    }

    private static LocalDate parse(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.trim().split("-");
        if (parts.length != 3) {
            return null;
        }
        try {
            return LocalDate.of(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
