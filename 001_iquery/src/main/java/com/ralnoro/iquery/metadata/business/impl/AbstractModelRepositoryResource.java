package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The abstract class defining the model behavior for business model resource objects. This includes the core classes that are stored in a repository.
 *
 */
public abstract class AbstractModelRepositoryResource extends AbstractModelItem implements PhysicalResource,NamedObjectInterface,ResourceRelationshipInterface {

	/** Compares this against physicalResource for physical equivalence. The check is done using
	 * the resource types and a case-insensitive comparison of the labels.
	 * @param physicalResource Other to compare against.
	 * @return Whether this and physicalResource represent physically equivalent resources.
	 * @throws MetadataException When an error occurs getting a label.
	 */
	public boolean isPhysicallyEquivalent(PhysicalResource physicalResource) throws MetadataException {
		boolean returnValue = false;
		// Identity is checked first so a resource always matches itself without fetching labels.
		if( this == physicalResource ) {
			returnValue = true;
		} else if (physicalResource instanceof ResourceRelationshipInterface) {
			ResourceRelationshipInterface relatedResource = (ResourceRelationshipInterface)physicalResource;
			ExternalResourceType physicalResourceType = relatedResource.getResourceType();
			ExternalResourceType thisResourceType = getResourceType();	
			// Types are compared by reference, so both sides must resolve to the same
			// ExternalResourceType instance; getLabel() on this side must be non-null or this
			// throws.
			if( thisResourceType == physicalResourceType && getLabel().equalsIgnoreCase(physicalResource.getLabel()) ) {
				returnValue = true;
			}
		}		
		return returnValue;
	}
	
	/**
	 * Starts true, so V2 resolution applies until a subclass turns it off.
	 */
	private boolean _ifUnresolvedThenByV2ResourceResolution = true;
	private boolean duplicatesFoundDuringResolutionWhenUnresolved = false;

	/**
	 * Gets the search string for finding objects of the given type that uses this resource. Subclasses should override as necessary.
	 * @param usingType The object type.
	 * @return The search string for the given type.
	 * @throws MetadataException When an error occurs.
	 */
	public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
		// The empty string is the default search string for every using type.
		return "";
	}

	/**
	 * Sets whether V2 resource resolution applies to this instance.
	 * @param apply Apply V2 resource resolution.
	 */
	protected void setV2ResourceResolutionRelationshipsApply(boolean apply) {
		_ifUnresolvedThenByV2ResourceResolution = apply;
	}

	/**
	 * Get whether V2 resource resolution is still going to be applied to this instance.
	 * @return Whether V2 resource resolution is still going to be applied.
	 */
	protected boolean getV2ResourceResolutionRelationshipsApply() {
		return _ifUnresolvedThenByV2ResourceResolution;
	}

	/** Repository resources are always located outside of any model.
	@return true
	 */
	@Override
	final boolean isLocatedExternalToGivenModel(AbstractModel model) {
		// Final so subclasses cannot claim to be inside a model; the model argument is ignored.
		return true; 
	}


	/** Writing is not supported.*/
	@Override
	protected void writeDefinition(Element thisElement,WritingContext writingContext) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	/** Reading is not supported.*/
	@Override
	protected void readDefinitionV1(Element thisElement,ReadingContext readingContext) throws MetadataException {
		throw new UnsupportedOperationException();
	}
	
	/** 
	 * Clone presumes no state changes after resolution.
	 * @return this.
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="CN_IDIOM_NO_SUPER_CALL", justification="Per Morgan, read only clone does not require call to super")
	public Object clone() throws CloneNotSupportedException {
		// Returns the same instance, so any later change to the clone also changes the original.
		return this;
	}

	/**
	* Adds the base class reasons, plus a reason when this resource is unresolved.
	*/
	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons); 
		// The unresolved reason is added after the base reasons, so it comes last in the list.
		if (this.isUnresolved()) {
		reasons.add(new Reason(this, 2, 22, "RepositoryObject.IsUnresolved.fmt.txt", new String [] { this.getIdentityString() }));
		}
}

	/**
	 * No downward references: a repository resource is a leaf for traversal and replacement.
	 */
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
	}	



	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
	}

	/**
	 * Gets the constraining resource, if known without having to communicate with a target server. The default implementation returns null.
	 * @return The constraining resource, if known without having to communicate with a target server.
	 * @throws MetadataException if a fetch of some resource caused an exception to be thrown.
	 */
	public AbstractModelRepositoryResource getConstrainingResource() throws MetadataException {
		return null;
	}

	/**
	 * Gets the relationship name when constrainer is known without having to communicate with a target server. The default implementation returns null.
	 * @return The relationship name when constrainer is known without having to communicate with a target server.
	 */
	public String getRelationshipNameFromKnownConstrainer() { 
		return null; 
	}

	/**
	 * Whether duplicate physical resources were found when resolution was attempted.
	 * @return Whether duplicates were found.
	 */
	public boolean duplicatesFoundDuringResolution() {
		return duplicatesFoundDuringResolutionWhenUnresolved;
	}

	/**
	 * Sets whether duplicate physical resources were found when resolution was attempted.
	 * @param duplicates Whether duplicates were found.
	 * @see #duplicatesFoundDuringResolution
	 */
	public void setDuplicatesFoundDuringResolution(boolean duplicates) {
		duplicatesFoundDuringResolutionWhenUnresolved = duplicates;
	}

	public abstract String getType();

	public ExternalResourceType getResourceType() {
		// The type is derived from this object on each call, not cached.
		return ExternalResourceType.getType(this);
	}


	public boolean hasChildResources()
	{
		// Both child and parent checks depend only on the resource type, not on this instance's
		// actual contents.
		return getResourceType().hasChildType();
	}


	public boolean hasParentResource()
	{
		return getResourceType().hasParentType();
	}
}
