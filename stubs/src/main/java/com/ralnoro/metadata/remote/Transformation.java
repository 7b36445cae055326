// Stand-in for the metadata server's transformation object (an information map is stored as one).
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Transformation; the values live in the generic object (see CMetadata). */
public interface Transformation extends PrimaryType
{
    default String getTransformRole() throws RemoteException
    {
        return getAttribute("TransformRole");
    }

    default void setTransformRole(String value) throws RemoteException
    {
        setAttribute("TransformRole", value);
    }

    default String getPublicType() throws RemoteException
    {
        return getAttribute("PublicType");
    }

    default void setPublicType(String value) throws RemoteException
    {
        setAttribute("PublicType", value);
    }

    default int getIsUserDefined() throws RemoteException
    {
        String v = getAttribute("IsUserDefined");
        return v.length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    default void setIsUserDefined(int value) throws RemoteException
    {
        setAttribute("IsUserDefined", Integer.toString(value));
    }

    default double getUsageVersion() throws RemoteException
    {
        String v = getAttribute("UsageVersion");
        return v.length() == 0 ? 0 : Double.parseDouble(v.trim());
    }

    default void setUsageVersion(double value) throws RemoteException
    {
        setAttribute("UsageVersion", Double.toString(value));
    }

    default Text getSourceCode() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("SourceCode");
        return l.isEmpty() ? null : (Text) l.get(0);
    }

    default void setSourceCode(Text value) throws RemoteException, MdException
    {
        AssociationList l = getAssociation("SourceCode");
        l.clear();
        if (value != null)
            l.add(value);
    }

    default AssociationList getSourceCodes() throws RemoteException, MdException
    {
        return getAssociation("SourceCodes");
    }

    /**
     * This stub ignores fetch in every such overload and returns the held list; the real client
     * reads the server only when fetch is true.
     */
    default AssociationList getSourceCodes(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("SourceCodes");
    }

    default AssociationList getTransformationSources() throws RemoteException, MdException
    {
        return getAssociation("TransformationSources");
    }

    default AssociationList getTransformationSources(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("TransformationSources");
    }
}
