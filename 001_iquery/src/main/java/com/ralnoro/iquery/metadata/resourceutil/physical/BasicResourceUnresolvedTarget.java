/*
 * Holds the placeholder target created for a mediator whose source has no match, keyed by the
 * mediator's physical source, its parent's physical source and the target parent. The constructor
 * reads these keys once. getResource creates the unresolved physical resource from the mediator's
 * type on its first call and returns that same object afterwards. equals compares the three keys
 * by reference, and hashCode adds up their hashes, so equal instances hash alike.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;

public class BasicResourceUnresolvedTarget {
private BasicResourceReplacementMediator _brrm = null;
private PhysicalResource _targetParent = null;
private PhysicalResource _source = null;
private PhysicalResource _target = null;
private PhysicalResource _sourceParent = null;
public BasicResourceUnresolvedTarget(
		BasicResourceReplacementMediator brrm,
		PhysicalResource targetParent) 
		throws MetadataException{
	_brrm = brrm;
	_targetParent = targetParent;
	_source = brrm.getPhysicalSourceObject();
	// A root mediator has no parent, so _sourceParent stays null and equals then compares null
	// with null.
	if( _brrm.getParent() != null ){
		_sourceParent = _brrm.getParent().getPhysicalSourceObject();
	}
}

public PhysicalResource getResource() throws MetadataException{
	// Created lazily and cached, so repeated calls return one shared placeholder.
	if( _target == null ){
		ExternalResourceType type = _brrm.getObjectType();
		_target = type.createUnresolvedPhysicalResource();
	}
	return _target;
}

public int hashCode(){
	int h = 17;
	if( _targetParent != null ){
		h += _targetParent.hashCode();
	}
	h += _source.hashCode();
	if( _sourceParent != null ){
		h += _sourceParent.hashCode();
	}	
	return h;
}

public boolean  equals(Object obj){
	if( obj == null ){
		return false;
	}
	boolean returnValue = false;
	if( obj instanceof BasicResourceUnresolvedTarget ){
		BasicResourceUnresolvedTarget t = (BasicResourceUnresolvedTarget)obj;
		if( t._source == _source &&
			t._targetParent == _targetParent &&
			t._sourceParent == _sourceParent ){
			returnValue = true;
		}
	}
	return returnValue;
}

public String toString(){
	String returnValue = "BRUT";
	if( _source != null ){
	returnValue += "={ BRRM: " + _brrm + " , TargetParent: " + _targetParent.getIdentityString() + "}";
	}
	return returnValue;
}
}
