/*
 * Represents a condition made of a left and a right subexpression joined by a relation type, with
 * an optional list of filter cascades attached. Setters check that the object may be changed, move
 * listening from the old subexpression to the new one, and fire change events. Saving writes the
 * relation as an "operator" attribute and the two sides and cascades as related objects. Loading
 * reads these back through consumeAttributes and consumeRelatedObjects, or through
 * readDefinitionV1 for the older format. Either side may be null, and toString and the usability
 * check both handle those partial states.
 */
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
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Conditional expression constructed from two subexpressions joined by a
 * conditional relation type.
 */
@SASScope("ALL")
@SubjectToChange
public class CompoundConditionalExpression extends ConditionalExpression
implements FilterCascadeContainerUpdater, CascadableFilter {

    //
    // Events which can be fired for this class.
    //

    /**
     * Event fired when the relation type changes - {@value}.
     */
    public static final String EVENT_RELATION_TYPE_CHANGED = "Relation type changed";

    /**
     * Event fired when the left expression changes - {@value}.
     */
    public static final String EVENT_LEFT_EXPRESSION_CHANGED = "Left expression changed";

    /**
     * Event fired when the right expression changes - {@value}.
     */
    public static final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed";


    private ExpressionInterface _leftExpr;
    private ConditionalRelationType _relationType;
    private ExpressionInterface _rightExpr;
    /**
     * May be null. setCascades stores the caller's list itself, so the in-place set calls in
     * replaceResource also change that caller's list.
     */
    private List _filterCascades;


    public ConditionalRelationType getRelationType() {
        return _relationType;
    }

    public void setRelationType(ConditionalRelationType relationType) {
        changeableCheck();
        // Compares by reference, so setting the same instance again fires no event.
        if (_relationType != relationType) {
            _relationType = relationType;
            fireChangeEvent(EVENT_RELATION_TYPE_CHANGED);
        }
    }

    public void setLeftExpression(ExpressionInterface condExpr) {
        changeableCheck();
        // Called before the assignment, while _leftExpr still holds the old value. Unlike
        // setRelationType, this method fires its event even when the same expression is set again.
        moveListeningTo (_leftExpr, condExpr);
        _leftExpr = condExpr;
        fireChangeEvent(EVENT_LEFT_EXPRESSION_CHANGED);
    }

    public ExpressionInterface getLeftExpression() {
        return _leftExpr;
    }

    public void setRightExpression(ExpressionInterface condExpr) {
        changeableCheck();
        moveListeningTo (_rightExpr, condExpr);
        _rightExpr = condExpr;
        fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
    }

    public ExpressionInterface getRightExpression() {
        return _rightExpr;
    }

    public void setCascades(List filterCascades) {
        // The type check runs only on a non-null list, and passing null clears the cascades. This
        // setter neither calls changeableCheck nor fires an event.
        if (filterCascades != null) {
            ensureProperArgumentTypes
               (filterCascades, new Class[]{FilterCascadeInterface.class});
        }

        _filterCascades = filterCascades;
    }

    /**
     * Builds a new list holding this object's own cascades first, then, when recursive is true,
     * those from the left side and then the right, skipping duplicates. For example, own [A], left
     * [A,B] and right [C] give [A,B,C].
     */
    public List getCascades(boolean recursive) {
        List cascades = new ArrayList();
        Utils.addButNoDuplicates(cascades, _filterCascades);

        if (recursive) {
            if((_leftExpr != null) && (_leftExpr instanceof FilterCascadeContainer)) {
                Utils.addButNoDuplicates(cascades, ((FilterCascadeContainer) _leftExpr).getCascades(recursive));
            }
            if ( (_rightExpr != null) &&
                 (_rightExpr instanceof FilterCascadeContainer)) {
                Utils.addButNoDuplicates(cascades, ((FilterCascadeContainer) _rightExpr).getCascades(recursive));
            }
        }
        return cascades;
    }


    /**
     * Returned by getValidExpressionTypes as the single allowed expression-type code.
     */
    private static final int[] VALID_EXPRESSION_TYPES = { 9 };
    @Override
    @SASScope
    protected int[] getValidExpressionTypes() { return VALID_EXPRESSION_TYPES; }


    @SASScope
    public void replaceResource(BusinessModelResource oldResource,
            BusinessModelResource newResource, BusinessModel model) throws MetadataException {
        // Delegates with recursive set to true.
        replaceResource(oldResource, newResource, model, true);
    }

    @SASScope
    public void replaceResource(BusinessModelResource oldResource,
            BusinessModelResource newResource, BusinessModel model, boolean recursive)
            throws MetadataException {
        // The result is assigned back because the call may return a different object than the one
        // passed in.
        _leftExpr =
        singleReplaceResources(_leftExpr, oldResource, newResource, model, recursive);

        _rightExpr =
        singleReplaceResources(_rightExpr, oldResource, newResource, model, recursive);

        if (_filterCascades != null) {
            // Replaces each cascade by index, so the list keeps its order and its length.
            for (int i=0; i<_filterCascades.size(); i++) {
                FilterCascadeInterface cascade =
                    (FilterCascadeInterface) _filterCascades.get(i);
                FilterCascadeInterface newCascade = (FilterCascadeInterface)
                Utils.replaceResource(cascade, oldResource, newResource, model, recursive);
                _filterCascades.set(i, newCascade);
            }
        }
        // Fired after every call, whether or not anything was replaced.
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    @Override
    @SASScope
    public Object clone() throws CloneNotSupportedException {

        CompoundConditionalExpression clone =
        (CompoundConditionalExpression) super.clone();

        // A side that is a BusinessModelResource is left as super.clone copied it. Any other
        // non-null side is cloned, and each branch goes through the setter, so the clone moves
        // listening and fires the change event on itself.
        if (!(_leftExpr instanceof BusinessModelResource)) {
            ExpressionInterface expr = null;
            if (_leftExpr != null){
            expr = (ExpressionInterface) _leftExpr.clone();
            }
            clone.setLeftExpression(expr);
        }

        if (!(_rightExpr instanceof BusinessModelResource)) {
            ExpressionInterface expr =null;
            if (_rightExpr != null){
                expr =  (ExpressionInterface) _rightExpr.clone();
            }
            clone.setRightExpression(expr);
        }

        if (_filterCascades != null) {
            // A new list means that replacing cascades in the clone leaves the original's list
            // alone, but the cascade objects themselves are shared.
            clone._filterCascades = new ArrayList(_filterCascades);//shallow copy of the cascades
        }

        return clone;
    }

    @Override
    @SASScope
    public String toString(){
         // When only one side is set and there is no relation, only that side is printed in
         // parentheses, for example "(a=b)", or "NOT (a=b)" when negated.
         if (_rightExpr != null &&   //lets do (a=b)
                 _leftExpr== null &&
                 _relationType ==null){
              return (this.isNegated()?"NOT (":"(") +Utils.toString(_rightExpr) + ")";
         }
         if (_leftExpr != null && //lets do (a=b)
                 _rightExpr== null &&
                 _relationType ==null){
              return (this.isNegated()?"NOT (":"(") +Utils.toString(_leftExpr) + ")";
         }
         // All other combinations print all three parts, with Utils.toString handling any null
         // part.
         return (this.isNegated()?"NOT (":"(") +  //(a=b and a=b);  (a=b and null)
                  Utils.toString(_leftExpr) +" "+ // (null and null)
                  Utils.toString (_relationType) + " "+ //(null and null)
                  Utils.toString(_rightExpr) + ")";

    }

    @Override
    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // At most one reason is added here: a missing relation with both sides present, or both
        // sides missing. One side alone with no relation adds none.
        if ((_leftExpr != null) && (_rightExpr != null) && (_relationType  == null)) {
            reasons.add
            (new Reason(this, 2, 29,
                        "CompoundConditionalExpression.HasNullRelationType.txt",
                        new String[0]));
        } else if ((_leftExpr == null) && (_rightExpr == null)) {
            reasons.add
            (new Reason(this, 2, 30,
                        "CompoundConditionalExpression.HasNullLeftAndRightExpressions.txt",
                        new String[0]));
        }
    }

    @Override
    @SASScope
    protected String getDefinitionElementName() {
        return "CompoundConditionalExpr";
    }

    @Override
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext)
           throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Written as "operator", which is the attribute consumeAttributes reads; the V1 reader
        // uses "op" instead.
        setEnumAttr(thisElement, "operator", _relationType);
        writeRelatedObject
            (_leftExpr, thisElement, writingContext, "LeftExpr");
        writeRelatedObject
            (_rightExpr, thisElement, writingContext, "RightExpr");
        writeRelatedObjects
            (_filterCascades, thisElement, writingContext, "FilterCascades");
    }

    @Override
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider)
      throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        // Only the relation is read here; the sides and cascades arrive later through
        // consumeRelatedObjects.
        _relationType =
            ConditionalRelationType.consumeValue(attrsProvider, "operator", null);
    }

    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
      throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // The names must match the ones writeDefinition passes to writeRelatedObject and
        // writeRelatedObjects.
        _leftExpr = (ExpressionInterface)
        riHolder.consumeObject("LeftExpr");
        _rightExpr = (ExpressionInterface)
        riHolder.consumeObject("RightExpr");
        _filterCascades = riHolder.consumeObjects("FilterCascades",
                                        FilterCascadeInterface.class);
    }

    @Override
    @SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
         throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        // The V1 format stores the relation under "op".
        _relationType = ConditionalRelationType.fromPersistentForm(getAttr(thisElement, "op"));

        _leftExpr = (ExpressionInterface)
        v1_readItemUnderSubelement(thisElement, readingContext, "LeftExpr",
            VALID_TYPES_ANY_EXPRESSION);

        // The V1 format holds no cascades, so _filterCascades keeps whatever value it had before.
        _rightExpr = (ExpressionInterface)
        v1_readItemUnderSubelement(thisElement, readingContext,  "RightExpr",
            VALID_TYPES_ANY_EXPRESSION);
    }

    @Override
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Null sides are skipped, and the cascades are added in list order after both sides.
        if (_leftExpr != null) {
            intoList.add(_leftExpr);
        }
        if (_rightExpr != null) {
            intoList.add(_rightExpr);
        }
        if (_filterCascades != null) {
            intoList.addAll(_filterCascades);
        }
    }

    @Override
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // The results are assigned back to the fields, while replaceInList changes the cascade
        // list in place.
        _leftExpr = (ExpressionInterface)
          replace(_leftExpr, oldObject, newObject);
        _rightExpr = (ExpressionInterface)
          replace(_rightExpr, oldObject, newObject);
        replaceInList(_filterCascades, oldObject, newObject);
    }

    public ExpressionInterface getExpression(){
        // The compound expression is itself the expression of this cascadable filter.
        return this;
    }
}
