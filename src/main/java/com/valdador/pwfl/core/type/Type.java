package com.valdador.pwfl.core.type;

/**
 * The type of a process variable, as its XPDL data type and extended attributes declare it, with
 * the value a new variable of that type holds. The types in use are the constants of
 * {@link Types} and the {@link ArrayType}s of them.
 */
public class Type<T> {

    private final String name;
    private final T defaultValue;

    /**
     * Package-private, so types come only from Types and ArrayType in this package.
     */
    Type(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /** The value a variable of this type starts with when nothing else is given. */
    public T defaultValue() {
        // May be null, as for DATETIME, so callers must handle a null default.
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
