/*
 * Parses an embedded OLAP XML element into Dimensions, Axes and ValuesList objects and converts
 * them into an OLAPDataSet that is ready as soon as the constructor returns. The constructor runs
 * parseXML and then buildCube, which builds the column, row and slicer axes in that order through
 * buildAxis and wraps them with the formatted cell values in a storage ResultSet. For each axis,
 * buildAxis turns the XML tuples into storage tuples, headers, dimension names, hierarchy names
 * and unique level names. The hierarchyNameList field is shared state: buildDimensionNames empties
 * it and buildUniqueLevelNamesAndLabels appends to it, so that call order inside buildAxis must
 * hold. buildTuples may also write a generated unique name back onto a Level object, and later
 * steps read that name.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.AbstractDataElement;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Axes;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Axis;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Dimension;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Dimensions;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Hierarchy;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Level;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Member;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Tuple;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.ValuesList;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.OLAPDataSet;
import com.ralnoro.storage.olap.embedded.ResultSet;
import com.ralnoro.storage.olap.embedded.ResultSetMetadata;
import com.ralnoro.storage.olap.embedded.TupleElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class reads an OLAP embedded data element in the ROM model
 * and builds an OLAPDataSet from its Dimensions, Axes and ValuesList.
  */
public class EmbeddedOLAPDataReadROM {
    /**
     * Set once by buildCube at the end of construction; stays null only if construction throws.
     */
    private OLAPDataSet _olapDataSet = null;
    private Axes _axes = null;
    private Dimensions _dimensions = null;
    private ValuesList _valuesList = null;
    /**
     * Rebuilt for each axis: emptied in buildDimensionNames, then given one hierarchy name per
     * level in buildUniqueLevelNamesAndLabels, so it lines up entry for entry with that axis's
     * unique level names.
     */
    private List hierarchyNameList;
    /**
     * Stays null when the XML has no Date element, and is set to null when the date text cannot be
     * parsed.
     */
    private Date _resultSetDate = null;
    
    private static final Logger _logger = Logger.getLogger(EmbeddedOLAPDataReadROM.class);
    
    /**
     * Parsing must come first because buildCube only reads the Axes, Dimensions and ValuesList
     * fields that parseXML fills; any failure in either step reaches the caller as an
     * ExecutionException.
     */
    public EmbeddedOLAPDataReadROM(Element embeddedElement) throws ExecutionException {
        parseXML(embeddedElement);
        buildCube(getAxes(), getDimensions(), getValuesList());
    }

    public OLAPDataSet getOLAPDataSet() {
        return _olapDataSet;
    }
    private void setOLAPDataSet(OLAPDataSet olapDataSet) {
        _olapDataSet = olapDataSet;
    }
    
    private Axes getAxes() {
        return _axes;
    }

    private Dimensions getDimensions() {
        return _dimensions;
    }

    private ValuesList getValuesList() {
        return _valuesList;
    }

    private void setAxes(Axes axes) {
        _axes = axes;
    }

    private void setDimensions(Dimensions dimensions) {
        _dimensions = dimensions;
    }

    private void setValuesList(ValuesList valuesList) {
        _valuesList = valuesList;
    }
    
