package com.ralnoro.iquery.dataservices;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

import java.text.DateFormat;
import java.text.ParseException;

/**
 * Wrapper class for possible filter values returned from the Data Server and used in filtering
 */
@SASScope("ALL")
@SubjectToChange
public class PossibleFilterValue
{
	/** JDBC type of the data as originally returned */
	@SASScope
	protected int _JDBCType;
	/** Used for representation of the data as originally returned */
	@SASScope
	protected Object _unformattedData;
	/** Used for display by the client */
	@SASScope
	protected String _formattedData;


   /**
    * Constructs a <code>PossibleFilterValue</code> object from the result of a fetch query for possible
    * filter values from the RDBMS and the JDBC type for that column.
    * Conversion in setUnformatted supports three JDBC types:<br/>
    * <ul>
    *  <li><code>java.sql.Types.VARCHAR</code></li>
    *  <li><code>java.sql.Types.DATE</code></li>
    *  <li><code>java.sql.Types.DOUBLE</code></li>
    * </ul>
    * <br/><br/>
    * @param columnType  One of the JDBC types that can be returned
    * @param unformattedData The unformatted value from the JDBC result set
    * @param formattedData   The formatted value from the client
    */
    @SASScope
    public PossibleFilterValue(int columnType, Object unformattedData, String formattedData)
    {
       _JDBCType = columnType;
       _unformattedData = unformattedData;
       _formattedData = formattedData;
    }

    /**
     * Designed for use in dialog, does not allow formatting
     * @return the the reported value
     */
    @Override
	@SASScope
    public String toString()
    {
       // May be null if no formatted value was given.
       return _formattedData;
    }

    /**
     * Retrieves the value to be shown to the user (visually).
     *
     * @return The visual (formatted) value which should be shown
     * @throws DataServicesException if there are any exceptions
     */
    public String getFormatted() throws DataServicesException
    {
       return _formattedData;
    }


    /**
     * Sets the visual value to present to the client.
     *
     * @param formattedData The visual (formatted) value which should be shown
     */
    @SASScope
    public void setFormatted(String formattedData)
    {
       _formattedData = formattedData;
    }


    /**
     * Returns the unformatted data value
     *
     * @return unformatted value as an Object
     * @throws DataServicesException if there are any exceptions
     */
    public Object getUnformatted() throws DataServicesException
    {
       return _unformattedData;
    }

   /**
    * Convert and set the unformatted data value
    *
    * @param unformattedData String containing unformatted data value
    */
    @SASScope
    public void setUnformatted(String unformattedData)
    {
       // Conversion depends on the type fixed at construction; unsupported types leave the stored
       // value unchanged.
       switch(_JDBCType)
       {
			case java.sql.Types.DOUBLE:
		   				   		      
				// A non-numeric string throws NumberFormatException and the old value is kept.
				_unformattedData = new Double(unformattedData);
                break;
           case java.sql.Types.VARCHAR:
                _unformattedData = unformattedData;
                break;
           case java.sql.Types.DATE:
				// unparseable dates leave the value unchanged
				try {
                // Parsing uses the default locale's date style, so accepted text differs by
                // locale.
                _unformattedData = DateFormat.getDateInstance().parse(unformattedData);}
				catch (ParseException e) {}
                break;
           default:
                break;
       }
    }


		/**
		 * Returns the JDBC type of the value.
		 *
		 * @return JDBC data type int representation as found in java.sql.Types
		 */
    public int getJDBCType()
    {
       return _JDBCType;
    }
}
