package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 An expression that represents a numeric numerator divided by a total.
 <P>
 The total is either the subtotal of a category data item (the denominator),
 the grand total, a row or column total, or a row or column subtotal.
 */
@SASScope("ALL")
@SubjectToChange
public class FractionOfTotalExpression extends AbstractExpression implements ExpressionInterface  {

	@SubjectToChange @SASScope("ALL")
	public static final String EVENT_NUMERATOR_CHANGED = "Numerator changed";

	@SubjectToChange @SASScope("ALL")
	public static final String EVENT_DENOMINATOR_CHANGED = "Denominator changed";

	@SubjectToChange @SASScope("ALL")
	public static final int DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM = 0;
	
	@SubjectToChange @SASScope("ALL")
	public static final int DENOMINATOR_IS_GRAND_TOTAL = 1;

	@SubjectToChange @SASScope("ALL")
	public static final int DENOMINATOR_IS_ROW_TOTAL = 2;

	@SubjectToChange @SASScope("ALL")
	public static final int DENOMINATOR_IS_COLUMN_TOTAL = 3;

	@SubjectToChange @SASScope("ALL")
	public static final int DENOMINATOR_IS_ROW_SUBTOTAL = 4;

	@SubjectToChange @SASScope("ALL")
	public static final int DENOMINATOR_IS_COLUMN_SUBTOTAL = 5;

	
	/**
	 the numerator
	 */
	private DataItem _numerator;
	
	/**
	 the denominator
	 */
	private DataItem _denominator;

	/**
	 * This field holds one of the DENOMINATOR_IS_ constants. Values read from xml may fall outside
	 * that range, and toString and writeDefinition tolerate this.
	 */
	private int _denominatorType = 0;

	/** Make a FractionOfTotalExpression with null numerator and null denominator */
	@SubjectToChange @ SASScope("ALL")
	public FractionOfTotalExpression() {
		super();
	}

	/** Returns the numerator data item that is represented by this ExpressionInterface. */
	@SubjectToChange @ SASScope("ALL")
	public DataItem getNumerator() {
		return _numerator;
	}


	/**
	 Sets the numerator data item.
	 @param numerator the numerator data item
	 @exception com.ralnoro.iquery.metadata.MetadataException if an error occurs
	 */
	@SubjectToChange @ SASScope("ALL")
	public void setNumerator(DataItem numerator) throws MetadataException {
		// Null is allowed here, which leaves the expression unusable until a numerator is set.
		// Expression type 2 is the numeric type this class also returns from getExpressionType.
		if ((numerator != null) && ( numerator.getExpressionType() != 2 )) {
			throw new IllegalArgumentException( getMessage("FractionOfTotalExpression.NumeratorMustBeNumeric.txt"));
		}

		_setNumerator(numerator);
	}


	@SASScope
	public void _setNumerator(DataItem numerator) {
		// Listening moves from the old numerator to the new one before the field is replaced. The
		// change event fires only after the field holds the new value.
		if (_numerator != numerator) {
			moveListeningTo(_numerator, numerator);
			_numerator = numerator;
			fireChangeEvent(EVENT_NUMERATOR_CHANGED);
		}
	}


	/** Returns the denominator Data Item. */
	@SubjectToChange @ SASScope("ALL")
	public DataItem getDenominator() {
		return _denominator;
	}


	/**
	 Sets the denominator data item.
	 @param denominator  the denominator data item
	 @exception com.ralnoro.iquery.metadata.MetadataException if an error occurs
	 */
	@SubjectToChange @ SASScope("ALL")
	public void setDenominator(DataItem denominator) throws MetadataException {
		// Null is allowed. A non-null denominator must have category usage.
		if ((denominator != null) && ( denominator.getUsage() != DataItemActionType.USAGE_CATEGORY )) {
			throw new IllegalArgumentException( getMessage("FractionOfTotalExpression.DenominatorMustBeCategory.txt"));
		}

		_setDenominator(denominator);
	}


	@SASScope
	public void _setDenominator(DataItem denominator) {
		// Nothing happens, and no event fires, when the same instance is set again.
		if (_denominator != denominator) {
			moveListeningTo(_denominator, denominator);
			_denominator = denominator;
			// Setting a non-null category data item forces the type back to the category subtotal.
			// Setting null leaves the type unchanged.
			if (denominator != null) {
				_denominatorType = DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM;
			}
			fireChangeEvent(EVENT_DENOMINATOR_CHANGED);
		}
	}


	/** Sets the type of the denominator */
	@SubjectToChange @ SASScope("ALL")
	public void setDenominatorType(int  denominatorType) {

		if (( denominatorType == DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM    )
		 || ( denominatorType == DENOMINATOR_IS_ROW_SUBTOTAL                      )
		 || ( denominatorType == DENOMINATOR_IS_COLUMN_SUBTOTAL                   )
		 || ( denominatorType == DENOMINATOR_IS_GRAND_TOTAL                       )
		 || ( denominatorType == DENOMINATOR_IS_ROW_TOTAL                         )
		 || ( denominatorType == DENOMINATOR_IS_COLUMN_TOTAL                      )
		 ) {
			// These are allowed.
		} else {
			throw new IllegalArgumentException( getMessage("FractionOfTotalExpression.InvalidArgDenominatorType.fmt.txt", new Object[] {Integer.valueOf(denominatorType) } ));
		}

		_setDenominatorType(denominatorType);
	}


