package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <p>
 * This class represents an IntelliQuery external data source look-up value, <br>
 * which corresponds to a representation of an SQL query look-up value.
 * <p>
 * It contains the concept of a value that is used in a select filter as part of
 * a WHERE clause. For example, a look-up value could be used in the
 * WHERE clause of the following query: <br>
 * SELECT last_name FROM employees WHERE department = "Marketing". <br>
 * In the above example, Marketing is the lookup value.
 * <p>
 * For an external data source look-up value, the class holds the column name
 * that holds the value used for query and the column name that holds the value
 * used for display.
 * 
 * <p>
 * IntelliQuery External Data Source Lookup Value XML
 * will be in the form like the following: <br>
 * <blockquote>
 * &lt;LookupValue&#10;
 * &nbsp;&nbsp;&nbsp;fmtd="fmtdValue" ufmtd="ufmtdValue"
 * isQuoted="true"&gt;
 * </blockquote>
 * 
 * The above is the human-
 * readable form. The actual form written to the metadata is minified (all extra
 * white space is eliminated). An actual example:
 * 
 * <blockquote>
 * &lt;LookupValue fmtd="All Business" ufmtd="All Business"
 * isQuoted="true"&gt;
 * </blockquote>
 * 
 */
@SASScope("ALL")
@SubjectToChange
public class LookupValue extends AbstractModelItem implements Cloneable
{
	/**
	 * Cached hash; 0 means "not computed yet", so every setter must reset it to 0 or hashCode()
	 * returns a stale value.
	 */
	private int hashCode;
	/**
	 * The formatted value is the value that representing the description of the
	 * external data source look-up value, which can be displayed if necessary.
	 */
	private String formattedValue;
	/**
	 * The unformatted value is the value that physically used for look-up value
	 * in the external data source query. This is the value that, you can tell
	 * the external data source that this it is something to use for lookup.
	 */
	private String unformattedValue;

	/**
	 * Indicates whether or not a look-up value is quoted in the look-up value,
	 * the SQL query under the hood, and eventually, the external data source
	 * query.
	 */
	private boolean isQuoted;

	/**
	 * Creates an instance of LookupValue object.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public LookupValue() {
		// Default is quoted, matching the default of true used when the isQuoted attribute is read
		// or written.
		this(null, null, true);
	}

	/**
	 * Create an instance of LookupValue object.
	 * 
	 * @param formatted
	 *            a formatted value of the look-up value
	 * @param unformatted
	 *            an unformatted value of the look-up value.
	 * @param quoted
	 *            whether the unformatted value is quoted
	 */
	@SASScope("ALL")
	@SubjectToChange
	public LookupValue(String formatted, String unformatted, boolean quoted) {
		this.formattedValue = formatted;
		this.unformattedValue = unformatted;
		this.isQuoted = quoted;
		// Forces hashCode() to compute the hash on first use.
		this.hashCode = 0;
	}

