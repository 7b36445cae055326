/*
 * Stores an ordered list of pairwise associations plus four default association types for measure,
 * category and filter pairings. Lookups and removals scan the list in insertion order and match
 * items by reference (==), not by equals. Read scans and most removals lock on the list object,
 * and every mutator calls changeableCheck before changing anything. On save, each default that is
 * not DEPENDENT is written as an attribute (dMM, dCM, dMC, dMF) and the list as the "Associations"
 * related objects. Reading mirrors this: an absent attribute becomes DEPENDENT again and the list
 * is replaced wholesale.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Association;
import com.ralnoro.iquery.metadata.business.AssociationItem;
import com.ralnoro.iquery.metadata.business.AssociationLevel;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationType;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An implementation to hold the pair-wise associations between two or more members.
 *
 */
public class AssociationMatrixImpl extends AbstractLocalizableBusinessModelObject implements AssociationMatrix {


	AssociationMatrixImpl() {
	}

	AssociationMatrixImpl(AbstractBusinessModel model){
		super(model);
	}

	/**
	 * The first matching entry wins. For example, if addAssociation(a, b, X) and later
	 * addAssociation(a, b, Y) were both called, X is returned. NONE is returned when no entry
	 * links baseItem to otherItem in that direction.
	 */
	public AssociationType getAssociationType(AssociationItem baseItem, AssociationItem otherItem) {
		AssociationType result = AssociationType.NONE;
		synchronized(_associationList){
			Iterator i = _associationList.iterator();
			while(i.hasNext()) {
				Association a = (Association)i.next();
				if (a.getSourceItem() == baseItem && a.getTargetItem() == otherItem) {
					result = a.getAssociationType();
					break;
				}
			}
		}
		return result;
	}


	public List<Association> getAssociations(final AssociationItem baseItem, final AssociationLevel level) {
		List<Association> returnList = new ArrayList<Association>();
		// For DEFAULT the list is returned empty without any scan. For every other level, all
		// entries whose source is baseItem are returned whatever their target, and level has no
		// further effect.
		if (level != AssociationLevel.DEFAULT) {
			synchronized(_associationList){
				Iterator i = _associationList.iterator();
				while(i.hasNext()) {
					Association a = (Association)i.next();
					if (a.getSourceItem() == baseItem) {
						returnList.add(a);
					}
				}
			}
		}
		return returnList;
	}


	/**
	 * Expands the given item into the set of resources it contains, then keeps each association
	 * whose referenced BusinessModelResources include any item of that set. Results follow list
	 * order and include each association at most once.
	 */
	public List<Association> getAssociationsBasedOn(AssociationItem basedOnResource) throws MetadataException{
		List<Association> results = new ArrayList<Association>();
		boolean isDataSource = (basedOnResource instanceof DataSource);
		ArrayList basedOnResources = new ArrayList();
		basedOnResources.add(basedOnResource);
		// For data sources we want to get the entire hierarchy of the datasource
		if(isDataSource)
		{
			if(basedOnResource instanceof DataSourceTable)
			{
				// A table stands for itself plus all of its columns.
				basedOnResources.addAll(((DataSourceTable)basedOnResource).getColumns());
			}
			else if(basedOnResource instanceof DataSourceCube)
			{
				// A cube stands for itself, each dimension, each hierarchy of that dimension with
				// its levels, and finally the measures. Any other DataSource only matches on
				// itself.
				DataSourceCube cubeResource = (DataSourceCube)basedOnResource;
				Iterator iter = cubeResource.getDimensions().iterator();
				while(iter.hasNext())
				{
					Dimension dim = (Dimension)iter.next();
					basedOnResources.add(dim);
					Iterator hierarchyIter = dim.getHierarchies().iterator();
					while(hierarchyIter.hasNext())
					{
						Hierarchy hierarchy = (Hierarchy)hierarchyIter.next();
						basedOnResources.add(hierarchy);
						basedOnResources.addAll(hierarchy.getLevels());
					}
				}
				basedOnResources.addAll(cubeResource.getMeasures());
			}
		}
		synchronized(_associationList){
			for (Association association : _associationList) {
				List resources = null;
				// AbstractModelItem associations use the three-argument getResources with true;
				// any other Association uses the interface's two-argument form.
				if (association instanceof AbstractModelItem) {
					resources = ((AbstractModelItem)association).getResources(BusinessModelResource.class,65535,true);
				} else {
					resources = association.getResources(BusinessModelResource.class,65535);
				}
				Iterator iter = basedOnResources.iterator();
				while(iter.hasNext())
				{
					Object basedOnResource2 = iter.next();
					// contains uses equals, unlike the identity checks elsewhere in this class.
					// The break stops an association from being added again when it matches
					// several expanded resources.
					if (resources.contains(basedOnResource2)) {
						results.add(association);
						break;
					}
				}
			}
		}
		return results;
	}

