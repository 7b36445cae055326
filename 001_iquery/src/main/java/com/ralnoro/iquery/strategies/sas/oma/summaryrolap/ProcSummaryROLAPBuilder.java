/*
 * Builds an in-memory ROLAP cube from the tables a PROC SUMMARY step left on the SAS server.
 * buildOLAPDataSet drives the work. buildResultSetMetadata reads the summary table's column
 * definitions and aggregation codes, and reads each axis's tuple table into a NamedNode tree. It
 * then turns each tree into an axis. fillCells runs a second query that picks the needed _TYPE_
 * levels and places each measure value at the cell found by looking up its column and row keys in
 * those trees. Every query is appended to one shared text buffer, which is attached to the
 * finished cube once the table-name template is replaced by the real temporary table name.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.SASLogReader;
import com.ralnoro.iquery.execution.instructions.SASOperations;
import com.ralnoro.iquery.execution.util.ArrayUtils;
import com.ralnoro.iquery.execution.util.NamedNode;
import com.ralnoro.iquery.execution.util.ResultColumnDef;
import com.ralnoro.iquery.execution.util.TreeUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder.ROLAPUtil;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder.ResultSetUtil;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ROLAPDataSet;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ROLAPMetadataFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ROLAPResultSet;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ResultSetMetadata;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.text.SASFormat;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Creates an OLAPDataSet implementation from the results of a PROC SUMMARY execution.
 */
public class ProcSummaryROLAPBuilder implements ROLAPDataSetBuilderInterface {
    
    /** Name of the property holding the maximum tuple count. */
    public final static String MAX_TUPLE_COUNT_PROPERTY_NAME = "com.ralnoro.iquery.dataservices.ProcSummaryROLAPBuilder.MAX_TUPLE_COUNT";

    public final static Logger _logger = Logger.getLogger(ProcSummaryROLAPBuilder.class);

    /**
     * Attempts to assemble an in-memory CELLDataSet -based cube from the output of a PROC SUMMARY procedure.
     * This operation attempts to create a ROLAP cube result set based on the data stored in the given table 
     * name.  A PROC SUMMARY step is used to do the aggregation from another table which would be a detail
     * table.
     * @param executionContext Execution context that has a connection to the server and is associate with the data input from the summary table.
     * @param rolapInfo provides information required to prepare a ROLAPDataSet.
     * @param summaryTableName the name of the table that was the result of the PROC SUMMARY execution.
     * @param tupleTableNames the names of tables with the distinct tuples for each axis.
     * @param tableNameTemplate table name template used to be replaced during query execution by the temporary table name from executionContext
     * @return the newly created cube.
     * @throws ExecutionException if building the cube fails
     */
    public OLAPDataSetInterface buildOLAPDataSet(ExecutionContext executionContext, ROLAPBuilderInformation rolapInfo, String summaryTableName, String[] tupleTableNames, String tableNameTemplate) throws ExecutionException {
        // Both the metadata step and fillCells write into queryText and namedNodesByAxis, so these
        // are created here and passed down. fillCells depends on the trees that the metadata step
        // left in the map.
        try {
            // The temporary table name replaces tableNameTemplate wherever it occurs, both in the
            // queries and in the query text attached to the cube.
            String tempTableName = executionContext.getTemporaryTableName();
            StringBuffer queryText = new StringBuffer();
            // Maps an axis index to the root of that axis's tuple tree. LinkedHashMap keeps the
            // axes in the order they were built.
            Map<Integer, NamedNode> namedNodesByAxis = new LinkedHashMap<Integer, NamedNode>();

            ROLAPMetadataFactory dbMetadataFactory = new ROLAPMetadataFactory();
            ResultSetMetadata resultSetMetadata = buildResultSetMetadata(rolapInfo, namedNodesByAxis, summaryTableName, tupleTableNames, tableNameTemplate, tempTableName, executionContext, dbMetadataFactory, queryText);
            ROLAPResultSet rolapResultSet = dbMetadataFactory.newRolapResultSet(resultSetMetadata, rolapInfo.isDual());
            ROLAPDataSet olapDataSet = dbMetadataFactory.newRolapDataSet(rolapResultSet);
            if (olapDataSet != null) {
                fillCells(olapDataSet, rolapInfo, namedNodesByAxis, summaryTableName, tableNameTemplate, tempTableName, executionContext, queryText);
                // The query text was written with the template name, so the real temporary table
                // name is put in before the text is stored on the cube.
                String queryInfoText = queryText.toString().replaceAll(tableNameTemplate, tempTableName);
                olapDataSet.setQueryStatement(queryInfoText);
            }

            // Called after the cells are filled, since fillCells writes into the data set that
            // wraps this result set.
            rolapResultSet.pageOut();
            if (_logger.isInfoEnabled()) {
                _logger.info("Built in-memory OLAPDataSet with " + olapDataSet.getCellCount() + " cells");
            }

            return olapDataSet;
        } catch (SQLException e) {
            MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter("ProcSummaryROLAPBuilder.buildOLAPDataSet.buildingFailed.txt");
            ExecutionException e2 = new ExecutionException(errorMsg, e);
            readLogForException(executionContext, summaryTableName, e, errorMsg, e2);
            throw e2;
        } catch (OLAPException e) {
            MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter("ProcSummaryROLAPBuilder.buildOLAPDataSet.buildingFailed.txt");
            ExecutionException e2 = new ExecutionException(errorMsg, e);
            readLogForException(executionContext, summaryTableName, e, errorMsg, e2);
            throw e2;
        }
    }

