package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>Hierarchy</code> class is used by <code>Dimension</code> to read and write hierarchies.
 */
public class Hierarchy	extends AbstractDataElement {
	
	/** The XML node name of the <code>Hierarchy</code> class */
	public static final String NODE_NAME = "Hierarchy";
	
	private String		_name		 = null;	// The name of the <code>Hierarchy</code>
	private String		_label		 = null;	// The label of the <code>Hierarchy</code>
	private List		_levelList	 = null;	// The <code>Level</code> list of the <code>Hierarchy</code> (Array List of <code>Level</code>)
	/**
	 * Filled only by read; keys are level names from the Levels sub-element.
	 */
	private Map _levelNameMap = new HashMap(); // {(levelName, level), (levelName, level), ...}
	/**
	 * Keys are the autoboxed Integer depths; two levels with the same depth leave only the last
	 * one's name.
	 */
	private Map _levelDepthMap = new HashMap(); // {(levelDepth, levelName), (levelDepth, levelName), ...}
	private List		_memberList	 = null;	// The <code>Member</code> list of the <code>Hierarchy</code> (Array List of <code>Member</code>)
	/** The <code>Member</code> multimap of the Hierarchy <code>{(levelName,(memberName,member)), (levelName,(memberName,member)), ...} */
	private Map _memberMap = new HashMap();
	
	/** Log4J Logger */	
	private static final Logger _logger = Logger.getLogger(Hierarchy.class);
	
	/**
	 * For debugging purposes. 
	 */	
	public String toString()
	{
		StringBuffer result = new StringBuffer(NODE_NAME);
		result.append(":");
		result.append(" name=");
		result.append(getName());
		result.append(", label=");
		result.append(getLabel());
		result.append("\n\tlevelList=");
		result.append(_levelList);
		result.append("\n\tlevelNameMap=");
		result.append(_levelNameMap);
		result.append("\n\tlevelDepthMap=");
		result.append(_levelDepthMap);
		result.append("\n\tmemberList=");
		result.append(_memberList);
		result.append("\n\tmemberMap=");
		result.append(_memberMap);

		return result.toString();
	}	
	
	/* ******************* Attributes **************** */

	/**
	 * @return Returns the <code>Level</code> list of the <code>Hierarchy</code>
	 */
	public List getLevels() { return _levelList; }

	/**
	 * @return Returns the <code>Member</code> list of the <code>Hierarchy</code>
	 */
	public List getMembers() { return _memberList; }

	
	/**
	 * @return The label of the <code>Hierarchy</code>
	 */
	public String getLabel()						{ return _label; }

	/**
	 * @return The name of the <code>Hierarchy</code>
	 */
	public String getName()							{ return _name; }


	/**
	 * Sets the <code>Level</code> list of the <code>Hierarchy</code> 
	 * @param levels
	 */
	public void setLevels(List levels){	_levelList = levels; }

	/**
	 * Sets the <code>Member</code> list of the <code>Hierarchy</code> 
	 * @param members
	 */
	public void setMembers(List members){ _memberList = members; }

	/** 
	 * Find the first <code>Member</code> of the <code>Hierarchy</code> with the given name. 
	 * @param memberName The <code>Member</code>'s name
	 */
	public Member retrieveMember(String memberName)
	{
		
		List memberList = getMembers();
		
		Member returnMember = null;
		Iterator memberListIterator = memberList.iterator();
		// Stops at the first name match, so with equal names across levels the earliest member in
		// list order wins.
		while((memberListIterator.hasNext()) && (returnMember == null)) {
			Member m = (Member)memberListIterator.next();
			if (m.getName().equals(memberName)) {
				returnMember = m;
			}
			
		}
		
		return returnMember;
	}

	/**
	 * Sets the label of the <code>Hierarchy</code>
	 * @param label The label
	 */
	public void setLabel(String label)				{ _label = label; }

	/**
	 * Sets the name of the <code>Hierarchy</code>
	 * @param name The name.
	 */
	public void setName(String name)				{ _name = name; }

	/**
	 * Get the <code>Member</code> identified by the input name and level (unique key)
	 * 
	 * @param level The level of the members
	 * @param name The name of the member to retrieve
	 */
	public Member getMember(String level, String name)
	{
		// Throws NullPointerException when the level is not a level of this hierarchy, since no
		// inner map exists for it.
		Map membersMap = (Map)_memberMap.get(level);
		return (Member)membersMap.get(name);
	}