	/**
	 * Removes only the first entry that is the very same object as source; equal but distinct
	 * associations are left in place.
	 */
	public void removeAssociation(Association source) {
		changeableCheck();
		synchronized(_associationList){
			Iterator<Association> i = _associationList.iterator();
			while(i.hasNext()) {
				Association a = i.next();
				if (a == source) {
					i.remove();
					break;
				}
			}
		}
	}


	/**
	 * Unlike the overload above, this removes every entry linking baseItem to otherItem and
	 * returns them in their former list order, or an empty list when none match.
	 */
	public List<Association> removeAssociation(AssociationItem baseItem, AssociationItem otherItem) {
		changeableCheck();
		List<Association> removedAssociations = new ArrayList<Association>();
		synchronized(_associationList){
			Iterator<Association> i = _associationList.iterator();
			while(i.hasNext()) {
				Association a = i.next();
				if (a.getSourceItem() == baseItem && a.getTargetItem() == otherItem) {
					removedAssociations.add(a);
					i.remove();
				}
			}
		}
		return removedAssociations;
	}


	public void clear() {
		changeableCheck();
		synchronized(_associationList){
			_associationList.clear();
		}
	}


	public void addAssociation(AssociationItem baseItem, AssociationItem otherItem, AssociationType type) {
		changeableCheck();
		// Appends without checking for an existing pair, so duplicates are possible;
		// getAssociationType will still report the earlier entry for that pair.
		_associationList.add(new AssociationImpl(baseItem, otherItem, type));
	}


	public AssociationType getDefaultMeasureToMeasureType(){
		return _defaultMeasureToMeasure;
	}

	public AssociationType getDefaultMeasureToCategoryType(){
		return _defaultMeasureToCategory;	
	}

	public AssociationType getDefaultCategoryToMeasureType(){
		return _defaultCategoryToMeasure;	
	}

	public AssociationType getDefaultMeasureToFilterType(){
		return _defaultMeasureToFilter;	
	}

	public void setDefaultMeasureToMeasureType(AssociationType type){
		changeableCheck();
		_defaultMeasureToMeasure = type;
	}	
	
	public void setDefaultMeasureToCategoryType(AssociationType type){
		changeableCheck();
		_defaultMeasureToCategory = type;
	}	
	
	public void setDefaultCategoryToMeasureType(AssociationType type){
		changeableCheck();
		_defaultCategoryToMeasure = type;
	}	
	
	public void setDefaultMeasureToFilterType(AssociationType type){
		changeableCheck();
		_defaultMeasureToFilter = type;
	}	
	
