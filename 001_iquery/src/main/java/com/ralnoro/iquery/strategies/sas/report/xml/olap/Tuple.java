package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A tuple of an axis of embedded OLAP data: its members, in order. Writing a tuple records the
 * dimensions, levels and members it uses, so that only those are written under
 * <code>Dimensions</code>.
 */
public class Tuple extends AbstractDataElement
{
    /** The XML node name of the <code>Tuple</code> class */
    public static final String NODE_NAME = "Tuple";

    private List _memberList = new ArrayList();

    /**
     * @return the members of the tuple, in order.
     */
    public List getMembers()
    {
        return _memberList;
    }

    /**
     * Gets the members grouped by dimension: a list of member lists, one for each run of members
     * of the same dimension.
     *
     * @return the member lists.
     */
    public List getDimensions()
    {
        // Only consecutive members of the same dimension are grouped. For example, dimensions A,
        // A, B, A give [[A, A], [B], [A]]. An empty tuple gives an empty list.
        List dimensions = new ArrayList();
        List current = null;
        String currentDimension = null;
        for (Iterator iter = _memberList.iterator(); iter.hasNext();)
        {
            Member member = (Member) iter.next();
            String dimension = member.getDimension();
            // A new run starts at the first member and whenever the dimension changes. Null counts
            // as its own value, so consecutive members with a null dimension form one run.
            if (current == null || (dimension == null ? currentDimension != null : !dimension.equals(currentDimension)))
            {
                current = new ArrayList();
                dimensions.add(current);
                currentDimension = dimension;
            }
            current.add(member);
        }
        return dimensions;
    }

    /**
     * Reads the <code>Member</code> sub-elements.
     */
    public void read(Node domNode) throws ExecutionException
    {
        _memberList = readNestedSubElements((Element) domNode, Member.NODE_NAME, Member.class);
    }

    /**
     * Writes the members of the tuple it is called with.
     */
    public void write(Element element) throws ExecutionException
    {
        try
        {
            TupleInterface tuple = (TupleInterface) _callingElement;
            TupleElementInterface[] elements = tuple.getElements(0, tuple.getTupleDepth());
            for (int i = 0; i < elements.length; i++)
            {
                TupleElementInterface tupleElement = elements[i];
                // The use is recorded even for members whose level name is null. For those,
                // recordUse returns at once and they are still written.
                recordUse(tupleElement);
                Member member = (Member) writeSubElement(element, Member.NODE_NAME, Member.class, tupleElement,
                    _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
                    _measureDocElements, _membersMap, _levelsMap);
                _memberList.add(member);
            }
        }
        catch (OLAPException e)
        {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("Tuple.write.OLAPException.txt"));
        }
    }

    /**
     * Records the dimension, level and member a tuple element uses.
     */
    private void recordUse(TupleElementInterface tupleElement) throws OLAPException
    {
        String uniqueLevelName = tupleElement.getUniqueLevelName();
        // Without a unique level name nothing is recorded, so the member adds nothing under
        // Dimensions.
        if (uniqueLevelName == null)
        {
            return;
        }
        if (_usedLevelsSet != null)
        {
            _usedLevelsSet.add(uniqueLevelName);
        }
        if (_membersMap != null && _usedDimensionsSet != null)
        {
            DimensionInterface dimension = (DimensionInterface) _membersMap.get(uniqueLevelName);
            if (dimension != null && !_usedDimensionsSet.contains(dimension))
            {
                _usedDimensionsSet.add(dimension);
            }
        }
        // For example, "[Dim].[Hier].[Level]" and "Jan" give "[Dim].[Hier].[Level].Jan". The key
        // makes each member count once per level, however many tuples use it.
        String memberKey = uniqueLevelName + "." + tupleElement.getName();
        if (_usedMembersSet != null && !_usedMembersSet.contains(memberKey))
        {
            _usedMembersSet.add(memberKey);
            // Only the first tuple element seen for a member key is kept for Members to write.
            // Nothing is added to _levelsMap when _usedMembersSet is null.
            if (_levelsMap != null)
            {
                List members = (List) _levelsMap.get(uniqueLevelName);
                if (members == null)
                {
                    members = new ArrayList();
                    _levelsMap.put(uniqueLevelName, members);
                }
                members.add(tupleElement);
            }
        }
    }

    @Override
    public String toString()
    {
        return NODE_NAME + ": " + _memberList;
    }
}
