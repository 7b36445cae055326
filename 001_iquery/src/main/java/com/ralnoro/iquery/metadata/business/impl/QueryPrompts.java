package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityConverter;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.execution.util.StoredProcessUtils;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptDefinitionReference;
import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.prompts.groups.TransparentGroup;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.prompt.PersistenceFactoryWithServices;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.util.MutableUserInfoInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Derives and persists the prompts and the parameterized stored process
 * prompt values of a data selection.
 */
class QueryPrompts implements PropertyChangeListener
{                           
	
	private DataSelectionImpl _query = null;
    
    private EntityInterface _entity;
    private PromptValuesInterface _promptValues;
    
    private boolean _isEntityStillValid = false; 
    private boolean _isParameterizedValuesValid = false;
    private boolean _promptValuesResolved = false;
    
    private static final Logger _logger = Logger.getLogger(QueryPrompts.class);
    
    
    QueryPrompts(DataSelectionImpl query)
    {
    	_query = query;   	                
    	
    	 // Listen for changes to the DataSelectionImpl object
        _query.addListener(this); 
    }

   /**
    * Returns Prompt Values for the query
    * 
    * @param effectiveObjectCache - maintains a cache of effective IQ Objects (Prompts)
    * @return Prompt Values 
    * 
    * Ensures that the derived PromptValues are in sync 
    * with the defined source objects. 
    * 
    * Calling this method will signal to generate a new PromptValues
    * Object if the PromptValues have already been derived and objects 
    * have changed.
    */
   protected PromptValuesInterface getParameterizedValues(EffectiveObjectsCache effectiveObjectCache)
   {   
   	// Returns the same PromptValues object on every call and updates it in place, so references
   	// already held by callers stay current.
   	PromptValuesInterface results = null;
   	// The cached values are returned only until propertyChange clears the valid flag.
   	if (_isParameterizedValuesValid && (_promptValues != null)) 
   	{            
           results = _promptValues;      		
       }
   	else 
   	{    		
   		PromptGroupInterface mdPrompts = getPrompts(effectiveObjectCache);
   		if (_promptValues == null)
   		{                    
   			_promptValues = new PromptValues(mdPrompts);            
   		} 
   		else 
   		{
   			// Values loaded from XML (_promptValuesResolved false) first get their definitions
   			// replaced by prompt id, so saved selections carry over to the current definitions;
   			// values that have already been resolved only need the group applied again.
   			if (_promptValuesResolved)
   			{
   				//existing prompts have already been resolved
   				PromptUtil.applyPromptGroupToPromptValues(_promptValues, mdPrompts);
   			} else
   			{   
   				//reset stored values
   				resolvedPromptValues(_promptValues, mdPrompts);
   			}
   		}
   		
       	// Runs on every rebuild, so stored process delegates follow the current stored processes
       	// and their metadata timestamps.
       	addParameterizedStoredProcesses(_promptValues);                        
       	
       	_isParameterizedValuesValid = true;
       	_promptValuesResolved = true;      	
       	// SERVER is reset on every rebuild, so changes to the query's auth server are picked up.
       	setServer(_promptValues);       	
       	results = _promptValues;      		
       }  	         
       return results;
   }	
	
	
	/**
	 * Returns a table of all the prompt definitions related to the data selection
	 * 
	 * @return the prompt definition table 
	 */
	private PromptGroupInterface getPrompts(EffectiveObjectsCache effectiveObjectCache)
	{
		TransparentGroup prompts = new TransparentGroup();
		prompts.setPromptGroupLabel(_query.getLabel(), Locale.getDefault());
		
        List promptsUsed = getBusinessPrompts(effectiveObjectCache);

		Iterator it = promptsUsed.iterator();
		while (it.hasNext())
		{
			Prompt prompt = (Prompt) it.next();
			PromptDefinitionInterface pd = prompt.getPromptDefinition();
			// Prompts that have no definition are left out of the group.
			if (pd != null) 
			{
				prompts.addPromptDefinition(pd);
			}
		}
		return prompts;
	}

	
	/**
	 * Returns a list of Business Model Prompts 
	 * 
	 * @param effectiveObjectCache - maintains a cache of effective IQ Objects (Prompts)
	 * @return List of IQ Business Model Prompts
	 */
	private List getBusinessPrompts(EffectiveObjectsCache effectiveObjectCache)
	{
		List promptsUsed = new ArrayList();
        Map promptsUsedByDataSources = _query.getPromptsInDataSourcePrefilters(effectiveObjectCache);
        if (promptsUsedByDataSources != null)
        {
            Iterator iter = promptsUsedByDataSources.keySet().iterator();
            while (iter.hasNext())
            {
                List valueList = (List) promptsUsedByDataSources.get(iter.next());
                // A prompt used by several data source prefilters or objects appears only once in
                // the result.
                Utils.addButNoDuplicates(promptsUsed, valueList);
            }
            
        }
        
        List objs = _query.getAllExplicitlyReferencedBusinessModelObjects();
        Iterator it = objs.iterator();
        while (it.hasNext())
        {
        	BusinessModelObject bmo = (BusinessModelObject) it.next();
        	// 65535 is passed as the resource search argument; the same value is used when the
        	// entity is built.
        	List bmoPrompts = bmo.getResources(Prompt.class, 65535);
            Utils.addButNoDuplicates(promptsUsed, bmoPrompts);
        }
        
        return promptsUsed;
	}
	
	
	/**
     * Adds the parameterized stored processes to the Query Prompts 
     */
    @SuppressWarnings("unchecked")
	protected void addParameterizedStoredProcesses(PromptValuesInterface dsPromptValues) 
	{
		List<RunStoredProcess> storedProcessesUsed = _query.getParameterizedStoredProcesses();
      
		// Every stored process delegate currently attached; entries are removed as they are
		// confirmed current, and whatever is left is discarded at the end of this method.
		List allSPPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(dsPromptValues);
		
		Iterator<RunStoredProcess> it = storedProcessesUsed.iterator();
		while (it.hasNext())
		{
			// Reset for each stored process, so one invalid stored process logs a warning without
			// stopping the others.
			boolean error = false;
			RunStoredProcess runStoredProcess = it.next();
	        //log warning msg and ignore this stored process if not usable in web

			if (runStoredProcess.isUsableInQuery())
			{
			    StoredProcess iqStoredProcess = runStoredProcess.getStoredProcess();
			    if (iqStoredProcess != null)
			    {
			        //  This is obtained from the SmartObject layer, the IQStoredProcess is obtained from the Business Object Layer of IQ
			        StoredProcessInterface smartObjStoredProcess = iqStoredProcess.getStoredProcessInterface();
	
					try
					{                            
					    PromptValuesInterface spPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(runStoredProcess, dsPromptValues);
	                    boolean updatePromptValues = true;
	                    if (spPromptValues != null)
	                    {
	                        MutableUserInfoInterface userInfo = spPromptValues.getMutableUserInfo();
	                        String modDate = (String)userInfo.get("spTimestampRef");
	                        // A stored timestamp that still matches the stored process metadata
	                        // means these values are current; they are taken out of
	                        // allSPPromptValues so the cleanup after the loop keeps them as
	                        // delegates.
	                        if ((modDate != null) && !StoredProcessUtils.hasStoredProcessBeenUpdated(smartObjStoredProcess, Long.parseLong(modDate)))
	                        {
	                        	updatePromptValues = false;
	                        	allSPPromptValues.remove(spPromptValues);
	                        }                            
	                    }
	                    
	                    // Even with an unchanged stored process, values loaded from XML are
	                    // rebuilt once, because _promptValuesResolved is false until
	                    // getParameterizedValues has run after a load.
	                    if (updatePromptValues || !_promptValuesResolved)
	                    {  
	                    		                            
	                        StoredProcess2Interface serviceStoredProcess = StoredProcessUtils.createStoredProcessFromMetadata(smartObjStoredProcess, _query);                            
	        				if (serviceStoredProcess != null) 
	        				{         					     					
	        					if (spPromptValues == null)
	        					{
	        						spPromptValues = serviceStoredProcess.getPromptValues();	        						
	        					} else
	        					{	        						
	        						// The old delegate's values are applied to a fresh service
	        						// stored process, so user entries survive while the
	        						// definitions come from the current metadata; the old delegate
	        						// is removed before the new one is added so that only one
	        						// delegate exists per run stored process.
	        						serviceStoredProcess.setParameterValues(spPromptValues);
	        						dsPromptValues.removePromptValuesDelegate(spPromptValues);
	        						spPromptValues =  serviceStoredProcess.getPromptValues();           						
	        					}
	        					if (spPromptValues != null)
	        					{
	        						List spPromptDefinitions = spPromptValues.getPromptGroup().getPromptDefinitions(true);
	        						
	        						// Avoid adding empty PromptValues as delegates to the data selection
	        						if (spPromptDefinitions.isEmpty() == false)
	        						{
	        							dsPromptValues.addPromptValuesDelegate(spPromptValues);
	        							// Mark up the promptValues object to remember it is  for this RSP
	        							MutableUserInfoInterface userInfo = spPromptValues.getMutableUserInfo();
	        							// spValueRef and spTimestampRef are the markers read back
	        							// on the next rebuild to match these values to their run
	        							// stored process and to detect metadata changes.
	        							userInfo.put("spValueRef", runStoredProcess.getID());
	
	        							Date modDate = smartObjStoredProcess.getModifyDate();
	        							// Stored as a decimal string of epoch milliseconds, which
	        							// Long.parseLong reads back when the prompt values are
	        							// rebuilt.
	        							userInfo.put("spTimestampRef", Long.toString(modDate.getTime()));                                        
	        						}
	        					}            	
	        				} else // If service stored process is null, signal that the Stored Process was invalid  
	                        {
	                            error = true;
	                        }
	                    }
					} catch (ServiceException e)
					{
						// can be thrown by the service API from any of the smart object methods for generic errors
						_logger.debug("Exception trying to get a stored process object from a smart object", e);
						error = true;
					} catch (RemoteException e)
					{
						_logger.debug("Exception trying to get a stored process object from a smart object", e);
						error = true;
					} catch (InvalidIDException e)
					{
						// Passing in a String ID to set which may be invalid (could be null)
						_logger.debug("The IQ run stored process object has an invalid id", e);
						error = true;
					}
			    }
			    else
			    {                            
			        //  signal that the Stored Process was missing
			        error = true;
			    }
			    if (error)
                {
                    logStoredProcessErrorMsg(runStoredProcess);                    
                }
			}
		}

        // Remove all the remaining stored process prompt values as those SP's no longer exist in this list
        if ((allSPPromptValues != null) && !allSPPromptValues.isEmpty())
        {
            Iterator asppvit = allSPPromptValues.iterator();
            while (asppvit.hasNext())
            {
            	dsPromptValues.removePromptValuesDelegate((PromptValuesInterface) asppvit.next());
            }
        }		
	}  


    
	/*
	 * Replaces the definitions in the prompt values by the current prompt
	 * definitions with the same prompt id, so that user selections are kept
	 * between reloads, then applies the prompt group to the prompt values.
	 */		
    private void resolvedPromptValues(PromptValuesInterface promptValues, PromptGroupInterface mdPrompts)
	{          		
		// Getting all the prompt names in the query
		List prmptDefs = mdPrompts.getPromptDefinitions(true);
		Iterator it = prmptDefs.iterator();
		while (it.hasNext())
		{
			PromptDefinitionInterface promptDef = (PromptDefinitionInterface) it.next();

			// Check id
			try
			{	
				// Swaps in the current definition, keeping the value stored under the same prompt
				// id; a prompt with no stored value is only logged as new.
				PromptDefinitionReference.replaceDefinitionByPromptID(promptValues, promptDef);
			} catch (PromptValueNotFoundException e)
			{
				if (_logger.isDebugEnabled())
					_logger.debug("The prompt definition " + promptDef.getPromptName() + " is new");
			} catch (InvalidPromptValueException e)
			{ 		
				if (_logger.isEnabledFor(Level.WARN))
				{				
					String msg = Utilities.getMessage("QueryPrompts.InvalidPromptValue.fmt.txt", new Object[] {e});
					_logger.warn(msg);
				}
			}	
		}
		
		// The group is applied after all replacements, so definitions are added or removed only
		// once the kept values are in place.
		PromptUtil.applyPromptGroupToPromptValues(_promptValues, mdPrompts);
	}	
	
	
	/**
	 * Returns a list of dependent stored parameters of a query. The behavior of the stored processes are tested. 
	 * 
	 * Note: Use this service prior executing your query with the parameters set the user.
	 * In fact the service instantiates the stored processes and their output values might change during the execution.  
	 * Queries' stored processes can return different dependent parameters according to the prompt's values of
	 * the query or according to the user's client information (Web, Windows, SAS..).
	 * 
	 * @return dependent parameters of the Query or an empty <code>Collection</code> if it has no stored processes defined
	 * that fulfills the dependent parameter criteria.
	 */	
	public Collection getDependentStoredProcessPrompts()
	{
	    EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
	    try
		{
		    return getDependentStoredProcessPrompts(effectiveObjectCache);
		} finally
		{
			effectiveObjectCache.clear();
		}
	}	

	
	/**
	 * Returns a list of dependent stored parameters of a query. The behavior of the stored processes are tested. 
	 * 
	 * Note: Use this service prior executing your query with the parameters set the user.
	 * In fact the service instantiates the stored processes and their output values might change during the execution.  
	 * Queries' stored processes can return different dependent parameters according to the prompt's values of
	 * the query or according to the user's client information (Web, Windows, SAS..).
	 * 
	 * @return dependent parameters of the Query or an empty <code>Collection</code> if it has no stored processes defined
	 * that fulfills the dependent parameter criteria.
	 */		
	@SuppressWarnings("unchecked")
	public Collection getDependentStoredProcessPrompts(EffectiveObjectsCache effectiveObjectCache)
	{		
		Collection result = null;

		List<RunStoredProcess> storedProcessesUsed = _query.getEffectiveRules(RunStoredProcess.class);
		if (!storedProcessesUsed.isEmpty()) {

			// Building the parameterized values first attaches the stored process delegates that
			// retrieveStoredProcessPromptValues looks up below.
			PromptValuesInterface promptValues = getParameterizedValues(effectiveObjectCache);

			Iterator<RunStoredProcess> it = storedProcessesUsed.iterator();
			while (it.hasNext()) {
				RunStoredProcess runStoredProcess = it.next();
				// log warning msg and ignore this stored process if not usable in web
				if (runStoredProcess.isUsableInQuery())	{  
					
					PromptValuesInterface spPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(runStoredProcess, promptValues);

					if(spPromptValues != null) {
												
						PromptGroupInterface spPromptGroup = spPromptValues.getPromptGroup();	
						List spPromptDefinitions = spPromptGroup.getPromptDefinitions(true);					

						// The list is created only when some stored process has prompt values;
						// otherwise the shared immutable empty list is returned, so callers must
						// not modify it.
						if (result == null) {
							result = new ArrayList();
						}

						result.addAll(spPromptDefinitions);
					}

				} else { 
					// signal that the Stored Process is not usable
					logStoredProcessErrorMsg(runStoredProcess);
				}
			}              	             
		} 

		if (result == null) {  // use an empty list
			result = Collections.EMPTY_LIST;
		}
		return result;		                  
	}

    
    private void setServer(PromptValuesInterface promptValues)
	{
		try
		{
			_promptValues.setInitParameter("SERVER", _query.getAuthServer()); 
		} catch (MetadataException e)
		{
			if (_logger.isEnabledFor(Level.ERROR))
			{
				_logger.error(e.getLocalizedMessage());
			}		
		}			
	}
    
    
    private void logStoredProcessErrorMsg(RunStoredProcess sp)
	{
        Object[] msgArgs = {sp};
        String errorMsg = Utilities.getMessage("DataSelectionImpl.UnusableStoredProcess.fmt.txt", msgArgs);
        if (_logger.isEnabledFor(Level.WARN))
        {
            _logger.warn(errorMsg);
        }		
	}
    
    
    /**
     * Returns an entity containing the prompt and stored process prompt definitions 
     * 
     * Ensures that the entity is in sync with the defined source objects: the current
     * prompt definitions are merged with the values previously set on the entity
     * attributes.
     * 
     * Calling this method will signal to generate a new Entity Object if the Entity has 
     * already been derived and objects have changed.
     *       
     * @return Entity (containing stored process prompt definitions) for 
     * the data selection  
     */
    protected EntityInterface getEntityBasedPrompts() 
    {
    	if (_entity == null)
    	{                    
    		_entity = new Entity();                
    	} else if (_isEntityStillValid) 
    	{                	                
    		return _entity;		  
    		} 
    	
    	try {
    		
    		// Save any user selected values associated with any prompts 
    		// before we step on them 
    		HashMap userSelectedValues = new HashMap((HashMap)((Entity)_entity).getDelegate());
    		_entity.removeAllAttributes();        

    		List objs = _query.getAllExplicitlyReferencedBusinessModelObjects();

    		// Getting the list of prompts used in this query
    		List promptsUsed = new ArrayList();
    		Iterator it = objs.iterator();
    		while (it.hasNext())
    		{
    			BusinessModelObject bmo = (BusinessModelObject) it.next();
    			List bmoPrompts = bmo.getResources(Prompt.class, 65535);
    			Utils.addButNoDuplicates(promptsUsed, bmoPrompts);
    		}        

    		List storedProcessesUsed = new ArrayList();
    		objs = _query.getEffectiveRules(RunStoredProcess.class);
    		Utils.addButNoDuplicates(storedProcessesUsed, objs);

    		// Creating a list of all the prompt attribute descriptors in the query
    		List attributeDescriptors = new ArrayList();        
    		
    		it = promptsUsed.iterator();
    		while(it.hasNext())
    		{
    			Prompt prompt = (Prompt) it.next();
    			AttributeDescriptorInterface ad = prompt.getAttributeDescriptor();
    			if (ad != null)
    			{
    				attributeDescriptors.add(ad);
    			}
    		}

    		
    		it = storedProcessesUsed.iterator();
    		while (it.hasNext())
    		{
    			try
    			{                    
    				RunStoredProcess runStoredProcess = (RunStoredProcess) it.next();
    				// Inside a LookThroughDataSelection, only stored processes from the query's
    				// own business model are used; for any other business model all of them are
    				// used.
    				if ((runStoredProcess.getBusinessModel() == _query.getBusinessModel()) || (!(_query.getBusinessModel() instanceof LookThroughDataSelection)))
    				{
        				//log warning msg and ignore this stored process if not usable in web
        				if (runStoredProcess.isUsableInQuery())
        				{
        				    StoredProcess iqStoredProcess = runStoredProcess.getStoredProcess();
        				    if (iqStoredProcess != null)
        				    {
        				        //  This is obtained from the SmartObject layer, the IQStoredProcess is obtained from the Business Object Layer of IQ
        				        StoredProcessInterface smartObjStoredProcess = iqStoredProcess.getStoredProcessInterface();
        				        
        				        // important: This is a session dependent object for clients left with open sessions
        						com.ralnoro.services.storedprocess.StoredProcessInterface serviceStoredProcess = 
        							smartObjStoredProcess.newServiceObject(_query.getSession());
        						AttributeDescriptorInterface[] spAttribDesc = serviceStoredProcess.getParameters();
        						if (spAttribDesc != null && spAttribDesc.length > 0)
        						{						
        							for (int i=0;i < spAttribDesc.length; i++)
        							{
        								// Descriptors already present, from prompts or from an
        								// earlier stored process, are not added a second time.
        								Utils.addButNoDuplicates(attributeDescriptors, spAttribDesc[i]);							
        							}
        						}
        				    }
        				}
        				else
        				{
        					if (_logger.isEnabledFor(Level.WARN))
        					{
        						Object[] msgArgs = {runStoredProcess};
        						String errorMsg = Utilities.getMessage("DataSelectionImpl.UnusableStoredProcess.fmt.txt", msgArgs);        			
        						_logger.warn(errorMsg);
        					}
        				}
    				}    				
    			} catch (RemoteException re)
    			{
    				_logger.debug("Exception trying to get a stored process object from a smart object", re);
    			} catch (ServiceException se)
    			{
    				_logger.debug("Exception trying to get a stored process object from a smart object", se);
    			}
    		}
    		

    		AttributeGroupInterface attrGroup = _entity.getAttributeGroup();
    		if (attrGroup != null)
    		{
    			it = attributeDescriptors.iterator();
    		
    			while (it.hasNext())
    			{
    				AttributeDescriptorInterface attrDesc = (AttributeDescriptorInterface) it.next();
    				// Drop identity driven prompts, they are resolved dynamically
    				if (!isIdentityDrivenPrompt(attrDesc))
    				{
    					String attrDescName = attrDesc.getName();
    				
    					// An existing descriptor with the same name is kept as it is; only the
    					// saved value is applied again.
    					if (!attrGroup.containsAttributeDescriptorNamed(attrDescName, false))
    					{    				
    						attrGroup.addAttributeDescriptor(attrDesc, -1);
    					}
    				
    					Object value = userSelectedValues.get(attrDescName);
    					if (value != null)
    					{
    						try
    						{
    							// A saved value that the new descriptor rejects is dropped and
    							// logged at debug level, and the attribute stays unset.
    							_entity.setAttribute(attrDescName, value);
    						} catch (AttributeSetException ase)
    						{
                                if (_logger.isDebugEnabled())
                                {
                                    _logger.debug("The value " + value + " for the attribute descriptor " + 
                                            attrDescName + " is no long valid.", ase);
                                }
                                
    						}
    					}
    				}
    			}
    		}
    	} catch (RemoteException re)
		{
			_logger.debug("Exception trying to create an query _entity", re);
		}    	
		        	        
		// The entity is marked valid even after a RemoteException, so a partial entity is returned
		// until the next property change.
		_isEntityStillValid = true;    	                       
		
		return _entity;
    }
    
