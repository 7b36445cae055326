package com.ralnoro.iquery.metadata.resourceutil.memberRepair;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.util.List;

/**
 * One place of a map where OLAP members that the cube no longer has are used, with the changes
 * to make to them: each orphaned member can be replaced by another member or removed.
 */
public interface OLAPMemberRepairElementInterface {

    /**
     * @return where the members were found
     */
    FilterType getType();

    /**
     * @return the business item that uses the members, or null when the model itself does
     */
    BusinessItem getBusinessItem();

    /**
     * @return the model that uses the members
     */
    BusinessModel getBusinessModel();

    /**
     * @return the information map of the model
     */
    InformationMap getInformationMap();

    /**
     * @return the folder of the map
     */
    FolderInterface getFolder();

    /**
     * @return a description of the orphaned members
     */
    String getDescription();

    /**
     * @return the unique names of the orphaned members
     */
    List getOrphanedMembers();

    /**
     * @return the expressions that replace the orphaned ones
     * @throws IQueryServicesException if the replacement cannot be built
     */
    List getReplacement() throws IQueryServicesException;

    /**
     * @return whether some orphaned member has no change yet
     */
    boolean isUnResolved();

    /**
     * Replaces an orphaned member by another member.
     *
     * @param oldMemberValue the orphaned member
     * @param newMemberValue the member that replaces it
     */
    void replaceMemberValue(String oldMemberValue, String newMemberValue);

    /**
     * Removes an orphaned member.
     *
     * @param unresolvedMemberValue the orphaned member
     */
    void removeValue(String unresolvedMemberValue);

    /**
     * Removes all the orphaned members.
     */
    void removeAllValues();
}