	/**
	 * Get the <code>Member</code> given its (levelDepth, memberName) <code>Hierarchy</code>'s unique key
	 * @param levelDepth The depth of the level of the member
	 * @param memberName The name of the member to find
	 */
	public Member getMember(int levelDepth, String memberName)
	{
		// An unknown depth looks up the null level name, giving no inner map and a
		// NullPointerException.
		Object o = _memberMap.get(_levelDepthMap.get(levelDepth));
		return (Member)((Map)o).get(memberName);
	}
	
	/**
	 * Get the <code>Level</code> from its name
	 * @param name The name of the Level
	 */
	public Level getLevel(String name) {
		return (Level)_levelNameMap.get(name);
	}
	
	/**
	 * Get the <code>Level</code> from its depth
	 * @param depth The depth of the Level
	 */
	public Level getLevel(int depth) {
		// Returns null when no level has this depth.
		return getLevel((String)(_levelDepthMap.get(depth)));
	}

	/* *********************** ReadWrite *************************** */
	
	/**
	 * Read <code>Hierarchy</code>'s elements and attributes from the XML document.
	 * 
	 * @param domNode	The DOM node representing the <code>Hierarchy</code> element
	 */
	public void read(Node domNode) throws ExecutionException {

		// Read name and label attributes
		Map attributeMap = readNodeAttributes(domNode);
		// Set label
		setLabel((String)attributeMap.get("label"));
		// Set name
		setName((String)attributeMap.get("name"));


		// Read Levels sub-element
		Levels levels = (Levels)readSubElement((Element)domNode, "Levels", Levels.class);
		// Set levels for this Hierarchy
		setLevels(levels.getLevels());

		// Read Members sub-element
		Members members = (Members)readSubElement((Element)domNode, "Members", Members.class);
		// Set members for this Hierarchy
		setMembers(members.getMembers());

		// Build Level maps for this Hierarchy
		// { (levelName, level), ...} and { (levelDepth, levelName), ...}
		// ----------------------------------------------------------------
		Level level = null;
		Iterator iter = getLevels().iterator();
		while(iter.hasNext()) {
			level = (Level)iter.next();
			
			// Build _levelNameMap
			_levelNameMap.put(level.getName(), level);
			
			// Build _levelDepthMap
			_levelDepthMap.put(level.getDepth(), level.getName());

			// Every level gets an empty inner map before members are added, so members of a level
			// with none of its own still find a map.
			_memberMap.put(level.getName(), new HashMap());
		}

		// Build Member map for this Hierarchy
		// { (levelName,(memberName,member)), (levelName,(memberName,member)), ...}
		// ----------------------------------------------------------------
		Iterator iter1 = getMembers().iterator();
		while(iter1.hasNext()) {
			// Get the current member
			Member member = (Member)iter1.next();
			// Get the member's level
			String memberlevel = member.getLevel();
			// Get the member's name
			String memberName = member.getName();
			// Get the member map for this level {name, member}
			Map memberMapForThisMemberLevel = (Map)_memberMap.get(memberlevel);
			// Put this member in the member map for this level
			memberMapForThisMemberLevel.put(memberName, member);
		}
	}

	/** 
	 * Writes <code>Hierarchy</code>'s elements and attributes in the XML being build
	 *
	 * @param element  The <code>Hierarchy</code> element node inserted in the XML document
	 */
	public void write(Element element) throws ExecutionException {
		try {

			// Cast the calling Hierarchy element as a HierarchyInterface
			HierarchyInterface hierarchyElement = (HierarchyInterface)_callingElement;

			// UniqueName
			String uniqueName = hierarchyElement.getUniqueName();	

			// Name
			String name = hierarchyElement.getName();

			// Label
			String label = hierarchyElement.getLabel();

			if(_logger.isDebugEnabled()) {
				_logger.debug("\tUniqueName : " + uniqueName);
				_logger.debug("\tName ......: " + name);
				_logger.debug("\tLabel .....: " + label);
			}

			// Set name attribute
			element.setAttribute("name", name);

			// Set label attribute
			element.setAttribute("label", label);

			// Create Levels and Members sub-elements
			writeSubElement(element, "Levels", Levels.class, hierarchyElement, _olapDataSetInterface, 
							_usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
							_measureDocElements,
							_membersMap, _levelsMap);
			// Levels is written before Members, matching the order read expects the sub-elements
			// in.
			writeSubElement(element, "Members", Members.class, hierarchyElement, _olapDataSetInterface, 
							_usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
							_measureDocElements,
							_membersMap, _levelsMap);
		} catch(OLAPException e) {
			_logger.error(IQDataServicesResourceBundle.getStringResource("Hierarchy.write.OLAPException.txt"), e);
			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("Hierarchy.write.OLAPException.txt"));
		}
	}

}
