package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.AbstractDataElement;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Axes;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Dimensions;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.ValuesList;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * EmbeddedOLAPDataWriteROM supports the Date Element, Axes Element, Dimensions
 * Element, and ValuesList Element of the embedded data.
 * 
 * This class writes into these elements in DOM fashion.
 *  
 *
 */
public class EmbeddedOLAPDataWriteROM {

    /**
     * Source of cube metadata and of every sub-element's data; set once in the constructor and
     * never replaced.
     */
    private OLAPDataSetInterface _olapDataSetInterface = null;
    
    /**
     * The three used-collections and the measure list start empty and are passed to every
     * sub-element writer, so entries added while writing Axes are visible when Dimensions and
     * ValuesList are written.
     */
    private Collection _usedDimensionsSet = new LinkedHashSet();
    /**
     * Linked hash sets keep first-insertion order and drop duplicates, so a level seen twice is
     * recorded once.
     */
    private Collection _usedLevelsSet = new LinkedHashSet();
    private Collection _usedMembersSet = new LinkedHashSet();

    private Collection _measureDocElements = new LinkedList();
    /**
     * Stays null until getCubeMetadata fills it; null means the cube has not been walked yet.
     */
    private Map/*<levelUniqueName(String), DimensionInterface>*/ _membersMap;

    /**
     * Shared with the sub-element writers like the used-collections; this class only creates it
     * and passes it on.
     */
    private Map _levelsMap = new LinkedHashMap();

    /**
     * Cached by findCubeName so the data set is asked for the cube name once.
     */
    private String _cubeName;

    // Result set date.
    private Date _resultSetDate = null;
    
    private static final Logger _logger = Logger.getLogger(EmbeddedOLAPDataWriteROM.class);

    /**
     * Constructor for class.
     * 
     * @param olapDataSetInterface
     * 		OLAPDataSetInterface
     */
    public EmbeddedOLAPDataWriteROM(OLAPDataSetInterface olapDataSetInterface) {
    	_olapDataSetInterface = olapDataSetInterface;	
    }
    
    public OLAPDataSetInterface getOLAPDataSet() {
        return _olapDataSetInterface;
    }
        