    /**
     * Flushes the pending SAS log into a buffer and attaches it to e2 through prepException. It
     * also logs the original exception with the summary table name and the log text when ERROR
     * logging is enabled.
     */
    private void readLogForException(ExecutionContext executionContext, String summaryTableName, Exception e, MessageFormatter errorMsg, ExecutionException e2) {
        StringBuffer statementErrors = new StringBuffer();
        SASLogReader.flushLogForError(executionContext, statementErrors);
        SASLogReader.prepException(e2, errorMsg, executionContext, statementErrors.toString());
        if (_logger.isEnabledFor(Level.ERROR)) {
            _logger.error("An exception occurred while attempting to execute a query.  reading summary table: " + summaryTableName + "\n" + statementErrors, e);
        }
    }

    /**
     * Names the cube after the temporary table. It builds the cube, the column definitions and the
     * aggregation codes, fills namedNodesByAxis with one tuple tree per axis, and then adds one
     * axis per tree. The map is filled here as a side effect that fillCells relies on later.
     */
    private ResultSetMetadata buildResultSetMetadata(ROLAPBuilderInformation rolapInfo, Map<Integer, NamedNode> namedNodesByAxis, 
                                                            String summaryTableName, String[] tupleTableNames, 
                                                            String tableNameTemplate, String tempFileName, ExecutionContext executionContext, 
                                                            ROLAPMetadataFactory dbMetadataFactory, StringBuffer queryText) 
                                         throws OLAPException, ExecutionException, SQLException {
        IWorkspace workspace = executionContext.getWorkspace();
        String cubeName = tempFileName;
        String catalogName = workspace.Name();
        // The schema is the library part of the resolved table name. For example, "WORK.T1" gives
        // schema "WORK". A name without a dot falls back to the workspace's unique identifier.
        String text = summaryTableName.replaceAll(tableNameTemplate, tempFileName);
        int dot = text.indexOf('.');
        String schemaName;
        if (dot != -1) { 
          schemaName = text.substring(0, dot);
        } else {
          schemaName = workspace.UniqueIdentifier();
        }

        DataSelection dataSelection = rolapInfo.getDataSelection();
        Locale effectiveComputationLocale = GenerationUtil.getEffectiveComputationalLocale(dataSelection, executionContext);

        String cubeLabel = dataSelection.getLabel();
        // A blank or missing selection label is replaced by "<selection id>: cube <cube name>", so
        // the cube always has a non-empty label.
        if ((cubeLabel == null) || (cubeLabel.trim().length() == 0)) {
            cubeLabel = dataSelection.getID() + ": cube " + cubeName;
        }

        // Opens the shared query text with a header comment that lists the cube, schema, catalog
        // and locale. The locale prints as a bare null when no computation locale applies.
        queryText.append("/* ROLAP Query ").append(dataSelection.getIdentityString()).append("\n")
                 .append(" * Cube Name = '" + cubeName + "'\n")
                 .append(" * Schema Name = '" + schemaName + "'\n")
                 .append(" * Catalog Name = '" + catalogName + "'\n")
                 .append(" * Data Output Locale = " + ((effectiveComputationLocale == null) ? null : "'" + effectiveComputationLocale + "'") + "\n")
                 .append(" */\n");

        boolean isDual = rolapInfo.isDual();

        dbMetadataFactory.buildCube(catalogName, schemaName, cubeName, cubeLabel);

        // Runs its own query against the summary table only to learn each column's JDBC type and
        // SAS format. No rows are read.
        Map<String, ResultColumnDef> resultsColumnDefs = getResultColumnDefs(executionContext, summaryTableName, tableNameTemplate);
        Map<String, Integer> dataItemAggregationMap = getDataItemAggregations(dataSelection);

        // Must run before the axis loop below. That loop reads the trees this call stores in
        // namedNodesByAxis.
        buildNamedNodeFromTuples(rolapInfo, namedNodesByAxis, tupleTableNames, tableNameTemplate, executionContext, dataSelection, isDual, queryText);

        MetadataInterface metadata = dbMetadataFactory.getMetadata();
        metadata.setConnection(executionContext.getConnection());
        metadata.setLocale(effectiveComputationLocale);

        ResultSetMetadata rolapRsmd = dbMetadataFactory.newRolapMetadata();
        // Axes are built in index order from 0 through 4. The loop stops at the first index that
        // has no axis information or no tuple tree, so axes after a gap are never added.
        int[] axisOrder = new int[] { 0, 1, 2, 3, 4 };
        for (int i = 0; i < axisOrder.length; i++) {
            int axisIndex = axisOrder[i];
            ROLAPBuilderInformation.AxisInformation axisInfo = rolapInfo.getAxisInformation(axisIndex);
            NamedNode namedNodes = namedNodesByAxis.get(axisIndex);
            if ((axisInfo == null) || (namedNodes == null)) {
                break;
            }

            if (_logger.isDebugEnabled()) {
                // Dumps the whole tuple tree of the axis, but only at DEBUG level, since print
                // walks every node.
                print(axisInfo, namedNodes, "");
            }

            // buildAxis and buildAxisMembers receive the same inputs. The axis is added to the
            // result set metadata only after its members have been built.
            AxisInterface axis = dbMetadataFactory.buildAxis(axisInfo, catalogName, schemaName, cubeName, namedNodes, dataItemAggregationMap, resultsColumnDefs);
            dbMetadataFactory.buildAxisMembers(axisInfo, catalogName, schemaName, cubeName, namedNodes, dataItemAggregationMap, resultsColumnDefs);

            if ((axisInfo == null) || (namedNodes == null)) {
                break;
            }

            rolapRsmd.addAxis(axis);
        }

        return rolapRsmd;
    }

