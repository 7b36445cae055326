package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>Axis</code> class is used by <code>Axes</code> to read and write axes. 
 */
public class Axis	extends AbstractDataElement {
	
	/** The XML node name of the <code>Axis</code> class */
	public static final String NODE_NAME = "Axis";
	

	public static final String COLUMN_AXIS = "ColumnAxis";
	public static final String ROW_AXIS = "RowAxis";
	public static final String SLICE_AXIS = "SliceAxis";
	
	/**
	 * Holds one of COLUMN_AXIS, ROW_AXIS or SLICE_AXIS after read or write, unless set otherwise
	 * through setType.
	 */
	private String		_type 		= null;		// The type of the axis
	private List 		_tupleList	= null;		// The <code>Tuples</code>'s <code>Tuple</code>'s

	/** Log4J Logger */
	private static final Logger _logger = Logger.getLogger(Axis.class);
	
	/* ********************* Attributes ********************** */
	
	/**
	 * @return Returns the type of the axis
	 */
	public String getType()							{ return _type; }

	/**
	 * Sets the type of the axis
	 * @param type
	 */
	public void setType(String type)				{ _type = type; }

	/**
	 * @return  Returns the <code>Tuples</code>'s <code>Tuple</code>'s 
	 */
	public List getTuples()                         { return _tupleList; }

	/**
	 * Sets the <code>Tuples</code>'s <code>Tuple</code>'s
	 * @param tuples
	 */
	public void setTuples(List tuples)              { _tupleList = tuples; }

	/* ******************** ReadWrite ******************** */
	/**
	 * Read <code>Axis</code>'s elements and attributes from the XML document.
	 * 
	 * @param domNode	The DOM node representing the <code>Axis</code> element
	 */
	public void read(Node domNode) throws ExecutionException {

		Map attributeMap = readNodeAttributes(domNode);
		
		String type = (String)attributeMap.get("type");
		if(_logger.isDebugEnabled())
			_logger.debug("Axis type=" + type);
		// A missing or empty type attribute is read as a column axis, so getType never returns
		// null or an empty string after read.
		if ((type == null) || (type.length()==0)) {
			type = COLUMN_AXIS;
			if(_logger.isDebugEnabled())
				_logger.debug("change to=" + type);
		}

		// Set the type
		setType(type);	

		// Read Tuples sub-element
		Tuples tuples = (Tuples)readSubElement((Element)domNode, "Tuples", Tuples.class);
		// Set Tuples' Tuple List for this Axis
		setTuples(tuples.getTupleList());
	}

	/**
	 * Writes <code>Axis</code>'s elements and attributes in the XML being build.
	 * This method uses a recursion algorithm to write the <code>Tuples</code> sub element.
	 *
	 * @param element The <code>Axis</code> element node inserted in the XML document
	 */
	public void write(Element element) throws ExecutionException {
		try {
			// Cast the calling Axis element as a AxisInterface
			AxisInterface axisElement = (AxisInterface)_callingElement;
			
			// Get the Axis number
			int axisNumber = axisElement.getAxisNumber();
			String type = null;
			
			// Set the axis name string in accordance with the axis number
			switch(axisNumber){
				case(-1):{
					type = SLICE_AXIS;
					break;
				}
				case(1):{
					type = ROW_AXIS;
					break;
				}
				case(0):{
					type = COLUMN_AXIS;
					break;
				}
				default: {
					String message;
					String[] msgArgs = new String[2];
					msgArgs[0] = new Integer(axisNumber).toString();
					msgArgs[1] = axisElement.toString();
					message = IQDataServicesResourceBundle.getMessageString("Axis.write.Default.fmt.txt", msgArgs);
					if(_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
						_logger.error(message);
					// Thrown inside the try so the catch below wraps it like any other
					// OLAPException.
					throw new OLAPException(message);
				}
			}			
			
			if(_logger.isDebugEnabled())
				_logger.debug("Axis Type : " + type);
			
			// Set axis name
			element.setAttribute("type", type);

			// Create the Tuples sub-element
			writeSubElement(element, "Tuples", Tuples.class, axisElement, _olapDataSetInterface, 
							_usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
							_measureDocElements,
							_membersMap, _levelsMap);
		} catch(OLAPException e) {
			if(_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
				_logger.error(IQDataServicesResourceBundle.getStringResource("Axis.write.OLAPException.txt"), e);
			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("Axis.write.OLAPException.txt"));
		}
	}
}
