/*
 * Implements the calendar share queries with Hibernate detached criteria, reusing the find and
 * count helpers of the generic Hibernate DAO base.
 */
package com.valdador.pwfl.calendarShare;

import com.talrarex.database.CalendarShareTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class CalendarShareDaoImpl extends HibernateEditableDao<CalendarShareTable, Long> implements CalendarShareDao {

    @Override
    public List<CalendarShareTable> getCalendarSharesForOwner(String ownerId) {
        DetachedCriteria dc = DetachedCriteria.forClass(CalendarShareTable.class)
                .add(Restrictions.eq("ownerId", ownerId));

        return findByCriteria(dc);
    }

    @Override
    public boolean shareAlreadyExists(CalendarShareTable calendarShareTable) {
        // A share counts as a duplicate when shareUserId, ownerId and isGroup all equal the given
        // entity's values. Its id is ignored, so the check works for an entity that has not been
        // saved yet.
        DetachedCriteria dc = DetachedCriteria.forClass(CalendarShareTable.class)
                .add(Restrictions.eq("shareUserId", calendarShareTable.getShareUserId()))
                .add(Restrictions.eq("ownerId", calendarShareTable.getOwnerId()))
                .add(Restrictions.eq("isGroup", calendarShareTable.getIsGroup()));

        return countByCriteria(dc) > 0;
    }

}