    /**
     * Builds one tuple tree for every axis index that rolapInfo reports, skipping index -1, and
     * stores each tree under its index in the map passed in. The same map is also returned.
     */
    private Map<Integer, NamedNode> buildNamedNodeFromTuples(ROLAPBuilderInformation rolapInfo, Map<Integer, NamedNode> namedNodesByAxis, String[] tupleTableNames, String tableNameTemplate, ExecutionContext executionContext, DataSelection dataSelection, boolean isDual, StringBuffer queryText) throws SQLException, ExecutionException, OLAPException {
        for (Integer axisIndex : rolapInfo.getAxesIndices()) {
            if (axisIndex.intValue() == -1) {
                continue;
            }

            ROLAPBuilderInformation.AxisInformation axisInfo = rolapInfo.getAxisInformation(axisIndex.intValue());
            NamedNode tupleNodes = buildTupleNodes(axisInfo, tableNameTemplate, tupleTableNames, executionContext, dataSelection, isDual, queryText);
            namedNodesByAxis.put(axisIndex, tupleNodes);
        }

        return namedNodesByAxis;
    }
    
    /**
     * Turns one axis's tuple table into a NamedNode tree in which each root-to-leaf path is one
     * tuple. When the axis carries measures, each category tuple is repeated once per measure. The
     * measure id sits at the measure insertion position. Without categories, the tree holds only
     * the measures, one leaf each.
     */
    private NamedNode buildTupleNodes(ROLAPBuilderInformation.AxisInformation axisInfo, String tableNameTemplate, String[] tupleTableNames, ExecutionContext executionContext, DataSelection dataSelection, boolean isDual, StringBuffer queryText) throws SQLException, ExecutionException, OLAPException {
        int axisIndex = axisInfo.getAxisIndex();
        // Suffixes the template with the axis index, for example "_0" for columns and "_1" for
        // rows. fillCells uses "_2" for its cell table, so the names stay apart.
        String toTableName = tableNameTemplate + "_" + axisIndex;
        // A negative axis index counts from the end of the array. With three table names, index -1
        // selects the table at position 2.
        String tupleTableName = tupleTableNames[(axisIndex < 0) ? tupleTableNames.length + axisIndex : axisIndex];
        String axisTuplesQuery = "select * from " + tupleTableName;
        NamedNode elementNameTree = new NamedNode("root", "root");

        String[] measureIds = axisInfo.getMeasureIds();
        String[] measureLabels = axisInfo.getMeasureLabels();
        int categoryCount = axisInfo.getCategoryCount();
        // One tuple level per category, plus one extra level for the measure when the axis has
        // any. Two categories with measures give a depth of 3.
        int tupleDepth = categoryCount;
        if (axisInfo.getMeasureCount() > 0) {
            tupleDepth += 1;
        }
        // These three arrays are reused for every row and every measure. Each addNameNodes call
        // reads their current contents.
        String[] elementNames = new String[tupleDepth];
        String[] elementLabels = new String[tupleDepth];
        TupleElementType[] elementTypes = new TupleElementType[tupleDepth];
        if (categoryCount > 0) {
            queryText.append("\n/* " + axisInfo.getAxisRole() + " Axis Tuples Query: ").append(toTableName).append(" = */\n").append(axisTuplesQuery).append(";\n");

            // Runs the tuple query with the template name and is told the "_<axis>" name to use.
            // The result set is rewound before reading and closed in the finally block, even when
            // building the tree fails.
            ResultSet rs = ResultSetUtil.executeSQL(axisTuplesQuery, executionContext, toTableName, tableNameTemplate, isDual, false, dataSelection);
            try {
                rs.beforeFirst();
                // create metadata for each axis
                while (rs.next()) {
                    // Adds the number of tuples this row yields: one per measure, or a single
                    // tuple when the axis has no measures.
                    axisInfo.updateTupleCount((measureIds.length == 0) ? 1 : measureIds.length);
                    
                    // The type value read here tells readTupleValues and useTotalLabels which
                    // categories are aggregated in this row, so total rows get total labels rather
                    // than data values.
                    int totalTypeValue = ResultSetUtil.readTypeValue(rs, categoryCount);
                    ResultSetUtil.readTupleValues(rs, elementNames, elementLabels, categoryCount, totalTypeValue, axisInfo);
                    ROLAPUtil.useTotalLabels(elementNames, elementLabels, elementTypes, categoryCount, totalTypeValue, axisInfo);

                    if (measureIds.length == 0) {
                        TreeUtils.addNameNodes(elementNameTree, elementNames, elementLabels, elementTypes, 0);
                    } else { // create one element tuple for each measure
                        int measureInsertionIndex = axisInfo.getROLAPBuilderInformation().getMeasureInsertionIndex(axisIndex);
                        // With no configured insertion index, the measure goes into the last slot,
                        // which the category values never fill because the arrays are one longer
                        // than categoryCount.
                        if (measureInsertionIndex == -1) {
                            measureInsertionIndex = elementNames.length - 1; // append as the last position within the tuple
                        } else {
                            // shift the elements that fall after measureInsertionIndex to make enough room
                            for (int i = elementNames.length - 2; i >= measureInsertionIndex; i--) {
                                String name = elementNames[i];
                                elementNames[i + 1] = name;

                                String label = elementLabels[i];
                                elementLabels[i + 1] = label;
                            }

                            // shift the elements that fall after measureInsertionIndex to make enough room
                            for (int i = elementTypes.length - 2; i >= measureInsertionIndex; i--) {
                                TupleElementType type = elementTypes[i];
                                elementTypes[i + 1] = type;
                            }
                        }

                        // Writes each measure into the free slot in turn and adds the full path
                        // each time. [A, B, _] becomes the paths [A, M1, B], [A, M2, B], and so
                        // on, which share their category prefix in the tree.
                        for (int m = 0; m < measureIds.length; m++) {
                            String id = measureIds[m];
                            String label = measureLabels[m];
                            elementLabels[measureInsertionIndex] = label;
                            elementNames[measureInsertionIndex] = id;
                            elementTypes[measureInsertionIndex] = TupleElementType.MEASURE;
                            TreeUtils.addNameNodes(elementNameTree, elementNames, elementLabels, elementTypes, 0);
                        }
                    }
                }
            } finally {
                // release resources allocated to the result set
                rs.close();
            }
        } else {
            // With no categories the tuple table is not read. The text records only the table
            // name, with no query.
            queryText.append("\n/* " + axisInfo.getAxisRole() + " Axis Tuples: ").append(toTableName).append(" */\n");
            for (int m = 0; m < measureIds.length; m++) {
                String id = measureIds[m];
                String label = measureLabels[m];
                // Here the arrays have length 1 when measures exist, so each measure becomes a
                // single-level tuple typed MEASURE.
                elementNames[elementNames.length - 1] = id;
                elementLabels[elementNames.length - 1] = label;
                TreeUtils.addNameNodes(elementNameTree, elementNames, elementLabels, new TupleElementType[] {TupleElementType.MEASURE}, 0);
            }
        }

        // Runs after every tuple has been added, so the leaf counts and offsets that fillCells
        // reads as coordinates cover the complete tree.
        elementNameTree.updateLeafCount(0);
        return elementNameTree;
    }