    /**
	 * Check to see if an AttributeDescritorInterface is an identity driven prompt (could be parent or child)
	 *
     * @param  attr The attritute to be checked
	 */
	protected boolean isIdentityDrivenPrompt(AttributeDescriptorInterface attr)
	{
		boolean identityDriven = false;
        
		if (attr != null) 
        {
            String promptType = null;
            try
            {
                // A missing supplemental property throws IllegalArgumentException, which is
                // treated as a non identity driven prompt.
                promptType = (String)attr.getSupplementalProperty("IQ_Prompt_Type");
                if (null != promptType)
                {
                    // The type is compared ignoring case, so any capitalisation of IDENTITYDRIVEN
                    // matches.
                    if ("IDENTITYDRIVEN".equalsIgnoreCase(promptType))
                    {
                        identityDriven = true;
                    }
                }
                else
				{
					identityDriven = false;
				}
            }
            catch (IllegalArgumentException e)
            {
                // this is thrown when a suppplemental property does not exist
                identityDriven = false;
            }
		}
        
		return identityDriven;
	}     

    
    
    /**
	 * Writes this object using XML
	 * @param  thisElement The <code>Element</code> we are constructing
	 */
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{        
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
        try
		{
		    PromptValuesInterface promptValues = getParameterizedValues(effectiveObjectCache);
		    List delegates = promptValues.getPromptValuesDelegates();
		    // Save the prompts only if there are prompt definitions or stored process delegates
		    PromptGroupInterface promptGroup = promptValues.getPromptGroup(); 
		    // Nothing is written when there are no prompt definitions and no delegates, so queries
		    // without prompts keep no prompt elements.
		    if ((promptGroup.getPromptDefinitions(true).isEmpty() == false) || ((delegates != null) && (delegates.isEmpty() == false)))
	        {
    	        // PromptOrdering is written before QueryPrompts; consumeRelatedObjects reads
    	        // QueryPrompts and then also consumes PromptOrdering.
    	        AbstractBase.writeForeignObjectUnderNewSubelement(promptGroup, thisElement, writingContext, "PromptOrdering"); 
    	        AbstractBase.writeForeignObjectUnderNewSubelement(promptValues, thisElement, writingContext, "QueryPrompts");
	        }
		} finally
		{
			effectiveObjectCache.clear();
		}		
		 
	}
	   
