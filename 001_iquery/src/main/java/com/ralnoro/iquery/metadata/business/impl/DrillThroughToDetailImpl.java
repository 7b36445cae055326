package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
* Implements the {@link com.ralnoro.iquery.metadata.business.DrillThroughToDetail
* DrillThroughToDetail} business model class.
*/
public class DrillThroughToDetailImpl extends AbstractBusinessModelObject implements DrillThroughToDetail 
{
	private boolean _isDrillThroughAllowed = true;

    // Constructors
    public DrillThroughToDetailImpl(AbstractBusinessModel businessModel) 
    {
        super(businessModel);
    }

    public DrillThroughToDetailImpl() 
    {
    }
    
    /**
    * Returns if drill through analysis should be allowed.
    * @return If drill through analysis should be allowed.
    */
	public boolean isDrillThroughAllowed()
	{
		return _isDrillThroughAllowed;
	}

	/**
    * Allows or disallows drill through analysis. 
    * @param flag - true to allow drill through, false to disallow
    * @throws MetadataException - User does not have write access to object
    */
	public void setIsDrillThroughAllowed(boolean flag) throws MetadataException
	{
		// Fails before any change for users without write access.
		changeableCheck();
		
		// The change event fires only when the value really changes.
		if (flag != _isDrillThroughAllowed)
		{
			_isDrillThroughAllowed = flag;
        	fireChangeEvent("The \"Is drill-through allowed\" value has changed."); //$NON-NLS-1$
		}
	}
	
	protected String getDefaultIDPrefix()
	{
		return "DRL_";
	}

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException
    {
        replaceResource(oldResource, newResource, model, true);
    }

    /**
     * This object has no references to swap, so replacement leaves it unchanged.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException
    {
        // Does nothing
    }

	/**
	 * Reads the DrillThroughToDetail object from XML
	 */
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);
        
		// A missing attribute defaults to allowed, matching the field's initial value.
		_isDrillThroughAllowed = getBooleanAttr(thisElement, "allowed", true);
	}
	
	/**
	 * Writes out as XML
	 */
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);

		// Presumably the trailing true is the default, so writing it may leave the attribute out
		// when drill-through is allowed. Reading then gives true again.
		setBooleanAttr(thisElement, "allowed", _isDrillThroughAllowed, true);
	}

	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);
		
		_isDrillThroughAllowed = attrsProvider.consumeBooleanAttr("allowed", true);
	}
	
	protected String getDefinitionElementName() 
	{
        return "DrillThroughToDetail"; 
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {}
    
    protected void replaceDirectReferences(Object oldObject, Object newObject) {}
}