    /**
     * Fills the cube's cells from the summary table. Every cell first gets the missing value.
     * Then, for each summary row and each measure, the column key and row key are built, looked up
     * in the axis trees, and turned into a cell ordinal. Only axis 0 and axis 1 are used, so the
     * cell is addressed by two coordinates.
     */
    private void fillCells(ROLAPDataSet olapDataSet, ROLAPBuilderInformation rolapInfo, Map<Integer, NamedNode> namedNodesByAxis, String summaryTableName, String tableNameTemplate, String tempTableName, ExecutionContext executionContext, StringBuffer queryText) throws OLAPException, ExecutionException, SQLException {
        boolean isDual = rolapInfo.isDual();
        DataSelection dataSelection = rolapInfo.getDataSelection();

        NamedNode columnTupleNodes = namedNodesByAxis.get(0);
        NamedNode rowTupleNodes = namedNodesByAxis.get(1);

        long cellCount = olapDataSet.getCellCount();
        // Pre-filling both the raw and the formatted values means any cell with no matching
        // summary row reads as missing and never as an unset value.
        for (long i = 0; i < cellCount; i++) {
            olapDataSet.setCell(i, ResultSetUtil.MISSING_VALUE);
            olapDataSet.setFormattedCell(i, ResultSetUtil.MISSING_VALUE);
        }

        ResultSetMetadataInterface olapRSMD = olapDataSet.getResultSetMetadata();

        int[] measureIndices = rolapInfo.getMeasureIndices();
        String[] measureIds = rolapInfo.getMeasureIds();
        // Measures are treated as lying on the columns when axis 0 has any, and otherwise on the
        // rows. This decides which of the two keys gets the measure id.
        boolean areMeasuresOnColumns = (rolapInfo.getAxisInformation(0).getMeasureCount() > 0); // columns or rows

        // The "_2" suffix keeps the cell table's name apart from the axis tuple tables "_0" and
        // "_1" built in buildTupleNodes.
        String cellTableName = tableNameTemplate + "_2";
        String cellQuery = buildCellValueQuery(rolapInfo, summaryTableName);
        queryText.append("\n/* Cell Values Query: ").append(cellTableName).append(" = */\n").append(cellQuery).append(";\n");

        ResultSet rs = ResultSetUtil.executeSQL(cellQuery, executionContext, cellTableName, tableNameTemplate, isDual, false, dataSelection);
        try {
            // Note: only the cell values are present; the tuples are read from the axis table (columns and rows).
            // so, to place the appropriate measure, the column tuple and the row tuple of each row
            // are looked up to find the cell coordinates.
            rs.beforeFirst();
            while (rs.next()) {
                // Each summary row holds every measure in its own column. The row is therefore
                // placed once per measure, at a different cell each time.
                for (int i = 0; i < measureIndices.length; i++) {
                    int measureIndex = measureIndices[i];
                    String measureId = measureIds[i];

                    // Only the axis that carries the measures gets the measure id in its key, so
                    // the key has the same depth as that axis's tuple paths.
                    String colMeasureId = areMeasuresOnColumns ? measureId : null;
                    String[] columnCategoryValues = readAxisValues(rolapInfo, 0, rs, colMeasureId);
                    NamedNode columnTupleLeafNode = columnTupleNodes.getLeaf(columnCategoryValues);
                    // A row whose column key matches no leaf, for example a total level the axis
                    // does not show, is skipped for this measure and leaves the cell missing.
                    if (columnTupleLeafNode == null) {
                        continue;
                    }
                    int columnCoord = columnTupleLeafNode.getLeafOffset();

                    String rowMeasureId = areMeasuresOnColumns ? null : measureId;
                    String[] rowCategoryValues = readAxisValues(rolapInfo, 1, rs, rowMeasureId);
                    NamedNode rowTupleLeafNode = rowTupleNodes.getLeaf(rowCategoryValues);
                    // The same skip applies when the row key matches no row tuple.
                    if (rowTupleLeafNode == null) {
                        continue;
                    }
                    int rowCoord = rowTupleLeafNode.getLeafOffset();

                    // Turns the leaf offsets into a single cell ordinal, in the order [column,
                    // row], using the axis layout from the result set metadata.
                    int cellIdx = OLAPUtil.calculateCellOrdinal(olapRSMD, new int[] { columnCoord, rowCoord });

                    // fill out value
                    Object cellValue = rs.getObject(measureIndex);
                    // SQL NULL is stored as the missing-value marker, so a null in the summary
                    // table looks the same as a cell with no row.
                    if (cellValue == null) {
                        cellValue = ResultSetUtil.MISSING_VALUE;
                    }
                    olapDataSet.setCell(cellIdx, cellValue);

                    // Formatted values are read as strings from the same column only for dual
                    // result sets. Otherwise the pre-filled missing value stays in place.
                    if (isDual) {
                        // fill out formatted values
                        String formattedCellValue = rs.getString(measureIndex);
                        if (formattedCellValue == null) {
                            formattedCellValue = ResultSetUtil.MISSING_VALUE;
                        }
                        olapDataSet.setFormattedCell(cellIdx, formattedCellValue);
                    }
                }
            }
        } finally {
            if (rs != null) {
                // release resources allocated to the result set
                rs.close();
            }
        }
    }

