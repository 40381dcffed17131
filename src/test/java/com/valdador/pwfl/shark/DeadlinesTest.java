/*
 * Checks Deadlines.calculateDeadLineTime for one three-day span from 30 April 2024 under each
 * combination of its two flags.
 */
package com.valdador.pwfl.shark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DeadlinesTest {

    @Test
    void deadlineSkipsTheDaysThatDoNotCount() {
        // Tuesday 30 April 2024, 10:00, plus three days: Friday 3 May. 1 May and 3 May are public
        // holidays, 4 and 5 May a weekend.
        long start = time(30, Calendar.APRIL);
        long end = time(3, Calendar.MAY);

        assertEquals(end, Deadlines.calculateDeadLineTime(start, end, null, false));
        assertEquals(end, Deadlines.calculateDeadLineTime(start, end, true, false));
        // The expected dates match counting the days after 30 April. With only the last flag set,
        // the holidays are skipped, so it counts 2, 4 and 5 May and ends on the 5th. With both
        // flags set, the weekend is skipped too, so it counts 2, 6 and 7 May.
        assertEquals(time(5, Calendar.MAY), Deadlines.calculateDeadLineTime(start, end, false, true));
        assertEquals(time(7, Calendar.MAY), Deadlines.calculateDeadLineTime(start, end, true, true));
    }

    private static long time(int day, int month) {
        return new GregorianCalendar(2024, month, day, 10, 0).getTimeInMillis();
    }
}
