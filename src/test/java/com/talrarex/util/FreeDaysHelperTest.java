package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class FreeDaysHelperTest {

    @Test
    void countsWeekendsAndPolishHolidaysOfEachDayInTheRange() {
        // Fri 29.03.2024 .. Tue 2.04.2024: Saturday, Easter Sunday and Easter Monday are free
        long start = time(2024, 3, 29, 10);
        long end = time(2024, 4, 2, 9);
        assertEquals(3, FreeDaysHelper.getFreeDayCnt(start, end));
        assertEquals(2, FreeDaysHelper.getWorkingDays(start, end));
        // Corpus Christi 2025 is Thursday 19.06 (Easter 20.04 + 60 days)
        assertEquals(1, FreeDaysHelper.getFreeDayCnt(time(2025, 6, 18, 8), time(2025, 6, 20, 8)));
        // Christmas Eve is a day off from 2025 on: Mon-Fri of Christmas week
        assertEquals(2, FreeDaysHelper.getFreeDayCnt(time(2024, 12, 23, 8), time(2024, 12, 27, 8)));
        assertEquals(3, FreeDaysHelper.getFreeDayCnt(time(2025, 12, 22, 8), time(2025, 12, 26, 8)));
        // an end before the start counts nothing
        assertEquals(0, FreeDaysHelper.getWorkingDays(end, start));
    }

    private static long time(int year, int month, int day, int hour) {
        return new GregorianCalendar(year, month - 1, day, hour, 0).getTimeInMillis();
    }
}
