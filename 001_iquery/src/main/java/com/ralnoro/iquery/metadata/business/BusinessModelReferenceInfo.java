package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * What identifies a business model to the models based on it: its identifier and where it is
 * kept. Two infos for the same model are equal, so they can key maps of models to reuse.
 */
@SASScope("ALL")
@SubjectToChange
public interface BusinessModelReferenceInfo {

    /** @return the model referred to, if it is at hand */
    @SASScope("ALL")
    public BusinessModel getBusinessModel();

    /** @return the identifier of the model referred to */
    @SASScope("ALL")
    public String getID();
}
