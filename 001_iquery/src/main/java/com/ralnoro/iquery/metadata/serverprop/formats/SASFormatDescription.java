package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

import java.util.Locale;

/**
 * Represents a SAS Format that is available, either on a SAS server or supported
 * in BI.
 */
@SASScope("ALL")
@SubjectToChange
public interface SASFormatDescription
{
    /**
     * Returns the SASFormatCategory that this format belongs to.
     * @return SASFormatCategory
     */
    @SASScope("ALL")
    @SubjectToChange
    public SASFormatCategory getType();

    /**
     * Returns the base format name (ie: MMDDYY).
     * @return String The name.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getBaseFormatName();

    /**
     * Returns the description of the format.
     * @return String The description.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getDescription();

    /**
     * Returns a localized description of the format.
     * @param locale The locale.
     * @return String The description.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getDescription(Locale locale);

    /**
     * Returns the maximum width for the format.
     * @return int The maximum width.
     */
    @SASScope("ALL")
    @SubjectToChange
    public int getMaxWidth();

    /**
     * Returns the minimum width for the format.
     * @return int The minimum width.
     */
    @SASScope("ALL")
    @SubjectToChange
    public int getMinWidth();

    /**
     * Returns the default width for the format.
     * @return int The default width.
     */
    @SASScope("ALL")
    @SubjectToChange
    public int getDefaultWidth();

    /**
     * Returns the default number of digits to the right of the decimal place
     * that is supported by the format.
     * @return int The default decimal width.
     */
    @SASScope("ALL")
    @SubjectToChange
    public int getDefaultDecimalWidth();

    /**
     * Returns the maximum number of digits to the right of the decimal place
     * that is supported by the format.  If decimal width is not supported by
     * the format, a value of -1 will be returned.
     * @return int The maximum decimal width.
     */
    @SASScope("ALL")
    @SubjectToChange
    public int getMaxDecimalWidth();

    /**
     * Returns the minimum number of digits to the right of the decimal place
     * that is supported by the format.  If decimal width is not supported by 
     * the format, a value of -1 will be returned.
     * @return int The minimum decimal width.
     */
    @SASScope("ALL")
    @SubjectToChange
    public int getMinDecimalWidth();

    /**
     * Returns a flag indicating whether or not the formt allows the specification
     * of digits to the right of the decimal place.
     * @return boolean True iff the format supports digits to the right of the
     * decimal place.
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isDecimalWidthSupported();

    /**
     *  Returns an example for the format.
     * @return String The example.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getExample();

    /**
     * Returns a flag indicating if this is a "time" format.  Note that this flag
     * and the "date" flag are mutually exclusive since a format can not be both
     * at the same time.  However, there are formats (such as datetime) that are
     * neither date nor time formats.
     * @return boolean
     */
    @SASScope()
    public boolean isTime();

    /**
     * Returns a flag indicating if this is a "date" format.  Note that this flag
     * and the "time" flag are mutually exclusive since a format can not be both
     * at the same time.  However, there are formats (such as datetime) that are
     * neither date nor time formats.
     * @return boolean
     */
    @SASScope()
    public boolean isDate();

    /**
     * Returns a flag indicating if this is a "datetime" format.
     * @return boolean
     */
    @SASScope()
    public boolean isDateTime();

    /**
     * Returns a flag indicating if this format is supported by the OLAP engine.
     * @return boolean True iff this format is supported by the OLAP engine.
     */
    @SASScope()
    public boolean isSupportedByOlap();
    
    /**
     * @return boolean True iff this format is locale-dependent.  Locale-dependent
     * formats change their appearance, depending on user locale, in such a way that
     * the base format remains the same.  Examples include the short and medium
     * date/time formats.
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isLocalized();
    
    /**
     * @param locale The Locale to use when creating the example.
     * @param includeDecimalWidth A "hint" flag indicating whether or not the example returned should contain
     * digits to the right of the decimal place if the format supports them.
     * @return String An example.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getExample(Locale locale, boolean includeDecimalWidth);
}