    /**
     * Picks which PROC SUMMARY levels to read through _TYPE_, the column in which each bit marks
     * one category variable that is grouped in that row. With totals, the query keeps every level
     * in which no hidden category is grouped. Without totals, it keeps only the single level that
     * groups exactly the categories of both axes. With totals and no hidden categories, it adds no
     * filter at all.
     */
    private String buildCellValueQuery(ROLAPBuilderInformation rolapInfo, String summaryTableName) {
        String sql = "SELECT * FROM " + summaryTableName;

        int allCategoryCount = rolapInfo.getCategoryCount();
        ROLAPBuilderInformation.AxisInformation columnsInfo = rolapInfo.getAxisInformation(0);
        ROLAPBuilderInformation.AxisInformation rowsInfo = rolapInfo.getAxisInformation(1);

        boolean hasRowTotals = rowsInfo.hasTotals();
        boolean hasColumnTotals = columnsInfo.hasTotals();
        boolean hasHiddenCategories = (rolapInfo.getHiddenCategoryItems().size() > 0);
        if (hasRowTotals || hasColumnTotals) {
            if (hasHiddenCategories) {
                // There might exist some axis with absent categories, all of which will not be projected on a ROLAP cube (row X column is assumed)
                List<Integer> hiddenCategoryIndicesList = rolapInfo.getHiddenCategoryIndices();
                int[] hiddenCategoryIndices = ArrayUtils.makeIntArray(hiddenCategoryIndicesList);
                // The mask has a bit for each hidden category. BAnd(_TYPE_, mask) = 0 keeps only
                // the rows in which all hidden categories are aggregated away.
                int typeMask = ROLAPUtil.calculateTypeValue(hiddenCategoryIndices, allCategoryCount);
                sql += " WHERE BAnd( _TYPE_, " + typeMask + " ) = 0";
            }

        } else {  // doesn't have hierarchies/totals; presence of hidden categories doesn't matter at this point
            int[] columnAxisCategoryIndices = columnsInfo.getCategoryIndices();
            int[] rowAxisCategoryIndices = rowsInfo.getCategoryIndices();
            // Concatenating the column and row category indices gives the one _TYPE_ value for the
            // full crossing of both axes, so subtotal rows are left out.
            int[] allAxisCategoryIndices = ArrayUtils.concatenate(columnAxisCategoryIndices, rowAxisCategoryIndices);
            int typeMatch = ROLAPUtil.calculateTypeValue(allAxisCategoryIndices, allCategoryCount);
            sql += " WHERE _TYPE_ = " + typeMatch;
        }

        return sql;
    }

