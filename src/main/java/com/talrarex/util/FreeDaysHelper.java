package com.talrarex.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Days free from work: Saturdays, Sundays and the Polish public holidays (statutory days off).
 * The fixed-date holidays follow the calendar rule, with the years from which they are days off;
 * Easter Sunday is computed for the year (Gregorian computus) and Easter Monday, Pentecost and
 * Corpus Christi follow from it. Dates are in the default time zone.
 */
public class FreeDaysHelper {

    /**
     * The public holidays of a year, by name, each at midnight of its day.
     */
    public static HashMap<String, Calendar> getHoliday(int year) {
        HashMap<String, Calendar> holidays = new HashMap<>();
        holidays.put("Nowy Rok", getHolidayDate(1, 1, year));
        // Epiphany is a day off only from 2011.
        if (year >= 2011) {
            holidays.put("Trzech Kroli", getHolidayDate(6, 1, year));
        }
        Calendar easter = getEasterSunday(year);
        holidays.put("Wielkanoc", easter);
        // afterEaster works on a copy, so the stored Easter date is not moved.
        holidays.put("Poniedzialek Wielkanocny", afterEaster(easter, 1));
        holidays.put("Swieto Pracy", getHolidayDate(1, 5, year));
        holidays.put("Swieto Konstytucji 3 Maja", getHolidayDate(3, 5, year));
        // Pentecost Sunday, seven weeks after Easter.
        holidays.put("Zielone Swiatki", afterEaster(easter, 49));
        // Corpus Christi, the Thursday 60 days after Easter.
        holidays.put("Boze Cialo", afterEaster(easter, 60));
        holidays.put("Wniebowziecie NMP", getHolidayDate(15, 8, year));
        holidays.put("Wszystkich Swietych", getHolidayDate(1, 11, year));
        holidays.put("Swieto Niepodleglosci", getHolidayDate(11, 11, year));
        // Christmas Eve is a day off only from 2025.
        if (year >= 2025) {
            holidays.put("Wigilia", getHolidayDate(24, 12, year));
        }
        holidays.put("Boze Narodzenie", getHolidayDate(25, 12, year));
        holidays.put("Drugi dzien Bozego Narodzenia", getHolidayDate(26, 12, year));
        return holidays;
    }

    /**
     * Midnight of a day.
     *
     * @param pr   day of the month
     * @param kt   month, 1 for January
     * @param year year
     */
    public static Calendar getHolidayDate(int pr, int kt, int year) {
        // Calendar months count from 0, so a 1-based month is shifted; (25, 12, 2024) becomes
        // month 11.
        return new GregorianCalendar(year, kt - 1, pr);
    }

    /**
     * The days from the day of startTime to the day of endTime, both included, that are neither
     * Saturday, Sunday nor a public holiday; 0 when endTime is before startTime.
     */
    public static long getWorkingDays(long startTime, long endTime) {
        return countDays(startTime, endTime, false);
    }

    /**
     * The days from the day of startTime to the day of endTime, both included, that are Saturday,
     * Sunday or a public holiday; 0 when endTime is before startTime.
     */
    public static long getFreeDayCnt(long startTime, long endTime) {
        return countDays(startTime, endTime, true);
    }

    private static long countDays(long startTime, long endTime, boolean free) {
        if (endTime < startTime) {
            return 0;
        }
        Calendar day = midnight(startTime);
        Calendar last = midnight(endTime);
        Map<Integer, Set<Integer>> holidaysByYear = new HashMap<>();
        long count = 0;
        while (!day.after(last)) {
            // The same walk counts working days or free days, depending on the flag.
            if (isFreeDay(day, holidaysByYear) == free) {
                count++;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return count;
    }

    private static boolean isFreeDay(Calendar day, Map<Integer, Set<Integer>> holidaysByYear) {
        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            return true;
        }
        // Each year's holiday set is built at most once per count, so a range crossing New Year
        // computes both years.
        Set<Integer> holidays = holidaysByYear.computeIfAbsent(day.get(Calendar.YEAR), year -> {
            Set<Integer> days = new HashSet<>();
            for (Calendar holiday : getHoliday(year).values()) {
                days.add(holiday.get(Calendar.DAY_OF_YEAR));
            }
            return days;
        });
        // Day-of-year numbers are compared only within the same year's set.
        return holidays.contains(day.get(Calendar.DAY_OF_YEAR));
    }

    private static Calendar midnight(long time) {
        Calendar day = new GregorianCalendar();
        day.setTimeInMillis(time);
        // Drops the time of day, so the end day is counted even when endTime is earlier in its day
        // than startTime. Monday 10:00 to Tuesday 09:00 gives two days.
        return getHolidayDate(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
    }

    private static Calendar afterEaster(Calendar easter, int days) {
        Calendar date = (Calendar) easter.clone();
        date.add(Calendar.DAY_OF_MONTH, days);
        return date;
    }

    /**
     * Easter Sunday of a Gregorian year (the anonymous Gregorian algorithm).
     */
    private static Calendar getEasterSunday(int year) {
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        // Example: 2024 gives h=4, l=5, m=0, so 123/31=3 and 123%31+1=31, Easter on 31 March.
        int month = (h + l - 7 * m + 114) / 31;
        int day = (h + l - 7 * m + 114) % 31 + 1;
        return getHolidayDate(day, month, year);
    }
}
