package com.valdador.pwfl.core.type;

import java.util.Date;

/**
 * The types of process variables. The default values are the ones the workflow engine gives a
 * variable of that XPDL type without an initial value.
 */
public final class Types {

    /** Text: XPDL STRING, and PERFORMER and REFERENCE, which hold text as well. */
    public static final Type<String> STRING = new Type<>("STRING", "");

    /** XPDL INTEGER, held as Long. */
    public static final Type<Long> INTEGER = new Type<>("INTEGER", 0L);

    /** XPDL FLOAT, held as Double. */
    public static final Type<Double> FLOAT = new Type<>("FLOAT", 0d);

    /** XPDL BOOLEAN. */
    public static final Type<Boolean> BOOLEAN = new Type<>("BOOLEAN", false);

    /** XPDL DATETIME, a point in time. */
    public static final Type<Date> DATETIME = new Type<>("DATETIME", null);

    /** A day written as "yyyy-MM-dd" in an XPDL STRING variable with the extended attribute SUBTYPE=DATE. */
    public static final Type<String> DATE = new Type<>("DATE", "");

    /**
     * Not instantiable; only the constants are meant to be used. DATETIME is the only type whose
     * default is null.
     */
    private Types() {
    }
}
