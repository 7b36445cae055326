package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides an abstract representation of Embedded OLAP data elements.
 * It serves as a base for each Embedded OLAP element class so to handle common element details. 
 * 
 */
public abstract class AbstractDataElement {

	/**
	 * XML Node name constants for common elements.
	 */
	public static final String ATTRIBUTE_NAME_DEPTH    = "depth";
	public static final String ATTRIBUTE_NAME_LABEL    = "label";
	public static final String ATTRIBUTE_NAME_NAME     = "name";
	public static final String ATTRIBUTE_NAME_TYPE     = "type";
	public static final String ATTRIBUTE_NAME_DIMENSION     = "dimension";
	public static final String ATTRIBUTE_NAME_DATAITEM     = "dataitem";
	public static final String ATTRIBUTE_NAME_LEVEL     = "level";
	public static final String ATTRIBUTE_NAME_VALUESCOUNT = "valuesCount";
	public static final String ATTRIBUTE_NAME_PARENTMEMBER = "parentMember";
	public static final String ATTRIBUTE_NAME_SASFORMAT = "SASFormat";


	protected OLAPDataSetInterface _olapDataSetInterface = null;

	/**
	 * Common elements reference.
	 */

	//A list of Dimensions
	protected Collection _usedDimensionsSet = null;

	//A list of Levels
	protected Collection _usedLevelsSet = null;

	//A list of Members
	protected Collection _usedMembersSet = null;

	//Embeded data Anything that does not fit the above categorie:SASTable CDATA 
	//, SASTable Head, SASTable Header, SASTable Tail, SASTable Trailer, Properties, SASFootNote 
	protected Collection _measureDocElements = null;

	//Used in TupleCoordinate one with key members unique member name and values member ids and one with key element id and values member ids
	protected  Map _membersMap = null;

	//Used in TupleCoordinate one with key leve unique name and values level ids and another one with key element id and values level ids
	protected  Map _levelsMap = null;


	/**
	 * Determines if the element is writable i.e. should be
	 * written as specified by the XML DTD.
	 * 
	 * @return - true if writable false if not
	 */
	protected boolean isWritable(){
		//By default return true 
		return _doWrite;
	}
	/**
	 * A boolean value used in the isWritable mehtod.
	 */
	protected boolean _doWrite = true;


	/**
	 * The logger instance.
	 */
	private static final Logger _logger = Logger.getLogger(AbstractDataElement.class);	

	/**
	 * Sets the data set, calling element and shared collections and maps
	 * used while writing.
	 */
	protected void populate(OLAPDataSetInterface olapDataSetInterface, 
			Object callingElement, 
			Collection usedDimensionsSet,
			Collection usedLevelsSet,
			Collection usedMembersSet,
			Collection measureDocElements,
			Map membersMap,
			Map levelsMap){
		// The collections and maps are stored by reference, so every element in one write shares
		// and updates the same ones.
		_olapDataSetInterface = olapDataSetInterface;
		_callingElement = callingElement;
		_usedDimensionsSet = usedDimensionsSet;
		_usedLevelsSet = usedLevelsSet;
		_usedMembersSet = usedMembersSet;
		_measureDocElements = measureDocElements;
		_membersMap = membersMap;
		_levelsMap = levelsMap;

	}

	//A read method which defines the parse logic that needs to be performed 
	//on the DOM Node and its descendent Nodes
	abstract public void read(Node domNode) throws ExecutionException;

	//A write method which  internally fills out the DOM Node based
	//on the contents of the subobject.
	abstract public void write(Element element) throws ExecutionException;

	/**
	 * Calling element.
	 * 
	 * Will be used for nested element where the caller is needed to
	 * extract information in the construction of the current element.
	 */
	protected Object _callingElement = null;


	/**
	 * 
	 * @param element
	 * @param elementName
	 * @param elementClass
	 * @return
	 * @throws ExecutionException 
	 */
	public static AbstractDataElement readSubElement(Element element, final String elementName, Class elementClass) throws ExecutionException{

		AbstractDataElement dataElement = null;

		// getElementsByTagName searches all descendants, not just direct children; only the first
		// match is read.
		NodeList nodeList = element.getElementsByTagName(elementName);
		// When nothing matches, this returns null instead of an element, so callers must check for
		// null.
		if(nodeList.getLength() > 0){ // should be 0 or 1
			//Create a AbstractDataElement of the correct type
			try {
				// elementClass needs a public no-argument constructor; otherwise reflection fails
				// and the error is rethrown as ExecutionException.
				dataElement = (AbstractDataElement) elementClass.newInstance();
			} catch (InstantiationException e) {
				String args[] = {elementName};
				throw new ExecutionException(e, IQDataServicesResourceBundle.getMessageString("AbstractDataElement.readSubElement.InstantiationException.fmt.txt", args));
			} catch (IllegalAccessException e) {
				String args[] = {elementName};
				throw new ExecutionException(e, IQDataServicesResourceBundle.getMessageString("AbstractDataElement.readSubElement.IllegalAccessException.fmt.txt", args));
			}

			dataElement.read(nodeList.item(0));
		}

		return dataElement;
	}

