package com.ralnoro.iquery.impl;

import org.apache.log4j.Logger;

/**
 * Reads the Java system properties that tune the query layer. All of them are named with the
 * prefix {@value #PREFIX}; they are read at each call, so they can be changed while running.
 * <ul>
 *   <li>{@value #VERBOSE_LOGGING}: extra detail in debug logs (false by default)</li>
 *   <li>{@value #VERBOSE_PROC_COMMENTS}: comments describing the data selection in the generated
 *   code (false by default); {@value #VERBOSE_PROC_COMMENTS}.SimpleClassName turns them on or off
 *   for the code of one generator class</li>
 *   <li>{@value #SAS_SUBMIT_ASYNC}: submit generated code without waiting for it (false by
 *   default)</li>
 * </ul>
 */
public final class IQSystemProperties
{
    private static final Logger _logger = Logger.getLogger(IQSystemProperties.class);

    /** The prefix of the system properties of the query layer. */
    public static final String PREFIX = "SASQueryServices.";
    /** Extra detail in debug logs. */
    public static final String VERBOSE_LOGGING = PREFIX + "verboseLogging";
    /** Comments in the generated code. */
    public static final String VERBOSE_PROC_COMMENTS = PREFIX + "verboseProcComments";
    /** Asynchronous submission of generated code. */
    public static final String SAS_SUBMIT_ASYNC = PREFIX + "sasSubmitAsync";

    private IQSystemProperties()
    {
    }

    /**
     * Reads a boolean system property; "true" (any case) is true, anything else false.
     * @param name the property name
     * @return true if it is set to true
     */
    public static boolean isBooleanPropertyEnabled(String name)
    {
        // parseBoolean gives false for null, so an unset property is off; "TRUE" is on, "yes" or
        // "1" are off.
        return Boolean.parseBoolean(readProperty(name));
    }

    /**
     * Reads an int system property.
     * @param name the property name
     * @param defaultValue the value when the property is absent or not an integer
     * @return the value
     */
    public static int getIntProperty(String name, int defaultValue)
    {
        String value = readProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Trimmed, so " 42 " reads as 42; "4.2" or a value beyond the int range falls back to
            // the default with a warning.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            _logger.warn("System property " + name + " is not an integer: " + value);
            return defaultValue;
        }
    }

    /**
     * @return true if debug logs should carry extra detail
     */
    public static boolean isVerboseLoggingEnabled()
    {
        return isBooleanPropertyEnabled(VERBOSE_LOGGING);
    }

    /**
     * @return true if generated code should be submitted without waiting for it
     */
    public static boolean isSasSubmitAsync()
    {
        return isBooleanPropertyEnabled(SAS_SUBMIT_ASYNC);
    }

    /**
     * Tells whether the code that a generator class writes should carry descriptive comments:
     * the property of that class if set, else the general one.
     * @param generatorClass the class of the generator
     * @return true if comments are wanted
     */
    public static boolean isVerboseProcCommentsEnabled(Class generatorClass)
    {
        if (generatorClass != null) {
            // The key uses the simple name: for a class Foo it is
            // "SASQueryServices.verboseProcComments.Foo". Classes with the same simple name in
            // different packages share one key.
            String perClass = readProperty(VERBOSE_PROC_COMMENTS + "." + generatorClass.getSimpleName());
            // A per-class value wins even when it is false and the general property is true.
            if (perClass != null) {
                return Boolean.parseBoolean(perClass);
            }
        }
        return isBooleanPropertyEnabled(VERBOSE_PROC_COMMENTS);
    }

    /**
     * Tells whether the code that a generator writes should carry descriptive comments.
     * @param generator the generator
     * @return true if comments are wanted
     */
    public static boolean isVerboseProcCommentsEnabled(Object generator)
    {
        // A null generator reads only the general property.
        return isVerboseProcCommentsEnabled(generator == null ? null : generator.getClass());
    }

    private static String readProperty(String name)
    {
        try {
            // Under a security manager that forbids reading, the property counts as unset.
            return System.getProperty(name);
        }
        catch (SecurityException e) {
            _logger.debug("Cannot read system property " + name, e);
            return null;
        }
    }
}
