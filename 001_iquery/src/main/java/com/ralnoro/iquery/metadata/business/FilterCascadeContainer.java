package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

import java.util.List;

/**
	 Interface for containers of (dependent prompt, dependent filter) 
	 cascading behavior pairs.
*/
@SASScope("ALL") @SubjectToChange
public interface FilterCascadeContainer {
	
    /**
     * Retrieve the set of (dependent prompt, (dependent filter) which 
     * are satisfied by this container.
     * @param includeNested If true, all nested FilterCascade defintions 
     *  are returned in the resulting collection.
	 * @return List The (dependent prompt, (dependent filter) which 
     * are satisfied by this container.
     */
    @SASScope("ALL") @SubjectToChange
    List getCascades(boolean includeNested);

}
