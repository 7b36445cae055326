package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;

/**
 * This interface is the basic API that gets and sets properties on a reference
 * data item. Each reference <code>DataItem</code> points to another data item.
 * Each attribute (except name) of a reference <code>DataItem</code> is
 * inherited from the data item against which it is defined.
 * <code>DataItemReference</code> has a flag <code>isEquivalentToParent</code>
 * that is used to determine whether the reference is exactly the same as the
 * parent or is an alternate view.
 *
 * @see DataItem
 * @see DataItemChoice
 * 
 */

@SASScope("ALL")
@SubjectToChange
public interface DataItemReference extends DataItem {

    /**
    * Returns the parent data item of which this data item is a reference.
    *
    * @return the parent data item of which this data item is a reference.
    */
    @SASScope("ALL")
    @SubjectToChange
    DataItem getBaseDataItem();

    /**
    * Returns <code>true</code> if this reference is equivalent to the parent
    * data item, it returns <code>false</code> otherwise.
    *
    * @return <code>true</code> if this reference is equivalent to the parent
    * data item, it returns <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isEquivalentToParent();

    /**
    * Marks the reference data item as being equivalent to or different
    * from its base data item.
	* All properties of the reference data item will be updated
    * if there is a mismatch between current and previous known
    * value of isEquivalentToParent.
    *
    * @param equivalent A flag indicating whether this data item is
    * equivalent to or different from its parent.
    */
    @SASScope("ALL")
    @SubjectToChange
    void setIsEquivalentToParent(boolean equivalent);

    /**
    * Resets the <code>label</code> of the reference data item to be
    * empty. The <code>label</code> of the reference
    * data item will now get its label from the original data item
    * that the reference points to. This method has no effect on original
    * data item. It resets the label on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the label.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetLabel() throws MetadataException;

    /**
    * Indicates if the <code>label</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>label</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isLabelModified();

    /**
    * Resets the <code>description</code> of the reference data item to be
    * empty. The <code>description</code> of the reference
    * data item will now get its description from the original data item
    * that the reference points to. This method has no effect on original
    * data item. It resets the description on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the description.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetDescription() throws MetadataException;

    /**
    * Indicates if the <code>description</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>description</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isDescriptionModified();

    /**
    * Resets the <code>format definition</code> of the reference data item to be
    * empty. The <code>format definition</code> of the reference
    * data item will now get its format details from the original data item
    * that the reference points to. This method has no effect on original
    * data item. It resets the format details on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the format.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetFormat() throws MetadataException;

    /**
    * Indicates if the <code>format definition</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>format definition</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isFormatModified();

    /**
    * Resets the <code>lookup type</code> of the reference data item to be
    * empty. The <code>lookup type</code> of the reference
    * data item will now get its lookup details from the original data item
    * that the reference points to. This method has no effect on original
    * data item. It resets the lookup details on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the lookup details.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetLookupType() throws MetadataException;

    /**
    * Indicates if the <code>lookup type</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>lookup type</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isLookupTypeModified();

    /**
    * Resets the <code>aggregation type</code> of the reference data item to be
    * empty. The <code>aggregation type</code> of the reference
    * data item will now get its aggregation details from the original data item
    * that the reference points to. This method has no effect on original
    * data item. It resets the aggregation details on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the aggregation details.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetAggregationType() throws MetadataException;

    /**
    * Indicates if the <code>aggregation type</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>aggregation type</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isAggregationTypeModified();

    /**
    * Resets the <code>sort direction</code> of the reference data item to be
    * empty. The <code>sort direction</code> of the reference
    * data item will now get its sort details from the original data item
    * that the reference points to. This method has no effect on original
    * data item. It resets the sort details on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the sort details.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetSortDirection() throws MetadataException;

    /**
    * Indicates if the <code>sort direction</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>sort direction</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isSortDirectionModified();

    /**
    * Resets the <code>usage</code> of the reference data item to be
    * empty. The <code>usage</code> of the reference
    * data item will now get its usage details from the original data item
    * that the reference points to. This method has no effect on original
    * data item. It resets the usage details on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the usage details.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetUsage() throws MetadataException;

    /**
    * Indicates if the <code>usage</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>usage</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isUsageModified();

    /**
    * Resets the <code>sort criteria</code> of the reference data item to be
    * empty. This method has no effect on original data item.
    * It resets the sort criteria on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the sort criteria.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetSortCriteria() throws MetadataException;

    /**
    * Indicates if the <code>sort criteria</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>sort criteria</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isSortCriteriaModified();

    /**
    * Resets the extended type of this DataItemReference.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the extended type
    */
    @SASScope
    void resetExtendedType() throws MetadataException;