	/**
	 * 
	 * @param element
	 * @param elementName
	 * @param elementClass
	 * @param olapDataSetInterface
	 * @param usedDimensionsSet
	 * @param usedLevelsSet
	 * @param usedMembersSet
	 * @param measureDocElements
	 * @param membersMap
	 * @param levelsMap
	 * @return
	 * @throws ExecutionException 
	 */
	public static AbstractDataElement writeSubElement(Element element, final String elementName, final Class elementClass, 
			Object callingElement, OLAPDataSetInterface olapDataSetInterface, 
			Collection usedDimensionsSet,
			Collection usedLevelsSet,
			Collection usedMembersSet,
			Collection measureDocElements,
			Map membersMap,
			Map levelsMap ) throws ExecutionException{

		AbstractDataElement dataElement = null;

		Document doc = element.getOwnerDocument();
		// The new element comes from the parent's own document, so it can be appended below.
		Element romElement = doc.createElement(elementName);

		//Create a AbstractDataElement of the correct type
		try {
			dataElement = (AbstractDataElement) elementClass.newInstance();
		} catch (InstantiationException e) {
			String args[] = {elementName};
			throw new ExecutionException(e,IQDataServicesResourceBundle.getMessageString("AbstractDataElement.writeSubElement.InstantiationException.fmt.txt", args));
		} catch (IllegalAccessException e) {
			String args[] = {elementName};
			throw new ExecutionException(e, IQDataServicesResourceBundle.getMessageString("AbstractDataElement.writeSubElement.IllegalAccessException.fmt.txt", args));
		}

		//Setting common set elements
		dataElement.populate(olapDataSetInterface, callingElement, usedDimensionsSet, usedLevelsSet, usedMembersSet, measureDocElements, membersMap, levelsMap);
		// write runs before the isWritable check, so an element can decide during write to leave
		// itself out of the output.
		dataElement.write(romElement);

		if(dataElement.isWritable()){ 
			element.appendChild(romElement);
		}

		// The element object is returned even when its DOM element was not appended.
		return dataElement;

	}


	/**
	 * 
	 * @param element
	 * @param elementName
	 * @param elementClass
	 * @return
	 * @throws ExecutionException 
	 */
	public static List readSubElements(Element element, final String elementName, Class elementClass) throws ExecutionException{

		List dataElements = new ArrayList();

		// As in readSubElement, nested descendants with the same tag are included, in document
		// order.
		NodeList nodeList = element.getElementsByTagName(elementName);
		for(int i=0; i<nodeList.getLength(); i++){
			AbstractDataElement dataElement = null;
			//Create a AbstractDataElement of the correct type
			try {
				dataElement = (AbstractDataElement) elementClass.newInstance();
			} catch (InstantiationException e) {
				String args[] = {elementName};
				throw new ExecutionException(e, IQDataServicesResourceBundle.getMessageString("AbstractDataElement.readSubElements.InstantiationException.fmt.txt", args));
			} catch (IllegalAccessException e) {
				String args[] = {elementName};
				throw new ExecutionException( e, IQDataServicesResourceBundle.getMessageString("AbstractDataElement.readSubElements.IllegalAccessException.fmt.txt", args));
			}
			dataElement.read(nodeList.item(i));
			dataElements.add(dataElement);
		}

		return dataElements;
	}


	/**
	 * Returns a Map of the node's attribute names and values.
	 * 
	 * @param node The node to create the map from.
	 */
	public static Map readNodeAttributes(Node node) {
		Map attributeMap = new HashMap();
		NamedNodeMap attributes = node.getAttributes();
		for(int i = 0; i < attributes.getLength(); i++){
			Node attribute = attributes.item(i);
			// A duplicate attribute name can't occur in well-formed XML, so no entry is
			// overwritten.
			attributeMap.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		return attributeMap;
	}

	/**
	 * Returns the text of the first child text node of the node. 
	 * 
	 * @param node the node to get the text from.
	 * @return the text from the first child node if it is a text node. 
	 */
	public static String readNodeText(Node node) {
		String nodeText = null;
		Node subNode = node.getFirstChild();
		// Only a leading text node counts, so CDATA, a comment or no child at all gives null.
		if(subNode != null && subNode.getNodeType() == Node.TEXT_NODE){
			nodeText = subNode.getNodeValue();
		} else {
			//Assume it is a CDATA or Comment?
			_logger.error("First child node wasn't a text node?");
		}
		return nodeText;
	}



	/**
	 * 
	 * @param element
	 * @param elementName
	 * @param elementClass
	 * @return
	 * @throws ExecutionException 
	 */
	public static List readNestedSubElements(Element element, final String elementName, final Class elementClass) throws ExecutionException{

		List dataElements = new ArrayList();

		// Unlike readSubElements, only direct children are checked, so deeper elements with the
		// same name are skipped.
		NodeList nodeList = element.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++){
			Node node = nodeList.item(i);
			if(node.getNodeName().equals(elementName)){
				AbstractDataElement dataElement = null;
				// Create a AbstractDataElement of the correct type
				try {
					dataElement = (AbstractDataElement) elementClass.newInstance();
				} catch (InstantiationException e) {
					String args[] = {elementName};
					throw new ExecutionException(e, IQDataServicesResourceBundle.getMessageString("AbstractDataElement.readNestedSubElements.InstantiationException.fmt.txt", args));
				} catch (IllegalAccessException e) {
					String args[] = {elementName};
					throw new ExecutionException(e, IQDataServicesResourceBundle.getMessageString("AbstractDataElement.readNestedSubElements.IllegalAccessException.fmt.txt", args));
				}
				dataElement.read(nodeList.item(i));
				dataElements.add(dataElement);
			}
		}

		return dataElements;
	}
}
