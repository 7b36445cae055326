// Stand-in for the information service's folder: a tree of the metadata server stand-in that holds objects and subfolders.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/** A folder of the folder tree of a repository. */
public interface FolderInterface extends MetadataInterface
{
    /** @return the absolute path of the folder, "/Top/Sub" */
    String getPath() throws RemoteException;

    /** Puts an object into the folder and saves the change. */
    void addItem(MetadataInterface item) throws ServiceException, RemoteException;

    /** Takes an object out of the folder. */
    void removeItem(MetadataInterface item) throws ServiceException, RemoteException;

    /** @return the object in the folder with a name and type (public or metadata type, case ignored), or null */
    MetadataInterface getItemByType(String name, String type) throws ServiceException, RemoteException;

    /** @return the objects in the folder (subfolders not included) */
    List getItems() throws ServiceException, RemoteException;

    /** @return the subfolders */
    List getSubfolders() throws ServiceException, RemoteException;

    /** @return the subfolder with a name, or null */
    FolderInterface getSubfolder(String name) throws ServiceException, RemoteException;

    /** Creates a subfolder and saves it. */
    FolderInterface newSubfolder(String name) throws ServiceException, RemoteException;
}
