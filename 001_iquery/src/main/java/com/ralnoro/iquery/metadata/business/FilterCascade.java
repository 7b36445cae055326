package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractFilterCascade;

/**
	Defines the behavior of a FilterCascade.
*/
@SASScope("ALL") @SubjectToChange
public class FilterCascade extends AbstractFilterCascade {
    /**
        Creates a FilterCascade.
    */
    @SASScope("ALL") @SubjectToChange
    public FilterCascade() {
        super();
    }
    /**
        Retrieve the name of the definition element for this object.
     */
    @Override
    @SASScope("ALL") @SubjectToChange
    protected String getDefinitionElementName(){
        // The returned text names the definition element for this cascade, so changing it changes
        // which element name the base class works with.
        return "FilterCascade";
    }
}
