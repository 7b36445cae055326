/*
 * Gives a model item an owning model, an ID that is unique within that model, and a label,
 * description and hidden flag. Setters compare against the current value first, then call
 * changeableCheck before changing anything, and fire a change event for the label, description and
 * hidden flag. The fields are written to and read from XML attributes in both the current and the
 * V1 formats. A reference to an item is written as either a short intra-model ID or a full
 * inter-model ID. _copyFrom replaces this item's definition with another item's by reflectively
 * copying every instance field, cloning owned values and sharing BusinessModelResources.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.ModelItemWithIdentity;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableString;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An abstract ModelItem subclass.
 *
 */
public abstract class AbstractModelItemWithIdentity extends AbstractModelItem implements ModelItemWithIdentity
{

	// Return a suffix of a potentially scoped ID, e.g. turn "foo.bar" into "bar", and return other IDs unchanged
	protected static String interModelIDToIntraModelID(String interModelID) {
		// Only the text after the first dot is kept: "Prompts.id2345" has its dot at index 7, so
		// substring(8) gives "id2345", and "a.b.c" gives "b.c". A null ID or an ID with no dot is
		// returned unchanged.
		String out = interModelID;
					
		// Determine whether we have a name like Prompts.id2345 or a naked id like id2345
		if (out != null) {
			int index = out.indexOf('.');
			if (index != -1) {
				out = out.substring(index + 1);
			}
		}
		
		return out;
	}

    // AbstractModel is the model to which we belong or the model to which we are the top-most container.
    private AbstractModel _model = null;

    // _intraModelIdentity only stores the intra-AbstractModel ID, without any model prefix.
    private String _intraModelIdentity = null;
    
    // full identity remembered for unresolved objects
    private String _interModelIdentityWhenUnresolved = null;
    
    /**
     * Label and description start as empty strings and are written with an empty default, so an
     * item that never had them set still round-trips through consumeAttributes.
     */
    private String _label = "";
    private String _description = "";
    
    private boolean _hidden = false;
    /**
     * The same default is passed when writing and when reading the hidden attribute, so both sides
     * agree on the value of an absent attribute.
     */
    private static final boolean NOXML_HIDDEN = false;
            
    /**
     * Empty ctor for derived classes.
     */
    protected AbstractModelItemWithIdentity() {
    }

    
    /**
     * Constructor. Sets the default local identity into this object
     * 
     * Note well that no persistent elements (Labels, descriptions, etc.) are
     * initialized here!
     */
    protected AbstractModelItemWithIdentity(AbstractModel model) {
        // A null model is rejected up front because getDefaultID, called below, asks the model for
        // a new ID number.
        if (model == null) {
            String error = getMessage("AbstractBusinessModelObject.OwningBusinessModelIsNull.txt");
            throw new IllegalArgumentException(error);   
        }
        _model = model;
        // _model must be assigned before this call because getDefaultID reads it through
        // getModel(). getDefaultIDPrefix runs here, inside the superclass constructor, so a
        // subclass's version cannot rely on that subclass's own field initializers having run.
        _intraModelIdentity = getDefaultID();
    }

    
    public AbstractModel getModel() {    
        return _model;
    }

    public String getLabel() {
        return _label;
    }


    public void setLabel(String label) throws MetadataException {
        // When the value is unchanged, nothing happens: there is no changeability check and no
        // event. When it differs, changeableCheck runs before the assignment, so a rejected change
        // leaves the old value in place.
        if (!same(_label, label)) {
            changeableCheck();
            _label = label;
            fireChangeEvent("label changed");
        }
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) throws MetadataException {
        if (!same(_description, description)) {
            changeableCheck();
            _description = description;
            fireChangeEvent("description changed");
        }
    }
    
    
    public boolean isHidden() {
    	// Unlike the label and description getters, reading the hidden flag goes through
    	// unresolvedCheck first.
    	unresolvedCheck();
        return _hidden;
    }
    
    public void setIsHidden(boolean hidden) {
		if (_hidden != hidden) {
			changeableCheck();
			_hidden = hidden;
			fireChangeEvent("hidden attribute changed");
		}
	}

