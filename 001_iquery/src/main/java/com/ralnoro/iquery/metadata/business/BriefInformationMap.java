package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The brief, repository form of a saved information map: the smart object that holds the map
 * in a folder of the repository, with its name, description, keywords, prompts and the usage
 * version of the software that saved it, without reading the map itself.
 */
@SASScope("ALL")
@SubjectToChange
public interface BriefInformationMap extends MetadataInterface {

    /**
     * @return the folder the map is saved in
     * @throws ServiceException if the folder cannot be found
     * @throws RemoteException if the repository cannot be reached
     */
    @SASScope("ALL")
    public FolderInterface getOwningFolder() throws ServiceException, RemoteException;

    /**
     * @return the objects (folders, trees) the map is held by; empty if none
     * @throws ServiceException if they cannot be found
     * @throws RemoteException if the repository cannot be reached
     */
    @SASScope("ALL")
    public List getParents() throws ServiceException, RemoteException;

    /**
     * @return true if this software can read the map, even if a newer release saved it
     * @throws ServiceException if the version cannot be read
     * @throws RemoteException if the repository cannot be reached
     */
    @SASScope("ALL")
    public boolean isReadCompatible() throws ServiceException, RemoteException;

    /**
     * @return whether the map holds relational or OLAP data
     * @throws MetadataException if the structure cannot be read
     * @throws ServiceException if the map's object cannot be read
     * @throws RemoteException if the repository cannot be reached
     */
    @SASScope("ALL")
    public StructureOfData getStructure() throws MetadataException, ServiceException, RemoteException;
}