	/**    
     * @param riHolder Related information that resides in a different XML file
     * @throws SAXException
     */
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        // An old style saved QueryEntity takes precedence; its prompt values are derived from the
        // entity rather than read from the QueryPrompts element.
        _entity = (EntityInterface) riHolder.consumeForeignObject("QueryEntity");
        if (_entity != null)
        {
        	try
			{
    			LoggerFactoryInterface pvLogger = PersistenceFactoryWithServices.newLoggerFactory(_query.getSession());
				_promptValues = EntityConverter.DEFAULT_INSTANCE.newPromptValues(_entity, pvLogger, "");
				// The loaded prompt group must not be hidden
		        if (_promptValues.getPromptGroup().isPromptGroupHidden()) 
				{
		        	_promptValues.getPromptGroup().setPromptGroupHidden(false);
				}				
				
			} catch (BackingStoreException e)
			{
				SAXException se = new SAXException(e); 
				throw se; 
			}
        } else
        {
            _promptValues = (PromptValuesInterface) riHolder.consumeForeignObject("QueryPrompts");
            riHolder.consumeForeignObject("PromptOrdering");
        }
        
        // Marks the loaded values as unresolved, so the next getParameterizedValues replaces
        // definitions by prompt id and rebuilds the stored process delegates.
        _promptValuesResolved = false;
    }
    
    
    protected void readQueryPrompts(Element queryEntityElement) throws MetadataException
    {
    	if (queryEntityElement != null)
        {
            String xmlEntity = Utilities.getAttribute(queryEntityElement, "value");
            _entity = EntityPersistenceUtility.createEntityFromXML(xmlEntity);

            try
            {
            	LoggerFactoryInterface pvLogger = PersistenceFactoryWithServices.newLoggerFactory(_query.getSession());                            	
            	_promptValues = EntityConverter.DEFAULT_INSTANCE.newPromptValues(_entity, pvLogger, "");
            	
				// The loaded prompt group must not be hidden
            	if (_promptValues.getPromptGroup().isPromptGroupHidden()) 
            	{
            		_promptValues.getPromptGroup().setPromptGroupHidden(false);
            	}                                
            	
            } catch (BackingStoreException e)
            {
                throw new MetadataException(Utilities.getMessageFormatter("QueryPrompts.ErrorConvertingEntity.txt", new Object[] {xmlEntity}), e);
            }     
            
            _promptValuesResolved = false;
        }
    }
   

    /**
	 * Receives notification if the state of the source
	 * has changed. In this case the parameterized values
	 * and entity may become invalidated.
	 */    
    public void propertyChange(PropertyChangeEvent evt)
	{
    	// Both caches are invalidated together, so the next getter call rebuilds from the current
    	// query state.
    	_isEntityStillValid = false;
    	// rebuilt _isParameterizedValuesValid
    	_isParameterizedValuesValid = false; 
	}  
    
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if (_query != null) {
        	_query.removeListener(this);  // Release object from the listener
        }
    }
    
    void dispose() 
    {
        if (_query != null) {
        	_query.removeListener(this);  // Release object from the listener
        }
        // After dispose, calls that use _query will fail, so this object must not be used again.
        _query = null;
        _entity = null;
        _promptValues = null;
    }  
    
    
    private static boolean RUN_DEAD_CODE = false;
    static {
    	// RUN_DEAD_CODE is always false, so the constructor is never called here.
    	if (RUN_DEAD_CODE) {
    		new Utilities();
    	}
    }
    private static class Utilities extends IQModelImplUtilities
    {
             // Expose protected method
        public static String getAttribute(Element element, String attrName) {
        	return getAttr(element, attrName);
        }
        // Expose protected method
        public static MessageFormatter getMessageFormatter(String key, Object[] args) {
        	return IQModelImplUtilities.getMessageFormatter(key, args);
        }
        // Expose protected method
        public static String getMessage(String key, Object[] args) {
        	return IQModelImplUtilities.getMessage(key, args);
        }
    }         
}
