package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.dataretrieval.convenience.olap.ShowDetail;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.util.impl.AppliedFilter;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * BusinessQueryTupleFilter represents a tuple filter
 * applied to an OLAP Business Query Data Step.
 */
@SASScope("ALL")
@SubjectToChange
public class BusinessQueryTupleFilter extends BaseFilter {

	/** Event Code for the case where the set of qualifiers for the tuples has changed */
	public static final String EVENT_TUPLES_CHANGED = "Tuples changed"; 
	
	/** Event Code for the case where the qualifier for the measure has been changed */
	public static final String EVENT_MEASURE_CHANGED = "Measure changed"; 
	
	/**
	 * The logger is registered under the ShowDetail category, not this class, so error output from
	 * isTotalSelected appears under that category's log settings.
	 */
	private static final Logger _logger = Logger.getLogger(ShowDetail.class);

	/**
	 * Returns a string representing the displayed text to the end user.
	 * Falls back to toString() when the metadata does not relate to a DataSelection.
	 *
	 * @param forDisplay whether prompt values should be applied to the description
	 */
	public String getDisplayedText(MetadataInterface metadata, Role role,
			boolean forDisplay, Locale metaLocale) {
		// toString() is the fallback whenever the metadata is not an IQMetadataInterface or its
		// related business model is not a DataSelection.
		String returnValue = toString(); 
		if (metadata instanceof IQMetadataInterface) {
			IQMetadataInterface iqmd = (IQMetadataInterface) metadata;
			BusinessModel qsdm = iqmd.getRelatedBusinessModel();
			if (qsdm instanceof DataSelection) {
				DataSelection ds = (DataSelection) qsdm;
				returnValue = AppliedFilter.getOLAPBusinessQueryStepFilterDescription(
						ds, role, this, iqmd, forDisplay, metaLocale);
			}
		}
		return returnValue;
	}
	
	/**
	 * Method to indicate if the filter is a valid
	 * selection, considering the query's input structure and the selected tuple elements
	 *  
	 * @param model the business query whose input structure is checked
	 * @param tupleElems the selected tuple elements, may be null
	 * @return A boolean indicating whether their is a valid filter selection 
	 * 
	 */
	public static boolean isFilterSelectionValid(BusinessQuery model, TupleElementInterface[] tupleElems) {
		boolean returnValue = true;
		
		// The structure must be non-null here, because isOLAP() is called on it without a check.
		StructureOfData structure = model.getInputStructure();
		
		// a non-OLAP input structure cannot be filtered by tuples
		if (!structure.isOLAP()) {
			return false;
		}
		
		// A null element array counts as valid, as long as the input structure is OLAP.
		if (tupleElems != null) {
			if (isTotalSelected(tupleElems)) {
				returnValue = false;
			}
		}
		
		return returnValue;
	}

	
	/**
	 * Returns true as soon as any element is a TOTAL or SUBTOTAL. An element whose type cannot be
	 * read is logged and skipped, so it never makes the selection invalid.
	 */
	private static boolean isTotalSelected(TupleElementInterface[] tupleElems) {
		boolean returnValue = false;
		
		// loop through the tuple elements looking for a total or subtotal
		for (int i = 0; i < tupleElems.length; i++) {

			// The try sits inside the loop so that one failing getType() call does not stop the
			// scan of the rest of the elements.
			try {
				// get the type of member (e.g. Measure, Member, Total, SubToal) 
				TupleElementType memberType = tupleElems[i].getType();
				if (memberType == TupleElementType.TOTAL || memberType == TupleElementType.SUBTOTAL) {
					returnValue = true;
					break;
				} 
			} catch (OLAPException ex) {
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(ex.getLocalizedMessage());
				}
			}
			
		}
		
