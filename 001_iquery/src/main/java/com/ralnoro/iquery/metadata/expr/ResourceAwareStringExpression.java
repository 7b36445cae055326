package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifierList;
import com.ralnoro.iquery.metadata.expr.parser.Resource;
import com.ralnoro.iquery.metadata.expr.parser.ResourceIdentifier;
import com.ralnoro.iquery.metadata.expr.parser.StringExpressionParser;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A resource aware string expression is used in situations where, semantically 
 * speaking, the expression text is not simply a string, but rather a set of elements 
 * each of which may be a string, or may be a resource.
 * <p>
 * This class can also take in a ResourceScope that indicates when the expression is
 * only valid for a Business context, a Physical context, or both.
 */
@SASScope("ALL")
@SubjectToChange  
public class ResourceAwareStringExpression extends StringExpression
implements DataItemContainerExpression 
{
    /**
     * This constructor should only be used from within deserialization
     *  -- Like all complex constructs, the read and write must be consistent
     */
    @SASScope()
    public ResourceAwareStringExpression()
    {
    }
    

    /**
     * This constructor should only be used internally
     * 
     *  @param businessModel 
     *                  This is the businessModel of which this expression is a part.
     *                      May be null.
     *  @param exprText 
     *  @param returnType See ExpressionReturnValueType
     */
    @SASScope()
    public ResourceAwareStringExpression(BusinessModel businessModel, 
                                         String exprText, int returnType, ResourceScope rScope)
        throws MetadataException
    {
        // Parsing happens before any field is set, so a MetadataException from the parser leaves
        // no half-built object; resources are resolved against businessModel, which may be null.
        this._exprList = StringExpressionParser.parseExpression(businessModel, exprText, rScope);
        this._scope = rScope;
        setExpressionType(returnType);
        this._businessModel = businessModel;
    }


    /**
     * This constructor uses business scope resources.
     * 
     *  @param businessModel 
     *                  This is the businessModel of which this expression is a part.
     *                      May be null.
     *  @param exprText 
     *  @param returnType See ExpressionReturnValueType
     * 
     */
    @SASScope()
    public ResourceAwareStringExpression(BusinessModel businessModel, 
                                         String exprText, int returnType)
        throws MetadataException
    {
        // Delegates with BUSINESS_SCOPE, so the text is parsed for business-level resources only.
        this(businessModel, exprText, returnType, ResourceScope.BUSINESS_SCOPE);
    }


    /**
     * This constructor uses business scope resources and an expression
     * type of 0.
     * 
     *  @param businessModel 
     *                  This is the businessModel of which this expression is a part.
     *  @param exprText 
     * 
     */
    @SASScope()
    public ResourceAwareStringExpression(BusinessModel businessModel, String exprText)
        throws MetadataException
    {
        // Return type 0 and BUSINESS_SCOPE are the defaults; the parse and its exceptions are
        // those of the four-argument constructor.
        this(businessModel, exprText, 0, 
             ResourceScope.BUSINESS_SCOPE);
    }


    /**
     * This constructor should only be used internally
     * 
     *  @param exprList The parsed list of pieces that is the contents of the expression
     *  @param returnType See ExpressionReturnValueType
     */
    @SASScope() 
    public ResourceAwareStringExpression(ExpressionIdentifierList exprList, int returnType)
    {
        this(exprList, returnType, ResourceScope.BUSINESS_SCOPE);
    }


    /**
     * This constructor should only be used internally
     * @param exprList The parsed list of pieces that is the contents of the expression
     * @param returnType See ExpressionReturnValueType
     * @param scope A ResourceScope describing the kinds of resources this expression uses.
     */
    @SASScope() 
    public ResourceAwareStringExpression(ExpressionIdentifierList exprList, int returnType, 
                                         ResourceScope scope)
    {
        // No business model is attached, so getBusinessModel() returns null and
        // containsUserTypedAggregation() would fail until a model is set.
        this(null, exprList, returnType, scope);
    }


    /**
     * This constructor should only be used internally
     * 
     * @param businessModel 
     *                  This is the businessModel of which this expression is a part.
     *                  May be null.
     * @param exprList The parsed list of pieces that is the contents of the expression
     * @param returnType See ExpressionReturnValueType
     * @param scope A ResourceScope describing the kinds of resources this expression uses.
     */
    @SASScope() 
    public ResourceAwareStringExpression(BusinessModel businessModel, 
                                         ExpressionIdentifierList exprList, int returnType, ResourceScope scope)
    {
        // The list is stored as given, not parsed or copied, so later changes to exprList by the
        // caller show through this expression.
        this._businessModel = businessModel;
        this._exprList = exprList;
        this._scope = scope;
        setExpressionType(returnType);
    }


    /**
     * Returns the String representation of the parse list where each resource is converted
     * into a string carrying the resource's "complete path name".
     * 
     * @return The text string form of this parse list 
     * @throws MetadataException
     */
    @Override
    @SASScope("ALL")
    @SubjectToChange
    public String getText() throws MetadataException 
    {
        // Always uses BUSINESS_AND_PHYSICAL_SCOPE with no origin model, so every resource is
        // rendered by its complete path rather than a shorter form.
        return StringExpressionUtil.getInstance().getText(this, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, null);
    }
    
    
    /**
     * Returns the String representation of this expression.  
     * In cases where this is destined for some server to parse,
     * this returns the String representation of those parts from this
     * expression which have a presence at that level.
     * 
     * @param validSourceScope 
     *                      a filter which indicates the kinds of resources we should 
     *                      retrieve text for.  
     * @param originModel 
     *             This could be a business model or the model containing
     *             the physical model in which this expression resides.
     *             It needs to be the model of the context in which this
     *             expression is being used --
     *             enabling it to be expressed in the most succinct form.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getText(ResourceScope validSourceScope, BusinessModel originModel) 
        throws MetadataException
    {
        return StringExpressionUtil.getInstance().getText(this, validSourceScope, originModel);
    }
    
    /**
     * Gets the business model of this expression.
     * @return
     * The BusinessModel of this expression
     */
    @SASScope()
    public BusinessModel getBusinessModel() 
    {
        return this._businessModel;
    }
    
    /**
     * Returns the String representation of this expression using the given map.
     *  The map must have an entry for each allowable ExpressionIdentifier (identity) in the expression.
     *  If ExpressionIdentifiers are repeated in a string, there must be an entry for 
     *  each occurrence (no optimization is performed).
     * 
     * @param identifierMap
     * The map of identifier/resource to String of its text
     * @throws MetadataException if interpretation fails.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getText(Map identifierMap) throws MetadataException 
    {
        return StringExpressionUtil.getInstance().getText(this, identifierMap);
    }

    /**
     * Not supported for this expression.
     * @param text
     * @throws UnsupportedOperationException always
     */
    @Override
    @SASScope("ALL")
    @SubjectToChange
    public void setText(final String text)
    {
        throw new UnsupportedOperationException(
               IQMetadataResourceBundle.getMessageString(
                       "ResourceAwareStringExpression.MethodNotSupported.fmt.txt", 
                       new Object[]{"setText()"}));
    }

    /**
     * Replaces all instances of the oldResource with newResource, recursively.
     * 
     * @param oldResource The resource to be replaced
     * @param newResource The new resource to replace oldResource
     * @param owningModel -- The owning businessModel (business resource)
     * @throws MetadataException if a problem occurs
     */
    @Override
    @SASScope()
    public void replaceResource(
        BusinessModelResource oldResource,
        BusinessModelResource newResource,
        BusinessModel owningModel 
        ) throws MetadataException    
    {
       // The owningModel argument is ignored; replacement always recurses into composed objects.
       this._exprList.replaceResource(oldResource, newResource, true);
    }

    
    /**
     * Replaces all instances of the oldResource with newResource.
     *  
     * @param oldResource The resource to be replaced
     * @param newResource The new resource to replace oldResource
     * @param owningModel -- The owning businessModel (business resource)
     * @param recursively Whether the method should be applied recursively to any
     *                    composed objects this resource also controls.
     * @throws MetadataException if a problem occurs
     */
    @Override
    @SASScope()
    public void replaceResource(
        BusinessModelResource oldResource,
        BusinessModelResource newResource,
        BusinessModel owningModel,
        boolean recursively
        ) throws MetadataException    
    {
       // The owningModel argument is ignored here as well; only the recursively flag is passed on.
       this._exprList.replaceResource(oldResource, newResource, recursively);
    }

    
    /**
     * Replaces all instances of the oldResource with newResource.
     *  
     * @param oldResource The resource to be replaced
     * @param newResource The new resource to replace oldResource
     * @throws MetadataException if a problem occurs
     */
    @SASScope()
    public void replaceResource(
        BusinessModelResource oldResource,
        BusinessModelResource newResource
        ) throws MetadataException    
    {
       // This overload relies on the identifier list's own default for recursion.
       this._exprList.replaceResource(oldResource, newResource);
    }


    
    /**
     * Points the data items this expression reads at other objects, in order: the i-th data
     * item of getResources(DataItem.class, 0) is replaced everywhere in the expression by the
     * i-th element of the list. A null element leaves its data item in place. All references
     * are re-pointed in one pass, so data items may also trade places.
     * 
     * @param resources the new objects, one for each data item the expression reads
     * @throws IllegalArgumentException if the list does not have one element for each data item
     */
    @SASScope()
    public void setResources(List resources)
    {
       List oldResources = getResources(DataItem.class, 0);
       if (resources == null || resources.size() != oldResources.size())
       {
          throw new IllegalArgumentException("setResources: " + oldResources.size() + " resources expected, got "
                                             + (resources == null ? "null" : String.valueOf(resources.size())));
       }
       if (this._exprList == null)
       {
          return;
       }
       Map replacements = new IdentityHashMap();
       for (int i = 0; i < resources.size(); i++)
       {
          Object newResource = resources.get(i);
          if (newResource != null && newResource != oldResources.get(i))
          {
             replacements.put(oldResources.get(i), newResource);
          }
       }
       if (replacements.isEmpty())
       {
          return;
       }
       for (Iterator it = this._exprList.getResourceIdentifiers().iterator(); it.hasNext();)
       {
          ExpressionIdentifier identifier = (ExpressionIdentifier) it.next();
          Object newResource = replacements.get(identifier.getBusinessModelResource());
          if (newResource != null && identifier instanceof ResourceIdentifier)
          {
             ((ResourceIdentifier) identifier).setResource(new Resource((BusinessModelResource) newResource));
          }
       }
    }

    
    /**
     * Retrieves the parse list's identifiers (the pieces representing the individual
     * pieces of the entire expression as nicely organized ExpressionIdentifier objects)
     * @return The identifier list that this expression was parsed into.
     * */
    @SASScope()
    public List getExpressionIdentifiers() 
    {
       // Returns the list from the identifier list directly, so callers see the live contents of
       // this expression.
       return this._exprList.getIdentifiers();
    }

    
    /** 
     * Gets the specified scope for this expression.
     * @return the ResourceScope 
     */
    @SASScope("ALL")
    @SubjectToChange
    public ResourceScope getResourceScope()
    {
        return this._scope;
    }

    /**
     * Tests for equality.
     * @param object The object to compare against
     * @return true if the objects are equal as string expressions and have the same
     * ResourceScope and the same business model.
     */
    @Override
    @SASScope()
    public boolean equals(Object object)
    {
        boolean rval = false;
        
        if (object == this)
        {
            rval = true;
        }
        else
        {
            // Scopes are compared by identity, which works because ResourceScope has only the
            // three shared instances. Business models are compared by identity too, so equal text
            // in two different model objects is not equal.
            rval = (object instanceof ResourceAwareStringExpression) && 
                   super.equals(object) && 
                   this.getResourceScope() == ((ResourceAwareStringExpression)object).getResourceScope() &&
                   this._businessModel == ((ResourceAwareStringExpression)object)._businessModel; 
        }

        return rval;
    }

    /**
     * Generates a hashCode
     * @return the hashcode
     */
    @Override
    @SASScope()
    public int hashCode()
    {
        // The business model is left out of the hash, which keeps hashCode consistent with equals
        // because equals checks more, not less. This throws NullPointerException if _scope is
        // null, as it is after the no-argument constructor until a read sets it.
        return super.hashCode() + this._scope.getType();
    }

    /**
     * Returns a String representation of this ResourceAwareExpression. Interpretting 
     * this string is a decidedly non-trivial process.
     * @return toString
     */
    @Override
    @SASScope()
    public String toString() 
    {
        StringExpressionUtil util = StringExpressionUtil.getInstance();
        String visualText = null;
        try
        {
            // getReadableText throws a checked exception, which toString cannot declare, so it is
            // wrapped in an unchecked IQueryServicesRuntimeException.
            visualText = util.getReadableText(this); 
        }
        catch (MetadataException e)
        {
            throw new IQueryServicesRuntimeException(
                    "Could not generate text for this expression",
                    e);

        }
        return visualText;
    }

    /**
     * This method is used to determine if this resource aware expression contains an aggregate
     * function as indicated by the parameter which provides the aggregate preferences of the server
     * it is expected to run against
     * @param serverProperties The aggregate preferences of the server it is expected
     * to run against
     * @return true if prefs are non-null and contains an aggregate function, false otherwise
     */
    @Override
    @SASScope("ALL")
    @SubjectToChange
    public boolean containsAggregateFunction(ServerProperties serverProperties) 
        throws MetadataException
    {
        if (serverProperties == null)
            return false;
        // Checks the full BUSINESS_AND_PHYSICAL text from getText(), not a text filtered by scope.
        return serverProperties.containsAggregateFunction(getText());
    }

    /**
     * Determines whether the identifier list of this expression is a calculated item.
     * @return true if the identifier list is a calculated item
     */
    @Override
    @SASScope("ALL")
    @SubjectToChange
    public boolean isCalculatedItem() 
    {
        return this._exprList.isCalculatedItem();
       
    }

    /**
     * Determines whether this is user typed aggregation: either the text
     * contains an aggregate function or one of the DataItems it uses
     * contains user typed aggregation.
     * @return true if it container user typed aggregation
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean containsUserTypedAggregation() throws MetadataException
    {
        // Unlike containsAggregateFunction, this has no null guard: it requires a business model
        // that returns non-null server properties, otherwise it throws NullPointerException.
        ServerProperties sp = this._businessModel.getServerProperties();
        //first we check to see if the text just contains an aggregate function
        //and if so, then it is user typed aggregation also
        if (sp.containsAggregateFunction(this.getText()))
        {
            return true;
        }
        //Otherwise the expression passes along any user typed aggregation
        //of the DataItems that make it up.
        List items = this.getResources(DataItem.class, 0);
        Iterator iter = items.iterator();
        boolean rval = false;
        while (iter.hasNext())
        {
            DataItem di = (DataItem)iter.next();
            // Stops at the first DataItem that reports user-typed aggregation.
            rval = di.containsUserTypedAggregation();
            if (rval)
            {
                break;
            }
        }
        return rval;
    }
    /**
     * Gets the list of all the "leaf" DataItems contained in this 
     * expression.
     * 
     * @return a List of all the unique "leaf" DataItems contained in this 
     * expression
     */
    @SASScope("ALL")
    @SubjectToChange
    public List getLeafDataItems()
    {
        List leafItems = new ArrayList();
        
        List items = this.getResources(DataItem.class, 0);
        Iterator iter = items.iterator();
        while (iter.hasNext())
        {
            DataItem di = (DataItem)iter.next();
            List leaves = di.getLeafDataItems();
            // Keeps first-seen order and drops leaves shared by several DataItems. For example,
            // leaves [a,b] then [b,c] give [a,b,c].
            Utils.addButNoDuplicates(leafItems, leaves);
        }
        return leafItems;
    }
    

    /**
     * Makes a shallow clone of this object with its own clone of the identifier list. 
     * 
     * @return the cloned object
     * @exception CloneNotSupportedException 
     * 
     */
    @Override
    @SASScope()
    public Object clone() throws CloneNotSupportedException 
    {
        final ResourceAwareStringExpression clone = (ResourceAwareStringExpression) super.clone();
        // Only the identifier list is cloned. The business model and scope stay shared with the
        // original.
        clone._exprList = (ExpressionIdentifierList)this._exprList.clone();
        return clone;
    }



    
    /**
     * Adds the items directly referenced by the identifier list of this
     * expression to those added by the ancestor.
     *
     * @param intoList - the list so far of the resources in the parent item.
     */
    @Override
    @SASScope()
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // _exprList is null after the no-argument constructor until a read fills it, so the null
        // check is needed.
        if (_exprList != null)
        {
            final List list = _exprList.getDirectlyReferencedItems();
            if (list != null)
            {
                intoList.addAll(list);
            }
        }
    }



    /**
     * Accumulate the reasons WHY this item cannot be used.<br>
     * An empty or missing identifier list adds an invalid expression reason.<br>
     * @param reasons (INOUT) the list the reasons are added to.
     */
    @Override
    @SASScope()
    protected void accumulateReasonsItemItselfIsUnusable(List reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        // A null list and a zero-size list count the same: both are unusable. The Reason arguments
        // 2 and 16 are passed as they stand.
        if (_exprList == null || _exprList.size() == 0)
        {
            final Reason reason =
                new Reason(this, 2, 16,
                        "ResourceAwareExpression.InvalidExpr.txt", null);
            reasons.add(reason);
        }
    }


    /**
     * Replace the "directly referenced" resources of this item <br>
     * with the new one.<br>
     * @param oldObject - the resource to be replaced.
     * @param newObject - the resource to replace it with.
     */
    @Override
    @SASScope()
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        super.replaceDirectReferences(oldObject, newObject);
        if (this._exprList != null)
        {
            // Only direct references are replaced (recursively is false). Both arguments are cast,
            // so any object that is not a BusinessModelResource throws ClassCastException.
            this._exprList.replaceResource((BusinessModelResource) oldObject, (BusinessModelResource) newObject, false);
        }
    }


    /**
     * The name of the element under 
     * 
     *         <Relationship kind="ModelDependantInformationSource">
     *         <[ExpressionElementName] Version="0.1"> 
     *
     * @return String The element name containing the info of this expression
     */
    @Override
    @SASScope()
    protected String getDefinitionElementName()
    {
        return ResourceAwareStringExpression.STRING_REPRESETATION_COMP_TAG;
    }

    
    /**
     * Write the current expression's information to the metadata.
     * <p>
     * The sub classes will need to write the expression type also.
     * <p>
     * @param thisElement The element that is the parent of this
     * string expression
     * 
     */
    @Override
    @SASScope()
    protected void writeDefinition(Element thisElement, WritingContext writingContext)
    throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);

        // Resources are written as related objects afterwards
        final List resourcesToWrite = new ArrayList();
        // The identifiers needs to be remembered..
        int attrIndex = 1;
        
        //Always write out the scope
        setEnumAttr(thisElement, "scope", this._scope);
        
        // Write out the expression components
        for (Iterator identifierIter = getExpressionIdentifiers().iterator(); identifierIter.hasNext();)
        {
            // Attribute numbering counts every identifier, resources included, so resources leave
            // gaps in the cmp numbers. For [Text, resource, Text], the names written are cmp1 and
            // cmp3. Reading uses these gaps to put resources back in the right place.
            final String attrName = ResourceAwareStringExpression.CMP_ATTR + attrIndex++;
            final ExpressionIdentifier identifier = (ExpressionIdentifier) identifierIter.next();
            if (identifier.isResource())
            {
                final BusinessModelResource resource = identifier.getBusinessModelResource();
                // this will be null for a resource which could not
                // be resolved
                if (resource != null)
                {
                    resourcesToWrite.add(resource);
                }
                else
                {
                    // An unresolved resource (null) is dropped and gives its number back, so no
                    // gap is left for it in the cmp numbering.
                    attrIndex--;
                }
            }
            else
            {
                if (identifier.isString())
                {
                    // The prefix tells the reader which kind of identifier this is. It must match
                    // newExpressionIdentifier exactly, or reading throws "Invalid attribute
                    // value".
                    setAttr(thisElement, attrName, ResourceAwareStringExpression.PERSISTED_PREFIX_STRING_IDENTIFIER + 
                            identifier.getStringValue()); 
                }
                else if (identifier.isEscape())
                {
                    setAttr(thisElement, attrName, ResourceAwareStringExpression.PERSISTED_PREFIX_ESCAPE_IDENTIFIER + 
                            identifier.getStringValue());
                }
                else if (identifier.isOlapMember())
                {
                    setAttr(thisElement, attrName, ResourceAwareStringExpression.PERSISTED_PREFIX_MEMBER_IDENTIFIER +
                            identifier.getStringValue());
                }
            }//else
        }//for
        // Resources go in a separate related-object collection, in expression order.
        // consumeRelatedObjects depends on that order to merge them back with the cmp attributes.
        writeRelatedObjects(resourcesToWrite, thisElement, writingContext, 
                ResourceAwareStringExpression.RESOURCES_TAG);
    }//writeDefinition()

    /**
     * The read of the disparate pieces of the expression. The
     * piece is an entry in the Resources collection. Or, there
     * are attributes on the CurrentExpression that look like
     * name # constant. Think of the # as meaning "number".
     */
    @Override
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        
        //Get the scope
        this._scope = ResourceScope.consumeValue(attrsProvider, "scope",
                ResourceScope.BUSINESS_SCOPE);
        
        // The map is keyed by the numeric suffix and sorted, so cmp10 comes after cmp9 rather than
        // after cmp1. Both maps are kept until consumeRelatedObjects runs.
        this._cIndexToAttrName = attrsProvider.getOrderedPrefixNAttrNames(ResourceAwareStringExpression.CMP_ATTR);
        this._cAttrNameToAttrValue = new LinkedHashMap();

        // Now we know how many attrs are needed... 
        // create the list of identifiers for the expression.
        this._exprList = new ExpressionIdentifierList();
        
        for (Iterator it = this._cIndexToAttrName.values().iterator(); it.hasNext();)
        {
            final String cAttrName = (String) it.next();
            String cAttrValue = attrsProvider.consumeAttr(cAttrName);
            this._cAttrNameToAttrValue.put(cAttrName, cAttrValue);
            // A value without a known prefix throws SAXException, which stops the read.
            ExpressionIdentifier identifier = newExpressionIdentifier(cAttrValue);
            this._exprList.add(identifier);

        }

        this._businessModel = (BusinessModel)attrsProvider.getModelBeingRead();
    }

    private SortedMap _cIndexToAttrName = null;
    private LinkedHashMap _cAttrNameToAttrValue = null;
    private static final String PERSISTED_PREFIX_STRING_IDENTIFIER = "Text:";
    private static final String PERSISTED_PREFIX_ESCAPE_IDENTIFIER = "Esc:";
    private static final String PERSISTED_PREFIX_MEMBER_IDENTIFIER = "Member:";
    
    /**
     * The read of the disparate pieces of the expression. The
     * piece is an entry in the Resources collection. Or, there
     * are attributes on the CurrentExpression that look like
     * name # constant. Think of the # as meaning "number".
     */
    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        
        //The cmp attributes are mixed with the related object entries in "Resources".

        final List resources = riHolder.consumeObjects(ResourceAwareStringExpression.RESOURCES_TAG);

        // Order the identifiers as they were written
        //  -- actually in the order they will be read.
        final List combinedOrder = new ArrayList();
        // Suffix numbers are 1-based positions in the full expression, in ascending order.
        Integer[] orderedSuffixValues = 
                (Integer[]) this._cIndexToAttrName.keySet().toArray(new Integer[this._cIndexToAttrName.size()]);
        for (int i=0; i<orderedSuffixValues.length; i++)
        {
            // the numbers were used for sorting.
            final Integer suffixIndexObj = orderedSuffixValues[i];
            int suffixIndex =
            suffixIndexObj;
            // Changes the 1-based suffix to a 0-based position. For example, cmp3 becomes 2: with
            // one item already placed, span is 1, so one resource is inserted before this text.
            suffixIndex = suffixIndex - 1;
            
            // the number of resources to insert before the component
            //  is the number of resources missing so far.
            final int span = suffixIndex - combinedOrder.size();
            
            // but don't overrun the actual number of resources left to give out!
            final int resourceCountToUse = Math.min(span, resources.size());
            
            for (int j=0; j < resourceCountToUse; j++)
            {
                // Always takes from the front, so resources are used in the order they were
                // written.
                Object resource = resources.remove(0);
                combinedOrder.add(resource);
            }
            //now for the string in the attribute
            final String cAttrName = (String) this._cIndexToAttrName.get(suffixIndexObj);
            final String cAttrValue = (String)  this._cAttrNameToAttrValue.get(cAttrName);
            combinedOrder.add(cAttrValue);
        }
        
        if (resources.size() > 0)
        {
            // Resources left after the last numbered text, such as a trailing resource in [Text,
            // resource], go at the end.
            combinedOrder.addAll(resources);
        }
        
        final ExpressionIdentifierList exprIdentifierList = new ExpressionIdentifierList();

        // iterate over the combined order, which put both
        // resources and text attributes in the order given...
        
        for (int i = 0, combinedSize = combinedOrder.size(); i < combinedSize; i++) 
        {
            
            final Object obj = combinedOrder.get(i);
            ExpressionIdentifier identifier = null;
            if (obj instanceof String)
            {
                // create an identifier from the attribute text
                final String attrValue = (String) obj;
                
                identifier = 
                    newExpressionIdentifier(attrValue);
                
            }
            else
            {
                try 
                {                   
                    // Prompts need their own identifier factory. Any other non-String entry is
                    // cast to BusinessModelResource and throws ClassCastException if it is not
                    // one.
                    if (obj instanceof Prompt) 
                    {
                        identifier = ExpressionIdentifier.getPromptResourceIdentifier((Prompt)obj);
                    }
                    else
                    {
                        identifier = 
                            ExpressionIdentifier.getResourceIdentifier((BusinessModelResource)obj);
                    }
                }
                catch (MetadataException e)
                {
                    // Keeps the MetadataException as the cause, because this method can only throw
                    // SAXException.
                    SAXException se = new SAXException(e.getMessage());
                    se.initCause(e);
                    throw se;
                }

            }
            if (identifier != null)
            {
                exprIdentifierList.add(identifier);
            }            
        }
        this._exprList = exprIdentifierList;
        this._businessModel = (BusinessModel)riHolder.getReadingContext().getModelBeingRead();
        
        //Reset to null so it can be GCed
        this._cIndexToAttrName = null;
        this._cAttrNameToAttrValue = null;
        
    } // consumeRelatedObjects
    

    /**
     * Reverses the prefixes added in writeDefinition. A null attrValue throws
     * NullPointerException.
     */
    private ExpressionIdentifier newExpressionIdentifier(String attrValue)
        throws SAXException
    {
        ExpressionIdentifier identifier = null;
        if (attrValue.startsWith(ResourceAwareStringExpression.PERSISTED_PREFIX_STRING_IDENTIFIER))
        {
            identifier = ExpressionIdentifier.getStringIdentifier(
                    attrValue.substring(ResourceAwareStringExpression.PERSISTED_PREFIX_STRING_IDENTIFIER.length()));
        }
        else if (attrValue.startsWith(ResourceAwareStringExpression.PERSISTED_PREFIX_ESCAPE_IDENTIFIER))
        {
            identifier = ExpressionIdentifier.getEscapeIdentifier(
                    attrValue.substring(ResourceAwareStringExpression.PERSISTED_PREFIX_ESCAPE_IDENTIFIER.length()));
        }
        else if (attrValue.startsWith(ResourceAwareStringExpression.PERSISTED_PREFIX_MEMBER_IDENTIFIER))
        {
            identifier = ExpressionIdentifier.getOlapMemberIdentifier(
                    attrValue.substring(ResourceAwareStringExpression.PERSISTED_PREFIX_MEMBER_IDENTIFIER.length()));                
        }
        else
        {
           throw new SAXException("Invalid attribute value:"+attrValue);
        }
        
        return identifier;
    }
    

    /** 
     * Reads the info into this expression.
     * <p>
     * The sub classes will need to read the expression type also.
     * <p>
     * @param thisElement The element that is the parent of this
     * string expression
     */
    @Override
    @SASScope()
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
    throws MetadataException  
    {
        super.readDefinitionV1(thisElement, readingContext);

        final ExpressionIdentifierList exprIdentifierList = new ExpressionIdentifierList();

        // This V1 form stores scope as an integer and defaults to BUSINESS. A value outside 0–2
        // makes getScope return null.
        final int scopeInt = getIntAttr(thisElement, "scope", 
                                  ResourceScope.BUSINESS);
        final ResourceScope scope = ResourceScope.getScope(scopeInt);

        // Get the elements
        final NodeList childElements = thisElement.getChildNodes();

        if (childElements != null) 
        {           
            for (int i = 0; i < childElements.getLength(); i++) 
            {

                final Node cur = childElements.item(i);
                // Text and comment nodes between elements are skipped. Child element order is
                // taken as expression order.
                if (cur.getNodeType() == Node.ELEMENT_NODE)
                {
                    final Element child = (Element) cur;

                    final String tagName = child.getTagName();
                    ExpressionIdentifier identifier = null;
                    
                    // Tag names and attribute names are compared exactly, including case.
                    if ("String".equals(tagName)) 
                    {
                        final String value = getAttr(child, "strValue");
                        identifier = ExpressionIdentifier.getStringIdentifier(value);
                    } 
                    else if ("Escape".equals(tagName))
                    {
                        final String value = getAttr(child, "escValue");
                        identifier = ExpressionIdentifier.getEscapeIdentifier(value);
                    }
                    else if ("OlapMember".equals(tagName))
                    {
                        final String value = getAttr(child, "OlapMemValue");
                        identifier = ExpressionIdentifier.getOlapMemberIdentifier(value);
                    }
                    else 
                    {              
                        final Object object = readingContext.readModelElement(child);
                        // A child element that reads as anything other than a
                        // BusinessModelResource stops the whole read with an unchecked exception,
                        // not a MetadataException.
                        if (!(object instanceof BusinessModelResource))
                        {
                            throw new IQueryServicesRuntimeException(
                                IQMetadataResourceBundle.getStringResource("ResourceAwareStringExpression.InvalidResource.txt")); 
                        }           
                        BusinessModelResource tmp = (BusinessModelResource) object;
					    if (tmp instanceof Prompt) {
							identifier = ExpressionIdentifier.getPromptResourceIdentifier((Prompt)tmp);
                        }
					    else
                        {
                            identifier = ExpressionIdentifier.getResourceIdentifier(tmp);
                        }
                    }  //else
                    if (identifier != null) 
                    {
                        exprIdentifierList.add(identifier);
                    }
                }
            } // end for
        }            
        // Fields are set only after every child has been read, so a failure partway leaves the
        // previous state unchanged.
        this._businessModel = (BusinessModel)readingContext.getModelBeingRead();
        this._exprList = exprIdentifierList;
        this._scope = scope;
      
    } // readDefinitionV1()


    /**
     * internal storage of the simple list of resources and characters of the 
     * string representation.
     */
    private ExpressionIdentifierList _exprList;


    /**
     * internal field specifying what kinds of resources this expression uses.
     */
    private ResourceScope _scope;
    

    /**
     * internal storage of the model which contains (directly/indirectly) this expression. 
     */
    @SASScope()
    public BusinessModel _businessModel;


    /**
     * Well known summary value.
     */
    private static final String STRING_REPRESETATION_COMP_TAG = "ResourceAwareStringExpr";


    /**
     * Well known collection name.
     */
    private static final String RESOURCES_TAG = "Resources";

    /**
     * Prefix of attribute name for an expression component.
     */
    private static final String runningAttrPrefix = "cmp";

    /**
     * Prefix of attribute name for an expression component.
     */
    private static final String CMP_ATTR = runningAttrPrefix;
}