    public String getIntraModelIdentity() {
        return _intraModelIdentity;
    }
    
    
    boolean isLocatedExternalToGivenModel(AbstractModel model) {
        // An item counts as external when it belongs to a different model, or when it names this
        // model but is not actually contained in it.
        return (_model != model || !model.contains(this));
    }

    
    /**
     * Holds the full identity an unresolved reference was read with. getInterModelIdentity then
     * prefers it over building one from the model.
     */
    public void setIdentityOutsideModelWhenUnresolved(String interModelIdentity) {
    	_interModelIdentityWhenUnresolved = interModelIdentity;
    }
    
    
    public String getInterModelIdentity() {
        String out;
        // An unresolved item with a remembered full identity returns that identity. Otherwise the
        // identity is built from the model: model identity "Sales" and intra ID "id12" give
        // "Sales.id12". Building it requires _model to be non-null whenever an intra ID is set.
        if (isUnresolved() && _interModelIdentityWhenUnresolved != null) {
            out = _interModelIdentityWhenUnresolved;
        }
        else if (_intraModelIdentity != null) {
            out = _model.getIdentity() + "." + _intraModelIdentity;    
        }
        else {
            out = null;
        }

        return out;        
    }
    
    
    public void setIdentityWithinContainer(String identityWithinContainer)
        throws InvalidIDException
    {
		// A null ID is rejected before the equality shortcut below, which would otherwise call
		// equals on null.
		if (identityWithinContainer == null) {
            throw new IllegalArgumentException(getMessage("AbstractModelItemWithIdentity.NullArgID.txt"));
		}

		// Shortcut in case there is nothing to do
		if (identityWithinContainer.equals(_intraModelIdentity)) {
			// Setting the same ID again returns before changeableCheck and before the conflict
			// check, so it succeeds even on an item that cannot be changed.
			return;
		}

        changeableCheck();
        // The duplicate check only applies once this item is contained in its model, so an item
        // not yet added can take any ID.
        if (_model.contains(this) && _model.containsObjectWithID(identityWithinContainer)) {
            MessageFormatter message =
                getMessageFormatter("AbstractModelItemWithIdentity.IDConflict.fmt.txt",
                                    new Object [] {identityWithinContainer});
            
            throw new InvalidIDException(message);
        }
        
        _intraModelIdentity = identityWithinContainer;
    }

	/**
	 * Keeps drawing numbers from the model until prefix plus number names no existing object. For
	 * example, if "col5" is already taken, the next number is tried.
	 */
	protected synchronized String getDefaultID() {
        String defaultID = null;
        
        final String prefix = getDefaultIDPrefix();
        final AbstractModel model = getModel();

        boolean inUse = true;
        
        while (inUse) {
            defaultID = prefix + model.newDefaultIDNumber();
            
            inUse = model.containsObjectWithID(defaultID);
        }
        
        return defaultID;
    }

    /**
     * Redeclared abstract, overriding the null-returning default in AbstractModelItem, so every
     * concrete subclass must supply a prefix.
     */
    protected abstract String getDefaultIDPrefix();
        


    
    // ---------------------------------------------------------------
    // AbstractBase method over-rides


    protected void writeDefinition(Element thisElement,
                                WritingContext writingContext)
        throws MetadataException
    {
        // The superclass attributes are written first; this class then adds identity, label, desc
        // and hidden.
        super.writeDefinition(thisElement,
							  writingContext);
        
        // If the parent class is persisting the identity, it must write it itself by overriding this method
        setAttr(thisElement, "identity", _intraModelIdentity);
        
        setAttrWithEmptyDefault(thisElement, "label", _label);
        setAttrWithEmptyDefault(thisElement, "desc", _description);
        setBooleanAttr(thisElement, "hidden", _hidden, NOXML_HIDDEN);
        
        // The attributes are already set on the element when this throws. An unresolved item may
        // be written only as an external reference, never as a full definition.
        if (isUnresolved()) {
        	throw new IQueryServicesRuntimeException(
        	    getMessageFormatter("AbstractModelItemWithIdentity.Unresolved.fmt.txt",
        	                        new Object [] {getIdentityString()}));
        }
    }
    
    public void consumeAttributes(AttributesProvider attrsProvider)
        throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        
        // If the parent class is persisting the identity, it must read it itself by overriding this method
        _intraModelIdentity = attrsProvider.consumeAttr("identity");
        
        _label = attrsProvider.consumeAttrEmptyDefault("label");
        _description = attrsProvider.consumeAttrEmptyDefault("desc");
        
