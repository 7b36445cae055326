package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An abstract implementation of the methods a {@link BusinessModelObject} 
 * is required to implement.
 */
public abstract class AbstractBusinessModelObject 
    extends AbstractModelItemWithIdentity
    implements BusinessModelObject {

    /**
     * Extended attributes entity of this object; may be {@code null}.
     */
    private EntityInterface _extendedAttributes = null;
    
    /// Set up logger
    private static final Logger _logger = Logger
        .getLogger(AbstractBusinessModelObject.class);

    public AbstractBusinessModelObject() {
    }

    protected AbstractBusinessModelObject(AbstractBusinessModel businessModel) {
        super(businessModel);
    }
    
    /**
     * The list starts out empty, so an empty result means no reasons were found. A new list is
     * built on each call, so callers may modify it.
     */
    final public List getReasonsNotPersistable() {
        List reasons = new ArrayList();
        accumulateReasonsNotPersistableWithinModel(reasons);
        return reasons;        
    }

    public BusinessModel getBusinessModel() {
        return (BusinessModel) getModel();
    }
    
    /**
     * @return The ancestor {@link AbstractBusinessModel} of this 
     * {@link AbstractBusinessModelObject}
     */
    protected AbstractBusinessModel getBusModel() {
        return (AbstractBusinessModel) getModel();
    }
    
    public Date getCreated() {
        throw new UnsupportedOperationException();
    }

    public Date getUpdated() {
        throw new UnsupportedOperationException();
    }

    //********** Unusable Methods
    
    /**
     * Final implementation to detect cycles.
     * It calls accumulateReasonsUnusableNonrecursiveForOneItem() to detect intransitive
     * problems and accumulateReasonsUnusableForSubitems to detect transitive
     * problems within related objects. 
     */
    final protected void accumulateReasonsUnusable(List reasons) {
        // The cycle check comes first because recursing into the subitems of a cyclic definition
        // would never terminate. When a cycle exists, only the cycle reason is recorded and no
        // other checks run.
        if (hasCycleInDownwardDefinition()) {
            // We have a cycle, so pass a reason to the user
            reasons.add(new Reason(
                this, 
                2,
                200,
                "AbstractModelItem.ObjectHasCycleInItsDefinition.fmt.txt", //$NON-NLS-1$
                new String[] {
                    getIdentityString()
                }
            ));
        } else {
            // Check itself first
            accumulateReasonsUnusableNonrecursiveForOneItem(reasons, this);
            // Recursion to objects in contents/subcomponents
            int reasonListSize = reasons.size();
            accumulateReasonsUnusableForSubitems(reasons);
            // Only the growth caused by the subitems is counted. For example, if the list had 3
            // reasons after the self-check and 5 after the subitems, the meta-reason reports 2.
            if (reasons.size() > reasonListSize) {
                // add a meta-reason about the subitems
                Reason reason = new Reason(
                    this,
                    2,
                    67,
                    "BusinessModelObjectImpl.ReferencesObjectsThatAreNotUsable.fmt.txt", //$NON-NLS-1$
                    new String[] {
                        getIdentityString(),
                        "" + (reasons.size() - reasonListSize) //$NON-NLS-1$
                    }
                );
                // The meta-reason is inserted at the index where the subitem reasons begin, so it
                // precedes them in the list; appending it would place it after the details it
                // summarises.
                reasons.add(reasonListSize, reason);
            }
        }
    }

    /**
     * Returns true if the BusinessModelObject is contained within the
     * AbstractBusinessModel.
     *
     * @return boolean True if the BusinessModelObject is in the AbstractBusinessModel.
     */
    public boolean isContainedInBusinessModel() {
        boolean contained = true;
        AbstractBusinessModel model = getBusModel();
        if (model == null || !model.contains(this)) {
            contained = false;
        }
        return contained;
    }

    //********** ID Support

    public String getID() 
        throws InvalidIDException 
    {
        return getInterModelIdentity();
    }
    
    public String getIntraModelID() {
        return getIntraModelIdentity();
    }
    
    /**
     * The changeable check runs before the ID is validated, so a read-only object fails before its
     * ID is examined. The change event fires only after the new identity has been stored.
     */
    public void setIntraModelID(String ID) 
        throws InvalidIDException 
    {
        // Check to be sure we're changeable
        changeableCheck();
        // Make sure suggestedID is legal
        if (!getBusModel().isLegalID(ID)) {
            Object args[] = { new String(BusinessModel.INVALID_ID_CHARS) };
            throw new InvalidIDException(getMessageFormatter(
                "BusinessModelObjectImplBadID.txt", args)); //$NON-NLS-1$
        }
        setIdentityWithinContainer(ID);
        fireChangeEvent("item identity changed"); //$NON-NLS-1$
    }
    
    /**
     * A null identity counts as not OK. Otherwise the ID is OK only if it occurs once among the
     * model's IDs. Removing one occurrence of it and searching again detects any duplicate.
     */
    public boolean isIDOK() {
        String thisID = getIntraModelIdentity();
        if (thisID == null) {
            return false;
        }
        // Get a list of all the IDs in the AbstractBusinessModel
        List allIDsInModel = getBusModel().getAllContainedIntraModelIDs();
        // Remove myself from the list
        allIDsInModel.remove(thisID);
        // Is the ID still in the list?
        return !allIDsInModel.contains(thisID); 
    }
    
    public void setExtendedAttributes(EntityInterface attrEntity) 
        throws MetadataException 
    {
        changeableCheck();
        _extendedAttributes = attrEntity;
        fireChangeEvent("A property associated with the object has changed"); //$NON-NLS-1$
    }
    
    public EntityInterface getExtendedAttributes() {
        return _extendedAttributes;
    }
    
    public boolean isReadOnly() {
        return !isChangeable();
    }
    
    public boolean isOrphaned() {
        return false;
    }
    
    public Object clone() 
        throws CloneNotSupportedException 
    {
        AbstractBusinessModelObject clone =
            (AbstractBusinessModelObject) super.clone();
        // The extended attributes are copied so the clone does not share the entity with this
        // object. If the copy fails, the failure is reported as CloneNotSupportedException with
        // the original exception kept as its cause.
        if (_extendedAttributes != null) {
            try {
                clone._extendedAttributes = 
                    Utils.copy(_extendedAttributes);
            } catch (MetadataException e) {
                String msgArgs[] = { getIdentityString() };
                CloneNotSupportedException e2 =
                new CloneNotSupportedException(getMessage(
                    "AbstractBusinessModelObject.CannotCloneAttributes.fmt.txt", 
                    msgArgs));
                e2.initCause(e);
                throw e2;
            }
        }
        return clone;
    }
    
    
    //***** Reading and Writing

    /**
     * Write item itself but not subobjects. Child class must
     * override this to write its non-subobject state.
     */
    protected void writeDefinition(Element thisElement, WritingContext writingContext)
            throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Write the extended attributes entity
        writeForeignObjectUnderNewSubelement(_extendedAttributes, thisElement,
            writingContext, "ExtendedAttributes"); //$NON-NLS-1$
    }
    
    /**
     * Takes the extended attributes entity from the related objects holder.
     */
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
            throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // This replaces any extended attributes set earlier with the entity held under the name
        // "ExtendedAttributes". That name must match the one used in writeDefinition.
        _extendedAttributes = (EntityInterface) riHolder
				.consumeForeignObject("ExtendedAttributes"); //$NON-NLS-1$
    }
    
    /**
     * Read itself but not subobjects. Child class must
     * override this to read its non-subobject state.
     */
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
            throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        // Set model first, in case reading sub-elements needs it
        setModel(readingContext.getModelBeingRead());
        _extendedAttributes = v1_readExtendedAttributes(thisElement);
    }
    
    //********** DebugString methods
    
    public String getIdentityString() {
        // When getID throws, a dot followed by the intra-model ID is used instead, so an identity
        // string can still be produced for an object with no model-level ID.
        String tempid = null;
        try {
            tempid = getID();
        } catch (MetadataException e) {
            tempid = "." + getIntraModelID(); //$NON-NLS-1$
        }

        String[] msgArgs = {
                getDefinitionElementName(),
                getLabel(),
                tempid
        };
        String msg = getMessage("IdentityStringThreeArgs.fmt.txt", msgArgs); //$NON-NLS-1$
        return msg;
    }
    
    /**
     * Return the Identity String with the hashcode value added
     * to give it a unique flavor.
     */
     String getIdentityStringWithHashCode() {
        String tempid = null;
        try {
            tempid = getID();
        } catch (MetadataException e) {
            tempid = "." + getIntraModelID(); //$NON-NLS-1$
        }

        String[] msgArgs = {
                getDefinitionElementName(),
                getLabel(),
                tempid,
                "" + hashCode() //$NON-NLS-1$
        };
        String msg = getMessage("IdentityStringFourArgs.fmt.txt", msgArgs); //$NON-NLS-1$
        return msg;
    }

    /**
     * Returns the label for the object.
     * 
     * @return String The label for the object.
     */
    public final String toString() {
        return getLabel();
    }

    public String toDebugString() {
        return getIdentityString();
    }

    protected abstract String getDefaultIDPrefix();

    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // Two independent checks run here, so an object can collect both the not-contained reason
        // and the orphaned reason.
        if (!isContainedInBusinessModel()) {
            reasons.add(new Reason(
                this,
                2,
                6,
                "BusinessModelObjectImplObjectNotContainedInModel.fmt.txt", //$NON-NLS-1$

                new String[] {
                    getIdentityString()
                }
            ));
        }
        if (isOrphaned()) {
            reasons.add(new Reason(
                this,
                2,
                21,
                "BusinessModelObjectImplObjectOrphanNoUsable.fmt.txt", //$NON-NLS-1$

                new String[] {
                    getIdentityString()
                }
            ));
        }
    }
    
    
    /**
     * Moves this object to the specified MapFolder.
     * <p>The following conditions are flagged as an error:
     * <ul>
     * <li>The object to move is not a BusinessItem
     * <li>The new parent folder is null
     * </ul>
     * 
     * 
     * @param newParent
     *            The new parent folder.
     * 
     */
    public void moveTo(MapFolder newParent)
        throws MetadataException
    {
        // Only BusinessItem instances can be moved. The type is checked before the parent so that
        // a non-item is always rejected first.
        if (!(this instanceof BusinessItem)) {
            String[] args = new String[] {
                getIdentityString(),
                getClass().getName()
            };
            throw new UnsupportedOperationException(
                getMessage(
                    "AbstractBusinessModelObject.CannotMoveNonBusinessItem.fmt.txt", //$NON-NLS-1$
                    args));
        }
        if (newParent == null) {
            throw new IllegalArgumentException(
                getMessage(
                    "MapFolderCantMoveNullParentFolder.txt") //$NON-NLS-1$
            );
        }
        newParent.addBusinessItem( (BusinessItem) this);
    }

    /**
     * Copies this object to the specified parent MapFolder.
     * The copy is a deep copy so that any BusinessItem resources will have to be replaced.
     * This method does the following:
     * <ul>
     * <li>Clones this object
     * <li>Generates a unique id for the cloned object and sets it
     * <li>Copy the item into the Business Model.
     * <li>Copy the item into the parent MapFolder
     * </ul>
     * @param newParent The parent folder to copy this object into
     * @param recursive Not used by this implementation
     * @return A mapping of objects that were replaced
     */
    public Map copyTo(MapFolder newParent, boolean recursive)
        throws MetadataException
    {
        // The steps run in a fixed order: clone, assign a new unique ID, add to the model, add to
        // the folder, then replace resources. The clone takes a fresh ID from its label so it does
        // not collide with the original's ID.
        if (!(this instanceof BusinessItem)) {
            String[] msgArgs = new String[] {
                    getIdentityString()
            };
            throw new UnsupportedOperationException(
                    getMessage(
                                    "AbstractBusinessModelObject.CannotMoveNonBusinessItem.fmt.txt", //$NON-NLS-1$
                                    msgArgs));
        }

        // Get the model that contains this object
        BusinessModel model = getBusinessModel();
        if (model == null) {
            Object[] msgArgs = new Object[] {
                    getIdentityString()
            };
            throw new MetadataException(getMessageFormatter(
                    "BusinessModelObjectImplObjectNotFoundInModel.fmt.txt", //$NON-NLS-1$
                    msgArgs));
        }

        // Clone the object
        BusinessItem clone = null;
        try {
            clone = (BusinessItem) this.clone();
        } catch (CloneNotSupportedException e) {
            throw new MetadataException(null, e);
        }

        // Generate a unique id
        String label = clone.getLabel();
        // The ID is generated from the model before the clone is added, so the clone's ID must not
        // already be in use in the model.
        String id = model.generateIntraModelID(label);
        clone.setIntraModelID(id);

        // Add the object to the model
        model.addBusinessItem(clone);

        // Add the object to the parent folder
        newParent.addBusinessItem(clone);

        // Replace any resources that correspond to replaced business items
        Map rules = new HashMap();
        // The map is filled by the replacement and returned, so callers can see which resources
        // were substituted.
        Utils.ruleBasedResourceReplacement(model, this, clone, rules, false);
        return rules;
    }
    
    /**
     * The instanceof test alone decides the result for non-items. The model lookup only matters
     * for BusinessItems.
     */
    public boolean canCopy() {        
        BusinessModel model = getBusinessModel();

        // return false if object is not a BusinessItem. Only BusinessItems can be copied.
        if (!(this instanceof BusinessItem)) {
            return false;
        }
        
        return model != null;
    }
    
    public boolean canMove() {        
        BusinessModel model = getBusinessModel();

        // return false if object is not a BusinessItem. Only BusinessItems can be moved.
        if (!(this instanceof BusinessItem)) {
            return false;
        }
        
        
        return model != null;        
    }
    
    
    /**
     * Resolves this object's ID to refer to an item of the container
     * found by ID from the model being read.
     * Used during resolveForeignObjects()
     * @param resolutionContext
     * @return AbstractBusinessModelObject, or null if not found
     */
    public AbstractBusinessModelObject resolve(ReadingContext resolutionContext)
        throws MetadataException 
    {
        AbstractBusinessModelObject out = null;
        
        AbstractBusinessModel modelBeingRead = (AbstractBusinessModel)
        resolutionContext.getModelBeingRead();
        // The inter-model identity holds a container ID and an object ID separated by a dot. The
        // part before the dot selects the container, and the part after it selects the item.
        String idToResolve = getInterModelIdentity();
        String containerID = leftOfDot(idToResolve);
        String objID = rightOfDot(idToResolve);
        // See if the thing we're looking up is a sub-model
        AbstractBusinessModel model = (AbstractBusinessModel)
            modelBeingRead.findContainerByID(containerID);
        // If the container is not found, or if it holds no item with that ID, the result is null
        // and no exception is thrown.
        if (model != null) {
            out = model.getItemByID(objID);
        }
        return out;
    }
    
    //***** Listener methods
        
    public void propertyChange(PropertyChangeEvent event) {
        // don't care about the event or where it came from, just say that we changed.
        fireChangeEvent("A property associated with the object has changed"); //$NON-NLS-1$
    }
    
    boolean isBasedOn(BusinessQuery query) {
        return false;
    }
    
    /**
     * Returns the structure of the specified object
     * @param obj The object to get the structure of
     * @return The data item structure
     */
    protected StructureOfDataItem getStructure(Object obj)
    {
        // The column structure is the default, so an object of any type not listed here is treated
        // as a column.
        StructureOfDataItem out = StructureOfDataItem.STRUCTURE_COLUMN;
        if (obj instanceof Column) {
            out = StructureOfDataItem.STRUCTURE_COLUMN;
        } else if (obj instanceof ConstantExpression) {
            out = StructureOfDataItem.STRUCTURE_COLUMN;
        } else if (obj instanceof DataItem) {
            out = ((DataItem)obj).getStructure();
        } else if (obj instanceof Dimension) {
            out = StructureOfDataItem.STRUCTURE_DIMENSION;
        } else if (obj instanceof Hierarchy) {
            out = StructureOfDataItem.STRUCTURE_HIERARCHY;
        } else if (obj instanceof Level) {
            out = StructureOfDataItem.STRUCTURE_LEVEL;
        } else if (obj instanceof Measure) {
            out = StructureOfDataItem.STRUCTURE_MEASURE;
        } else if (obj instanceof NamedSet) {
            out = StructureOfDataItem.STRUCTURE_NAMED_SET;
        } else if (obj instanceof CalculatedMember) {
            out = StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER;
        } else if (obj instanceof StringExpression ||
            obj instanceof FractionOfTotalExpression ||
            obj instanceof TimeExpressionMeasure) {
            BusinessModel businessModel = getBusinessModel();
            // These expressions are always columns when there is no model or the model is
            // relational. Otherwise their structure depends on the expression type.
            if (businessModel == null || businessModel.getStructure().isRelational()) {
                out = StructureOfDataItem.STRUCTURE_COLUMN;
            } else if (obj instanceof ResourceAwareStringExpression) {
                int dimType = -1;
                try {
                    dimType = BusinessQueryOLAPUtil.getDimensionType(businessModel, obj);
                } catch (MetadataException me) {
                    if (_logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
                        _logger.error(getMessage("DataItemErrorExpression.txt")); //$NON-NLS-1$
                    }
                    // If the dimension lookup fails, the structure is set to hierarchy here.
                    // Because dimType stays -1, the branch below also gives hierarchy.
                    out = StructureOfDataItem.STRUCTURE_HIERARCHY;
                }
                // dimension type 2 is treated as a measure
                if (dimType == 2) {
                    out = StructureOfDataItem.STRUCTURE_MEASURE;
                } else {
                    out = StructureOfDataItem.STRUCTURE_HIERARCHY;
                }
            } else {
                out = StructureOfDataItem.STRUCTURE_MEASURE;
            }
        }
        return out;
    }
    
    /**
     * Returns whether the specified resultsetID is valid for the specified data item.
     * @param id The id to check
     * @param item The data item to check the id with
     * @return true if the specified id is valid for the specified dataItem, false otherwise
     * @throws MetadataException
     */
    protected boolean isValidResultSetID(String id, DataItem item)
        throws MetadataException
    {
        // language IDs: 0 default, 1 relational, 2 SPDS, 3 OLAP
        int languageID = 0;
        // Language 0 is used when the item is null, unresolved or has no expression.
        if (item != null && !item.isUnresolved()) {
            
            ExpressionInterface expression = item.getExpression();
            if (expression != null)
            {
                StructureOfDataItem structure = getStructure(expression);            
                if (structure.isOLAP()) {
                    languageID = 3;
                } else {
                    //                    get DBMS and set language ID appropriately
                    if (GenerationUtil.isSPDS(expression)) {
                        languageID = 2;
                    } else {
                        languageID = 1;
                    }
                }
            }
        }
        boolean valid = GenerationUtil.isValidIdentifierName(id, languageID);
        return valid;
    }


    protected void checksForCopyingFromObject(Object obj)
        throws MetadataException
    {
        super.checksForCopyingFromObject(obj);
        // The cast assumes obj is an AbstractBusinessModelObject. Its model is compared by
        // identity with this object's model.
        AbstractBusinessModelObject from = (AbstractBusinessModelObject) obj;
        // Check for cases where we can't do the copy
        BusinessModel fromModel = from.getBusinessModel();
        BusinessModel toModel = getBusinessModel();

        // The objects must belong to the same model
        if (fromModel != toModel) {
            MessageFormatter formatter = getMessageFormatter("AbstractBusinessModelObject.CannotCopyObjectsBetweenDifferentModels.txt"); //$NON-NLS-1$
            throw new MetadataException(formatter);
        }

        // The source must not be contained in the model, while the target must be contained in it.
        if (fromModel.contains(from)) {
            MessageFormatter formatter = getMessageFormatter("AbstractBusinessModelObject.CannotCopyFromAnObjectContainedWithinItsModel.txt"); //$NON-NLS-1$
            throw new MetadataException(formatter);
        }

        // This is similar to the above check. This checks that the model contains the
        // object that we are copying to
        if (!toModel.contains(this)) {
            MessageFormatter formatter = getMessageFormatter("AbstractBusinessModelObject.CannotCopyToAnObjectNotContainedWithinItsModel.txt"); //$NON-NLS-1$
            throw new MetadataException(formatter);
        }
    }

}