    /**
     * Produces one storage Tuple per XML tuple, in input order, by flattening the tuple's
     * per-dimension member lists into a single TupleElement array in member order. Each element
     * gets the member name, the member label, the level's unique name and the level depth. An
     * empty tupleList gives an empty array.
     */
    private TupleInterface[] buildTuples(List tupleList, Dimensions dimensions) throws ExecutionException{
        TupleInterface[] olapTuples = null;
        TupleElementInterface[] olapTupleElements;
        List olapTuplesList = new ArrayList();
       
        Iterator tupleIterator = tupleList.iterator();
        
        while (tupleIterator.hasNext()){
            Tuple tuple = (Tuple)tupleIterator.next();
            
            if(_logger.isDebugEnabled()) {
                _logger.debug("tuple:\n" + tuple);
            }
            
            List dimensionList = tuple.getDimensions();
            
            List tupleElementList = new ArrayList();
            
            Iterator dimensionListIterator = dimensionList.iterator();
            
            while (dimensionListIterator.hasNext()){
                List memberList = (List)dimensionListIterator.next();
                
                int index = 0;
                Iterator memberIterator = memberList.iterator();
                
                while (memberIterator.hasNext()){
                    Member member = (Member)memberIterator.next();
                    
                    if(_logger.isDebugEnabled()) {
                        _logger.debug("Found the member: " + member);
                    }
                    
                    String memberName = member.getName();
                    
                    String dimensionName = member.getDimension();
                      
                    // Only the dimension's single hierarchy is consulted, so every level and
                    // member lookup below goes through that one hierarchy.
                    Dimension dimension = dimensions.getDimension(dimensionName);
                    
                    Hierarchy hierarchy = dimension.getHierarchy();
                    
                    
                    // Currently only single Hierarchy dimensions are supported.
                    
                	String levelName = member.getLevel();
                	
                	// When the member has no level, the member is replaced by the hierarchy's copy
                	// with the same name. That copy also supplies the label read further down,
                	// while memberName keeps the value from the tuple.
                	if (levelName == null){
                        // the level was not on the member, try to fill it in by looking up the 
                		// member in the hierarchy
                        
                        member = hierarchy.retrieveMember(memberName);
                        
                        if(_logger.isDebugEnabled()) {
                            _logger.debug("..found a better: " + member);
                        }
                        
                        levelName = member.getLevel();
                        
                	}
                    
                    Level level = hierarchy.getLevel(levelName);
                    
                    
                    String levelUniqueName = level.getUniqueName();
                    
                    // A generated unique name is stored on the shared Level object, so later
                    // tuples and buildUniqueLevelNamesAndLabels read it. Example: dimension Geo,
                    // hierarchy GeoH, level Country gives [Geo].[GeoH].[Country].
                    if (levelUniqueName == null){
                        //Set Unique Level Name
                        level.setUniqueName(buildLevelUniqueName
                            (dimensionName, hierarchy.getName(), level.getName()));
                        levelUniqueName = level.getUniqueName();
                    }
                    
                    int levelDepth = level.getDepth();
                    
                    String memberLabel = member.getLabel();
                    
                    TupleElement tupleElement = new TupleElement(memberName);
                    
                    //Set Label
                    try {
                        tupleElement.setLabel(memberLabel);
                    	tupleElement.setUniqueLevelName(level.getUniqueName());
                    } catch (OLAPException e) {
                        // The member label is the message argument whether setLabel or
                        // setUniqueLevelName failed.
                        String[] arg = {memberLabel};
                        throw new ExecutionException(e,
                            IQDataServicesResourceBundle.getMessageString("EmbeddedOLAPDataReadROM.buildTuples.OLAPException.fmt.txt", arg));
                    }
                    
                    //Set Level depth
                    try {
                        tupleElement.setLevelDepth(levelDepth);
                    } catch (OLAPException e) {
                        String[] arg = {Integer.valueOf(levelDepth).toString()};
                        throw new ExecutionException(e,
                            IQDataServicesResourceBundle.getMessageString("EmbeddedOLAPDataReadROM.buildTuples.SetLevelDepth.fmt.txt", arg));
                    }
                  
                    
                    tupleElementList.add(tupleElement);
                    index++;
                    
                }
            }
            
            //We now have a list of TupleElements
            olapTupleElements = (TupleElementInterface[])tupleElementList.toArray(new TupleElementInterface[0]);
            // A constructor failure aborts the whole axis and cube build rather than skipping this
            // tuple.
            com.ralnoro.storage.olap.embedded.Tuple olapTuple = null;
            try {
            	olapTuple = new com.ralnoro.storage.olap.embedded.Tuple(olapTupleElements);
            } catch (OLAPException e) {
                throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("EmbeddedOLAPDataReadROM.buildTuples.OlapTuple.txt"));
            }
            if (olapTuple != null){
                olapTuplesList.add(olapTuple);
            }
        }
        
        olapTuples = (TupleInterface[])olapTuplesList.toArray(new TupleInterface[0]);
        
