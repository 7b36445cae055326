package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The levels of a hierarchy; a <code>Level</code> writes itself only when the tuples use it.
 */
public class Levels extends AbstractDataElement
{
    /** The XML node name of the <code>Levels</code> class */
    public static final String NODE_NAME = "Levels";

    private List _levelList = new ArrayList();

    /**
     * @return the <code>Level</code>s read.
     */
    public List getLevels()
    {
        return _levelList;
    }

    /**
     * Reads the <code>Level</code> sub-elements.
     */
    public void read(Node domNode) throws ExecutionException
    {
        _levelList = readSubElements((Element) domNode, Level.NODE_NAME, Level.class);
    }

    /**
     * Writes the levels of the hierarchy it is called with.
     */
    public void write(Element element) throws ExecutionException
    {
        try
        {
            // The calling element must be a HierarchyInterface. Anything else fails here with a
            // ClassCastException, which is not wrapped in an ExecutionException.
            HierarchyInterface hierarchy = (HierarchyInterface) _callingElement;
            LevelInterface[] levels = hierarchy.getLevels();
            for (int i = 0; i < levels.length; i++)
            {
                // The shared sets and maps are passed on so that each Level sees the same record
                // of what the tuples used.
                Level level = (Level) writeSubElement(element, Level.NODE_NAME, Level.class, levels[i],
                    _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
                    _measureDocElements, _membersMap, _levelsMap);
                // This appends to the existing list, so a second write on the same object lists
                // every level twice.
                _levelList.add(level);
            }
        }
        catch (OLAPException e)
        {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("Levels.write.OLAPException.txt"));
        }
    }
}
