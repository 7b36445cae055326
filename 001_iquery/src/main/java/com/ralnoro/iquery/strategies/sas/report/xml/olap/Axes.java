package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Embedded data axes element.  This class inherits from AbstractDataElement, which
 * serves as a base for each embedded data element class so to handle common
 * details. 
 *  
 */
public class Axes extends AbstractDataElement {

	public static final String NODE_NAME = "Axes"; 

	/**
	 * Map of axes by type
	 */
	private Map _axisMap = new HashMap();

	private static final Logger _logger = Logger.getLogger(Axes.class);

	/**
	 * Gets a axis.
	 * 
	 * @param axisName type of the axis
	 * @return an axis
	 */
	public Axis getAxis( String axisName){
		return (Axis)_axisMap.get(axisName);
	}

	/**
	 * 
	 * [READ] Reads the axes document element.
	 * 
	 * @param domNode
	 * @throws ExecutionException 
	 */
	@Override
	public void read(Node domNode) throws ExecutionException {
		List axisList = readSubElements((Element)domNode, "Axis", Axis.class);
		Iterator iterator = axisList.iterator();
		while(iterator.hasNext()){
			Axis axis = (Axis)iterator.next();
			// Axes are keyed by type, so a later Axis with the same type replaces an earlier one.
			_axisMap.put(axis.getType(), axis);
		}
	}


	/**
	 * [WRITE]  Creates the axis document elements
	 * 
	 * @param element - parent element in document
	 * @throws ExecutionException 
	 */
	@Override
	public void write(final Element element) throws ExecutionException{
		try{
			ResultSetMetadataInterface resultSetMetadataInterface = _olapDataSetInterface.getResultSetMetadata();
			// The arguments 0 and -1 are passed on unchanged to getAxes; each axis it returns
			// becomes the calling element of one Axis child.
			AxisInterface[] axes = resultSetMetadataInterface.getAxes(0, -1);
			for(int axesArrayElement=0;axesArrayElement<axes.length;axesArrayElement++){
				writeSubElement(element, "Axis", Axis.class, axes[axesArrayElement],
						_olapDataSetInterface, _usedDimensionsSet,
						_usedLevelsSet,
						_usedMembersSet,
						_measureDocElements,
						_membersMap,
						_levelsMap);
			}


		}catch(OLAPException olapException){
			// The error is logged here and then rethrown, so the caller still sees the failure.
			_logger.error("Exception writing XML trying to write axes.", olapException);
			throw new ExecutionException(olapException, IQDataServicesResourceBundle.getStringResource("Axes.write.OLAPException.txt"));
		}

	}
}
