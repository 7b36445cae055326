package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * <code>SASFormatAttributes</code> contains the properties for a SAS Format.
 * 
 */
@SASScope("ALL")
@SubjectToChange
public class SASFormatAttributes
{
    /**
     * Plain field holder; instances are built only by package code through the package-private
     * constructors.
     */
    private String _baseFormatName;
    private int _width;
    private int _decimalWidth;
    private boolean _decimalWidthSupported;
    private SASFormatCategory _type;
    
    /**
     * @param type The SASFormatCategory for the SAS Format.
     * @param baseFormatName The name of the format (ie "MMDDYY").
     * @param width The default format width.
     */
    SASFormatAttributes(SASFormatCategory type, String baseFormatName, int width)
       {
        // A width-only format has decimal width unsupported and decimal width -1, the same marker
        // SASFormatDescription uses for "not supported".
        this(type, baseFormatName, width, false, -1); //Default to not supporting decimal width in the format, hence decimal width of -1.
    }
    
    /**
     * @param type The SASFormatCategory for the SAS Format.
     * @param baseFormatName The name of the format (ie "MMDDYY").
     * @param width The default format width.
     * @param decimalWidthSupported Indicates if the format supports digits to the right of the decimal place.
     * @param decimalWidth The default decimal width if the format supports it.
     */
    SASFormatAttributes(SASFormatCategory type, String baseFormatName, int width, boolean decimalWidthSupported, int decimalWidth)
    {
        _type = type;
        _baseFormatName = baseFormatName;
        _width = width;
        _decimalWidthSupported = decimalWidthSupported;
        // The decimal width is stored as given and is not checked against decimalWidthSupported.
        _decimalWidth = decimalWidth;
    }

    /**
     * Returns the SASFormatCategory of the SASFormat.
     * @return SASFormatCategory
     */
    @SASScope("ALL")
    @SubjectToChange
    public SASFormatCategory getType()
    {
        return _type;
    }
    
    /**
     * @return String The base name of the format.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getBaseFormatName()
    {
        return _baseFormatName;
    }
    
    /**
     * @return int The default decimal width for the format.
     */
    @SASScope("ALL")
    @SubjectToChange
    public int getDecimalWidth()
    {
        return _decimalWidth;
    }
    
    /**
     * @return boolean True iff this format supports digits to the right of the
     * decimal point.
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isDecimalWidthSupported()
    {
        return _decimalWidthSupported;
    }
    
    /**
     * @return int The default width for the format.
     */
    @SASScope("ALL")
    @SubjectToChange
    public int getWidth()
    {
        return _width;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    @SASScope()
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("SASFormatAttributes:\n");
        buf.append("Base Format Name: " + _baseFormatName + "\n");
        // _type is checked for null so toString still works on an instance built without a
        // category.
        buf.append("Type: " + (_type==null?"null":_type.getTypeName()) + "\n");
        buf.append("Width: " + _width + "\n");
        buf.append("DecimalWidthSupported: " + _decimalWidthSupported + "\n");
        buf.append("DecimalWidth: " + _decimalWidth + "\n");
        return buf.toString();
    }
}