	@SASScope
	public void _setDenominatorType(int  denominatorType) {

		// Only a real change alters state and fires EVENT_DENOMINATOR_CHANGED.
		if (denominatorType != _denominatorType) {
			_denominatorType = denominatorType;

			// Every type except the category subtotal uses a table total, so the category data
			// item is cleared, and listening on the old denominator is dropped.
			if (denominatorType != DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM) {
				moveListeningTo(_denominator, null);
				_denominator = null;
			}

			fireChangeEvent(EVENT_DENOMINATOR_CHANGED);
		}
	}


	/** Gets the type of denominator */
	@SubjectToChange @ SASScope("ALL")
	public int  getDenominatorType() {
		return _denominatorType;
	}

	/** Returns the numeric expression type. */
	@SubjectToChange @SASScope("ALL")
	public int getExpressionType() {
		return 2;
	}

	/**
	 @param oldResource old business resource
	 @param newResource new business resource
	 @param newModel business model
	 @exception com.ralnoro.iquery.metadata.MetadataException if an error occurs
	 */
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel newModel) throws MetadataException {
		replaceResource(oldResource, newResource, newModel, true);
	}
	
	
	/**
	 @param oldResource old business resource
	 @param newResource new business resource
	 @param newModel business model
	 @exception com.ralnoro.iquery.metadata.MetadataException if an error occurs
	 */
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel newModel, boolean includeParameters) throws MetadataException {
		DataItem oldNumerator = _numerator;
		_numerator = (DataItem)Utils.replaceResource(_numerator, oldResource, newResource, newModel, includeParameters);
		// Listening moves only when Utils.replaceResource returns a different instance. No change
		// event fires on this path.
		if (oldNumerator != _numerator) {
			moveListeningTo(oldNumerator, _numerator);
		}
	
		DataItem oldDenominator = _denominator;
		_denominator = (DataItem)Utils.replaceResource(_denominator, oldResource, newResource, newModel, includeParameters);
		if (oldDenominator != _denominator) {
			moveListeningTo(oldDenominator, _denominator);
		}
	}
	
	
	/** This method accumulates all of the reasons in <code>intoList</code> why this item itself is not usable. */
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable( List intoList ) {
		super.accumulateReasonsItemItselfIsUnusable( intoList );

		if ( _numerator == null) {
			// Null and non-numeric numerators are reported separately, and both are checked here
			// because a DataItem's type can change after it is set.
			intoList.add( new Reason( this, 2, 89, "FractionOfTotalExpression.NumeratorIsNull.txt", new String[0] ));
		} else {
			if ( _numerator.getExpressionType() !=  2 ) {
				intoList.add( new Reason( this, 2, 90, "FractionOfTotalExpression.NumeratorMustBeNumeric.txt", new String[0] ));
			}
		}

		// A denominator data item is required only for the category subtotal type. The other types
		// need no data item.
		if (_denominatorType == DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM) {
			if ( _denominator != null) {
				if ( _denominator.getUsage() != DataItemActionType.USAGE_CATEGORY ) {
					intoList.add( new Reason( this, 2, 91, "FractionOfTotalExpression.DenominatorMustBeCategory.txt", new String[0] ));
				}
			} else {
				intoList.add( new Reason( this, 2, 92, "FractionOfTotalExpression.DenominatorIsNull.txt", new String[0] ));
			}
		}
	}

	//overrides
	/**
	 Returns the name of the xml element. 
	 */
	@SASScope
	protected String getDefinitionElementName() {
		return "FractionOfTotal";
	}
	

	/**
	 Translates a denominator type to a string for the xml document.
	 Can't change this static -- must stay permanently with the xml format.
	 */
	private static final String[] DENOMINATOR_TYPE_LITERALS = new String[] { 
	  "categoryDataItem" ,	//=DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM
	  "grandTotal" ,		//=DENOMINATOR_IS_GRAND_TOTAL 
	  "rowTotal" ,			//=DENOMINATOR_IS_ROW_TOTAL 
	  "columnTotal" ,		//=DENOMINATOR_IS_COLUMN_TOTAL 
	  "rowSubTotal" ,		//=DENOMINATOR_IS_ROW_SUBTOTAL
	  "columnSubTotal" ,	//=DENOMINATOR_IS_COLUMN_SUBTOTAL
	};


	/*
	 Utility method doing the writeDefinition.
	 */
	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		writeRelatedObject( _numerator, thisElement, writingContext, "Numerator" );
		writeRelatedObject( _denominator, thisElement, writingContext, "Denominator" );

		// Type 0 (subtotal of the category data item) is the default and is left out of the xml,
		// so the reader restores 0 when the attribute is missing.
		if  (_denominatorType != 0) {
			if ( (_denominatorType >= 0) && (_denominatorType < DENOMINATOR_TYPE_LITERALS.length) ) {
				setAttr( thisElement, "denominatorType", DENOMINATOR_TYPE_LITERALS[ _denominatorType ]);
			} else {
				// An out-of-range type is written as its plain integer, so it survives a round
				// trip through the Integer.parseInt fallback on reading.
				setIntAttr( thisElement, "denominatorType", _denominatorType );
			}
		}
	}


	@SASScope
	public void consumeAttributes( AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);

		String denomValue = attrsProvider.consumeAttr("denominatorType");
		if (denomValue != null) {
			boolean found = false;
			// The literal's array index is the denominator type, so the order of
			// DENOMINATOR_TYPE_LITERALS must match the DENOMINATOR_IS_ constants. For example,
			// "rowTotal" is at index 2, which is DENOMINATOR_IS_ROW_TOTAL.
			for (int i=0; (i < DENOMINATOR_TYPE_LITERALS.length) && (!found); i++) {
				if (denomValue.equals( DENOMINATOR_TYPE_LITERALS[i] ) ) {
					_denominatorType = i;
					found = true;
				}
			}
	
			if (!found ) {
				// Values that match no literal are parsed as integers, which keeps out-of-range
				// types written by setIntAttr readable. Text that is neither a literal nor an
				// integer throws NumberFormatException.
				_denominatorType = Integer.parseInt(denomValue);
			}
		} else {
			_denominatorType = 0;
		}
	}

	@SASScope
	public void consumeRelatedObjects( RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		// Fields are assigned directly during reading, so no listeners are moved and no events
		// fire.
		_numerator =  (DataItem)riHolder.consumeObject( "Numerator" );
		_denominator =  (DataItem)riHolder.consumeObject( "Denominator" );
	}


	@SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		_numerator = (DataItem) v1_readItemUnderSubelement(thisElement, readingContext, "Numerator", new Class[] { DataItem.class });
		_denominator = (DataItem) v1_readItemUnderSubelement(thisElement, readingContext, "Denominator", new Class[] { DataItem.class });

		Element denominatorElement = getSpecificKidElement( thisElement, "Denominator");
		// With no Denominator subelement, _denominatorType keeps its current value (0 for a new
		// instance).
		if (denominatorElement != null) {
			String denomValue = getAttr( denominatorElement,  "denominatorType" );
			if (denomValue != null) {
				boolean found = false;
				// The denominatorType attribute is read from the Denominator subelement here, not
				// from this element as in consumeAttributes.
				for (int i=0; (i < DENOMINATOR_TYPE_LITERALS.length) && (!found); i++) {
					if (denomValue.equals( DENOMINATOR_TYPE_LITERALS[i] ) ) {
						_denominatorType = i;
						found = true;
					}
				}
	
				if (!found ) {
					_denominatorType = Integer.parseInt(denomValue);
				}
			} else {
				_denominatorType = 0;
			}
		}
	}

	/** Returns a new instance that is a shallow clone of this instance. */
	@SASScope
	public Object clone() throws CloneNotSupportedException {
		// The numerator and denominator references are shared with the clone, not copied.
		FractionOfTotalExpression cloned = (FractionOfTotalExpression) super.clone();
		return cloned;
	}

	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		// Null entries are added as they are when the numerator or denominator is unset.
		intoList.add(_numerator);
		intoList.add(_denominator);
	}


	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		_numerator = (DataItem) replace(_numerator, oldObject, newObject);
		_denominator = (DataItem) replace(_denominator, oldObject, newObject);
	}


	/** Returns a standardized text representation of this expression */
	@SASScope
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("FractionOfTotal( ");

		String numText = null;
		// If the text cannot be produced, the data item's plain string form is used instead, so
		// toString never throws a MetadataException.
		try {
			numText = StringExpressionUtil.getInstance().getText( _numerator, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, null );
		} catch (MetadataException e) {
			numText = Utils.toString( _numerator );
		}
		buffer.append( numText ).append( ", " );

		switch( _denominatorType ) {
			case DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM: 
				buffer.append("'Subtotal of Category'");
				break;

			case DENOMINATOR_IS_GRAND_TOTAL:
				buffer.append("'Grand Total'");
				break;

			case DENOMINATOR_IS_ROW_TOTAL: 
				buffer.append("'Row Total'");
				break;

			case DENOMINATOR_IS_COLUMN_TOTAL:
				buffer.append("'Column Total'");
				break;

			case DENOMINATOR_IS_ROW_SUBTOTAL: 
				buffer.append("'Row Subtotal'");
				break;

			case DENOMINATOR_IS_COLUMN_SUBTOTAL: 
				buffer.append("'Column Subtotal'");
				break;

			default:
				buffer.append("'Unknown Denominator Type=[" + _denominatorType + "]'");
				break;
		}

		// The denominator's text is appended only when a data item is set. Table-total types show
		// only the type label.
		if (_denominator != null) {
			buffer.append( ", ");
			String demText = null;
			try {
				demText = StringExpressionUtil.getInstance().getText( _denominator, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, null );
			} catch (MetadataException e) {
				demText = Utils.toString( _denominator );
			}
			buffer.append(  demText );
		}
		buffer.append( " )");

		return buffer.toString();
	}
	
	
}
