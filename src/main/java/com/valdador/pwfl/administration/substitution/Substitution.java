package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A substitution: from its start date until its finish date (none means open-ended) the
 * substitute also gets the tasks of the substituted user, in one process definition or in all
 * (none given), for one role or for all (none given). The dates are kept as milliseconds since the
 * epoch in the properties lStartDate and lFinishDate.
 */
@Getter
@Setter
public class Substitution {

    private Long id;
    private User substitute;
    private User substituted;
    private String processDefId;
    private Role role;
    /**
     * Kept as epoch milliseconds, so queries compare them as plain numbers, as
     * getSubstituteUsersForProcess does.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Long lStartDate;
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Long lFinishDate;

    public Date getStartDate() {
        // Returns a new Date on each call, so changing the returned object leaves the substitution
        // unchanged.
        return lStartDate == null ? null : new Date(lStartDate);
    }

    public void setStartDate(Date startDate) {
        // Keeps only the millisecond value, so later changes to the passed Date have no effect.
        // Null clears the date.
        lStartDate = startDate == null ? null : startDate.getTime();
    }

    public Date getFinishDate() {
        return lFinishDate == null ? null : new Date(lFinishDate);
    }

    public void setFinishDate(Date finishDate) {
        lFinishDate = finishDate == null ? null : finishDate.getTime();
    }
}
