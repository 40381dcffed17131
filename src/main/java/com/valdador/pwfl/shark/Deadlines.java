package com.valdador.pwfl.shark;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.FreeDaysHelper;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deadlines of the workflow: the check of the activities' deadlines, and the time a deadline of
 * a number of days falls on when weekends or holidays do not count.
 */
public class Deadlines {

    private static final Logger log = LoggerFactory.getLogger(Deadlines.class);

    /**
     * Finds the open activities whose deadline has passed. The engine (the stand-in) has no
     * deadline handling: it raises no deadline for them, so they are only logged.
     */
    public void checkDeadlines() {
        // The object id column is named differently on each database, so its name is asked for
        // here rather than written into the query.
        String oid = NativeDatabase.getSharkObjectIdColumnName();
        SQLBuilder builder = new SQLBuilder();
        builder.setQuery("select a.processid as processid, a.id as activityid, min(d.timelimit) as timelimit"
                + " from activities a join deadlines d on d.activity = a." + oid
                + " join activitystates s on s." + oid + " = a.state"
                + " where s.keyvalue like 'open%' and d.timelimit < :now group by a.processid, a.id");
        // Time limits are compared as milliseconds since the epoch.
        builder.setParameter("now", System.currentTimeMillis());
        builder.addScalar("processid", StandardBasicTypes.STRING);
        builder.addScalar("activityid", StandardBasicTypes.STRING);
        builder.addScalar("timelimit", StandardBasicTypes.LONG);
        List<Map<String, Object>> overdue = FinderFactory.getSQLFinder().find(builder);
        // Nothing is changed, so an activity is logged again on every run until it leaves the open
        // state.
        for (Map<String, Object> activity : overdue) {
            log.warn("Deadline of activity [{}] of process [{}] passed at {}; the engine raises no deadlines",
                    activity.get("activityid"), activity.get("processid"), activity.get("timelimit"));
        }
        log.info("Deadlines checked: {} open activities past their deadline", overdue.size());
    }

    /**
     * The time a deadline falls on that runs from startTime to endTime when every day counts:
     * each day after the day of startTime up to the deadline's day that is a Saturday or Sunday
     * (when skipWeekends) or a public holiday (when skipHolidays) moves the deadline one day later,
     * so it never falls on such a day. A null flag counts as false.
     */
    public static long calculateDeadLineTime(long startTime, long endTime, Boolean skipWeekends, Boolean skipHolidays) {
        boolean weekends = Boolean.TRUE.equals(skipWeekends);
        boolean holidays = Boolean.TRUE.equals(skipHolidays);
        // Without either flag the deadline is endTime, unchanged.
        if (!weekends && !holidays) {
            return endTime;
        }
        Calendar deadline = new GregorianCalendar();
        deadline.setTimeInMillis(endTime);
        Calendar day = new GregorianCalendar();
        day.setTimeInMillis(startTime);
        // Calendar months start at 0, so getHolidayDate is given the month numbered from 1.
        day = FreeDaysHelper.getHolidayDate(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.YEAR));
        // The day of startTime never counts; the first day checked is the next one.
        day.add(Calendar.DAY_OF_MONTH, 1);
        // Holidays are read once for each year the span reaches and kept here for the loop.
        Map<Integer, Set<Integer>> holidaysByYear = new HashMap<Integer, Set<Integer>>();
        // The loop runs up to the moving deadline, so days added at the end are checked too.
        // Example: from a Friday to a Monday with skipWeekends, Saturday and Sunday each move it
        // one day, giving Wednesday.
        while (!day.after(deadline)) {
            int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
            boolean weekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
            // && binds before ||, so each flag guards only its own test, and isHoliday is called
            // only when holidays is set.
            if (weekends && weekend || holidays && isHoliday(day, holidaysByYear)) {
                deadline.add(Calendar.DAY_OF_MONTH, 1);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return deadline.getTimeInMillis();
    }

    private static boolean isHoliday(Calendar day, Map<Integer, Set<Integer>> holidaysByYear) {
        // Holidays are kept as days of the year, so a day matches only the holidays of its own
        // year.
        Set<Integer> holidays = holidaysByYear.get(day.get(Calendar.YEAR));
        if (holidays == null) {
            holidays = new HashSet<Integer>();
            for (Calendar holiday : FreeDaysHelper.getHoliday(day.get(Calendar.YEAR)).values()) {
                holidays.add(holiday.get(Calendar.DAY_OF_YEAR));
            }
            holidaysByYear.put(day.get(Calendar.YEAR), holidays);
        }
        return holidays.contains(day.get(Calendar.DAY_OF_YEAR));
    }
}
