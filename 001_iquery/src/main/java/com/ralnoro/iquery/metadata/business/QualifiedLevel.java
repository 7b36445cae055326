package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;

/**
 * This is a level tied to the hierarchy that owns it within the business model.
 */
@SASScope
public interface QualifiedLevel 
	extends Level, BusinessModelResource, BusinessModelResourceReferencer {
	
	/**
	 * A missing result means the QualifiedLevel is ill-formed it will be saved
	 * as a hierarchy.
	 */
	Hierarchy getOwningHierarchy() 
		throws MetadataException;
}
