package com.valdador.pwfl.calendarShare;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One share of a user's calendar: the owner, and the user or group (isGroup) it is shared with.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CalendarShareDto {

    private Long id;
    /** The user's name or the group's id the calendar is shared with. */
    private String shareResourceId;
    private String ownerId;
    /**
     * Boxed, so it is null when unset. true means shareResourceId holds a group id.
     */
    private Boolean isGroup;
}
