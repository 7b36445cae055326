package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>Dimension</code> class is used by <code>Dimensions</code> to read and write dimensions.
 */
public class Dimension	extends AbstractDataElement {

	/** The XML node name of the <code>Dimension</code> class */
	public static final String NODE_NAME = "Dimension";

	private	String		_label		= null;	// The label of the <code>Dimension</code>
	private String		_name		= null;	// The name of the <code>Dimension</code>
	private Hierarchy	_hierarchy	= null;	// The <code>Hierarchy</code> of the <code>Dimension</code>

	/** Log4J Logger */
	private static final Logger _logger = Logger.getLogger(Dimension.class);

	/**
	 * For debugging purposes
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer(NODE_NAME);
		result.append(":");
		result.append(" name=");
		result.append(getName());
		result.append(", label=");
		result.append(getLabel());
		result.append(", hierarchy=");
		result.append(getHierarchy());
		return result.toString();
	}

	/* ********************* Attributes ********************** */

	/**
	 * Gets the label of the <code>Dimension</code>
	 * @return String 	
	 */
	public String getLabel()						{ return _label; }

	/**
	 * Gets the name of the <code>Dimension</code>
	 * @return String
	 */
	public String getName()							{ return _name; }

	/**
	 * Gets the <code>Hierarchy</code> of the <code>Dimension</code>
	 * @return
	 */
	public Hierarchy getHierarchy()					{ return _hierarchy; }

	public void setLabel(String label)				{ _label = label; }
	public void setName(String name)				{ _name = name; }
	public void setHierarchy(Hierarchy hierarchy)	{ _hierarchy = hierarchy; }

	/* *********************** ReadWrite ************************ */
	
	/**
	 * Read <code>Dimension</code>'s elements and attributes from the XML document.
	 * 
	 * @param domNode	The DOM node representing the <code>Dimension</code> element
	 */
	public void read(Node domNode) throws ExecutionException {

		// Read node attributes (name & label)
		Map attributeMap = readNodeAttributes(domNode);
		
		String label = (String)attributeMap.get("label");
		setLabel(label);

		String name = (String)attributeMap.get("name");
		setName(name);

		// Read Hierarchy sub-element
		Hierarchy hierarchy = (Hierarchy)readSubElement((Element)domNode, Hierarchy.NODE_NAME, Hierarchy.class);
		// Members without a dimension get this Dimension's name
		List memberList = hierarchy.getMembers();
		// Dimension name used to fill in members read without their own dimension; members that
		// already name one keep it.
		String dimension = getName();
		Member member = null;
		Iterator iter = memberList.iterator();
		while(iter.hasNext()){
			member = (Member)iter.next();
			String dim = member.getDimension();
			// Only a null dimension is replaced; an empty string is kept as it is.
			if(dim == null){
				member.setDimension(dimension);
			}
		}
		// Set Hierarchy for this Dimension
		setHierarchy(hierarchy);
	}

	/**
	 * Writes <code>Dimension</code>'s elements and attributes in the XML being build.
	 * This method uses a recursion algorithm to write sub-elements (<code>Hierarchy</code>, <code>Members</code>, ...).
	 *
	 * @param element	The <code>Dimension</code> element node inserted in the XML document
	 */
	public void write(Element element) throws ExecutionException {
		try {

			// Cast the calling Dimension element as a DimensionInterface
			DimensionInterface dimensionElement = (DimensionInterface)_callingElement;

			// UniqueName	
			String uniqueName = dimensionElement.getUniqueName();

			// Name
			String name = dimensionElement.getName();	

			// Label
			String label = dimensionElement.getLabel();

			if(_logger.isDebugEnabled()) {
				_logger.debug("\tUniqueName: " + uniqueName);
				_logger.debug("\tName .....: " + name);
				_logger.debug("\tLabel ....: " + label);
			}

			// Set attributes
			element.setAttribute("name", name);
			element.setAttribute("label", label);

			// Create <Hierarchy> sub-elements
			HierarchyInterface[] hierarchies = dimensionElement.getHierarchies();

			// A hierarchy without members is not written; its Levels and Members aren't written either.
			for(int i = 0; i < hierarchies.length; i++){
				// Does this Hierarchy contain Member based on _levelsMap
				HierarchyInterface hierarchy = hierarchies[i];
				// A hierarchy is written only when hasMembers finds a used member, so a dimension
				// element may be written with no Hierarchy child at all.
				boolean hasMembers = hasMembers(hierarchy);
				// If this Hierarchy contain some Members, the DocElement will be written
				if(hasMembers){
					writeSubElement(element, Hierarchy.NODE_NAME, Hierarchy.class, hierarchies[i], _olapDataSetInterface, 
									_usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
									_measureDocElements,
									_membersMap, _levelsMap);
				}
			}			
		} catch(OLAPException e) {
			if(_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
				_logger.error(IQDataServicesResourceBundle.getStringResource("Dimension.write.OLAPException.txt"), e);
			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("Dimension.write.OLAPException.txt"));
		}
	}

	// Does this Hierarchy contain Member based on _levelsMap
	private boolean hasMembers(HierarchyInterface hierarchy) throws OLAPException{
		boolean hasMembers = false;
		
		// Case of Measure Dimension
		if(hierarchy.getName().equals("Measures")){
			return true;
		}
		
		// Case of all other Dimensions
		LevelInterface[] levels = hierarchy.getLevels();
		for(int i = 0; i < levels.length; i++){
			LevelInterface level = levels[i];
			String levelUniqueName = level.getUniqueName();
			// The first level whose unique name maps to a non-empty member list is enough; a key
			// with an empty list counts as no members.
			if(_levelsMap.containsKey(levelUniqueName)) {
				List membersList = (List)_levelsMap.get(levelUniqueName);
				if(! membersList.isEmpty()){
					hasMembers = true;
					break;
				}
			}
		}		
		return hasMembers;
	}

}
