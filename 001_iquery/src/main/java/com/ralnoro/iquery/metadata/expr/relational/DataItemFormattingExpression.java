/*
 * Holds a reference to a data item, plus two flags: whether to present it formatted, and whether a
 * character item with no format should still be formatted. The setters fire a change event only
 * when a value actually changes, and setDataItem moves this object's listener from the old item to
 * the new one. getExpressionType reports type 3 while formatting is on, and otherwise the data
 * item's type computed without forced formatting. writeDefinition persists the state, which is
 * read back either through consumeAttributes and consumeRelatedObjects or through the older
 * readDefinitionV1 element format.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Expression that presents a referenced data item either formatted or unformatted.
 */
@SASScope
public class DataItemFormattingExpression extends AbstractModelItem implements ExpressionInterface {

	
	/**
	 * The setters pass these event names to fireChangeEvent, so listeners can compare against
	 * these constants to learn which property changed.
	 */
	public static final String EVENT_IS_FORMATTED_CHANGED = "The is formatted attribute has changed";
	public static final String EVENT_IS_CHARACTER_FORMATTED_WHEN_NO_FORMAT_CHANGED =
		"The use of default format for character attribute has changed";
	public static final String EVENT_DATA_ITEM_CHANGED = "The referenced data item has changed";

	private DataItem _dataItem;
	/**
	 * Defaults to true, the same default used when writing and reading the "isFormatted"
	 * attribute, so a new expression and one read without that attribute agree.
	 */
	private boolean _isFormatted = true;
	private boolean _isCharacterFormattedWhenNoFormat = false;

	
	public DataItem getDataItem() {
		return _dataItem;
	}
	public void setDataItem(DataItem value) {
		// Returning early on the same reference skips both the change event and removing then
		// re-adding the same listener.
		if( value == _dataItem ) return;
		DataItem previous = _dataItem;
		_dataItem = value;
		// if the old dataitem is not null, we are no longer listening to it.
		if( previous != null ) previous.removeListener(this);
		// now we begin listening to our dataitem.
		if( value != null ) value.addListener(this);
		// The new and previous items travel with the event, and either may be null, for example
		// when the reference is cleared.
		fireChangeEvent(EVENT_DATA_ITEM_CHANGED, value, previous);
	}
	
	
	public boolean isFormatted() {
		return _isFormatted;
	}
	/**
	 * A call with the current value is a no-op and fires no event.
	 */
	public void setIsFormatted(boolean value) {
		if( _isFormatted == value ) return;
		_isFormatted = value;
		fireChangeEvent(EVENT_IS_FORMATTED_CHANGED, null, null);
	}
	
	
	public boolean isCharacterFormattedWhenNoFormat() {
		return _isCharacterFormattedWhenNoFormat;
	}
	public void setIsCharacterFormattedWhenNoFormat(boolean value) {
		if( _isCharacterFormattedWhenNoFormat == value ) return;
		_isCharacterFormattedWhenNoFormat = value;
		fireChangeEvent(EVENT_IS_CHARACTER_FORMATTED_WHEN_NO_FORMAT_CHANGED, null, null);
	}
	
	/**
	 * @return if this expression is marked to show formatting, return
	 * the formatted code type (3); else return the expression
	 * type of the underlying data item
	 */
	public int getExpressionType() {
		// Stays 0 when formatting is off and no data item is set, so an empty unformatted
		// expression reports type 0.
		int couldBeType = 0;
		// For example, with _isFormatted true the result is 3 even without a data item; with it
		// false and an item set, the item's type is returned.
		if( _isFormatted ) {
			couldBeType = 3; // formatted code
		} else if( _dataItem != null ) {
			// - ensure we do not act as if we might return a formatted type when we are not being formatted
			couldBeType = _dataItem.getExpressionTypeIgnoringFormattingForced();
		}
		return couldBeType;
	}

	protected String getDefinitionElementName() {
		return "DataItemFormattingExpr";
	}