    /**
    * Indicates if the extended type of this DataItemReference has been modified.
    *
    * @return a boolean flag which is <code>true</code> if the extended data item type of
    * this DataItemReference has been modified, <code>false</code> otherwise.
    */
    @SASScope
    boolean isExtendedTypeModified();

    /**
    * Resets the forced formatting flag of this DataItemReference.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the flag
    */
    @SASScope
    void resetFormattingForced() throws MetadataException;

    /**
    * Indicates if the forced formatting flag of this DataItemReference has been modified.
    *
    * @return a boolean flag which is <code>true</code> if the flag of this DataItemReference has been modified, <code>false</code> otherwise.
    */
    @SASScope
    boolean isFormattingForcedModified();

    /**
    * Resets the <code>extended attributes</code> of the reference data item to be
    * empty. The <code>extended attributes</code> of the reference
    * data item will now get its extended attributes details from the original data item
    * that the reference points to. This method has no effect on original
    * data item. It resets the extended attributes details on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the extended attributes details.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetExtendedAttributes() throws MetadataException;

    /**
    * Indicates if the <code>extended attributes</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>extended attributes</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isExtendedAttributesModified();

    /**
    * Indicates if the collection properties of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the collection properties
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isMemberPropertiesModified();

    /**
    * Resets the <code>collection properties</code> of the reference data item to
    * be empty. This method has no effect on original data item.
    * It resets the collection properties on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the collection properties.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetMemberProperties() throws MetadataException;

    /**
    * Indicates if the <code>starting level</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>starting level</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isStartingLevelModified();

    /**
    * Indicates if the <code>starting level name</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>starting level name</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isStartingLevelNameModified();

    /**
    * Resets the <code>starting level</code> of the reference data item to be
    * empty. This method has no effect on original data item.
    * It resets the starting level on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the starting level.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetStartingLevel() throws MetadataException;

    /**
    * Resets the <code>starting level name</code> of the reference data item to be
    * empty. This method has no effect on original data item.
    * It resets the starting level name on a reference data item only and has no
    * effect on a data item which is a reference to another data item.
    *
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the starting level name.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetStartingLevelName() throws MetadataException;

    /**
    * Resets the <code>translated context members</code> of the reference data item to be
    * the original values from the variable it references. This method has no effect on
    * original data item.
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the labels.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetLabels() throws MetadataException;


    /**
    * Indicates if the <code>translated context members</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>translated context members</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isLabelsModified();

    /**
    * Resets the <code>localized descriptions</code> of the reference data item to be
    * the original values from the variable it references. This method has no effect on
    * original data item.
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the descriptions.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetDescriptions() throws MetadataException;

    /**
    * Indicates if the <code>localized descriptions</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>localized descriptions</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isDescriptionsModified();

    /**
    * Indicates if the <code>group formatting</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>group formatting</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isGroupFormattingModified();

    /**
    * Resets the <code>group formatting</code> of the reference data item to be
    * the original values from the variable it references. This method has no effect on
    * original data item.
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the group formatting.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetGroupFormatting() throws MetadataException;

    /**
    * Indicates if the <code>sort formatting</code> of the reference data item has been
    * modified by setting or resetting it.
    *
    * @return a boolean flag which is <code>true</code> if the <code>sort formatting</code>
    * has been modified, <code>false</code> otherwise.
    */
    @SASScope("ALL")
    @SubjectToChange
    boolean isSortFormattingModified();

    /**
    * Resets the <code>sort formatting</code> of the reference data item to be
    * the original values from the variable it references. This method has no effect on
    * original data item.
    * @exception  MetadataException is thrown in case of problems encountered
    * resetting the sort formatting.
    */
    @SASScope("ALL")
    @SubjectToChange
    void resetSortFormatting() throws MetadataException;

}