	/**
	 * Sets the formatted value of the look-up value
	 * 
	 * @param value
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setFormattedValue(String value) {
		this.formattedValue = value;
		this.hashCode = 0;
	}

	/**
	 * Sets the unformatted value of the look-up value If not set, it will be
	 * assumed that the formatted value is the same as the unformatted value.
	 * 
	 * @param value
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setUnformattedValue(String value) {
		this.unformattedValue = value;
		this.hashCode = 0;
	}

	/**
	 * Sets whether or not the unformatted value for the look-up value is quoted
	 * 
	 * @param quoted
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setIsQuoted(boolean quoted) {
		this.isQuoted = quoted;
		this.hashCode = 0;
	}

	/**
	 * Get the formatted value.
	 * 
	 * @return the formatted value of the look-up value.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getFormattedValue() {
		return this.formattedValue;
	}

	/**
	 * Get the unformatted value.
	 * 
	 * @return the unformatted value of the look-up value.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getUnformattedValue() {
		return this.unformattedValue;
	}

	/**
	 * Determine whether or not the look-up value contains quotes
	 * 
	 * @return true if the unformatted value contains quotes.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public boolean isQuoted() {
		return this.isQuoted;
	}

	/**
	 * Writes the short attribute names fmtd and ufmtd; consumeAttributes must read the same names.
	 * isQuoted passes true as its default, the same default the readers use.
	 */
	@SASScope
	protected void writeDefinition(
		Element thisElement,
		WritingContext writingContext)
		throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		setAttr(thisElement, "fmtd", this.formattedValue);
		setAttr(thisElement, "ufmtd", this.unformattedValue);
		setBooleanAttr(thisElement, "isQuoted", this.isQuoted, true);
	}
	
	/**
	 * Reads the attributes under the same names writeDefinition uses. Any of these fields can come
	 * back null, so equals, hashCode and toString all accept null.
	 */
	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		this.formattedValue = attrsProvider.consumeAttr("fmtd");
		this.unformattedValue = attrsProvider.consumeAttr("ufmtd");
		this.isQuoted = attrsProvider.consumeBooleanAttr("isQuoted", true);
	}

	/**
	 * The V1 format uses the long names formattedValue and unformattedValue rather than fmtd and
	 * ufmtd. Unlike consumeAttributes, this method does not call the superclass first.
	 */
	@SASScope
	protected void readDefinitionV1(
		Element thisElement,
		ReadingContext readingContext)
		throws MetadataException {
		this.formattedValue = getAttr(thisElement, "formattedValue");
		this.unformattedValue = getAttr(thisElement, "unformattedValue");
		this.isQuoted = getBooleanAttr(thisElement, "isQuoted", true);
	}

	/**
	 * A lookup value holds only strings and a flag, so it adds no referenced items.
	 */
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
		List intoList) {
	}

	@SASScope
	public String getDefinitionElementName() {
		return "LookupValue";
	}

	/**
	 * Two nulls count as equal for each string, while a null never equals a non-null. All three
	 * fields must match, and the result agrees with hashCode.
	 */
	@SASScope
	public boolean equals(Object value) {
		boolean isFormattedEqual = false;
		boolean isUnformattedEqual = false;
		boolean isQuotedEqual = false;
		if (value instanceof LookupValue) {
			LookupValue specifiedValue = (LookupValue) value;
			String spValueFormattedValue = specifiedValue.getFormattedValue();
			String spValueUnformattedValue =
				specifiedValue.getUnformattedValue();
			if ((formattedValue != null) && (spValueFormattedValue != null)) {
				isFormattedEqual = formattedValue.equals(spValueFormattedValue);
			} else if (
				(formattedValue == null) && (spValueFormattedValue == null)) {
				isFormattedEqual = true;
			}

			if ((unformattedValue != null)
				&& (spValueUnformattedValue != null)) {
				isUnformattedEqual =
					unformattedValue.equals(spValueUnformattedValue);
			} else if (
				(unformattedValue == null) && (spValueUnformattedValue == null)) {
				isUnformattedEqual = true;
			}
			if (isQuoted == specifiedValue.isQuoted()) {
				isQuotedEqual = true;
			}
		}
		return (isFormattedEqual && isUnformattedEqual && isQuotedEqual);
	}

	/**
	 * There are no references to replace.
	 */
	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
	}

	/**
	 * A computed result that is itself 0 is never cached, so it is recomputed on every call. For
	 * example, with both strings null and isQuoted false, the result is 73*17*17*17 = 358649.
	 */
	@SASScope
	public int hashCode() {
		if (this.hashCode == 0) {
			int result = 73;
			result =
				17
					* result
					+ (formattedValue != null ? formattedValue.hashCode() : 0);
			result =
				17
					* result
					+ (unformattedValue != null
						? unformattedValue.hashCode()
						: 0);
			// Quoted and unquoted values with the same strings hash differently here, because
			// equals also compares the flag.
			result = 17 * result + (isQuoted ? 1 : 0);
			this.hashCode = result;
		}
		return this.hashCode;
	}

	@SASScope
	public String toString() {
		String fmtText = Utils.toString(this.formattedValue);
		StringBuffer sb = new StringBuffer();
		sb.append(fmtText);

		// The unformatted part is shown only when the value is quoted or when it differs from the
		// formatted text. For example, "A" with unformatted "a" and not quoted gives A[a]; if
		// quoted it gives A["a"].
		if (this.isQuoted || this.unformattedValue != null) {
			String unfmtText = Utils.toString(this.unformattedValue);
			if (this.isQuoted || ((fmtText.compareTo(unfmtText)) != 0)) {
				if (this.isQuoted) {
					sb.append(
						"["
							+ '"'
							+ unfmtText
							+ '"'
							+ ']');
				} else {
					sb.append('[' + unfmtText + ']');
				}
			}
		}
		return sb.toString();
	}
}
