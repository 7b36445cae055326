package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;

/**
 * A member of a level as the OLAP server reports it, tied to the model dimension and hierarchy it
 * belongs to.
 */
public class OlapServerMember implements Member
{
    private final String _name;
    private final String _uniqueName;
    private Dimension _owningDimension;
    private OMAHierarchy _owningHierarchy;

    /**
     * Wraps a member of the OLAP server.
     * @param member the member
     * @throws MetadataException if the member cannot tell its names
     */
    public OlapServerMember(MemberInterface member) throws MetadataException
    {
        // A null member is a programming error, so it raises IllegalArgumentException rather than
        // MetadataException.
        if (member == null) {
            throw new IllegalArgumentException("member");
        }
        // Both names are read once, here, and kept; later changes on the server are not seen.
        try {
            _name = member.getName();
            _uniqueName = member.getUniqueName();
        }
        catch (OLAPException e) {
            throw new MetadataException(null, e);
        }
    }


    /**
     * @return the unique name of the member, as MDX names it
     */
    public String getMemberUniqueName()
    {
        return _uniqueName;
    }

    /**
     * @return the name of the member
     */
    public String getMemberName()
    {
        return _name;
    }

    /**
     * @return the model dimension the member belongs to, null if not set
     */
    public Dimension getOwningDimension()
    {
        return _owningDimension;
    }

    /**
     * @param owningDimension the model dimension the member belongs to
     */
    public void setOwningDimension(Dimension owningDimension)
    {
        _owningDimension = owningDimension;
    }

    /**
     * @return the model hierarchy the member belongs to, null if not set
     */
    public OMAHierarchy getOwningHierarchy()
    {
        return _owningHierarchy;
    }

    /**
     * @param owningHierarchy the model hierarchy the member belongs to
     */
    public void setOwningHierarchy(OMAHierarchy owningHierarchy)
    {
        _owningHierarchy = owningHierarchy;
    }

    @Override
    public String toString()
    {
        // The unique name alone, so it is null when the server gave none.
        return _uniqueName;
    }
}
