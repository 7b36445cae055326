/*
 * Describes a filter step that compares a list of left-hand expressions with a list of right-hand
 * values through one ComparisonOperator. The right-hand list may hold only StringExpression,
 * ConstantExpressionInterface or Prompt objects, while the left accepts any expression type. Each
 * setter passes the incoming list through getDefensiveCopy and a type check, stores it and fires a
 * named change event. The same two lists and the operator drive validation, reference walking and
 * replacement, cloning, XML writing under "LeftExprs" and "RightExprs", and both reading paths
 * (attribute and related-object consumption, and the V1 element reader).
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.util.impl.AppliedFilter;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.MetadataInterface;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SASScope( "ALL")
@SubjectToChange
public class BusinessQueryDataBasedFilter extends BaseFilter {

	public static final String EVENT_LEFT_EXPRESSION_CHANGED = "Left expression changed";

	public static final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed";

	public static final String EVENT_COMPARISON_OPERATOR_CHANGED = "Comparison operator changed";

	private List _leftExpressionList;

	private ComparisonOperator _operator;

	private List _rightExpressionList;

	private static final Logger _logger = Logger.getLogger(BusinessQueryDataBasedFilter.class);

	/**
	 * A non-null value becomes one StringExpression holding value.toString(), so Integer 100 gives
	 * a right list of one expression with text "100". A null value leaves the right list empty,
	 * which accumulateReasonsItemItselfIsUnusable then reports.
	 */
	public BusinessQueryDataBasedFilter(List memberNames, ComparisonOperator operator, Object value) {
		_leftExpressionList = ListUtils.newList();
		setLeftExpression(memberNames);
		setOperator(operator);
		List rightExpression = ListUtils.newList();
		if (value != null) {
			StringExpression valueExpression = new StringExpression();
			valueExpression.setText(value.toString());
			// expression type code 3
			valueExpression.setExpressionType(3);
			rightExpression.add(valueExpression);
		}
		setRightExpression(rightExpression);
	}
	
	/**
	 * Falls back to toString() unless the metadata is an IQMetadataInterface whose related
	 * business model is a DataSelection. Only in that case does AppliedFilter build the
	 * description, with prompt values applied on request.
	 */
	public String getDisplayedText(MetadataInterface metadata, Role role, boolean applyPromptValues, Locale locale) {
		String returnValue = toString();
		if (metadata instanceof IQMetadataInterface) {
			IQMetadataInterface iqMetadataInterface = (IQMetadataInterface) metadata;
			BusinessModel businessModel = iqMetadataInterface.getRelatedBusinessModel();
			if (businessModel instanceof DataSelection) {
				DataSelection ds = (DataSelection) businessModel;
				returnValue = AppliedFilter.getOLAPBusinessQueryStepFilterDescription(ds, role, this, iqMetadataInterface, applyPromptValues, locale);
			}
		}
		return returnValue;
	}

	public BusinessQueryDataBasedFilter() {

	}

	/**
	 * Used by setRightExpression, consumeRelatedObjects and readDefinitionV1, so all three paths
	 * accept the same right-hand types.
	 */
	private static final Class[] VALID_RIGHT_EXPRESSION_TYPES = new Class[] { StringExpression.class, ConstantExpressionInterface.class, Prompt.class };

	/**
	 * The change event fires on every call, even when the new list holds the same items as the old
	 * one.
	 */
	public void setLeftExpression(List values) {
		values = getDefensiveCopy(values);
		ensureProperArgumentTypes(values, VALID_TYPES_ANY_EXPRESSION);
		_leftExpressionList = values;
		fireChangeEvent(EVENT_LEFT_EXPRESSION_CHANGED);
	}

	public List getLeftExpression() {
		return ListUtils.newList(_leftExpressionList);
	}

	public void setOperator(ComparisonOperator operator) {
		// The null check sits inside the inequality test. Passing null while the operator is
		// already null, as on a fresh instance, changes nothing and fires no event. Passing the
		// current operator again also fires nothing.
		if (_operator != operator) {
			if (operator == null) {
				String msg = getMessage("DataItemDataBasedFilterBadOperator.txt");
				_logger.error(msg);
				throw new IllegalArgumentException(msg);
			}
			_operator = operator;
			fireChangeEvent(EVENT_COMPARISON_OPERATOR_CHANGED);
		}
	}

	public ComparisonOperator getOperator() {
		return _operator;
	}

	public void setRightExpression(List values) {
		values = getDefensiveCopy(values);
		ensureProperArgumentTypes(values, VALID_RIGHT_EXPRESSION_TYPES);
		_rightExpressionList = values;
		fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
	}

	public List getRightExpression() {
		return ListUtils.newList(_rightExpressionList);
	}

	@Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException {
		// Delegates with recursive set to true.
		replaceResource(oldResource, newResource, model, true);
	}

	@Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
		// Rewrites the stored lists in place with set() and fires no change event. Left-hand items
		// that are not ExpressionInterface are kept unchanged, while every right-hand item is cast
		// to ExpressionInterface.
		if (_leftExpressionList != null) {
			for (int i = 0; i < _leftExpressionList.size(); i++) {
				Object item = _leftExpressionList.get(i);
				if (item instanceof ExpressionInterface) {
					ExpressionInterface expression = (ExpressionInterface) item;
					ExpressionInterface newExp = singleReplaceResources(expression, oldResource, newResource, model, recursive);
					_leftExpressionList.set(i, newExp);
				}
			}
		}

		if (_rightExpressionList != null) {
			for (int i = 0; i < _rightExpressionList.size(); i++) {
				ExpressionInterface expression = (ExpressionInterface) _rightExpressionList.get(i);
				ExpressionInterface newExp = singleReplaceResources(expression, oldResource, newResource, model, recursive);
				_rightExpressionList.set(i, newExp);
			}
		}
	}

	@Override
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		if (_operator == null) {
		}

		// A null list and an empty list are both reported, each with its own message key for the
		// left or right side.
		if (_leftExpressionList == null || _leftExpressionList.size() == 0) {
			reasons.add(new Reason(this, 2, 74, "DataItemDataBasedFilterEmptyLeft.txt", new String[0]));
		}
		if (_rightExpressionList == null || _rightExpressionList.size() == 0) {
			reasons.add(new Reason(this, 2, 75, "DataItemDataBasedFilterEmptyRight.txt", new String[0]));
		}
	}

	@Override
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		// Adds the left items before the right items, so callers see them in that order.
		if (_leftExpressionList != null) {
			intoList.addAll(_leftExpressionList);
		}
		if (_rightExpressionList != null) {
			intoList.addAll(_rightExpressionList);
		}
	}

	@Override
	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		replaceInList(_leftExpressionList, oldObject, newObject);
		replaceInList(_rightExpressionList, oldObject, newObject);
	}

	@Override
	@SASScope
	protected String getDefinitionElementName() {
		return "BusinessQueryDataBasedFilter";
	}

	@Override
	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		// The "LeftExprs" and "RightExprs" names written here must match the names
		// consumeRelatedObjects reads back.
		super.writeDefinition(thisElement, writingContext);
		setEnumAttr(thisElement, "operator", _operator);
		writeRelatedObjects(_leftExpressionList, thisElement, writingContext, "LeftExprs");
		writeRelatedObjects(_rightExpressionList, thisElement, writingContext, "RightExprs");
	}

	@Override
	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		// Assigns the field directly, so the operator is neither null-checked nor announced by an
		// event, unlike in setOperator.
		_operator = ComparisonOperator.fromPersistentForm(attrsProvider.consumeAttr("operator"));
	}

	@Override
	@SASScope
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		// The left list is filtered to ExpressionInterface by consumeObjects. The right list is
		// read without a class and then checked against the allowed right-hand types. Both fields
		// are assigned without change events.
		_leftExpressionList = riHolder.consumeObjects("LeftExprs", ExpressionInterface.class);
		_rightExpressionList = riHolder.consumeObjects("RightExprs");
		ensureProperArgumentTypes(_rightExpressionList, VALID_RIGHT_EXPRESSION_TYPES);
	}

	@Override
	@SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		super.readDefinitionV1(thisElement, readingContext);
		_operator = ComparisonOperator.fromPersistentForm(getAttr(thisElement, "operator"));
		// The sub-element names are matched literally against stored definitions, so editing
		// either string changes which stored elements are found.
		_leftExpressionList = v1_readItemListUnderSubelement(thisElement, readingContext, "leftFilterExprList", VALID_TYPES_ANY_EXPRESSION);
		_rightExpressionList = v1_readItemListUnderSubelement(thisElement, readingContext, "rightFitlerExprList", VALID_RIGHT_EXPRESSION_TYPES);
	}

	@Override
	@SASScope
	public Object clone() throws CloneNotSupportedException {
		BusinessQueryDataBasedFilter clone = (BusinessQueryDataBasedFilter) super.clone();
		// Each list is replaced through the setters with a cloned expression list, which also
		// fires change events on the clone. A null list stays as super.clone() left it.
		if (_leftExpressionList != null) {
			clone.setLeftExpression(cloneReferencedExpressionList(_leftExpressionList));
		}
		if (_rightExpressionList != null) {
			clone.setRightExpression(cloneReferencedExpressionList(_rightExpressionList));
		}
		return clone;
	}

	@SASScope
	public String toString(Locale locale) {
		// Format arguments are, in order, the action type, the left items, the operator and the
		// right items. A null list is passed to ArrayMessageFormatter as a null array.
		MessageFormatter message = getMessageFormatter("BusinessQueryDataBasedFilter.toString.fmt.txt", new Object[] { actionTypeMessageFormatter(), new ArrayMessageFormatter(0, _leftExpressionList == null ? null : _leftExpressionList.toArray()), _operator, new ArrayMessageFormatter(0, _rightExpressionList == null ? null : _rightExpressionList.toArray()) });
		return message.getMessage(locale);
	}

}
