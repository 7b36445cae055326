// Stand-in for the OLAP storage API's comparator of members by level depth.
package com.ralnoro.storage.olap;

import java.util.Comparator;

/** Orders members by the depth of their level, ancestors first. */
public class MemberLevelComparator implements Comparator<MemberInterface>
{
    public static final MemberLevelComparator defaultInstance = new MemberLevelComparator();

    @Override
    public int compare(MemberInterface first, MemberInterface second)
    {
        return Integer.compare(depth(first), depth(second));
    }

    private static int depth(MemberInterface member)
    {
        try
        {
            LevelInterface level = member == null ? null : member.getLevel();
            return level == null ? -1 : level.getDepth();
        }
        catch (OLAPException e)
        {
            throw new IllegalStateException(e.getLocalizedMessage(), e);
        }
    }
}