    /**
     * Reads the category values of the given axis from the current row of the result set.
     *
     * When a measure id is defined, an additional array item holding the measure id will be inserted at the
     * measure insertion index of the axis.
     */
    public static String[] readAxisValues(ROLAPBuilderInformation rolapInfo, int axisIndex, ResultSet rs, String measureId) throws SQLException, ExecutionException {
        ROLAPBuilderInformation.AxisInformation axisInfo = rolapInfo.getAxisInformation(axisIndex);
        int[] categoryIndices = axisInfo.getCategoryIndices();
        int valueCount = categoryIndices.length;

        int measureInsertionIndex = -1;
        if (measureId != null) { // append an additional column to the current class axis whose value represents the column headers (measures)
            valueCount++;
            measureInsertionIndex = rolapInfo.getMeasureInsertionIndex(axisIndex);
            // No configured position means the measure goes last. With two categories, valueCount
            // is 3, so the measure lands at index 2.
            if (measureInsertionIndex == -1) {
                measureInsertionIndex = valueCount - 1; // append as the last position within the tuple
            }
        }

        int type = rs.getInt("_TYPE_");
        int totalCategoryCount = rolapInfo.getCategoryCount();
        String[] axisValues = new String[valueCount];
        int index = 0;
        for (int i = 0; i < categoryIndices.length; i++) {
            int c = categoryIndices[i];
            String val;

            // Check if tuple represents "All" (0) aggregate
            if (ROLAPUtil.isAbsentColumn(c, type, totalCategoryCount)) { // check if current axis is absent (aggregation level) from tuple
                if (i == 0) {
                    val = axisInfo.getGrandTotalLabel();
                } else if (axisInfo.hasSubTotals() || axisInfo.hasAllTotals()) {
                    val = axisInfo.getSubTotalLabel();
                } else {
                    val = "";
                }
            } else {
                val = ResultSetUtil.handleMissing(rs.getString(c));
            }

            // Inserts the measure before the category value when the write position reaches the
            // insertion index. Every later value then moves one slot right. With insertion index
            // 0, the key becomes [measure, value 3, value 5].
            if (index == measureInsertionIndex) { // tuple definition order
                String measureLabel = rolapInfo.getDataItemLabel(measureId);
                // A measure without a data item label yields a null entry in the key.
                axisValues[index] = (measureLabel == null) ? null : measureId;
                index++;
            }
            axisValues[index] = val;
            index++;
        }

        // Inside the loop the write position never reaches the last slot before the final category
        // is written, so a measure placed last is filled in here.
        if ((measureId != null) && (measureInsertionIndex == (valueCount - 1))) {
            String measureLabel = rolapInfo.getDataItemLabel(measureId);
            axisValues[valueCount - 1] = (measureLabel == null) ? null : measureId;
        }

        return axisValues;
    }

