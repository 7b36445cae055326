package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

/**
 * A level of a hierarchy as the OLAP server describes it; its members are read from the server
 * and tied to the model dimension and hierarchy set on the level.
 */
public class OlapServerLevel
{
    /**
     * Kept so that members can be read from it later; the level answers that itself, with no
     * filter.
     */
    private final LevelInterface _level;
    private final String _name;
    private final String _uniqueName;
    private Dimension _owningDimension;
    private OMAHierarchy _owningHierarchy;

    /**
     * Names are read once, here; a failure fails the whole getLevels call.
     */
    OlapServerLevel(LevelInterface level) throws MetadataException
    {
        _level = level;
        try {
            _name = level.getName();
            _uniqueName = level.getUniqueName();
        }
        catch (OLAPException e) {
            throw new MetadataException(null, e);
        }
    }

    /**
     * @return the name of the level on the server
     */
    public String getLevelName()
    {
        return _name;
    }

    /**
     * @return the unique name of the level on the server
     */
    public String getLevelUniqueName()
    {
        return _uniqueName;
    }

    /**
     * @param owningDimension the model dimension the level belongs to
     */
    public void setOwningDimension(Dimension owningDimension)
    {
        _owningDimension = owningDimension;
    }

    /**
     * @param owningHierarchy the model hierarchy the level belongs to
     */
    public void setOwningHierarchy(OMAHierarchy owningHierarchy)
    {
        _owningHierarchy = owningHierarchy;
    }

    /**
     * Reads the members of the level.
     * @return the members, as {@link OlapServerMember}s tied to the level's model dimension and
     *         hierarchy
     * @throws MetadataException if the server cannot be asked
     */
    public List getMembers() throws MetadataException
    {
        MemberInterface[] members;
        try {
            // Read on every call, not kept.
            members = _level.getMembers();
        }
        catch (OLAPException e) {
            throw new MetadataException(null, e);
        }
        // Empty, not null, when the level has no members.
        List out = new ArrayList();
        if (members != null) {
            for (int i = 0; i < members.length; i++) {
                OlapServerMember member = new OlapServerMember(members[i]);
                // Each member gets the level's dimension and hierarchy as they are at this call;
                // setting them later does not reach members already returned.
                member.setOwningDimension(_owningDimension);
                member.setOwningHierarchy(_owningHierarchy);
                out.add(member);
            }
        }
        return out;
    }

    @Override
    public String toString()
    {
        return "OlapServerLevel[" + _uniqueName + "]";
    }
}
