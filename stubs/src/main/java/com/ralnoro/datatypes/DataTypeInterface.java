// Stand-in for the prompt framework's data type: what kind of value a prompt takes and how it is shown.
package com.ralnoro.datatypes;

import java.util.Locale;

/** The type of a prompt's values: its SQL type, and how values are shown and read. */
public interface DataTypeInterface
{
    /** The java.sql.Types code of the values. */
    int getSQLType();

    /** The java.sql.Types code of the values as used in expressions. */
    int getExpressionUsage();

    /** Whether the value is of this type. */
    boolean isValidValue(Object value);

    /** The value read from text. */
    Object getValueFromString(String text, Locale locale);

    /** The value as text to hand on (e.g. as a macro variable). */
    String getValueAsString(Object value, Locale locale);

    /** The value as text to show a person. */
    String getDisplayString(Object value, Locale locale);
}
