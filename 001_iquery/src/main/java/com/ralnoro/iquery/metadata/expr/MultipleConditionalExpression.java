package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainerUpdater;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.util.impl.ListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <p>A conditional expression which combines one or more sub-expressions with a
 * {@link ConditionalRelationType} to yield a single value.</p>
 * 
 * @see ConditionalRelationType
 */
@SASScope("ALL")
@SubjectToChange public class MultipleConditionalExpression
    extends ConditionalExpression implements FilterCascadeContainerUpdater,
                                             CascadableFilter {
    /**
     * The relation type of this expression was changed. The 'old' property is the
     * old relation type, and 'new' is the new one.
     */
    @SASScope("ALL")
    @SubjectToChange public static final String EVENT_RELATION_TYPE_CHANGED = "Relation type changed";

    /**
     * A sub expression was replaced with a different expression. The 'old' property
     * is the old expression, and 'new' is the new.
     * <p>
     * Note that removing an expression (such as on
     * {@link #removeExpression(int)}) does not cause this event; instead,
     * {@link #EVENT_EXPRESSION_LIST_CHANGED} is fired.
     * @see #EVENT_EXPRESSION_LIST_CHANGED
     */
    @SASScope("ALL")
    @SubjectToChange public static final String EVENT_AN_EXPRESSION_CHANGED = "An expression changed";
    /**
     * An expression has been removed from the expression list, or added to the list,
     * or the list has been cleared or replaced.
     * 
     * @see #EVENT_AN_EXPRESSION_CHANGED
     */
    @SASScope("ALL")
    @SubjectToChange public static final String EVENT_EXPRESSION_LIST_CHANGED = "Expression list changed";

    /**
     * The 'operands' to the operation defined in {@link #setRelationType}.
     */
    private List _theExpressions = ListUtils.newList(4);
    
    /**
     * The operator applicable to {@link #_theExpressions}
     */
    private ConditionalRelationType _relationType = null;
    
    /**
     * Set as given, with no copy and no listener. It may be null until setCascades or a read fills
     * it.
     */
    private List _filterCascades;
    
    /**
     * Returns the current relation type for this expression. 
     * 
     * @return the current relation type (may be <code>null</code>)
     */
    @SASScope("ALL")
    @SubjectToChange public ConditionalRelationType getRelationType() {
        return _relationType;
    }

    /**
     * Return the current number of expressions. 
     * @return the number of expression, obviously never negative.
     */
    @SASScope("ALL")
    @SubjectToChange public int getExpressionCount() {
        return _theExpressions.size();
    }

    /**
     * Sets the relation-type.
     * 
     * @param relationType the {@link ConditionalRelationType} (may be <code>null</code>)
     */
    @SASScope("ALL")
    @SubjectToChange public void setRelationType(ConditionalRelationType relationType) {
        // Reference comparison, so the event fires only when a different relation-type instance is
        // set.
        if(_relationType != relationType) {
            ConditionalRelationType old = _relationType;        
            _relationType = relationType;
            fireChangeEvent(EVENT_RELATION_TYPE_CHANGED, old, _relationType);
        }
    }

    /**
     * Replaces the {@link ExpressionInterface} at <tt>index</tt> with <tt>condExpr</tt>,
     *
     * @param index    the index to change.
     * @param condExpr the new expression. 
     */
    @SASScope("ALL")
    @SubjectToChange public void setExpression(int index, ExpressionInterface condExpr) {
        // An index out of range throws here, before any listener moves.
        ExpressionInterface old = getExpression(index);
        // Setting the same instance is a no-op and fires no event.
        if(old == condExpr) {
            return;
        }
        moveListeningTo(old, condExpr);
        _theExpressions.set(index, condExpr);

        fireChangeEvent(EVENT_AN_EXPRESSION_CHANGED, old, condExpr);
    }

    /**
     * Inserts the {@link ExpressionInterface} <tt>condExpr</tt> at <tt>index</tt>
     * @param index the index at which <tt>condExpr</tt> is to be inserted
     * @param condExpr the new expression to insert at <tt>index</tt>.
     */
    @SASScope("ALL")
    @SubjectToChange public void addExpression(int index,
                                               ExpressionInterface condExpr) {
        // Null is allowed and is inserted as an entry. accumulateReasonsItemItselfIsUnusable then
        // reports it.
        listenTo(condExpr);
        _theExpressions.add(index, condExpr);
        fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
    }

    /**
     * Adds a {@link ExpressionInterface} to the end of the expression list.
     * @param condExpr the new expression.
     */
    @SASScope("ALL")
    @SubjectToChange public void addExpression(ExpressionInterface condExpr) {
        listenTo(condExpr);
        _theExpressions.add(condExpr);
        fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
    }

    /**
     * Removes the expression at <tt>index</tt>.
     * @param index the position in the expressions list.
     */
    @SASScope("ALL")
    @SubjectToChange public void removeExpression(int index) {
        ExpressionInterface old = getExpression(index);
        // The listener is dropped before removal, so the removed expression stops notifying this
        // one.
        removeListeningTo(old);
        _theExpressions.remove(index);
        fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
    }

    /**
     * Clears the list of expressions. 
     * 
     */
    @SASScope("ALL")
    @SubjectToChange public void clearExpressions() {
        // Listeners are dropped before the list empties, because afterwards the old entries can no
        // longer be reached.
        removeListeningTo(_theExpressions);
        _theExpressions.clear();
        fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
    }

    /**
     * <p>Returns the expression at the specified position in this list.  This implementation
     * delegates to {@link List#get(int)} on the list of expressions.
     * 
     * @param index index of element to return
     *
     * @return the expression (may be <code>null</code>)
     */
    @SASScope("ALL")
    @SubjectToChange public ExpressionInterface getExpression(int index) {
        return (ExpressionInterface)_theExpressions.get(index);
    }

    /**
     * <p>Returns a newly created array of all the expressions stored in this
     * relation. This array will be guaranteed to be non-<code>null</code>.
     * 
     * @return an array of expressions (never <code>null</code>)
     */
    @SASScope("ALL")
    @SubjectToChange public ExpressionInterface[] getExpressions() {
        int size = getExpressionCount();
        ExpressionInterface[] store = new ExpressionInterface[size];
        // toArray fills the pre-sized array, so the result has exactly getExpressionCount()
        // entries.
        return (ExpressionInterface[])_theExpressions.toArray(store);
    }

    /**
    * <p>Returns a clone based implementation of a list (non-<code>null</code>), 
    * holding all the expressions in this relation.
    * 
    * @return a list of all expressions (never <code>null</code>)
    */
    @SASScope("ALL")
    @SubjectToChange public List getExpressionList() {
        return ListUtils.newList(_theExpressions);
    }

    /**
     * {@inheritDoc}
     * <p>
     * A list of {@link FilterCascadeInterface} instances.
     */
    @SASScope("ALL")
    @SubjectToChange public void setCascades(List filterCascades) {
        if (filterCascades != null) {
            // Every element must be a FilterCascadeInterface. The list itself is stored without a
            // copy.
            ensureProperArgumentTypes(filterCascades,
                                      new Class[] { FilterCascadeInterface.class });
        }
        _filterCascades = filterCascades;
    }
    
    /**
     * {@inheritDoc}
     * <p>If the <code>recursive</code> boolean is <code>false</code>, only the
     * cascades of the current object are returned.  If <code>recursive</code> is
     * <code>true</code>, the cascades of the sub-expressions are included as well.
     * 
     * @see com.ralnoro.iquery.metadata.business.FilterCascadeContainer#getCascades(boolean)
     */
    @SASScope("ALL")
    @SubjectToChange public List getCascades(boolean recursive) {
        List cascades = new ArrayList();
        
        // Own cascades come first. Cascades shared with sub-expressions appear only once.
        addButNoDuplicates(cascades, _filterCascades);
        if (recursive) {
            for(Iterator iter = _theExpressions.iterator(); iter.hasNext();) {
                Object element = iter.next();
                if (element instanceof FilterCascadeContainer) {
                    // recursive stays true at every depth, so all nested cascades are gathered.
                    addButNoDuplicates(cascades, ((FilterCascadeContainer)element).getCascades(recursive));  
                }
            }
        }
        
        return cascades;
    }
    
    private static final Class[] VALID_EXPRESSIONS = VALID_TYPES_ANY_EXPRESSION;

    /**
     * <p>Sets the list of expressions wholesale.  Each object in the list is
     * type-checked for applicability.
     *  
     * @param values  A list of {@link ExpressionInterface}s.
     */
    @SASScope("ALL")
    @SubjectToChange public void setExpressionList(List values) {
        // Copied first, so type checks and the later addAll cannot be upset by the caller changing
        // the list.
        values = getDefensiveCopy(values);
        
        // The type check runs before any listener moves, so a rejected list leaves the current
        // state untouched.
        ensureProperArgumentTypes(values, VALID_EXPRESSIONS);
    
        // Old listeners are removed before new ones are added. An expression in both lists is
        // removed and then added again, ending up with one listener.
        removeListeningTo(_theExpressions);
        
        listenTo(values);
        
        _theExpressions.clear();
        _theExpressions.addAll(values);

        fireChangeEvent(EVENT_EXPRESSION_LIST_CHANGED);
    }

    
    /**
     * The expression types this expression may yield (boolean only).
     */
    private static final int[] VALID_EXPRESSION_TYPES = new int[] { 
                                   9 };

    /**
     * {@inheritDoc}
     */
    @Override
    @SASScope("ALL")
    @SubjectToChange protected int[] getValidExpressionTypes() {
        // Only expression type 9 is valid.
        return VALID_EXPRESSION_TYPES;
    }

    /* 
     * (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer#replaceResource
     */
    @SASScope
    public void replaceResource(BusinessModelResource oldResource,
                                          BusinessModelResource newResource,
                                          BusinessModel model)
    throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    /* 
     * Replaces oldResource with newResource in each non-null sub-expression.
     */
    @SASScope
    public void replaceResource(BusinessModelResource oldResource,
                                          BusinessModelResource newResource,
                                          BusinessModel model,
                                          boolean recursive)
    throws MetadataException {
        for(int i = 0; i < getExpressionCount(); i++) {
            ExpressionInterface expr = getExpression(i);

            // Null entries are skipped and stay null.
            if(expr != null) {
                expr = singleReplaceResources(expr, oldResource, newResource, model,
                                              recursive);
                // setExpression fires an event only when the replacement is a different instance.
                setExpression(i, expr);
            }
        }
        // Always fired, even when nothing was replaced.
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
	}


    /* 
     *  {@inheritDoc}
     * 
     * @see ExpressionInterface#clone()
     */
    @SASScope
    @Override
    public Object clone() throws CloneNotSupportedException {
        MultipleConditionalExpression clone =
            (MultipleConditionalExpression)super.clone();
        // The list is rebuilt because each element needs to be cloned
        // as well; business model resources are shared, not cloned.
        clone._theExpressions=ListUtils.newList(4);
        // These go through the setters, so change events may fire on the clone while it is being
        // built.
        clone.setRelationType(getRelationType());
        clone.setIsNegated(isNegated());
        int count = getExpressionCount();
        for(int i = 0; i < count; i++) {
            ExpressionInterface expr = getExpression(i);

            // Business-model resources and nulls are reused rather than cloned.
            if(!(expr instanceof BusinessModelResource) && expr != null) {
                expr = (ExpressionInterface)expr.clone();
            }
            clone.addExpression(expr);
        }
        return clone;
    }

    /**
     * {@inheritDoc}
     */
    @SASScope
    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        ConditionalRelationType type = getRelationType();
        int count = getExpressionCount();
        if(isNegated()) {
            str.append("NOT ");
        }

        // Brackets are added only for two or more entries. For example, a negated pair joined by
        // AND prints "NOT (a AND b)".
        if(count > 1) {
            str.append("(");
        }
        for(int i = 0; i < count; i++) {
            ExpressionInterface expr = getExpression(i);
            str.append(toString(expr));

            // With no relation type, the entries are joined with no separator.
            if(type != null) {
                if(i + 1 < count) {
                    str.append(" " + toString(type) + " ");
                }
            }
        }
        if(count > 1) {
            str.append(")");
        }

        return str.toString();
    }

    /**
     * {@inheritDoc}
     * 
     * @see AbstractExpression#accumulateReasonsItemItselfIsUnusable(List)
     */
    @SASScope
    @Override protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        
        // One expression needs no relation type. Two or more do.
        if (getExpressionCount() > 1 && getRelationType() == null)
            reasons.add
                (new Reason(this, 2, 29,
                            "MultipleConditionalExpression.HasNullRelationType.txt",
                            null));
        
        if(getExpressionCount() == 0)
        	reasons.add(new Reason(this, 2, 30, 
            	                   "MultipleConditionalExpression.HasNoSubExpressions.txt", null));

		//Test for null entries in the list of expressions
		if (_theExpressions != null && _theExpressions.contains(null))
	    	reasons.addAll(getReasonsExprIsUnusableAsExpressionArg
								(null, "Expression.ReferencesNullSubexpression.txt"));

    }

    /**
     * {@inheritDoc}
     */
    @SASScope
    @Override
    protected String getDefinitionElementName() {
        return "MultipleConditionalExpr";
    }

    /**
     * {@inheritDoc}<p>
     * Also writes relation-type (as attribute "operator"), the list of
     * all sub-expressions ("Exprs") and the filter cascades ("FilterCascades").
     * 
     * @see ConditionalExpression#writeDefinition
     */
    @SASScope
    @Override
    protected void writeDefinition(final Element thisElement,
                                   final WritingContext writingContext)
    throws MetadataException {
        super.writeDefinition(thisElement,writingContext);
        setEnumAttr(thisElement, "operator", _relationType);
        writeRelatedObjects(_theExpressions,thisElement,writingContext,"Exprs");
        writeRelatedObjects(_filterCascades,thisElement,writingContext,"FilterCascades");
    }

    /**
     * {@inheritDoc}
     * @see AbstractExpression#consumeAttributes(com.ralnoro.iquery.metadata.business.impl.AttributesProvider)
     */
    @SASScope
    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Defaults to null when the "operator" attribute is absent.
        _relationType = ConditionalRelationType.consumeValue(attrsProvider, "operator", null);
    }

    /**
     * {@inheritDoc}
     * @see AbstractExpression#consumeRelatedObjects(com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder)
     */
    @SASScope
    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // The restored list replaces the field without registering listeners on its entries.
        _theExpressions = riHolder.consumeObjects("Exprs", ExpressionInterface.class);
        _filterCascades = riHolder.consumeObjects("FilterCascades",
                                                  FilterCascadeInterface.class);        
    }

    /**
     * {@inheritDoc}<p>
     * Reads the relation type (attribute "op") and the list of all sub-expressions.
     * 
     * @see ConditionalExpression
     */
    @SASScope
    @Override
    protected void readDefinitionV1(final Element thisElement,
                                  final ReadingContext readingContext)
    throws MetadataException {
        super.readDefinitionV1(thisElement,readingContext);

        _relationType=ConditionalRelationType.fromPersistentForm(getAttr(thisElement, "op"));

        // The sub-element name "Expressionsist" must match the name in version-1 documents
        // exactly, and is read as it stands.
        _theExpressions = v1_readItemListUnderSubelement
            (thisElement, readingContext, "Expressionsist",
             VALID_EXPRESSIONS);
    }
     
    /**
     * {@inheritDoc}
     * 
     * @see AbstractExpression#accumulateDirectlyReferencedItemsInDownwardDefinition(java.util.List)
     */
    @SASScope
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Null checks are needed because consumeRelatedObjects and readDefinitionV1 may assign
        // null lists.
        if (_theExpressions != null)
            intoList.addAll(_theExpressions);
        if (_filterCascades != null)
            intoList.addAll(_filterCascades);        
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see AbstractExpression#replaceDirectReferences(java.lang.Object, java.lang.Object)
     */
    @SASScope
    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // The cascade list may be null when no cascades were set.
        replaceInList(_theExpressions,oldObject,newObject);
        replaceInList(_filterCascades,oldObject,newObject);
    }

    /**
     * <p>Returns <tt>this</tt>.
     *
     * @return a reference to this {@link ExpressionInterface}
     */
    @SASScope("ALL")
    @SubjectToChange public ExpressionInterface getExpression() {
        return this;
    }
}