    /**
     * Writes the Date Element, Axes Element, Dimensions Element and
     * ValuesList Element.
     * 
     * @param rootElement
     * 		rootElement currently embeddedData element
     * @throws ExecutionException
     */
    public void write(Element rootElement) throws ExecutionException {

        // Fill _membersMap.
        try {
            // This must come before the sub-elements are written, because each of them receives
            // _membersMap. A second call to write reuses the cached map and does not reread
            // metadata.
            _membersMap = getCubeMetadata();
        } catch (OLAPException e) {
            // The same resource text is logged and thrown, so the log entry and the exception
            // message match.
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(IQDataServicesResourceBundle.getStringResource("EmbeddedOLAPDataWriteROM.write.OLAPException.txt"), e);
            }
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("EmbeddedOLAPDataWriteROM.write.OLAPException.txt"));
        }
        
        // Add the date to the document.
        if (_resultSetDate != null) {
            // The pattern gives four fraction digits and joins seconds and milliseconds with a
            // colon, not a dot. SSSS pads milliseconds to four digits, so 45 ms prints as 0045. Z
            // prints the zone as an offset, such as -0500.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSSSZ", Locale.getDefault());
            String formattedDate = df.format(_resultSetDate);
            
            // The element must be created by the document that owns rootElement, or appendChild
            // fails with a wrong-document error.
            Document doc = rootElement.getOwnerDocument();
            
            Element dateElement = doc.createElement("Date");
            // Date is appended before the writers run, so it comes first among the children this
            // method adds. With no date set, no Date element is written.
            rootElement.appendChild(dateElement);
            dateElement.setAttribute("value", formattedDate);
        }
        
        // Create and setting Axes Element
        AbstractDataElement.writeSubElement(rootElement, "Axes", Axes.class, this, _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet, _usedMembersSet, _measureDocElements, _membersMap, _levelsMap);
        // Create and setting Dimensions Element
        AbstractDataElement.writeSubElement(rootElement, "Dimensions", Dimensions.class, this, _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet, _usedMembersSet, _measureDocElements, _membersMap, _levelsMap);
        // Creating and setting Values Element
        AbstractDataElement.writeSubElement(rootElement, "ValuesList", ValuesList.class, this, _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet, _usedMembersSet, _measureDocElements, _membersMap, _levelsMap);

    }
    
    /**
     * Maps the unique name of every level of the cube to its dimension
     * and caches the result.
     * 
     * @return
     * 		Map
     * @throws OLAPException
     */
    private Map<String, DimensionInterface> getCubeMetadata() throws OLAPException {
        // Lazy, so the cube is walked once per instance; later calls return the same map.
        if (_membersMap == null) {
            Map/*<levelUniqueName, DimensionInterface>*/membersMap = new LinkedHashMap();
            
            MetadataInterface metadata;

            // Get metadata.
            metadata = _olapDataSetInterface.getDatabaseMetadata();
	        // A null from getDatabaseMetadata becomes an OLAPException, which write wraps as an
	        // ExecutionException.
	        if (metadata == null) {
				String[] args = { _olapDataSetInterface.toString() };
		        if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(IQDataServicesResourceBundle.getMessageString("EmbeddedOLAPDataWriteROM.getCubeMetadata.GetDatabaseMetadata.fmt.txt", args));
		        }
	        	throw new OLAPException(IQDataServicesResourceBundle.getMessageString("EmbeddedOLAPDataWriteROM.getCubeMetadata.GetDatabaseMetadata.fmt.txt", args));
	        }
            // Only cubes that match the data set's cube name are requested.
            Filter filter = new Filter();
            filter.setCubeName(findCubeName());
            CubeInterface[] cubes = metadata.getCubes(filter);
            
            if (_logger.isDebugEnabled()) {
                // Check to make sure we got the correct cube.
                CubeInterface oneCube = cubes[0];
                String cubeInterfaceName = oneCube.getName();
                _logger.debug("Found _cubeName=" + _cubeName + ", found CubeInterface[0].getName()=" + cubeInterfaceName);
            }
            
            // Only the first matching cube is used.
            DimensionInterface[] dimensions = cubes[0].getDimensions();

            for (int i = 0; i < dimensions.length; i++) {
                DimensionInterface dimension = dimensions[i];

                // Walk the levels of every hierarchy.
                HierarchyInterface[] hierarchies = dimension.getHierarchies();
                for (int j = 0; j < hierarchies.length; j++) {
                    LevelInterface[] levels = hierarchies[j].getLevels();
                    for (int k = 0; k < levels.length; k++) {
                        LevelInterface level = levels[k];
                        
                        // Now put the Level's unique name into a map.
                        membersMap.put(level.getUniqueName(), dimension);
                    }
                }
            }
            
            if (_logger.isDebugEnabled()) {
                _logger.debug("_membersMap:");
                
                // Now walk the map and show it.
                Set keys = membersMap.keySet();
                Iterator iter = keys.iterator();
                while (iter.hasNext()) {
                    Object oneKey = iter.next();
                    Object value = membersMap.get(oneKey);
                    _logger.debug("\tkey=" + oneKey + ", value=" + value);
                }
            }

            // Assigned only after the map is complete, so a failure part way leaves _membersMap
            // null and the next call starts over.
            _membersMap = membersMap;
        }
            
        return _membersMap;
    }
    
    /**
     * Gets the cube name from the OLAPDataSetInterface
     *  
     * @return
     * 		cube name
     * @throws OLAPException
     */
    private String findCubeName() throws OLAPException {
        // A null from getCubeName is not cached, so the data set is asked again on the next call.
        if (_cubeName == null) {
            // Get the cube name.
            _cubeName = _olapDataSetInterface.getCubeName();
        }

        return _cubeName;
    }
    
    /**
     * Gets the date of the resultset.
     * @return the date of the resultset
     */
    public Date getResultSetDate() {
        return _resultSetDate;
    }
    
    /**
     * Sets the date of the resultset
     * @param date the Date object to set
     */
    public void setResultSetDate(Date date) {
        // A null date suppresses the Date element in write.
        _resultSetDate = date;
    }
    
}
