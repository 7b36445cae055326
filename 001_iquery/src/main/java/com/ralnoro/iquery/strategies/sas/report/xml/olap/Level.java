package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>Level</code> class is used by <code>Levels</code> to read and write levels.
 */
public class Level	extends AbstractDataElement {

	/** The XML node name of the <code>Level</code> class */
	public static final String NODE_NAME = "Level";
	/** The XML node name of the <code>Level</code> corresponding to the level of the measures. */
	public static final String MEASURES_LEVEL_NODE_NAME = "MeasuresLevel";
	
	/**
	 * Set only from the depth attribute on read; stays 0 if never read.
	 */
	private int		_depth 		= 0;		// The depth of the <code>Level</code>
	private String	_label		= null;		// The label of the <code>Level</code>
	private String	_name		= null;		// The name of the <code>Level</code>
	private String _uniqueName = null; // The unique name of the <code>Level</code>

	/** Log4J Logger */
	private static final Logger _logger = Logger.getLogger(Level.class);

	/* ****************** Attributes ********************* */

	/**
	 * Gets the depth of the <code>Level</code>
	 */
	public int getDepth()	 { return _depth; }

	/**
	 * Gets the label of the <code>Level</code>
	 */
	public String getLabel() { return _label; }

	/**
	 * Gets the name of the <code>Level</code>
	 */
	public String getName()  { return _name; }


	/**
	 * Sets the depth of the <code>Level</code>
	 * @param depth
	 */
	public void setDepth(int depth) { _depth = depth; }

	/**
	  * Sets the label of the <code>Level</code>
	 * @param label
	 */
	public void setLabel(String label){ _label = label; }

	/**
	 * Sets the name of the <code>Level</code>
	 * @param name
	 */
	public void setName(String name) { _name = name; }


	/* ****************** ReadWrite *********************** */

	/**
	 * Reads <code>Level</code>'s attributes from the XML document.
	 * 
	 * @param domNode	The DOM node representing the <code>Level</code> element
	 */
	public void read(Node domNode)
	{ // Read attributes
		Map attributeMap = readNodeAttributes(domNode);
		// Set depth
		setDepth(Integer.valueOf((String)attributeMap.get("depth")));
		// Set label
		setLabel((String)attributeMap.get("label"));
		// Set name
		setName((String)attributeMap.get("name"));
	}

	/**
	 * For debugging purpose.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer("Level : ");
		str.append("depth=\"");
		str.append(getDepth());
		str.append("\" label=\"");
		str.append(getLabel());
		str.append("\" name=\"");
		str.append(getName());
		str.append("\"\n");
		return str.toString();
	}

	/**
	 * Write <code>Level</code>'s attributes in the Document element list
	 */
	public void write(Element element) throws ExecutionException {
		try {

			// Cast the calling element as a LevelInterface
			LevelInterface levelElement = (LevelInterface)_callingElement;

			// UniqueName
			String uniqueName = levelElement.getUniqueName();
			
			// Skip levels that are not used
			if ((_usedLevelsSet != null) && (!_usedLevelsSet.contains(uniqueName))) {
				_doWrite = false;
				return;
			}
			
			// Name
			String name = levelElement.getName();
	
			// Label
			String label = levelElement.getLabel();
	
			// Depth
			String depth = Integer.toString(levelElement.getDepth());
			
			// SASFormat (never set, always null)
			String SASFormat = null;
				
			// Level Type (never set, always null)
			String levelType = null;

			if(_logger.isDebugEnabled()) {
				_logger.debug("\tLevel Unique Name: " + uniqueName);
				_logger.debug("\tLevel Name ......: " + name);
				_logger.debug("\tLevel Label .....: " + label);
				_logger.debug("\tLevel Depth .....: " + depth);
				_logger.debug("\tLevel SASFormat .: " + SASFormat);
				_logger.debug("\tLevel Type ......: " + levelType);
			}

			// Set Attributes name
			element.setAttribute("name", name);
			// Set Label attribute
			element.setAttribute("label", label);
			// Set Depth attribute
			element.setAttribute("depth", depth);

			// Set SASFormat attribute only if SASFormat is different from null
			if(SASFormat != null)		
				element.setAttribute("SASFormat", SASFormat);

			// Set Level Type attribute only if levelType is different from null
			if(levelType != null)		
				element.setAttribute("type", levelType);
		} catch(OLAPException e) {
			if(_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
				_logger.error(IQDataServicesResourceBundle.getStringResource("Level.write.OLAPException.txt"), e);
			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("Level.write.OLAPException.txt"));
		}
	}
	
	/**
	 * @param uniqueName The _uniqueName to set.
	 */
	public void setUniqueName(String uniqueName) {
		this._uniqueName = uniqueName;
	}
	
	/**
	 * @return Returns the _uniqueName.
	 */
	public String getUniqueName() {
		return _uniqueName;
	}
}
