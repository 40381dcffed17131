package com.valdador.pwfl;

import javax.servlet.ServletContext;

/**
 * Keeps the web application's servlet context from the start on.
 */
public class SystemContext {

    /**
     * One per class loader; init replaces any earlier context.
     */
    private static ServletContext servletContext;

    public static void init(ServletContext context) {
        servletContext = context;
    }
}