	@Override
	protected String getDefaultIDPrefix() {
		return "AMI_";
	}
	
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		intoList.addAll(_associationList);
	}

	@Override
	protected String getDefinitionElementName() {
		return "AssociationMatrix";
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		replaceInList(_associationList,oldObject,newObject);
	}

	public void replaceResource(BusinessModelResource replacedResource, BusinessModelResource replacingResource, BusinessModel model) throws MetadataException {
		replaceResource(replacedResource, replacingResource, model, true);
	}

	public void replaceResource(BusinessModelResource replacedResource, BusinessModelResource replacingResource, BusinessModel model, boolean resolveUnresolvedAbstractionEntries) throws MetadataException {
		changeableCheck();

		// An unresolved or empty matrix is left untouched. Otherwise each association swaps its
		// own ends.
		if (!isUnresolved() && !_associationList.isEmpty()) {
			Iterator<Association> i = _associationList.iterator();
			while(i.hasNext()) {
				Association a = i.next();
				a.replaceResource(replacedResource, replacingResource, model, resolveUnresolvedAbstractionEntries);
			}
		}
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException{
		super.writeDefinition(thisElement, writingContext);
		writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
		
		// Only defaults that differ from DEPENDENT are written; consumeAttributes turns each
		// missing attribute back into DEPENDENT.
		if (_defaultMeasureToMeasure != AssociationType.DEPENDENT){
			this.setAttr(thisElement, "dMM", _defaultMeasureToMeasure.toString());
		}
		if (_defaultCategoryToMeasure != AssociationType.DEPENDENT){
			this.setAttr(thisElement, "dCM", _defaultCategoryToMeasure.toString());
		}
		if (_defaultMeasureToCategory != AssociationType.DEPENDENT){
			this.setAttr(thisElement, "dMC", _defaultMeasureToCategory.toString());
		}
		if (_defaultMeasureToFilter != AssociationType.DEPENDENT){
			this.setAttr(thisElement, "dMF", _defaultMeasureToFilter.toString());
		}
		
		// The "Associations" name must match what consumeRelatedObjects reads back.
		this.writeRelatedObjects(_associationList, thisElement, writingContext, "Associations");
	}

	
	@Override
	public void consumeAttributes(AttributesProvider attrsHolder)
	throws SAXException {
		super.consumeAttributes(attrsHolder);
		String value = attrsHolder.consumeAttr("dMM");
		if (value == null){
			_defaultMeasureToMeasure = AssociationType.DEPENDENT;
		}
		else{
			_defaultMeasureToMeasure = AssociationType.valueOf(value);
		}
		
		value = attrsHolder.consumeAttr("dMC");
		if (value == null){
			_defaultMeasureToCategory = AssociationType.DEPENDENT;
		}
		else{
			_defaultMeasureToCategory = AssociationType.valueOf(value);
		}
		
		value = attrsHolder.consumeAttr("dCM");
		if (value == null){
			_defaultCategoryToMeasure = AssociationType.DEPENDENT;
		}
		else{
			_defaultCategoryToMeasure = AssociationType.valueOf(value);
		}
		
		value = attrsHolder.consumeAttr("dMF");
		if (value == null){
			_defaultMeasureToFilter = AssociationType.DEPENDENT;
		}
		else{
			_defaultMeasureToFilter = AssociationType.valueOf(value);
		}
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
		super.consumeRelatedObjects(holder);
		// Replaces the list object itself with the one read in, rather than filling the existing
		// list.
		this._associationList = holder.consumeObjects("Associations",Association.class);
	}
	/**
	 * The matrix exposes no localizable properties: this returns null and the setter below ignores
	 * its map.
	 */
	public PropertyList getLocalizableProperties(Locale locale)
			throws MetadataException {
		return null;
	}


	public void setLocalizableProperties(Locale locale, PropertyMap propertyMap)
			throws MetadataException {
	}

	/**
	 * All four defaults start as DEPENDENT, the value that writeDefinition leaves out.
	 */
	public AssociationType 	_defaultMeasureToMeasure = AssociationType.DEPENDENT;
	public AssociationType 	_defaultMeasureToCategory = AssociationType.DEPENDENT;
	public AssociationType 	_defaultCategoryToMeasure = AssociationType.DEPENDENT;
	public AssociationType 	_defaultMeasureToFilter = AssociationType.DEPENDENT;
		
	/**
	 * Holds associations in insertion order, which decides first-match results. The list is also
	 * the lock object for scans.
	 */
	private List<Association> _associationList = new ArrayList<Association>();

}
