package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.configuration.SystemParameterFinder;

/**
 * Static access to the finders of the Spring context, for code that is not itself a bean.
 */
public class FinderFactory {

    public static SystemParameterFinder getSystemParameterFinder() {
        return SpringContext.getBean(SystemParameterFinder.class);
    }
}
