/*
 * Declares the contract for business-model objects that refer to other resources: listing the
 * referenced resources of a given class, filtered by an int flags value, and swapping one
 * referenced resource for another within a business model.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

@SASScope("ALL")
@SubjectToChange
public interface BusinessModelResourceReferencer extends Base, UsabilityInterface
{
    @SubjectToChange
    List getResources(Class resourceClass, int flags);
    
    @SASScope
    void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel) throws MetadataException;    
    /**
     * Same replacement with an extra selectedItems flag; what the flag changes is left to each
     * implementation.
     */
    @SASScope
    void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel, boolean selectedItems) throws MetadataException;    
}
