// Stand-in for the metadata server's tree (folder) object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Tree; the values live in the generic object (see CMetadata). */
public interface Tree extends Root
{
    default String getTreeType() throws RemoteException
    {
        return getAttribute("TreeType");
    }

    default void setTreeType(String value) throws RemoteException
    {
        setAttribute("TreeType", value);
    }

    default Tree getParentTree() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("ParentTree");
        return l.isEmpty() ? null : (Tree) l.get(0);
    }

    default AssociationList getSubTrees() throws RemoteException, MdException
    {
        return getAssociation("SubTrees");
    }

    /**
     * fetch is ignored in these overloads; the real client reads the server only when it is true.
     */
    default AssociationList getSubTrees(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("SubTrees");
    }

    default AssociationList getMembers() throws RemoteException, MdException
    {
        return getAssociation("Members");
    }

    default AssociationList getMembers(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Members");
    }
}
