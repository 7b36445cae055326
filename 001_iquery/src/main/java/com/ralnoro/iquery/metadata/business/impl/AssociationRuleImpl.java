package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A class to represent an Association Rule, which is used to define how datasource query items and their pair-wise association are used. 
 */
public class AssociationRuleImpl extends AbstractBusinessModelObject implements AssociationRule {

	AssociationRuleImpl() {
	}

	AssociationRuleImpl(AbstractBusinessModel model){
		super(model);
	}

	/** 
	 * Whether the rule is enabled.
	 * @return True or false
	 */
	public boolean isEnabled() {
		return _enabled;
	}
	
	/**
	 * Sets whether the rule is enabled
	 * @param enabled True or false, whether the rule is enabled
	 */
	public void setEnabled(final boolean enabled) {
		changeableCheck();
		_enabled = enabled;
	}
	
	/**
	 * Gets the AssociationMatrix to which the association rule applies
	 * @return AssociationMatrix
	 */
	public AssociationMatrix getAssociationMatrix() {
		return _matrix;
	}

	/**
	 * Sets the AssociationMatrix to which the rule applies.
	 * @param assoc the AssociationMatrix to which the rule applies.
	 */
	public void setAssociationMatrix(AssociationMatrix assoc) {
		// Setting the same matrix again returns early, so no changeableCheck is made for a no-op.
		if(_matrix == assoc) return;
		changeableCheck();
		_matrix = assoc;
	}

	@Override
	protected String getDefaultIDPrefix() {
		return "ARI_";
	}

	@Override
	protected String getDefinitionElementName() {
		return "AssociationRule";
	}

	/**
	 * Writes to metadata 
	 */
	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		// Writing a rule raises the model version to at least 9.3a.
		writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
		// Enabled defaults to true; the last argument is that default, matching consumeBooleanAttr
		// below.
		this.setBooleanAttr(thisElement, "enabled", _enabled, true);
		this.writeRelatedObject(_matrix, thisElement, writingContext, "Matrix");
	}

	/*
	 * Reads from metadata
	 */
	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
		super.consumeRelatedObjects(holder);
		// The name "Matrix" must match the one used in writeDefinition.
		this._matrix = (AssociationMatrix)holder.consumeObject("Matrix");
	}

	/*
	 * Reads from metadata
	 */
	@Override
	public void consumeAttributes(AttributesProvider attrsProvider)
			throws SAXException {
		super.consumeAttributes(attrsProvider);
		this._enabled = attrsProvider.consumeBooleanAttr("enabled", true);
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		// The matrix is added even when null.
		intoList.add(_matrix);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		_matrix = (AssociationMatrix)replace(_matrix,oldObject, newObject);
	}

	public void replaceResource(BusinessModelResource replacedResource,
			BusinessModelResource replacingResource, BusinessModel model)
			throws MetadataException {
		replaceResource(replacedResource,replacingResource,model,true);
	}

	public void replaceResource(BusinessModelResource replacedResource,
			BusinessModelResource replacingResource, BusinessModel model,
			boolean resolveUnresolvedAbstractionEntries)
			throws MetadataException {
		changeableCheck();
		final AssociationMatrix oldValue = this._matrix;
		// The matrix is replaced only when Utils.replaceResource returns a different object;
		// otherwise the same one is stored back.
		final AssociationMatrix newValue = (AssociationMatrix) Utils.replaceResource(oldValue, replacedResource, replacingResource, model, resolveUnresolvedAbstractionEntries);
		this._matrix = newValue;
	}
		
	private boolean _enabled = true;
	private AssociationMatrix _matrix;
}
