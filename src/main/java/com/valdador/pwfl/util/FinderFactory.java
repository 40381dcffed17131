package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.search.sql.SQLFinder;

/**
 * Static access to the finders of the Spring context, for code that is not itself a bean.
 */
public class FinderFactory {

    public static SystemParameterFinder getSystemParameterFinder() {
        return SpringContext.getBean(SystemParameterFinder.class);
    }

    public static SQLFinder getSQLFinder() {
        return SpringContext.getBean(SQLFinder.class);
    }
}
