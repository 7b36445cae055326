// Stand-in for the information service's folder smart object, over a Tree of the metadata server stand-in.
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;

import java.rmi.RemoteException;
import java.util.List;

/** A folder: a Tree object, its Members and its SubTrees. */
public class Folder extends MetadataObject implements FolderInterface
{
    public Folder(MetadataServerInterface server, CMetadata tree)
    {
        super(server, tree);
    }

    public FolderInterface getParent() throws ServiceException, RemoteException
    {
        List parent = association("ParentTree");
        return parent.isEmpty() ? null : (FolderInterface) getServer().factoryProcess(parent.get(0));
    }

    public String getPath() throws RemoteException
    {
        StringBuilder path = new StringBuilder();
        CMetadata tree = getRepositoryEntity();
        while (tree != null)
        {
            path.insert(0, "/" + tree.getName());
            List parent = tree.getAssociation("ParentTree");
            tree = parent.isEmpty() ? null : (CMetadata) parent.get(0);
        }
        return path.toString();
    }

    public void addItem(MetadataInterface item) throws ServiceException, RemoteException
    {
        if (!isAuthorized("WriteMemberMetadata"))
            throw new ServiceException("Not authorized to add to the folder " + getPath());
        CMetadata entity = item.getRepositoryEntity();
        association("Members").add(entity);
        item.update();
    }

    public void removeItem(MetadataInterface item) throws ServiceException, RemoteException
    {
        association("Members").remove(item.getRepositoryEntity());
    }

    public MetadataInterface getItemByType(String name, String type) throws ServiceException, RemoteException
    {
        for (Object o : getItems())
        {
            MetadataInterface mi = (MetadataInterface) o;
            if (mi.getName().equals(name) && isOfType(mi, type))
                return mi;
        }
        return null;
    }

    public List getItems() throws ServiceException, RemoteException
    {
        return smartObjects("Members");
    }

    public List getSubfolders() throws ServiceException, RemoteException
    {
        return smartObjects("SubTrees");
    }

    public FolderInterface getSubfolder(String name) throws ServiceException, RemoteException
    {
        for (Object o : getSubfolders())
            if (((FolderInterface) o).getName().equals(name))
                return (FolderInterface) o;
        return null;
    }

    public FolderInterface newSubfolder(String name) throws ServiceException, RemoteException
    {
        CMetadata tree = getRepositoryEntity();
        try
        {
            MdObjectStore store = getServer().getObjectStore();
            String id = tree.getId();
            CMetadata sub = getServer().getFactory().createComplexMetadataObject(store, null, name, "Tree",
                                                                                 id.substring(0, id.indexOf('.')));
            sub.setAttribute("TreeType", tree.getAttribute("TreeType"));
            association("SubTrees").add(sub);
            store.updatedMetadataAll();
            return (FolderInterface) getServer().factoryProcess(sub);
        }
        catch (MdException e)
        {
            throw new ServiceException(e.getMessage(), e);
        }
    }
}
