package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.util.List;

/**
 * A tool that finds what is orphaned in a map (such as OLAP members the cube no longer has) and
 * repairs it.
 */
public interface OrphanToolGenericInterface {

    /**
     * @return the resource key of the name of the tool
     */
    String getName();

    /**
     * @return the short name of the tool
     */
    String getMnemonic();

    /**
     * @return the resource key of the description of the tool
     */
    String getDescription();

    /**
     * Makes a new tool of the same kind.
     *
     * @param busModel the model the tool is for
     * @return the new tool
     */
    OrphanToolGenericInterface newInstance(BusinessModel busModel);

    /**
     * Finds what is orphaned in the model.
     *
     * @param businessModel the model
     * @throws IQueryServicesException if the model cannot be analyzed
     */
    void analyze(BusinessModel businessModel) throws IQueryServicesException;

    /**
     * @return the repair elements of what was found orphaned
     */
    List getOrphans();

    /**
     * @return whether something was found orphaned
     */
    boolean hasOrphans();

    /**
     * @return whether some orphan has a change to make
     */
    boolean isRepairNeeded();

    /**
     * Makes the changes chosen for the orphans in the analyzed model.
     *
     * @throws IQueryServicesException if the model cannot be repaired
     */
    void repair() throws IQueryServicesException;

    /**
     * Makes the changes chosen for the orphans in the given model.
     *
     * @param model the model
     * @throws IQueryServicesException if the model cannot be repaired
     */
    void repair(BusinessModel model) throws IQueryServicesException;

    /**
     * @return whether the tool runs without a user to ask
     */
    boolean isBatchModeOn();

    /**
     * @param batchOn whether the tool runs without a user to ask
     */
    void setBatchModeOn(boolean batchOn);

    /**
     * @param folder the folder of the maps to analyze
     */
    void setFolderLocation(FolderInterface folder);

    /**
     * Forgets the analyzed model and its orphans.
     */
    void release();
}