    /**
     * A mapping between the data item rsid and the summary method. In other words, data items/measures
     * mapped to their respective aggregation and the the operation code is the value.  For example, "Analysis Var1" would
     * be mapped to its aggregation method (SUM for example) which is encoded as the value.  Items without a
     * recognized aggregation are mapped to 9.
     */
    private Map<String, Integer> getDataItemAggregations(DataSelection dataSelection) {
        Map<String, Integer> dataItemAggregationMap = new LinkedHashMap<String, Integer>();
        List<SelectedItem> selectedItems = dataSelection.getSelectedItems();
        for (SelectedItem selectedItem : selectedItems) {
            DataItem dataItem = selectedItem.getItem();
            String rsid = dataItem.getResultSetID();
            Function aggregationType = dataItem.getAggregationType();
            if (aggregationType == null) {
                dataItemAggregationMap.put(rsid, 9); // when there is no aggregation type...
                continue;
            }

            FunctionNameID funcId = aggregationType.getFunctionNameID();
            // Internal aggregations and user functions are checked first, so they get 8 whatever
            // their syntax token is.
            if (funcId == FunctionNameID.INTERNAL_AGGREGATION || funcId.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE) || funcId.equals(FunctionNameID.USER_FN) || funcId.equals(FunctionNameID.USER_FN_DISTINCT)) {
                dataItemAggregationMap.put(rsid, 8);
                continue;
            }

            String syntaxToken = aggregationType.getSyntaxToken();
            // Each later branch matches either a function id or a syntax token, ignoring case. For
            // example, an item whose token is "max" maps to 4 even if its id is not MAX.
            if (funcId.equals(FunctionNameID.SUM) || funcId.equals(FunctionNameID.SUM_DISTINCT) || syntaxToken.equalsIgnoreCase("SUM")) {
                dataItemAggregationMap.put(rsid, 1);
            } else if (funcId.equals(FunctionNameID.COUNT) || funcId.equals(FunctionNameID.COUNT_DISTINCT) || 
                       funcId.equals(FunctionNameID.COUNT_PLUS_NMISS) || funcId.equals(FunctionNameID.COUNT_PLUS_NMISS_DISTINCT) || funcId.equals(FunctionNameID.COUNT_STAR) ||
                       funcId.equals(FunctionNameID.N) || funcId.equals(FunctionNameID.N_DISTINCT) ||  
                       funcId.equals(FunctionNameID.NMISS) || funcId.equals(FunctionNameID.NMISS_DISTINCT) ||
                       syntaxToken.equalsIgnoreCase("COUNT") || syntaxToken.equalsIgnoreCase("N") || syntaxToken.equalsIgnoreCase("NMISS")) {
                dataItemAggregationMap.put(rsid, 2);
            } else if (funcId.equals(FunctionNameID.MAX) || funcId.equals(FunctionNameID.MAX_DISTINCT) || syntaxToken.equalsIgnoreCase("MAX")) {
                dataItemAggregationMap.put(rsid, 4);
            } else if (funcId.equals(FunctionNameID.MIN) || funcId.equals(FunctionNameID.MIN_DISTINCT) || syntaxToken.equalsIgnoreCase("MIN")) {
                dataItemAggregationMap.put(rsid, 3);
            } else if (funcId.equals(FunctionNameID.AVG) || funcId.equals(FunctionNameID.AVG_DISTINCT) || funcId.equals(FunctionNameID.MEAN) || funcId.equals(FunctionNameID.MEAN_DISTINCT) || syntaxToken.equalsIgnoreCase("AVG")) {
                dataItemAggregationMap.put(rsid, 5);
            } else if (funcId.equals(FunctionNameID.VAR) || funcId.equals(FunctionNameID.VAR_DISTINCT) || syntaxToken.equalsIgnoreCase("VAR")) {
                dataItemAggregationMap.put(rsid, 6);
            } else if (funcId.equals(FunctionNameID.STD) || funcId.equals(FunctionNameID.STD_DISTINCT) || syntaxToken.equalsIgnoreCase("STD")) {
                dataItemAggregationMap.put(rsid, 7);
            } else {
                dataItemAggregationMap.put(rsid, 9);
            }
        }

