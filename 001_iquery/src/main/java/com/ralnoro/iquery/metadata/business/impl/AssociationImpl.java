/*
 * Models one directed link from a source AssociationItem to a target AssociationItem, carrying an
 * AssociationType that defaults to DEPENDENT. It is persisted through writeDefinition and read
 * back through consumeAttributes and consumeRelatedObjects. The writer leaves the "type" attribute
 * out when the type is DEPENDENT, and the reader puts DEPENDENT back when the attribute is absent,
 * so these two methods must stay in step. Either end can be swapped by direct object replacement
 * or by the resource-level replaceResource, which goes through Utils.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Association;
import com.ralnoro.iquery.metadata.business.AssociationItem;
import com.ralnoro.iquery.metadata.business.AssociationType;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An Association implementation
 *
 */

final class AssociationImpl extends AbstractModelItem implements Association {

	/**
	 * Leaves both items null and the type at DEPENDENT until consumeAttributes and
	 * consumeRelatedObjects fill them in.
	 */
	AssociationImpl() {
	}

	public AssociationImpl(AssociationItem sourceItem, AssociationItem targetItem, AssociationType type) {
		_sourceItem = sourceItem;
		_targetItem = targetItem;
		// A null type is ignored, so the field keeps its DEPENDENT initializer rather than
		// becoming null.
		if (type != null){
			_type = type;
		}
	}

	/** Gets the source item */
	public AssociationItem getSourceItem() {
		return _sourceItem;
	}

	/** Gets the target item */
	public AssociationItem getTargetItem() {
		return _targetItem;
	}

	/** Gets the association type */
	public AssociationType getAssociationType() {
		return _type;
	}


	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		// Source is reported before target; for an association whose two ends are the same item,
		// that item appears twice in the list.
		intoList.add(_sourceItem);
		intoList.add(_targetItem);
	}

	@Override
	protected String getDefaultIDPrefix() {
		return "AI_";
	}

	@Override
	protected String getDefinitionElementName() {
		return "Association";
	}

	public void replaceResource(BusinessModelResource replacedResource, BusinessModelResource replacingResource, BusinessModel model) throws MetadataException {
		replaceResource(replacedResource, replacingResource, model, true);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// Each end is checked on its own, so if both ends hold oldObject, both are replaced.
		_sourceItem = (AssociationItem)replace(_sourceItem,oldObject, newObject);
		_targetItem = (AssociationItem)replace(_targetItem,oldObject, newObject);
	}

	/**
	 * Both ends are always passed to Utils.replaceResource, and each end's result is stored, with
	 * no check that it actually referred to replacedResource.
	 */
	public void replaceResource(BusinessModelResource replacedResource, BusinessModelResource replacingResource, BusinessModel model, boolean resolveUnresolvedAbstractionEntries) throws MetadataException {
		_sourceItem = (AssociationItem) Utils.replaceResource(
				_sourceItem, replacedResource, replacingResource, model,resolveUnresolvedAbstractionEntries);
		_targetItem = (AssociationItem) Utils.replaceResource(
				_targetItem, replacedResource, replacingResource, model,resolveUnresolvedAbstractionEntries);
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException{
		super.writeDefinition(thisElement, writingContext);
		writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
		// DEPENDENT is the implied default, so it is not written; consumeAttributes maps a missing
		// "type" back to DEPENDENT.
		if (_type != AssociationType.DEPENDENT){
			this.setAttr(thisElement, "type", _type.toString());
		}
		this.writeRelatedObject((Base) _sourceItem, thisElement, writingContext, "SourceItem");
		this.writeRelatedObject((Base) _targetItem, thisElement, writingContext, "TargetItem");
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsHolder)
	throws SAXException {
		super.consumeAttributes(attrsHolder);
		String value = attrsHolder.consumeAttr("type");
		if (value == null){
			_type = AssociationType.DEPENDENT;
		}
		else{
			_type = AssociationType.valueOf(value);
		}
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
	throws SAXException {
		super.consumeRelatedObjects(riHolder);
		// These names must match the ones writeDefinition uses ("SourceItem", "TargetItem"), or
		// the ends come back null or wrong.
		_sourceItem = (AssociationItem) riHolder.consumeObject("SourceItem");
		_targetItem = (AssociationItem) riHolder.consumeObject("TargetItem");
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Type: ").append(this._type);
		buffer.append("\tbaseItem: ").append(this._sourceItem);
		buffer.append("\totherItem: ").append(this._targetItem);
		return(buffer.toString());
	}

	private AssociationItem _sourceItem;
	private AssociationItem _targetItem;
	private AssociationType _type = AssociationType.DEPENDENT;

}
