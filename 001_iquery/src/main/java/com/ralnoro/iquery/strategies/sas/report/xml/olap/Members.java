package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The members of a hierarchy that the tuples of the embedded OLAP data use, level by level.
 */
public class Members extends AbstractDataElement
{
    /** The XML node name of the <code>Members</code> class */
    public static final String NODE_NAME = "Members";

    private List _memberList = new ArrayList();

    /**
     * @return the <code>Member</code>s read.
     */
    public List getMembers()
    {
        return _memberList;
    }

    /**
     * Reads the <code>Member</code> sub-elements.
     */
    public void read(Node domNode) throws ExecutionException
    {
        _memberList = readSubElements((Element) domNode, Member.NODE_NAME, Member.class);
    }

    /**
     * Writes, for each level of the hierarchy it is called with, the members the tuples used.
     */
    public void write(Element element) throws ExecutionException
    {
        try
        {
            HierarchyInterface hierarchy = (HierarchyInterface) _callingElement;
            LevelInterface[] levels = hierarchy.getLevels();
            for (int i = 0; i < levels.length; i++)
            {
                // Only members that Tuple.recordUse put into _levelsMap are written. A null map or
                // a level with no entry writes nothing, so the tuples must be written first,
                // sharing the same map.
                List used = (_levelsMap == null) ? null : (List) _levelsMap.get(levels[i].getUniqueName());
                if (used == null)
                {
                    continue;
                }
                // Members come in hierarchy level order, and within a level in the order the
                // tuples first used them.
                for (Iterator iter = used.iterator(); iter.hasNext();)
                {
                    // Each entry is a TupleElementInterface, which is what Member.write casts its
                    // calling element to.
                    Member member = (Member) writeSubElement(element, Member.NODE_NAME, Member.class, iter.next(),
                        _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
                        _measureDocElements, _membersMap, _levelsMap);
                    _memberList.add(member);
                }
            }
        }
        catch (OLAPException e)
        {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("Members.write.OLAPException.txt"));
        }
    }
}