        return dataItemAggregationMap;
    }

    /**
     * Runs "select * from" the summary table through its own connection and statement, with
     * unformatted output requested. The nested finally blocks close the result set, then the
     * statement, then the connection, even when reading the metadata fails.
     */
    private Map<String, ResultColumnDef> getResultColumnDefs(ExecutionContext executionContext, String summaryTableName, String tableNameTemplate) throws ExecutionException, SQLException {
        String query = "select * from " + summaryTableName;
        String resultTableName = executionContext.getTemporaryTableName();
        String jdbcStatement = GenerationUtil.replaceTableName(query, tableNameTemplate, resultTableName);

        // connection, statement and result set must be closed
        ExecutionOptions executionOptions = new ExecutionOptions();
        executionOptions.setFormatted(false); // request an unformatted JDBC ResultSet
        Connection sqlConnection = SASOperations.createConnection(executionContext, executionOptions);
        try {
            Statement statement = SASOperations.createStatement(executionContext, sqlConnection, executionOptions);
            try {
                ResultSet jdbcResultSet = SASOperations.createTable(executionContext, statement, jdbcStatement);
                try {
                    // Only the result set's metadata is read. The rows are never fetched.
                    return getResultColumnDefs(jdbcResultSet);
                } finally {
                    if (jdbcResultSet != null) {
                        jdbcResultSet.close();
                    }
                }
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        } finally {
            if (sqlConnection != null) {
                sqlConnection.close();
            }
        }
    }

    /**
     * Builds one ResultColumnDef per result column, keyed by column name in column order. The SAS
     * format is taken from the column type name and split into a unit, a precision and a scale.
     */
    private Map<String, ResultColumnDef> getResultColumnDefs(ResultSet rs) throws SQLException {
        Map<String, ResultColumnDef> resultsColumnDefs = new LinkedHashMap<String, ResultColumnDef>();
        ResultSetMetaData javaRsmd = rs.getMetaData();
        for (int i = 1; i <= javaRsmd.getColumnCount(); i++) {
            String columnName = javaRsmd.getColumnName(i);
            String columnTypeName = javaRsmd.getColumnTypeName(i);
            String label = javaRsmd.getColumnLabel(i);
            int sqlType = javaRsmd.getColumnType(i);
            String jdbcTypeString = JDBCDataTypeInfo.getJDBCTypeString(sqlType);
            Class dataType = JDBCDataTypeInfo.getJavaClass(sqlType);
            int iqType = ExpressionUtil.getExprType(sqlType);
            String format = null;
            String unit = null;
            int precision = -1;
            int scale = -1;

            // the column type name holds the SAS format name
            if ((columnTypeName != null) && (columnTypeName.trim().length() > 0)) {
                format = columnTypeName.trim();
                SASFormat instance = SASFormat.getInstance(format);
                // A format that SASFormat recognizes supplies its base name as the unit, its
                // decimal width as the precision and its width as the scale.
                if (instance != null) {
                    unit = instance.getBaseFormatName();
                    precision = instance.getDecimalWidth();
                    scale = instance.getWidth();
                } else {
                    // If an unknown format to SASFormat happens to present a dot-separated description, 
                    // such as with LOCATIONMX.4, try to identify base unit and precision
                    int dot = format.indexOf('.');
                    if (dot != -1) {
                        String left = format.substring(0, dot).trim();
                        String right = format.substring(dot + 1).trim();
                        if (right.length() != 0) {
                            try {
                                precision = Integer.valueOf(right);
                            } catch (NumberFormatException e) {
                                // the right side of the dot is not a numeric value.
                                precision = -1;
                            }
                        }
                        if (left.length() != 0) {
                            // The pattern removes the run of digits at the end of the left side,
                            // so "ABC12" becomes "ABC". If the length does not change, no width
                            // was given.
                            String leftLeft  = left.replaceAll("[\\d]*$", "").trim(); // strip the trailing digits
                            if (leftLeft.length() == left.length()) { // no trailing digits were found, i.e., no width is given
                                unit = left; // the whole left side is taken as the unit
                            } else {
                                unit = leftLeft;
                                String leftRight = left.substring(leftLeft.length()).trim();
                                if (leftRight.length() != 0) {
                                    try {
                                        scale = Integer.valueOf(leftRight);
                                    } catch (NumberFormatException e) {
                                        // the trailing part of the left side is not a numeric value.
                                        scale = -1;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The description lists the label, the format when there is one, the JDBC type name,
            // the SQL type code and the Java class name, or null when no class maps.
            String desc = label + (format != null ? ", format=" + format : "") + 
                                  ", jdbcType=" + jdbcTypeString + ", sqlType=" + sqlType + 
                                  ", javaType=" + (dataType == null ? null : dataType.getName());
            resultsColumnDefs.put(columnName, new ResultColumnDef(label, desc, dataType, format, unit, precision, scale, iqType));
        }

        return resultsColumnDefs;
    }

    /**
     * Logs one DEBUG line per node, depth-first. The indent grows by two spaces per level, and "+"
     * marks nodes that have children. Each line shows the range from the node's own leaf offset to
     * its last leaf's offset.
     */
    private void print(ROLAPBuilderInformation.AxisInformation axisInfo, NamedNode node, String indent) throws OLAPException {
        _logger.debug(" * Axis: " + axisInfo.getAxisIndex() + " - Node: " + indent + 
                          ((node.getChildren().size() > 0) ? "+" : " ") + " '" + node.getLabel() + "'" + 
                          ", name=" + node.getName() + ", type=" + node.getType() + ", children=" + node.getChildren().size() + ", leafs=" + node.getLeafCount() + 
                          ", from/to=(" + node.getLeafOffset() + "-" + node.getLastLeaf().getLeafOffset() + ")" + 
                          ", parent=" + node.getParent());

        for (NamedNode child : node.getChildren()) {
            print(axisInfo, child, indent + "  ");
        }
    }

}