        return olapTuples;
        
    }
    
    /**
     * Returns one dimension name per member of the tuple, in member order, so a dimension with two
     * members appears twice. It also empties hierarchyNameList as a side effect. A null tuple
     * gives an empty array.
     */
    private String[] buildDimensionNames(Tuple tuple) {
        List dimensionNameList = new ArrayList();
        hierarchyNameList = new ArrayList();
        if (tuple != null) {
            Iterator membersIt = tuple.getMembers().iterator();
            
            while (membersIt.hasNext()) {
                Member member = (Member)membersIt.next();
                String dimensionName = member.getDimension();
                dimensionNameList.add(dimensionName);
            }
        }
        String[] dimensionNames = (String[])dimensionNameList.toArray(new String[0]);
        
        return dimensionNames;
    }

    /**
     * Uses a strict greater-than, so the first tuple wins a tie. Example: member counts 2, 3, 3
     * select the second tuple. Returns null when the list is empty or every tuple has zero
     * members.
     */
    private Tuple getTupleWithMostMembers(List tupleList) {
        Tuple selectedTuple = null;
        int selectedTupleMemberCount = 0;
        
        Iterator tuplesIt = tupleList.iterator();
        
        while (tuplesIt.hasNext()) {
            Tuple tuple = (Tuple)tuplesIt.next();
            
            if (tuple.getMembers().size() > selectedTupleMemberCount) {
                selectedTuple = tuple;
                selectedTupleMemberCount = tuple.getMembers().size();
            }
        }
        
        return selectedTuple;
    }
    
    /**
     * Looks only at the first tuple and yields one header per member: the label of that member's
     * level, with the level resolved through the hierarchy when the member has none. An empty list
     * gives an empty array.
     */
    private String[] buildHeaders(List tupleList, Dimensions dimensions) {
        String[] columnHeaders = null;
        List columnHeaderList = new ArrayList();
        
        if (tupleList.size() > 0) {
            Tuple tuple = (Tuple)tupleList.get(0);
            
            List dimensionList = tuple.getDimensions();
            
            Iterator dimensionListIterator = dimensionList.iterator();
            
            while (dimensionListIterator.hasNext()){
                List memberList = (List)dimensionListIterator.next();
                
                int index = 0;
                Iterator memberIterator = memberList.iterator();
                
                while (memberIterator.hasNext()){
                    Member member = (Member)memberIterator.next();
                    
                    if(_logger.isDebugEnabled()) {
                        _logger.debug("Found the member: " + member);
                    }
                    
                    String memberName = member.getName();
                    
                    String dimensionName = member.getDimension();
                      
                    Dimension dimension = dimensions.getDimension(dimensionName);
                    
                    Hierarchy hierarchy = dimension.getHierarchy();                    
                    
                	String levelName = member.getLevel();
                	
                	if (levelName == null){
                        // the level was not on the member, try to fill it in by looking up the 
                		// member in the hierarchy
                        member = hierarchy.retrieveMember(memberName);
                        if(_logger.isDebugEnabled()) {
                            _logger.debug("..found a better: " + member);
                        }                        
                        levelName = member.getLevel();
                	}
                    
                    Level level = hierarchy.getLevel(levelName);                    
                    
                    String levelLabel = level.getLabel();
                    
                    columnHeaderList.add(levelLabel);
                    
                    index++;
                    
                }
                
            }
        }
		
        columnHeaders = (String[])columnHeaderList.toArray(new String[0]);        
        
        return columnHeaders;
        
    }
    
    /**
     * The metadata takes the axes in list order, so the order set in buildCube (column, row,
     * slicer) carries into the data set. OLAPException from any step is rethrown as an
     * ExecutionException.
     */
    private OLAPDataSet buildOLAPDataSet(ValuesList valuesList, List olapAxesList) throws ExecutionException{
        OLAPDataSet olapDataSet = null;
        
        try {
            AxisInterface[] olapAxes = (AxisInterface[])olapAxesList.toArray(new AxisInterface[0]);
            
            ResultSetMetadata resultSetMetadata = new ResultSetMetadata(olapAxes);
            
            ResultSet resultSet = new ResultSet();
            
            resultSet.setResultSetMetadata(resultSetMetadata);

            resultSet.setCells(0,-1,valuesList.getFormattedCells());
            
            olapDataSet = new OLAPDataSet(resultSet);
            
            return olapDataSet;
            
        } catch (OLAPException e) {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("EmbeddedOLAPDataReadROM.buildOLAPDataSet.Olap.txt"));
        }
        
    }
    
    /**
     * Returns null when the XML axis is absent, and buildCube then leaves it out. buildTuples runs
     * first so levels get their generated unique names before buildUniqueLevelNamesAndLabels reads
     * them. buildDimensionNames must run before that call because it empties hierarchyNameList,
     * which the later call fills.
     */
    private AxisInterface buildAxis(Axis axis, Dimensions dimensions,  int axisType) throws ExecutionException{
        com.ralnoro.storage.olap.embedded.Axis returnedAxis = null;
        
        if (axis != null){
            List tuples = axis.getTuples();
            
            TupleInterface[] olapTuples = buildTuples(tuples, dimensions);
            
            Tuple tupleWithMostMembers = getTupleWithMostMembers(tuples);
            
            String[] dimensionNames = buildDimensionNames(tupleWithMostMembers);    
                        
            String[] headers = buildHeaders(tuples, dimensions);            
                
            String[][] levelNamesAndLabels = buildUniqueLevelNamesAndLabels(dimensions,dimensionNames);            
             
            // Row 0 holds the unique level names and row 1 the level labels; both rows have the
            // same length.
            String[] uniqueLevelNames = levelNamesAndLabels[0];
            String[] levelLabels = levelNamesAndLabels[1];   
            
            try {
                returnedAxis = new com.ralnoro.storage.olap.embedded.Axis(axisType, headers, olapTuples);
                returnedAxis.setDimensionNames(dimensionNames);
                // Holds one hierarchy name per level of every distinct dimension on this axis,
                // aligned with uniqueLevelNames.
                returnedAxis.setHierarchyNames((String[])hierarchyNameList.toArray(new String[0]));
                returnedAxis.setUniqueLevelNames(uniqueLevelNames);
                // These axis headers list every level of the axis's dimensions, while the headers
                // passed to the constructor hold one level label per member of the first tuple.
                returnedAxis.setAxisHeaders(levelLabels);
                
            } catch (OLAPException e) {
                throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("EmbeddedOLAPDataReadROM.buildAxis.Olap.txt"));
            }
        }
        
        return returnedAxis;
    }
    
    /**
     * For each distinct dimension name, in first-seen order, adds every level of its hierarchy.
     * Example: names Geo, Geo, Time, where Geo has 2 levels and Time has 3, give 5 entries;
     * hierarchyNameList gets Geo's hierarchy name twice and Time's three times.
     */
    private String[][] buildUniqueLevelNamesAndLabels(Dimensions dimensions, String[] dimensionNamesArray){
        List levelUniqueNames = new ArrayList();
        List levelLabels = new ArrayList();
        
        Collection dimensionNames = distinctValues(dimensionNamesArray);
        Iterator dimensionNamesIt = dimensionNames.iterator();
        
        while (dimensionNamesIt.hasNext()){
            String dimName = (String)dimensionNamesIt.next();
            Dimension dim = dimensions.getDimension(dimName);
            
            Hierarchy hierarchy = dim.getHierarchy();
            
            //add all levels for this dimension
            Iterator levelsIt = hierarchy.getLevels().iterator();
            
            while(levelsIt.hasNext()){
                Level level = (Level)levelsIt.next();
                String levelUniqueName = level.getUniqueName();                
                levelUniqueNames.add(levelUniqueName);
                levelLabels.add(level.getLabel());
                
                hierarchyNameList.add(dim.getHierarchy().getName());
            }
            
        }
        
        // Both rows are sized exactly to the lists, so each toArray call fills the given row in
        // place.
        String[][] returnArray = new String[2][levelUniqueNames.size()];
        
        levelUniqueNames.toArray(returnArray[0]);
        
        levelLabels.toArray(returnArray[1]);
        
        return returnArray;
    }
    
    /**
     * Builds a bracketed, dot-separated name. The Measures dimension skips the hierarchy part:
     * level Sales gives [Measures].[Sales], while Geo, GeoH, Country gives [Geo].[GeoH].[Country].
     * A null dimensionName throws NullPointerException at the equals call.
     */
    private String buildLevelUniqueName(String dimensionName, 
        String hierarchyName, String levelName){
        
        StringBuffer levelUniqueNameSB = new StringBuffer();
        
        levelUniqueNameSB.append("[");                            
        levelUniqueNameSB.append(dimensionName);
        levelUniqueNameSB.append("].[");
        
        if (!dimensionName.equals("Measures")){
            levelUniqueNameSB.append(hierarchyName);
            levelUniqueNameSB.append("].[");
        }
        
        levelUniqueNameSB.append(levelName);
        levelUniqueNameSB.append("]");
        
        String levelUniqueName = levelUniqueNameSB.toString();
        
        return levelUniqueName;
    }
    
    /**
     * Keeps the first occurrence of each value in input order, checking with List.contains, which
     * takes quadratic time in the array length.
     */
    private List distinctValues(String[] inputArray) {
        List distinctValues = new ArrayList(); 
        // Note this method takes a string array and returns a list that contains only distinct values from the input array.         
        for (int i=0; i < inputArray.length; i++){
            String value = inputArray[i];
            if (!distinctValues.contains(value))
                distinctValues.add(value);
        }
        return distinctValues;
    }
    
    /**
     * Axis types are 0 for the column axis, 1 for the row axis and -1 for the slicer axis. Missing
     * axes are skipped, so the list keeps the column, row, slicer order with gaps removed. axes
     * must be non-null here.
     */
    private void buildCube(Axes axes, Dimensions dimensions, ValuesList valuesList) throws ExecutionException{
        List olapAxesList = new ArrayList();
        
        AxisInterface olapColumnAxis = buildAxis(axes.getAxis("ColumnAxis"), dimensions, 0);
        
        if (olapColumnAxis != null){
            olapAxesList.add(olapColumnAxis);
        }
        
        AxisInterface olapRowAxis = buildAxis(axes.getAxis("RowAxis"), dimensions, 1);
        
        if (olapRowAxis != null){
            olapAxesList.add(olapRowAxis);
        }
        
        AxisInterface olapSlicerAxis = buildAxis(axes.getAxis("SliceAxis"), dimensions, -1);
        
        if (olapSlicerAxis != null){
            olapAxesList.add(olapSlicerAxis);
        }
        
        OLAPDataSet olapDataSet = buildOLAPDataSet(valuesList,olapAxesList);
        
        setOLAPDataSet(olapDataSet);
        
    }
    
    /**
     * getElementsByTagName searches all descendants, so the first Date element anywhere below the
     * root is used. A parse failure is only logged, and the date is then set to null.
     */
    private void parseXML(Element rootElement) throws ExecutionException {
        NodeList nodeList = rootElement.getElementsByTagName("Date");
        Element dateElement = (Element)nodeList.item(0);
        // The Date element is optional; without it no result set date is set.
        if (dateElement != null) {
			String formattedDate = dateElement.getAttribute("value");
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSSSZ", Locale.getDefault());
			Date date = null;
			try {
			    date = df.parse(formattedDate);
			} catch (ParseException e) {
			    if (_logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
			        _logger.error("Error:  could not parse date information for attribute named 'value' with value= '" + formattedDate + "' using expected format= '" + "yyyy-MM-dd'T'HH:mm:ss:SSSSZ" + "'", e);
			    }                    
			}        
			setResultSetDate(date);
        }        
        // The three sub-elements are read in a fixed order and stored for buildCube; nothing here
        // checks whether each was found.
        setDimensions((Dimensions)AbstractDataElement.readSubElement(rootElement, "Dimensions", Dimensions.class));        
        setAxes((Axes)AbstractDataElement.readSubElement(rootElement, "Axes", Axes.class));        
        setValuesList((ValuesList)AbstractDataElement.readSubElement(rootElement, "ValuesList", ValuesList.class));        
    }	    
 
    
    /** 
     * Checks to see if the embedded data element has the correct
     * child tags to build an OLAP data set.  The element should
     * contain Dimensions, Axes and ValuesList elements.
     * @param embeddedDataElement element containing the cube information
     * @return whether or not the element has all the required child elements
     */
    public static boolean isValidEmbeddedDataElement(Element embeddedDataElement) {
        // Examines only direct children, matching node names exactly, so a prefixed name such as
        // ns:Axes does not count. It returns true when each of the three tags appears at least
        // once, however many times.
        boolean isEmbeddedValid = false;

        NodeList nodeList = embeddedDataElement.getChildNodes();
        
        boolean 
            hasValuesListTag = false, 
            hasAxesTag = false, 
            hasDimensionsTag = false;   
        
		for (int nodeNumber = 0; nodeNumber < nodeList.getLength(); nodeNumber++) {
            String tagName = nodeList.item(nodeNumber).getNodeName();
            
            if (tagName.equals("ValuesList")) {
                hasValuesListTag = true;
            }
            else if (tagName.equals("Dimensions")) {
                hasDimensionsTag = true;
            }
            else if (tagName.equals("Axes")) {
                    hasAxesTag = true;
            }   
      
        }

        if (hasAxesTag & hasDimensionsTag & hasValuesListTag) {
            isEmbeddedValid = true;
        }
        return isEmbeddedValid;
    }
    
    public Date getResultSetDate() {
        return _resultSetDate;
    }

	/**
	 * Public, so a caller can replace the date parsed from the XML after construction.
	 */
	public void setResultSetDate(Date date) {
        _resultSetDate = date;
    }

}
