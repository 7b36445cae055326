package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * Common items 
 */
@SASScope("ALL")
@SubjectToChange
public interface ModelItem
	extends Base, UsabilityInterface {
    
    /**
     * Return object name/id to be used when 
     * EVENT_OBJECT_PROPERTY_CHANGED is sent
     */
	@SASScope("ALL")
	@SubjectToChange
    public static final String EVENT_OBJECT_PROPERTY_CHANGED =
		"A property associated with the object has changed";

	
}