	protected void writeDefinition(Element theElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(theElement, writingContext);
	    // The trailing argument is the same default that consumeBooleanAttr uses when reading the
	    // attribute back.
	    setBooleanAttr(theElement, "isFormatted", _isFormatted, true);
	    setBooleanAttr(theElement, "charFormattedWhenNoFormat", _isCharacterFormattedWhenNoFormat, false);
	    // The data item is written as a related object named "Item", the name
	    // consumeRelatedObjects reads back.
	    writeRelatedObject(_dataItem, theElement, writingContext, "Item");
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
	    super.consumeAttributes(attrsProvider);
	    // - construct object from unserialized attributes
	    _isFormatted = attrsProvider.consumeBooleanAttr("isFormatted", true);
		_isCharacterFormattedWhenNoFormat = attrsProvider.consumeBooleanAttr("charFormattedWhenNoFormat", false);
	}
	

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
	    super.consumeRelatedObjects( riHolder );
	    // - construct object from unserialized sub-elements
	    _dataItem = (DataItem)riHolder.consumeObject("Item");
	}

	protected void readDefinitionV1(Element e, ReadingContext readingContext) throws MetadataException {
		// The V1 format uses the attribute name "formatted" and a "DI" sub-element, unlike the
		// "isFormatted" and "Item" names used by writeDefinition.
		_isFormatted = getBooleanAttr(e, "formatted", true);
		_isCharacterFormattedWhenNoFormat = getBooleanAttr(e, "charFormattedWhenNoFormat", false);
		_dataItem = (DataItem)v1_readItemUnderSubelement(e, readingContext, "DI", new Class[] { DataItem.class } );
	}


    public void replaceResource(
            BusinessModelResource oldItem,
            BusinessModelResource newItem,
            BusinessModel theModel)
            throws MetadataException {
        // Delegates with fixRelatedQueryObjects set to true.
        replaceResource(oldItem, newItem, theModel, true);
    }

	public void replaceResource(
			BusinessModelResource oldItem,
			BusinessModelResource newItem,
			BusinessModel theModel,
            boolean fixRelatedQueryObjects)
			throws MetadataException {
		// Utils.replaceResource yields the item to keep; when it differs, the listener moves to
		// the new item before the field is reassigned, as in setDataItem, but no change event
		// fires.
		DataItem newDI = (DataItem)Utils.replaceResource(_dataItem, oldItem, newItem, theModel, fixRelatedQueryObjects);
		if( _dataItem != newDI ) {
			_dataItem.removeListener(this);
			newDI.addListener(this);
			_dataItem = newDI;
		}
	}


	protected void accumulateReasonsItemItselfIsUnusable(List reasonsGot) {
        super.accumulateReasonsItemItselfIsUnusable(reasonsGot);
    }

	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoHere) {
	    // The referenced data item is the only direct reference reported downward, and it is added
	    // even when null.
	    intoHere.add( _dataItem );
	}

	protected void replaceDirectReferences(Object oldObject, Object newObject) {
	    // Unlike setDataItem, this swaps the field without updating listeners or firing an event.
	    this._dataItem   = (DataItem)replace(this._dataItem, oldObject, newObject);
	}

    public Object clone() throws CloneNotSupportedException {
        DataItemFormattingExpression theClone = (DataItemFormattingExpression)super.clone();
        return theClone;
    }
	
    /**
     * For debug, tests and logging purposes. Prints this object in a readable form.
     * 
     * @return any readable representation of this instance
     */

    public String toString() {
    	String diText = null;
    	if( _dataItem != null ) {
    		try {
    			// Renders the data item as expression text across both business and physical
    			// scopes.
    			diText = StringExpressionUtil.getInstance().getText(_dataItem, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, null);
    		} catch( MetadataException me ) {
    			diText = Utils.toString(_dataItem); // fall back on a plain representation
    		}
    	}
    	// else, diText stays null
    	
		return "DataItemFormattingExpression(" 
			   + diText
		       + ", " 
		       + (_isFormatted ? "'formatted'" : "'unformatted'")
		       + ", " 
		       + (_isCharacterFormattedWhenNoFormat ? "'charFormattedWhenNoFormat'" : "'charNotFormattedWhenNoFormat'")
		       + ")";
    }
	
}
