package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * One association of an {@link AssociationMatrix}: the kind of link from a source item to a
 * target item.
 */
@SASScope("ALL")
@SubjectToChange
public interface Association extends ModelItem, BusinessModelResourceReferencer {

    /** @return the item the association goes from */
    @SASScope("ALL")
    public AssociationItem getSourceItem();

    /** @return the item the association goes to */
    @SASScope("ALL")
    public AssociationItem getTargetItem();

    /** @return the kind of association */
    @SASScope("ALL")
    public AssociationType getAssociationType();
}
