package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

import java.util.List;

/**
	 Interface for containers of (dependent prompt, dependent filter) 
	 cascading behavior pairs.
*/
@SASScope("ALL") @SubjectToChange
public interface FilterCascadeContainerUpdater extends FilterCascadeContainer {
   /**
     * Set the set of (dependent prompt, (dependent filter) which 
     * are to be satisfied by this container.
     * @param cascades The set of (dependent prompt, (dependent filter)
     */
    @SASScope("ALL") @SubjectToChange
    void setCascades(List cascades);
}
