package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;

import org.w3c.dom.Element;

/**
 * This type represents a reference from one model item to another which is not
a direct XML containment. For example, a presentation column and the
modelItem it is based upon. This differs from
AbstractModelItem in that this item has no containment of its own.
 */

public abstract class AbstractModelReference extends
		AbstractModelItem {

	/**
	 * Creates an empty referrent. This is used for deserialization only.
	 */
	protected AbstractModelReference(){
	}


	/**
	 * Constructor.
	 * @param container The container of the referred item
	 * @param ID The ID of the referred item.
	 */
	protected AbstractModelReference(AbstractModel container, String ID){
		// Both fields are set only here or by reading; the no-argument constructor leaves them
		// null until readDefinitionV1 fills the ID.
		this._container = container;
		this._id = ID;
	}

	protected void _setReferencedModel(AbstractModel container){
		_container = container;
	}
	
	/**
	 * Get the referenced model
	 * @return The referenced model, or null
	 */
	public AbstractModel getReferencedModel(){
		return _container;
	}

	/**
	 * Two AbstractModelReference items are equal if they both refer to
	 * the same other item, that is, if their IDs are the same.
	 * @param obj the other item. If not an AbstractModelReference,
	 * the result is false.
	 * @return Whether the two items are identical.
	 */
	@Override
	public boolean equals(Object obj){
		boolean ret = false;
		if (obj instanceof AbstractModelReference){
			AbstractModelReference other = (AbstractModelReference)obj;
			// Only the ID is compared, so references to the same ID in different containers are
			// equal.
			ret = same(this._id,other._id);
		}
		return ret;
	}

	/**
	 * Computes hashcode, based on the ID attribute, that is, the pointer to the remote resource.
	 */
	@Override
	public int hashCode(){
		// Throws NullPointerException while the ID is null, e.g. after the empty constructor and
		// before reading, although equals tolerates that case.
		return this._id.hashCode();
	}

	/** 
	 * Get the object to which this refers
	 * @return the referenced container
	 */
	public AbstractModel getReferencedContainer(){
		return this._container;
	}

	/** Container of the referenced item */
	private AbstractModel _container;

	/** Gets the identity of the container, in the relatively unlikely situation
	 * that it is required elsewhere than debugging. This may be useful,
	 * for example, when resolving external references.
	 * @return the identity of the container.
	 */
	public String getReferencedContainerIdentity(){
		return this._id;
	}
	
	/** ID of item in container */
	private String _id;

	/**
	 * Gets the attribute name under which to write the identity of the container.
	 * @return attribute name under which to write the identity of the container.
	 */
	protected abstract String getReferencedContainerIdentityAttributeName();
	
	/**
	 * Writing is not supported.
	 */
	
	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads the identity of the referenced container from its attribute.
	 */

	
	@Override
	protected void readDefinitionV1(Element thisElement,
			ReadingContext readingContext) throws MetadataException {
		// The attribute name comes from the subclass, so each reference kind reads its ID from its
		// own attribute.
		_id = this.getAttr(thisElement,this.getReferencedContainerIdentityAttributeName());
	}


	/**
	 * For internal use ONLY.
	 */
	
	static String commaSeparatedListOfIDs(AbstractModelReference [] items){
		// Joins the IDs in array order with no spaces: IDs "A" and "B" give "A,B"; an empty array
		// gives "".
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < items.length; i++ ){
			if (i != 0) buf.append(',');
			AbstractModelReference smart = items[i];
			buf.append(smart.getReferencedContainerIdentity());
		}
		return buf.toString();
	}
}
