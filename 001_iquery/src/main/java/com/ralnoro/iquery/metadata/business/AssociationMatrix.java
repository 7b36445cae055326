package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * The business rule that holds the associations between the items of a model, and the default
 * kind of association between measures, categories and filters for pairs that have none of
 * their own.
 */
@SASScope("ALL")
@SubjectToChange
public interface AssociationMatrix extends BusinessRule, LocalizableModelObject {

    /**
     * @param baseItem the item the associations go from
     * @param level the level asked for; the default level lists none
     * @return the associations from the item
     */
    @SASScope("ALL")
    public List<Association> getAssociations(AssociationItem baseItem, AssociationLevel level);

    /**
     * @param basedOnResource an item
     * @return the associations that refer to the item, from it or to it
     * @throws MetadataException if they cannot be determined
     */
    @SASScope("ALL")
    public List<Association> getAssociationsBasedOn(AssociationItem basedOnResource) throws MetadataException;

    /**
     * Removes an association from the matrix.
     * @param association the association
     */
    @SASScope("ALL")
    public void removeAssociation(Association association);

    /** @return the kind of association between two measures that have none of their own */
    @SASScope("ALL")
    public AssociationType getDefaultMeasureToMeasureType();
}
