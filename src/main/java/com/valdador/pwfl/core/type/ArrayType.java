package com.valdador.pwfl.core.type;

/**
 * The type of an array variable (extended attribute ARRAY=true): a column of a table, whose
 * elements have the variable's basic type. The value is held as one string, the elements joined
 * with ";", so a new array variable has no rows: "".
 */
public class ArrayType<E> extends Type<String> {

    /** Joins the elements of an array variable's value. */
    public static final String SEPARATOR = ";";

    private final Type<E> elementType;

    public ArrayType(Type<E> elementType) {
        // The name shows the element type, e.g. ARRAY<INTEGER>. The default "" is the array
        // without rows.
        super("ARRAY<" + elementType + ">", "");
        this.elementType = elementType;
    }

    public Type<E> getElementType() {
        return elementType;
    }
}