		return returnValue;
		
	}
	
	/**
	 * The qualifier for the measure that the tuple is applied to
	 */
	private DataItem _measureQualifier = null;
	
	/**
	 * The qualifiers for the members of the tuple that this filter applies to
	 */
	private List _memberQualifierList = null; 
	
	/**
	 * The member qualifiers are added before the measure qualifier. Either field may be null and
	 * is then left out.
	 */
	@Override
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		if (_memberQualifierList != null) {
			intoList.addAll(_memberQualifierList);
		}
		if(_measureQualifier != null){
			intoList.add(_measureQualifier);
		}
	}

	@Override
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
	}
	
	@Override
	@SASScope
	public Object clone() throws CloneNotSupportedException {
		// super.clone() copies the field references, so both qualifier fields are reassigned here.
		// Otherwise the clone would share the measure and member objects with this filter.
		BusinessQueryTupleFilter clone = (BusinessQueryTupleFilter) super.clone();
		clone._measureQualifier = (DataItem) cloneReferencedExpression(_measureQualifier);
		// A null member list stays null in the clone, while the measure qualifier is passed to
		// cloneReferencedExpression even when it is null.
		if (_memberQualifierList != null) {
			clone._memberQualifierList = cloneReferencedExpressionList(_memberQualifierList);
		}
		return clone;
	}
	
	@Override
	@SASScope
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		// The keys "TupleFilterMeasure" and "TupleFilterMembers" must match the names used in
		// writeDefinition, or a saved filter reads back without its qualifiers.
		_measureQualifier = (DataItem) riHolder.consumeObject("TupleFilterMeasure");
		_memberQualifierList = riHolder.consumeObjects("TupleFilterMembers");
	}
	
	/**
	 * The name of the element under which this object's XML definition
	 * should be written in the Context XML.
	 * 
	 * @return the name of the node under which this object's XML definition
	 *         should be written
	 */
	@Override
	@SASScope
	protected String getDefinitionElementName() {
		return "BusinessQueryTupleFilter";
	}
	

	/**
	 * @return measureQualifier. The qualifier for the measure that this tuple filter applies to
	 */
	public DataItem getMeasuresQualifier() {
		return _measureQualifier;
	}

	/**
	 * A list of all member qualifiers of the tuple that the tuple filter applies to
	 * 
	 * @return A list of {@link TupleFilterMemberQualifier}s
	 * 
	 */
	public List getMemberQualifiers() {
		// Returns a new list, so callers cannot change the filter's own list through the result.
		return ListUtils.newList(_memberQualifierList);
	}


	/**
	 * Replaces all direct references to the given <code>oldObject</code> object with direct references to the given
	 * <code>newObject</code> object. This is used to replace one object with another in a composite object.
	 * 
	 * @param oldObject the old object whose references will be replaced
	 * @param newObject the new object which will replace the old one in all references
	 */
	@Override
	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// The member list is updated in place, while the measure qualifier field is reassigned to
		// whatever replace returns.
		replaceInList(_memberQualifierList, oldObject, newObject);
		_measureQualifier = (DataItem) replace(_measureQualifier, oldObject, newObject);
	}

	/**
	 * Replace instances of the first BusinessModelResource with the second one
	 * 
	 * @param oldResource - the resource to replace
	 * @param newResource - the new resource
	 * @param model - the model containing this filter
	 * @throws MetadataException
	 */
	@Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
			throws MetadataException {
		// replace recursively
		replaceResource(oldResource, newResource, model, true);
	}
	
	/**
	 * Replace instances of the first BusinessModelResource with the second one
	 * 
	 * @param oldResource - the resource to replace
	 * @param newResource - the new resource
	 * @param model - the model containing this filter
	 * @param recursive - whether the replacement is done recursively
	 * @throws MetadataException
	 */
	@Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, 
			BusinessModel model, boolean recursive)
			throws MetadataException {
		
		// The measure qualifier is processed before the null check on the member list, so it is
		// replaced even when there are no member qualifiers.
		_measureQualifier = (DataItem) Utils.replaceResource(_measureQualifier, oldResource, newResource, model, recursive);
		if (_memberQualifierList == null) {
			return;
		}
		// Only TupleFilterMemberQualifier entries are rewritten; entries of any other type are
		// left unchanged.
		for (int i = 0; i < _memberQualifierList.size(); i++) {
			Object obj = _memberQualifierList.get(i);
			if (obj instanceof TupleFilterMemberQualifier) {
				TupleFilterMemberQualifier tupleMemberQ = (TupleFilterMemberQualifier) obj; 
				ExpressionInterface newExp = singleReplaceResources(tupleMemberQ.getMemberItem(), oldResource,
						newResource, model, recursive);
				// The new expression is stored on the qualifier, and the qualifier wrapper stays in
				// the list slot at index i.
				tupleMemberQ.setMemberItem((DataItem)newExp);
				_memberQualifierList.set(i, tupleMemberQ);
			}
		}
	}

	/**
	 * Sets the qualifier for the measure that the tuple filter applies to
	 * @param measureQualifier - the new value of measure qualifier
	 */
	public void setMeasureQualifier (DataItem measureQualifier) {
		this._measureQualifier = measureQualifier;
		fireChangeEvent(EVENT_MEASURE_CHANGED);
	}

	/**
	 * Sets the list of all members of the tuple filter that the tuple filter applies to.
	 * Each item in the list is the member qualifier of an item in the tuple that the filter applies to.
	 * 
	 * @param tupleFilterMemberQualifiers A list of {@link TupleFilterMemberQualifier} objects
	 * 
	 */
	public void setMemberQualifiers(List tupleFilterMemberQualifiers) {
		// The copy is stored instead of the caller's list, so later changes the caller makes to
		// its own list do not affect this filter.
		tupleFilterMemberQualifiers = getDefensiveCopy(tupleFilterMemberQualifiers);
		this._memberQualifierList = tupleFilterMemberQualifiers;
		fireChangeEvent(EVENT_TUPLES_CHANGED);
	}

	/**
	 * Returns a version of this object which is useful for displaying, for
	 * instance in the debugger. This should not be used for anything else.
	 * 
	 * @param locale
	 *            the locale to use
	 */
	@SASScope
	public String toString(Locale locale) {
		// The count and the formatter stay at 0 and null when the list is null or empty, and the
		// message is still built from those values.
		int memberQualifierSize = 0;
		Object memberQualifier = null;
		if (this._memberQualifierList != null && !this._memberQualifierList.isEmpty()) {
			Iterator iterator = _memberQualifierList.iterator();
			List memberQualifierStrings = new ArrayList();
			while(iterator.hasNext()){
				// Each entry is cast to TupleFilterMemberQualifier, so an entry of any other type
				// makes this throw ClassCastException.
				TupleFilterMemberQualifier memberQualifierElement = (TupleFilterMemberQualifier) iterator.next();
				memberQualifierStrings.add(memberQualifierElement.toString());
				memberQualifierSize++;
			}
			memberQualifier = new ArrayMessageFormatter(0, memberQualifierStrings.toArray());
		}
			
		MessageFormatter message = getMessageFormatter("BusinessQueryTupleFilter.toString.fmt.txt",
				new Object[] { 
				actionTypeMessageFormatter(),
				Integer.valueOf(memberQualifierSize),
				memberQualifier,
				_measureQualifier });
		return (message.getMessage(locale));
	}

	/**
	 * Writes out this object's XML definition.
	 * 
	 * @param givenElement
	 *            the element in which the attributes should be set
	 */
	@Override
	@SASScope
	protected void writeDefinition(Element givenElement, WritingContext space)
			throws MetadataException {
		super.writeDefinition(givenElement, space);
		
		// Both related objects are written with ModelVersion.VERSION_92M3, under the same names
		// that consumeRelatedObjects reads.
		writeRelatedObject(_measureQualifier, givenElement, space, "TupleFilterMeasure",
				ModelVersion.VERSION_92M3);
		writeRelatedObjects(_memberQualifierList, givenElement, space, "TupleFilterMembers",
				ModelVersion.VERSION_92M3);

	}

}
