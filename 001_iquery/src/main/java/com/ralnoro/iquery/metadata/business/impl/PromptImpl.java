/*
 * Models a prompt inside a business model, holding either a prompt definition or an attribute
 * descriptor from which a definition can be built. On write, the definition (or, failing that, the
 * descriptor wrapped in an entity) goes under a "PromptModel" subelement. On read,
 * consumeRelatedObjects takes that same subelement back, and readDefinitionV1 parses an "entity"
 * attribute; both rebuild the definition from the descriptor. Labels, descriptions, localizable
 * properties, usability reasons and referenced items are all delegated to the prompt definition
 * when one is set.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityConverter;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.shared.SharedPromptDefinitionInterface;
import com.ralnoro.services.information.metadata.prompt.PersistenceFactoryWithServices;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PromptImpl extends AbstractLocalizableBusinessModelObject implements Prompt,FolderItem {

	/**
	 * Passed to fireChangeEvent by setPromptDefinition, only when the stored definition actually
	 * changes.
	 */
	public static final String EVENT_PROMPT_DEFINITION_CHANGED =
	        "The prompt definition changed.";

    private static final Logger _logger =
        Logger.getLogger(PromptImpl.class);
	
    /**
     * Constructs a new prompt within the specified business model.
     */
    PromptImpl(AbstractBusinessModel businessModel) {
        super(businessModel);
    }
    
    /**
     * Constructs a new prompt, not attached to any business model.
     */
    public PromptImpl() {
    	super();
    }

    public AttributeDescriptorInterface getAttributeDescriptor()
	{
		return attributeDescriptor;
	}

	public void setAttributeDescriptor(
			AttributeDescriptorInterface descriptor)
	{
		attributeDescriptor = descriptor;
	}

	public PromptDefinitionInterface getPromptDefinition()
	{
		return promptDefinition;
	}
	
	/**
	 * Listeners are notified only when same() reports the new definition differs from the current
	 * one, so re-setting the same object fires no event.
	 */
	public void setPromptDefinition(PromptDefinitionInterface promptPromptDefinition)
	{
		if (!same(promptDefinition,promptPromptDefinition))
		{
			promptDefinition = promptPromptDefinition;
			fireChangeEvent(EVENT_PROMPT_DEFINITION_CHANGED);
		}
	}
	
	/**
	 * @return int
	 * 
	 * gets the expressionType from the 
	 * datatype of the prompt definition -
	 * e.g string is character..
	 * 
	 */
	public int getExpressionType() {
		// Stays 0 when no prompt definition is set.
		int returnType = 0;
		if ( promptDefinition != null ) {
			// The definition's data type supplies an expression usage code, which ExpressionUtil
			// maps to an expression type; codes with no mapping fall into the catch below.
			int sqlType = promptDefinition.getPromptDataType().getExpressionUsage();
			try {
			    returnType = ExpressionUtil.getExprType(sqlType);
			} catch (IQueryServicesRuntimeException e) {
				if ( _logger.isDebugEnabled() ) 
					_logger.debug(e.getMessage());
				// There is no correspondence, so assume String
				//	as a safe default
				returnType = 3;
			}
		}
		return returnType;
	}

    protected String getDefaultIDPrefix()
    {
        return "P_";
    }

    protected String getDefinitionElementName()
    {
         return "Prompt";
    }

    /**
     * The prompt definition takes precedence: the attribute descriptor is written only when no
     * definition is set, and nothing is written under "PromptModel" when both are null.
     */
    public void writeDefinition(
        Element thisElement,
        WritingContext writingContext)
        throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);

        if ( promptDefinition != null ) 
        {
        	writeForeignObjectUnderNewSubelement(promptDefinition,thisElement,writingContext,"PromptModel");
        }
        else if(attributeDescriptor != null)
        {
            // If the name in the AttributeDescriptor is null, then throw an Exception
            if(attributeDescriptor.getName() == null)
            {
                throw new MetadataException(
                    getMessageFormatter("PromptImplNullAttribute.txt"));
            }

            // The descriptor is written inside an entity so that consumeRelatedObjects can
            // recognize it as an EntityInterface when reading it back.
            EntityInterface entity = wrapAttributeDescriptorInEntity(attributeDescriptor);
            writeForeignObjectUnderNewSubelement(entity,thisElement,writingContext,"PromptModel");
        }        
    }

    /**
     * Wraps the given attribute descriptor in a new entity with an empty
     * entity key.
     */    
    private EntityInterface wrapAttributeDescriptorInEntity(AttributeDescriptorInterface ad)
    {
        Entity entity = new Entity();
        entity.setEntityKey("");
        AttributeGroupInterface attGroup = entity.getAttributeGroup();
        
        attGroup.addAttributeDescriptor(ad,0);
        
        return entity;
    }

    /**
     * Reads back what writeDefinition wrote under "PromptModel"; if that subelement is absent,
     * both fields keep their current values.
     */
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);

        Object fObject = riHolder.consumeForeignObject("PromptModel");
        if ( fObject != null )
        {
            try
            {
				// Invoke the entity transform if necessary, or assign
				//	promptDefinition directly if not.
                if (fObject instanceof EntityInterface)
                {
                    // The entity path sets both fields, while a stored prompt definition leaves
                    // attributeDescriptor untouched.
                    attributeDescriptor = transform((EntityInterface)fObject);    
                    promptDefinition = transform(attributeDescriptor);
                }
                else if (fObject instanceof PromptDefinitionInterface)
                {
                	promptDefinition = (PromptDefinitionInterface)fObject;
                }
            }
            catch (MetadataException e)
            {
                // A MetadataException cannot pass through this SAX-facing signature, so it is
                // rewrapped with the original as its cause.
                SAXException se = new SAXException(e.toString());
                se.initCause(e);
                throw se;
            }
        }
    }

    public void readDefinitionV1(Element promptElement, ReadingContext readingContext)
        throws MetadataException
    {
        super.readDefinitionV1(promptElement,readingContext);
  
        String xmlEntity = getAttr(promptElement,"entity");
        // An absent or empty "entity" attribute yields a null descriptor without parsing.
        attributeDescriptor = transform(xmlEntity);

		// Build the prompt definition from the attribute descriptor just read
		promptDefinition = transform(attributeDescriptor);
    }

	// One-way transformation from an attribute descriptor to a prompt definition,
	//	using an empty context path.
    private PromptDefinitionInterface transform(AttributeDescriptorInterface attributeDescriptor)
    {
        // The logger factory comes from the owning business model's session, so this needs the
        // prompt to be attached to a business model.
        LoggerFactoryInterface pvLogger = PersistenceFactoryWithServices.newLoggerFactory(getBusinessModel().getSession());
        return EntityConverter.DEFAULT_INSTANCE.newPromptDefinition(attributeDescriptor,pvLogger,"");
    }

    private AttributeDescriptorInterface transform(String xmlEntity)
    throws MetadataException
    {
		// Returns null for a null or empty string; any parse failure is logged at ERROR level with
		// the offending XML and rethrown as a MetadataException with no message.
		AttributeDescriptorInterface ad = null;
        if(xmlEntity != null && (xmlEntity.length() > 0 ))
        {
        	EntityInterface entity = null;
			try
			{
                entity = EntityPersistenceUtility.createEntityFromXML(xmlEntity);
			}
			catch(Exception e)
			{
				if (_logger.isEnabledFor(Level.ERROR))
				{
					String[] msgArgs = { xmlEntity };
					String msg = IQMetadataResourceBundle.getMessageString(
								"PromptImpl.PersistenceFailedReadingEntity.fmt.txt", msgArgs);
					_logger.error(msg, e);
				}
				throw new MetadataException(null, e);
			}
			ad = transform(entity);
	    }    
	    return ad;
    }

	// Returns only the attribute descriptor of the entity, leaving out the entity key.
    private AttributeDescriptorInterface transform(EntityInterface entity)
    throws MetadataException
    {
    	// Any descriptor array whose length is not 2 yields null. For names {"entityKey",
    	// "Region"}, the loop skips the first and returns the "Region" descriptor; if neither is
    	// named "entityKey", the later one wins.
    	AttributeDescriptorInterface attrDesc = null;
        AttributeDescriptorInterface outAttributeDescriptor = null;
    	
        try
        {
        	AttributeDescriptorInterface[] attrDesList = entity.getAttributeDescriptors();

            // Only an entity holding the entity key and exactly one attribute is accepted
            if (attrDesList.length == 2)
            {
	            for (int i=0;i<attrDesList.length;++i)
	            {
	            	attrDesc = attrDesList[i];
	            	
	            	if (!(attrDesc.getName()).equals("entityKey"))
	            	{
	    	            outAttributeDescriptor = attrDesc;
	            	}
	            }
            }
        }
        catch (RemoteException re)
        {
        	// RemoteException from reading the entity's descriptors is converted into a
        	// MetadataException with a localized message.
        	throw new MetadataException(getMessageFormatter(
        			"PromptImplBadAttributeGroup.txt"),re);
        }
        
        return outAttributeDescriptor;
    }

	// Copies the attribute descriptor by writing it as an xml entity string
	//	and reading it back.
    public Object clone() throws CloneNotSupportedException
    {
        // Fields not handled below keep whatever super.clone() gave the clone.
        PromptImpl clone = (PromptImpl)super.clone();

        if (attributeDescriptor != null)
        {
            EntityInterface entity = wrapAttributeDescriptorInEntity(attributeDescriptor);

            // The clone's descriptor comes from parsing this string, not from the original field;
            // a parse failure becomes a CloneNotSupportedException naming this prompt and carrying
            // the cause.
            String xmlEntity = EntityPersistenceUtility.writeXMLToString(entity,null);
            try
            {
   				clone.attributeDescriptor = transform(xmlEntity);
    		}
            catch (MetadataException e)
            {
                String[] msgArgs = {this.getIdentityString()};
                CloneNotSupportedException e2 = new CloneNotSupportedException(
                    IQMetadataResourceBundle.getMessageString(
                        "PromptImpl.CannotClonePrompt.fmt.txt",
                        msgArgs));
                e2.initCause(e);
                throw e2;
            }
        }

        if (promptDefinition != null ) {
        	// The clone gets the definition's own clone() result in place of the reference
        	// super.clone() left.
        	clone.promptDefinition = (PromptDefinitionInterface) promptDefinition.clone();
        }
        
        return clone;
    }

    // Methods called by Item.definitionSeemsUsable()  

    /**
     * Adds to <code>reasons</code> any reasons detected which seem to imply
     *  that the present item is not usable, but does not seem to imply any 
     *  other item (such as a related item, or another item in the model) is 
     *  not usable.
     */
    protected void accumulateReasonsItemItselfIsUnusable(List reasons)
    {
        // A missing definition adds exactly one reason; otherwise one reason is added per error
        // the definition reports, validated in the JVM default locale and recorded through its
        // toString text.
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        if ( promptDefinition == null )
        {
            reasons.add(new Reason(this,2,113,"PromptImpl.PromptDefinitionNotSet.fmt.txt",new String[]{getIdentityString()}));
        }
        else
        {
        	Collection pdErrors = promptDefinition.validateDefinition(java.util.Locale.getDefault());
        	if ( !pdErrors.isEmpty() )
        	{
        		Iterator it = pdErrors.iterator();
        		while( it.hasNext() )
        		{
        			reasons.add(new Reason(this,2,114,it.next().toString()));
        		}
        	}
        }
    }

	// Resources referenced by the prompt definition are not replaced.

    public void replaceResource(
        BusinessModelResource oldResource,
        BusinessModelResource newResource,
        BusinessModel model)
        throws MetadataException
    {
        // Delegates with recursive set to true, but the four-argument overload has an empty body,
        // so neither call changes this prompt.
        replaceResource(oldResource,newResource,model,true);
    }

    public void replaceResource(
        BusinessModelResource oldResource,
        BusinessModelResource newResource,
        BusinessModel model,
        boolean recursive)
        throws MetadataException
    {
    }
	
  /**
   * Adds the business items referenced by a non-shared prompt definition
   * to intoList.
   */
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        // Shared prompt definitions contribute nothing here; for other definitions, every
        // BusinessItem resource they report is appended.
        if (promptDefinition != null && !(promptDefinition instanceof SharedPromptDefinitionInterface)  )
        {
        	intoList.addAll(this.promptDefinition.getReferencedResources(
        			BusinessItem.class,true));
        }
    }
      
    // Nothing is replaced in a prompt.
    protected void replaceDirectReferences(
    	Object oldObject,
    	Object newObject)
    {
    }
    

	// prompt definition is a multilanguage prompt template.
    protected LocalizableString _getDescriptions()
    {
    	// Without a definition, a new LocalizablePersistableString is returned on each call, so
    	// anything set on it is not kept by this prompt.
    	LocalizableString desc = null;
    	if (promptDefinition!=null)
    	{
    		// always use the description(s) from the prompt definition
    		desc = promptDefinition.getPromptDescriptions();
    	}
    	else
    	  desc = new LocalizablePersistableString(); 	
    	return desc;
    }

    // prompt definition is a multilanguage prompt template.
    protected LocalizableString _getLabels()
    {
    	// Like _getDescriptions, this returns a new, unstored LocalizablePersistableString when no
    	// definition is set.
    	LocalizableString labels = null;
    	if (promptDefinition!=null)
    	{
    		// always use the label(s) from the prompt definition
    		labels = promptDefinition.getPromptLabels();
    	}
    	else
    	  labels = new LocalizablePersistableString();
    	return labels;
    }

	public PropertyList getLocalizableProperties(Locale locale) throws MetadataException
	{
		PromptDefinitionInterface promptDef = getPromptDefinition();
		// An empty list is returned when the definition is null or does not implement
		// MultiLocaleProperties; a null locale asks the definition for its properties across all
		// locales.
		PropertyList ret = new PropertyList();
		if (promptDef instanceof MultiLocaleProperties)
		{
			if (locale == null)
				ret = ((MultiLocaleProperties)promptDef).getLocalizableProperties();
			else
				ret = ((MultiLocaleProperties)promptDef).getLocalizableProperties(locale);
		}
		return ret;
	}

	public void setLocalizableProperties(Locale locale, PropertyMap map)
	throws MetadataException
	{
		// The superclass applies this object's own entries first; the definition then gets only
		// the nested map stored under this prompt's localization ID, if one is present.
		super.setLocalizableProperties(locale,this,map);
				
		String locID = getLocalizationID();
		if (map.containsNestedProperty(locID))
		{
			PropertyMap objectMap = map.getNestedProperties(locID);
			
			PromptDefinitionInterface promptDef = getPromptDefinition();
			if (promptDef instanceof MultiLocaleProperties)
			{
				// A null locale routes to the overload without a locale, mirroring
				// getLocalizableProperties.
				if (locale == null)
					((MultiLocaleProperties)promptDef).setLocalizableProperties(objectMap);
				else
					((MultiLocaleProperties)promptDef).setLocalizableProperties(locale, objectMap);
			}
		}
	}

    public String getLocalizationPrependKey()
    {
        return "Prompts";
    }

    // private fields 
    private PromptDefinitionInterface promptDefinition ;

	/**
	 * Set only through setAttributeDescriptor, reading, and clone; writeDefinition uses it only
	 * when promptDefinition is null.
	 */
	private AttributeDescriptorInterface attributeDescriptor;

}
