package com.valdador.pwfl.util;

/**
 * Static access to helper components of the Spring context.
 */
public class ComponentFactory {

    public static QueryExecutor getQueryExecutor() {
        // Looked up again on every call; nothing is kept here.
        return SpringContext.getBean(QueryExecutor.class);
    }
}