        _hidden = attrsProvider.consumeBooleanAttr("hidden",
                                                   NOXML_HIDDEN);        
    }

    
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
        throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        
		// Subclasses also should override this
    }
    
    

    
    // ---------------------------------------------------------------
    // TRANSLATION AREA


    void setModel(AbstractModel model) {
        // Only the owning model changes; the intra-model ID is kept as is and is not checked
        // against the new model.
        _model = model;
    }

    /**
     * This does not call super, because AbstractModelItem.readDefinitionV1 always throws. V1
     * stores the ID under "imid" and the description under "description", unlike the current
     * "identity" and "desc".
     */
    protected void readDefinitionV1(Element thisElement,
                                 ReadingContext readingContext)
        throws MetadataException
    {
        // If the parent class is persisting the identity, it must read it itself by overriding this method
        _intraModelIdentity = getAttr(thisElement, "imid");
        
        _label = getAttr(thisElement, "label");
        _description = getAttr(thisElement, "description");

        _hidden = getBooleanAttr(thisElement,
								 "hidden",
								 NOXML_HIDDEN);
    }
    
    
    protected void readExternalReferenceV1(Element thisElement,
                                         ReadingContext readingContext)
        throws MetadataException
    {
        _label = getAttr(thisElement,
                         "label");
        
        _description = getAttr(thisElement,
                               "description");
        
        // V1 external references carry only the full "xmid" identity, kept as the unresolved
        // identity. The intra-model ID is not set here.
        _interModelIdentityWhenUnresolved = getAttr(thisElement,
                                                    "xmid");
    }


    /**
     * If the referenced ModelItem is unresolved, write it out as interModelID
     * if possible.
     * 
     * If the referenced object is a member of the same base model as the current model, then write it out as an identity
     * otherwise write it out as an inter-model identity.
     */
    protected void writeExternalReference(Element thisElement,
										  WritingContext writingContext)
        throws MetadataException
    {
    	String identityAttrName		= null;
    	String identityAttrValue	= null;
    	
        AbstractModel modelBeingWritten = writingContext.getModel();
        // The base model is the parent of the model being written and may be null, in which case
        // no unresolved reference can be shortened.
        AbstractModel baseModel = modelBeingWritten.getParent();

        // Unresolved objects write out the inter-model identity unless it lies within the base model.
        if (isUnresolved()) {
        	// With base model "Base", an unresolved reference whose full identity is "Base.id7" is
        	// written as identity "id7". One whose full identity is "Other.id7" falls through to
        	// the interModelID attribute.
        	if (baseModel != null) {
                String basemodelIDPlusDot = baseModel.getIdentity() + '.';
                String xmid = getInterModelIdentity();
                if (xmid.startsWith(basemodelIDPlusDot)) {
                    identityAttrName = "identity";
                    identityAttrValue = getIntraModelIdentity();
                }						
        	}
			
			if (identityAttrName == null) {
				identityAttrName = "interModelID";
				identityAttrValue = getInterModelIdentity();
			}
        }
        else {
			// A resolved item owned by the base model is written by its short ID. An item in any
			// other model is written by its full model-prefixed ID.
			if (getModel() == baseModel) {
				identityAttrName = "identity";
				identityAttrValue = getIntraModelIdentity();
			}
			else {
				identityAttrName = "interModelID";
				identityAttrValue = getInterModelIdentity();
			}
        }
                
        setAttr(thisElement, identityAttrName, identityAttrValue);

		// Subclasses also should override this
    }
    
    
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider)
        throws SAXException
    {
        super.consumeExternalReferenceAttributes(attrsProvider);
        
		// If the parent class is persisting the identity, it must read it itself by overriding this method
        _intraModelIdentity = attrsProvider.consumeAttr("identity");
        
        // "identity" takes priority. Without it, "interModelID" is required, and the SAXException
        // message names both attributes. The intra ID is then taken from the inter-model ID
        // through rightOfDot.
        if (_intraModelIdentity == null) {
            _interModelIdentityWhenUnresolved = attrsProvider.consumeAttr("interModelID");        
            if (_interModelIdentityWhenUnresolved == null) {
                String msg = getMessage("AbstractModelItem.InvalidExternalReference.fmt.txt",
                                        new String [] {"identity",
                                                       "interModelID"});
                throw new SAXException(msg);
            }
            _intraModelIdentity = rightOfDot(_interModelIdentityWhenUnresolved);
        }
    }
 
    
    
    // ---------------------------------------------------------------
    // CHANGEABILITY, VALIDITY, AND COHESION AREA
    
    protected void accumulateReasonsNotPersistableWithinModel(List reasons) {
        // The two checks are independent, so an item that is both outside the model and without an
        // ID gets two reasons.
        if (!_model.contains(this)) {
        	String [] msgArgs = {getIdentityString()};
        	Reason reason = new Reason(this,
									   1,
									   6,
									   "BusinessModelObjectImplObjectNotFoundInModel.fmt.txt",
									   msgArgs);
            reasons.add(reason);
        }

        if (_intraModelIdentity == null) {
        	String [] msgArgs = {getIdentityString()};
        	Reason reason = new Reason(this,
									   1,
									   1,
									   "BusinessModelObjectImplObjectNoId.fmt.txt",
									   msgArgs);
            reasons.add(reason);
        }
    }
    
    
    
    // ---------------------------------------------------------------    
    // used in various places
    
    protected final void _copyFrom(Object obj)
        throws MetadataException
    {
        // The checks run before listeners are cleared, so a failed type or ID check leaves this
        // object fully intact.
        checksForCopyingFromObject(obj);
        
        AbstractModelItemWithIdentity from = (AbstractModelItemWithIdentity) obj;
        
        // drop old stuff
        clearListeningToBaseObjects();

        // Copies every instance field reflectively from the source object.
        try {
        	// Any CloneNotSupportedException raised while copying reaches the caller as a
        	// MetadataException.
        	copyWholeDefinition(from);
        }
        catch (CloneNotSupportedException e) {
            throw new MetadataException(null, e);
        }
    }

    
    protected void checksForCopyingFromObject(Object fromObject)
        throws MetadataException
    {
        // The source must be of exactly this class; a subclass or superclass instance is rejected
        // with IllegalArgumentException.
        if (fromObject != null &&
            fromObject.getClass() == getClass())
        {
            AbstractModelItemWithIdentity from = (AbstractModelItemWithIdentity) fromObject;
            
            changeableCheck();
            String oldID = getIntraModelIdentity();
            String newID = from.getIntraModelIdentity();
            
            // The ID conflict is only checked when the IDs differ, so copying from an item with
            // the same ID is allowed.
            if (!same(oldID, newID)) {
                if (getModel().containsObjectWithID(newID)) {
                    Object [] args = {newID};
                    throw new MetadataException
                        (getMessageFormatter("AbstractModelItemWithIdentity.IDConflict.fmt.txt",
											  args));
                }    
            }
        }
        else {
            Object [] args = {fromObject.getClass().getName(),
                              getClass().getName()};
            throw new IllegalArgumentException
                           (getMessage("AbstractModelItemWithIdentity.ObjectsAreNotSameType.fmt.txt",
                                        args));
        }
    }
        
    private void copyWholeDefinition(AbstractModelItemWithIdentity fromObject)
        throws CloneNotSupportedException
    {
        // The walk starts at the runtime class and moves up the superclass chain, so private
        // fields of every ancestor are copied too. It stops at IQModelImplUtilities or at the end
        // of the chain.
        Class currentClass = getClass();
        // Keyed by reference rather than equals. Two fields holding the same source object end up
        // holding the same single copy.
        IdentityHashMap copiedObjects = new IdentityHashMap();
        
		while (currentClass != null && currentClass != IQModelImplUtilities.class) {
            Field[] fields = currentClass.getDeclaredFields();
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    
                    copyInstanceField(field,
                                      fromObject,
                                      copiedObjects);
                }
            }
            
            currentClass = currentClass.getSuperclass();
        }                
    }
    
    
    // copies a non-static, non-final field when the source object allows it
    private void copyInstanceField(Field field,
                                   AbstractModelItemWithIdentity fromObject,
                                   IdentityHashMap copiedObjects)
        throws CloneNotSupportedException
    {
        // Static and final fields are left untouched.
        int modifiers = field.getModifiers();
        if (!Modifier.isStatic(modifiers) &&
            !Modifier.isFinal(modifiers))
        {
            try {
                field.setAccessible(true);
              
                Object fromObjectFieldValue = field.get(fromObject);
                Object toObjectFieldValue = field.get(this);
                // A field already holding the identical reference is skipped. Note that
                // shouldCopyFieldValue is asked of the source object, not of this one.
                if (fromObjectFieldValue != toObjectFieldValue &&
                    fromObject.shouldCopyFieldValue(fromObjectFieldValue))
                {   
                    setFieldValue(field,
                                  fromObjectFieldValue,
                                  copiedObjects); 
                }
                
                field.setAccessible(false);
            }
            catch (IllegalAccessException e) {
                // Reflection failures are reported as CloneNotSupportedException, with the
                // original exception kept as the cause.
                CloneNotSupportedException e2 = new CloneNotSupportedException();
                e2.initCause(e);
                throw e2;
            }
            catch (InstantiationException e) {
                CloneNotSupportedException e2 = new CloneNotSupportedException();
                e2.initCause(e);
                throw e2;
            }
        }
    }

    
    /**
     * Optimization typically over-ridden by subclasses for things they know to
     * contain identical-valued-but-not-identical instances.
     */
    protected boolean shouldCopyFieldValue(Object fromObjectFieldValue) { return true; }
    
    
    private void setFieldValue(Field field,
                               Object fromFieldValue,
                               IdentityHashMap copiedObjects)
        throws IllegalAccessException,
               CloneNotSupportedException,
               InstantiationException     
    {
        // A null value is stored as null without passing through adjustFieldValue.
        if (fromFieldValue != null) {
            fromFieldValue = adjustFieldValue(fromFieldValue, copiedObjects);
        }

        field.set(this, fromFieldValue);
        
        // This item then listens to every listenable value it received, whether it is a shared
        // BusinessModelResource or a fresh clone.
        if (fromFieldValue instanceof PropertyChangeListenee) {
            listenTo((PropertyChangeListenee)fromFieldValue);
        }
    }
    
    
    private Object adjustFieldValue(Object fieldValue,
                                    IdentityHashMap copiedObjects)
        throws CloneNotSupportedException, InstantiationException, IllegalAccessException
    {
        Object out = fieldValue;
        
        // A source object already copied during this _copyFrom maps to that copy, so shared
        // references stay shared.
        Object copiedObject = copiedObjects.get(fieldValue);
        if (copiedObject != null) {
            out = copiedObject; // reuse the copy already made so shared references stay shared
        }
        else if (fieldValue instanceof AbstractModelItem) {
			// The resource is returned as the same reference and is not recorded in the map.
			if (fieldValue instanceof BusinessModelResource) {
				// Business model resources are shared, not copied
			}
			else {
				AbstractModelItem item = (AbstractModelItem) fieldValue;	
				// AbstractModelItem.clone also registers the new clone as a listener on the items
				// it directly references.
				out = item.clone();
				copiedObjects.put(fieldValue, out);
			}
        }
        else if (fieldValue instanceof List) {
            List oldList = (List) fieldValue;
            List newList;
            
            // The kind of list is preserved: a JoinTypeList gets a new JoinTypeList, an ArrayList
            // goes through ListUtils.newList, and any other list through ListUtils.newCOWList.
            if (oldList instanceof JoinTypeList) {
                newList = new JoinTypeList();
                newList.addAll(oldList);
            }
            else if (!(oldList instanceof ArrayList)) {
                newList = ListUtils.newCOWList(oldList);
            }
            else {
                newList = ListUtils.newList(oldList);
            }
            
            out = newList;
            
            // The new list is recorded before its elements are adjusted, so a list that contains
            // itself maps to the new list instead of recursing endlessly.
            copiedObjects.put(fieldValue, out);
            
            // Each element is adjusted recursively and replaced only when a different object comes
            // back. Strings and other plain values stay shared with the source.
            ListIterator it = newList.listIterator();
            while (it.hasNext()) {
                Object obj = it.next();
                
                Object newObj = adjustFieldValue(obj, copiedObjects);
                if (newObj != obj) {
                    it.set(newObj);
                }
            }
        }
        else if (fieldValue instanceof EntityInterface) {
            try {
                // Entities are copied through Utils.copy; its MetadataException is wrapped as
                // CloneNotSupportedException.
                out = Utils.copy((EntityInterface)fieldValue);
                copiedObjects.put(fieldValue, out);
            }
            catch (MetadataException e) {
                CloneNotSupportedException e2 = new CloneNotSupportedException();
                e2.initCause(e);
                throw e2;
            }
        }
        else if (fieldValue instanceof LocalizableString) {
            out = ((LocalizableString)fieldValue).clone();
            copiedObjects.put(fieldValue, out);
        }

        // Any value matching none of the cases above, such as a String or a Boolean, is returned
        // as-is and shared with the source object.
        return out;
    }    
}
