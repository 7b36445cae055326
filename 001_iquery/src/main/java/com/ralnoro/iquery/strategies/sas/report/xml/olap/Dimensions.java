package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>Dimensions</code> class is the container for <code>Dimension</code> objects.
 */
public class Dimensions	extends AbstractDataElement {

	/** The XML node name of the <code>Dimensions</code> class */
	public static final String NODE_NAME = "Dimensions";

	/** The <code>Dimension</code> map : {(dimension.getName(),dimension), (dimension.getName(),dimension), ...}*/
	private Map _dimensionMap = new HashMap();		// { (dimension.getName(),dimension), (dimension.getName(),dimension), ...}

	/** Log4J Logger */
	private static final Logger _logger = Logger.getLogger(Dimensions.class);


	/** 
	 * To get the <code>Dimension</code> with the given name. 
	 * @param name Name of the dimension
	 */
	public Dimension getDimension(String name) {
		return (Dimension)_dimensionMap.get(name);
	}

	/**
	 * To get a sorted array of dimensions.
	 * @return The array of dimensions
	 * @throws OLAPException Can be thrown by <code>DimensionInterface.getUniqueName()</code>
	 */
	private DimensionInterface[] getDimensions() throws OLAPException
	{ // Copy the used dimensions as a list
		// Copied into a new list so sorting does not reorder the shared _usedDimensionsSet.
		List membersList = new ArrayList(_usedDimensionsSet);

		// Sort the dimensions by their uniqueNames.
		Collections.sort(membersList, new Comparator(){
			public int compare(Object o1, Object o2) {
				DimensionInterface dim1 = (DimensionInterface)o1;
				DimensionInterface dim2 = (DimensionInterface)o2;

				int greaterThan = 0;
				try {
					// If fetching a unique name fails, the pair compares as equal, so that
					// dimension keeps no defined place in the order.
					greaterThan = dim1.getUniqueName().compareTo(dim2.getUniqueName());
				} catch(OLAPException e) {
					// Only logged; the dimensions are then treated as equal
					if(_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
						_logger.error(e.getLocalizedMessage(), e);
				}
				return greaterThan;
			}
		}
		);

		// Return the dimensions array
		return (DimensionInterface[])membersList.toArray(new DimensionInterface[0]);
	}

	/* ********************* ReadWrite *************************** */

	/**
	 * Read <code>Dimensions</code>'s elements and attributes from the XML document.
	 * 
	 * @param domNode	The DOM node representing the <code>Dimensions</code> element
	 */
	public void read(Node domNode) throws ExecutionException {

		// Read sub <Dimension> elements
		List dimensionList = readSubElements((Element)domNode, Dimension.NODE_NAME, Dimension.class);
		// Iterate on <Dimension> elements
		Dimension dimension = null;
		Iterator iter = dimensionList.iterator();
		while(iter.hasNext()) {
			dimension = (Dimension)iter.next();
			// Keyed by name: a later Dimension with the same name replaces the earlier one, and a
			// null name is kept under the null key.
			_dimensionMap.put(dimension.getName(), dimension);
		}
	}

	/**
	 * Writes <code>Dimensions</code>'s elements and attributes in the XML being built.
	 * This method uses a recursion algorithm to write sub elements (<code>Dimension</code>'s).
	 * 
	 * @param element	The <code>Dimensions</code> element node inserted in the XML document
	 */
	public void write(Element element) throws ExecutionException {
		try {

			// Compute the dimensions array to be written
			DimensionInterface[] dimensions = getDimensions();

			// Create <Dimension> sub-elements
			for(int i = 0; i < dimensions.length; i++)
				writeSubElement(element, Dimension.NODE_NAME, Dimension.class, dimensions[i], _olapDataSetInterface, 
								_usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
								_measureDocElements,
								_membersMap, _levelsMap);
		}  catch(OLAPException e) {
			if(_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
				_logger.error(IQDataServicesResourceBundle.getStringResource("Dimensions.write.OLAPException.txt"), e);
			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("Dimensions.write.OLAPException.txt"));
		}
	}
}
