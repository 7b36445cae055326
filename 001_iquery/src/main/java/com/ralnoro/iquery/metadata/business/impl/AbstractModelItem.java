package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Superclass for most user-viewable classes in the Business Model package.
 * 
 */
public abstract class AbstractModelItem extends AbstractBase
    implements ModelItem
{
    protected static final Class[] VALID_TYPES_ANY_EXPRESSION =
        {ExpressionInterface.class};

    /**
     * Shared by all model items; only used when logging in the two error() methods below.
     */
    private static final Logger _logger = Logger.getLogger(AbstractModelItem.class);

    /**
     * Constructor.
     * 
     * Note well that no persistent elements (Labels, descriptions, etc.) are
     * initialized here!
     */

    public AbstractModelItem() {
    }

    protected void readDefinitionV1(Element thisElement,
                                 ReadingContext readingContext)
        throws MetadataException
    {
        // The single argument is this element's tag name, so the message names the XML element
        // this class cannot read in the V1 format.
        Object [] args = new Object[1];
        String tagName = thisElement.getTagName();
        
        args[0] = tagName;
        MessageFormatter message =
            getMessageFormatter("AbstractModelItem.UnsupportedObjectType.fmt.txt",
                             args);
        
        // Subclasses that support V1 reading must override this method; the base version always
        // fails with a MetadataException.
        throw new MetadataException(message);
    }
    
    protected void readExternalReferenceV1(Element thisElement,
                                         ReadingContext readingContext)
        throws MetadataException
    {
        // Reading a V1 external reference is unsupported unless a subclass overrides this method.
        throw new UnsupportedOperationException();
    }
    
    
    /**
     * Unoptimized MODEL_CHANGEABLE implementation.
     */
    boolean isReachableViaPersistenceFromGivenModel(AbstractModel model) {
        boolean result = false;
        // An unresolved item counts as reachable only when it still has an inter-model identity to
        // be written under.
        if (isUnresolved()) {
            String interModelID = getInterModelIdentity();
            if (interModelID != null) {
                result = true;
            }
        }
        else {
            // A resolved item needs an intra-model ID and must be contained in its own model;
            // reachability then defers to that model.
            if (getIntraModelIdentity() != null) {
                AbstractModel itemModel = getModel();
                // AbstractModels are not persistable within other models but
                // are persistable as immediate children of the IQModel...
                if (itemModel != null && itemModel.contains(this)) {
					result = itemModel.isReachableViaPersistenceFromGivenModel(model);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Default implementation as most model items are not located external to
     * any model.
     */
    boolean isLocatedExternalToGivenModel(AbstractModel model) {
        // Items with identity override this to compare against the model they belong to.
        return false;        
    }

    
    /**
     * Clones this item and registers the clone as a listener on the items
     * this item directly references.
     * 
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone() is shallow, so the clone shares every referenced object with this item and
        // only gains listener registrations below.
        AbstractModelItem clone = (AbstractModelItem) super.clone();

        // The clone is registered as a listener right away, so it may be
        // notified of changes before cloning is complete.
        List referencedObjects =
            getDirectlyReferencedItemsInDownwardDefinition();
        for (Object obj : referencedObjects) {
            // Only AbstractBase objects can take listeners; other referenced objects are skipped.
            if (obj instanceof AbstractBase) {
                ((AbstractBase) obj).addListener(clone);
            }
        }
        
        // The clone keeps the same identity fields, so adding it to a model may call for a new ID.
        return clone;
    }

    // allow over-ride of these as needed by subclasses
    String getIntraModelIdentity() {
        // These defaults describe an item without identity or model; AbstractModelItemWithIdentity
        // overrides all three.
        return null;
    }

    String getInterModelIdentity() {
        return null;
    }
      
    AbstractModel getModel() {
        return null;
    }
    
    public String getIdentityString() {
        // The identity string holds only the class name; subclasses with an ID are expected to
        // give more detail.
        Object [] args = new Object[1];

        args[0] = getClass().getName();
        String out = getMessage("AbstractModelItem.getIdentityString.fmt.txt",
                                args);
        return out;
    }
    

    // barriers for default getResources() implementation (many subclasses over-ride)
    private static final Class[] DATA_ITEM_AND_FILTER_BARRIER = {DataItem.class,
                                                                 FilterItem.class};    
    private static final Class[] DATA_ITEM_BARRIER = {DataItem.class};
    private static final Class[] FILTER_BARRIER = {FilterItem.class};
    private static final Class[] PROMPT_BARRIER = {Prompt.class};
    private static final Class[] DATA_ITEM_FILTER_AND_PROMPT_BARRIER = {DataItem.class,
                                                                        FilterItem.class,
                                                                        Prompt.class};    
    private static final Class[] DATA_ITEM_AND_PROMPT_BARRIER = {DataItem.class,
                                                                 Prompt.class};    
    private static final Class[] FILTER_AND_PROMPT_BARRIER = {FilterItem.class,
                                                              Prompt.class};
    
    /**
     * Recursively search downward, possibly over Filters and DataItems as well, for Physicals.
     */
    public final List getResources(@Nonnull Class resourceClass, int flags)
    {
        return getResources(resourceClass,
                               flags,
                               false);
    }
    
    /**
     * Normally users should call {@link #getResources(Class, int)} because that method
     * automatically enables traversal of all objects that are representing actual data from the
     * data source.  However, <em>we</em> sometimes need to enable traversal of {@code Column}
     * objects that are not necessarily intended to reference data from the data source, and for
     * that situation we have this second method whose final parameter can be supplied
     * {@code true} and inhibit that hiding of non-qualified {@code Column} and {@code Level} objects.
     */
    public final List getResources(@Nonnull Class resourceClass, int flags, boolean includePhysical)
    {
        // When bits 1, 2 and 4 are all set, this stays null and nothing stops the downward search.
        Class [] barrierItemTypes = null;

        
        // flag bit 1 lets the search pass FilterItems, bit 2 DataItems and bit 4 Prompts
        if ((flags & 2) == 0 &&
            (flags & 1) == 0)
        {
            if ((flags & 4) == 0) {
                // No flags set: the search stops at DataItems, FilterItems and Prompts alike. For
                // example, flags 5 (1+4) stop only at DataItems.
                barrierItemTypes = DATA_ITEM_FILTER_AND_PROMPT_BARRIER;
            }
            else {
                barrierItemTypes = DATA_ITEM_AND_FILTER_BARRIER;
            }
        }
        else if ((flags & 2) == 0) {
            if ((flags & 4) == 0) {
                barrierItemTypes = DATA_ITEM_AND_PROMPT_BARRIER;
            }
            else {
                barrierItemTypes = DATA_ITEM_BARRIER;
            }
        }
        else if ((flags & 1) == 0) {
            if ((flags & 4) == 0) {
                barrierItemTypes = FILTER_AND_PROMPT_BARRIER;
            }
            else {
                barrierItemTypes = FILTER_BARRIER;
            }
        }
        else if ((flags & 4) == 0) {
            barrierItemTypes = PROMPT_BARRIER;
        }
        
        // A null model argument means the search is not limited to one model.
        List out = getRecursivelyReferencedItemsInDownwardDefinition(barrierItemTypes,
                                                      (AbstractModel) null,
                                                      resourceClass);
        
        if (!includePhysical) {
            final int outSize = out.size();
            // Walking backward lets remove(i) shift only elements that have already been checked.
            for (int i=outSize-1; i>=0; i--) {         
                Object item = out.get(i);
                // Raw physical Columns and Levels are dropped; their qualified forms stay in the
                // result.
                if (item instanceof Column &&
                    !(item instanceof QualifiedColumn))
                {
                    out.remove(i);
                }
                else if (item instanceof Level &&
                    !(item instanceof QualifiedLevel))
                {
                    out.remove(i);
                }
            }            
        }
        return out;
    }
    

    

	public final List<Reason> getReasonsUnusable() {
        List<Reason> reasons = new ArrayList<Reason>();
        
        // over-ride of ModelItem method.  subclasses should implement accumulateReasonsUnusable()
        
        try {
            // The first unresolved resource found ends the scan, so reasons already in the list
            // are kept and this one is added.
            accumulateReasonsUnusable(reasons);
        }
        catch (MetadataUnresolvedException e) {
            BusinessModelResource bmr = e.getUnresolvedResource();
            // The resource may be null, in which case the literal text "null" is shown.
            Object [] args = {bmr == null ? "null" : bmr.getIdentityString()};
            
            MessageFormatter formatter =
                getMessageFormatter("BusinessModelObjectImplObjectNotResolved.fmt.txt",
                                 args);
            
            // Same severity and code as the per-item unresolved reason below, so callers see one
            // kind of reason for both.
            Reason reason = new Reason(bmr,
                                       2,
                                       22,
                                       formatter);
            reasons.add(reason);
        }
        
        return reasons;
    }
        
    
    // only ADD elements to the list... don't remove any
    // (an empty list signifies usability)
    protected void accumulateReasonsUnusable(List reasons) {
    	
        // A cycle is reported by itself; walking the subitems of a cyclic definition is skipped.
        if (hasCycleInDownwardDefinition()) {
            reasons.add(new Reason(this,
                                   2,
                                   200,
                                   "AbstractModelItem.ObjectHasCycleInItsDefinition.fmt.txt",
                                   new String [] {getIdentityString()}));
        }
        else {
            // This item is checked first, then each item reached below it.
            accumulateReasonsUnusableNonrecursiveForOneItem(reasons,
                                                            this);
            
            accumulateReasonsUnusableForSubitems(reasons);
        }
        // some subclasses may over-ride this method and perform validation of self.
    }
    
    // Checks every item referenced below this one, stopping at ColumnManagerImpl objects.
    protected final void accumulateReasonsUnusableForSubitems(List reasons) {
        // The search does not go past ColumnManagerImpl objects, so their contents are not checked
        // from here.
        final Class [] barriers = {
            ColumnManagerImpl.class,
        }; 
        
        List items = getRecursivelyReferencedItemsInDownwardDefinition(barriers,
                                                              (AbstractModel) null,
                                                              (Class) null);
        final int itemsSize = items.size();
        for (int i=0; i<itemsSize; i++) {
            // Every item returned is assumed to be an AbstractModelItem; any other type throws
            // ClassCastException here.
            AbstractModelItem item = (AbstractModelItem) items.get(i);
            accumulateReasonsUnusableNonrecursiveForOneItem(reasons,
                                                            item);
        }
    }
    
    
    // Adds the reasons why the given item alone, without its subitems, is unusable.
    protected static final void accumulateReasonsUnusableNonrecursiveForOneItem(List reasons,
                                                                                AbstractModelItem item)
    {
        // An unresolved item gets only the unresolved reason; its own usability checks are skipped
        // because its definition is not available.
        if (item.isUnresolved()) {
            reasons.add(new Reason(item,
                                   2,
                                   22,
                                   "BusinessModelObjectImplObjectNotResolved.fmt.txt",
                                   new String [] {item.getIdentityString()}));
        }
        else {
            item.accumulateReasonsItemItselfIsUnusable(reasons);
        }
    }
    
    
    /**
     * Hook for per-item checks; the default adds nothing.
     */
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {}
    
    
    // subclasses do not over-ride
    public final boolean isUsableInQuery() {
        // Usable means no reasons at all, including reasons from unresolved resources.
        return getReasonsUnusable().size() == 0;
    }
    
    
    /**
     * Implementing class should provide a default ID-prefix string. 
     */
    protected String getDefaultIDPrefix() { return null; }

    
    public final boolean isPersistable() {
        return true;
    }

    
    /**
     * Logs the error and throws it wrapped in a MetadataException.
     * @param errorFound The error that was detected to warrant throwing an exception.
	 * @throws MetadataException
     */
    protected final void error(Throwable errorFound)
        throws MetadataException
    {
        // Logs with an empty message, then wraps with no formatter.
        _logger.error("", errorFound);
        
        throw new MetadataException(null, errorFound);
    }
    
    
    /**
     * Logs the error and throws it wrapped in a MetadataException.
     * @param msg The translatable error message.
     * @param errorFound The error that was detected to warrant throwing an exception.
	 * @throws MetadataException
     */
    protected final void error(MessageFormatter msg,
                               Throwable errorFound)
        throws MetadataException
    {
        // The formatter is turned into text only when ERROR logging is on; the exception is thrown
        // either way.
        if (_logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
            String formattedMessage;
            
            formattedMessage = msg == null ? "" : msg.toString();
                
            _logger.error(formattedMessage, errorFound);
        }
        
        throw new MetadataException(msg, errorFound);
    }    
    
    
    public void propertyChange(PropertyChangeEvent event) {
        // Any change in an item this one listens to is passed on as a change to this item's
        // definition.
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    } 
    
    
    /**
     * Returns a constant equivalent of this item, or null if there is none.
     */
    protected AbstractModelItem getConstantEquivalent() { return null; }
    
    
    /**
     * Clones the given expression unless it is null or a BusinessModelResource,
     * which is shared instead of copied.
     */
    protected static ExpressionInterface cloneReferencedExpression(ExpressionInterface expr)
            throws CloneNotSupportedException
    {
        ExpressionInterface out = expr;
        
        // BusinessModelResources are shared by reference; null is passed through unchanged.
        if (!(expr instanceof BusinessModelResource) &&
            expr != null)
        {
            out = (ExpressionInterface) expr.clone();
        }
        
        return out;
    }

    
    /**
     * Clone a list of expressions, checking for BusinessModelResources to avoid
     * deep cloning in those cases only.
     */
    protected static List cloneReferencedExpressionList(List exprs)
            throws CloneNotSupportedException
    {
        // A null list gives null, not an empty list, so callers keep the difference between the
        // two.
        List out = null;
        
        if (exprs != null) {
            out = new ArrayList();
            
            for (int i=0; i<exprs.size(); i++) {
                // Each element must be an ExpressionInterface (or null); anything else throws
                // ClassCastException.
                ExpressionInterface expr = (ExpressionInterface) exprs.get(i);
                ExpressionInterface cloneExpr = 
                    cloneReferencedExpression(expr);
                
                out.add(cloneExpr);
            }
        }
        
        return out;
    }
}
