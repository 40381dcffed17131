package com.valdador.pwfl.calendarShare;

import java.util.List;
import java.util.Optional;

/**
 * Sharing a user's calendar with other users or groups.
 */
public interface CalendarShareService {

    /** The shares of the owner's calendar. */
    List<CalendarShareDto> getCalendarSharesForOwner(String ownerId);

    /**
     * Empty when no share has this id, whereas deleteCalendarShare refuses an unknown id.
     */
    Optional<CalendarShareDto> getCalendarShare(Long shareId);

    /** Removes a share; an unknown id is refused with a ServiceException. */
    void deleteCalendarShare(Long id);

    /**
     * Shares the owner's calendar; the same share twice is refused with a ServiceException.
     *
     * @return the new share's id
     */
    Long addCalendarShare(CalendarShareDto calendarShareDto);
}
