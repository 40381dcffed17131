/*
 * Gives static code the finder beans by looking each one up in the Spring context by its class on
 * every call. Nothing is cached here, so callers get whatever bean the context holds at that
 * moment.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

/**
 * Static access to the finders of the Spring context, for code that is not itself a bean.
 */
public class FinderFactory {

    public static SystemParameterFinder getSystemParameterFinder() {
        return SpringContext.getBean(SystemParameterFinder.class);
    }

    /**
     * Like the other finders, this one is returned exactly as the context holds it, with no
     * wrapping or checks.
     */
    public static SQLFinder getSQLFinder() {
        return SpringContext.getBean(SQLFinder.class);
    }

    /**
     * The getters share no state and can be called in any order.
     */
    public static UserFinder getUserFinder() { return SpringContext.getBean(UserFinder.class); }

    public static PositionFinder getPositionFinder() { return SpringContext.getBean(PositionFinder.class); }

    public static OrganizationalUnitFinder getOrganizationalUnitFinder() { return SpringContext.getBean(OrganizationalUnitFinder.class); }

    public static RoleFinder getRoleFinder() { return SpringContext.getBean(RoleFinder.class); }

    public static SubstitutionFinder getSubstitutionFinder() { return SpringContext.getBean(SubstitutionFinder.class); }

    public static ActivityFinder getActivityFinder() { return SpringContext.getBean(ActivityFinder.class); }

    public static DocumentFinder getDocumentFinder() { return SpringContext.getBean(DocumentFinder.class); }
}
