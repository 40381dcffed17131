/*
 * Declares the calendar share queries on top of the generic editable DAO keyed by Long: a lookup
 * by owner and a duplicate check.
 */
package com.valdador.pwfl.calendarShare;

import com.talrarex.database.CalendarShareTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface CalendarShareDao extends EditableDao<CalendarShareTable, Long> {

    List<CalendarShareTable> getCalendarSharesForOwner(String ownerId);

    boolean shareAlreadyExists(CalendarShareTable calendarShareTable);

}
