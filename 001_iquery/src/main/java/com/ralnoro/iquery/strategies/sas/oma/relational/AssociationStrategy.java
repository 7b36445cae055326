package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.MissingValues;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Association;
import com.ralnoro.iquery.metadata.business.AssociationLevel;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationType;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.LookThroughDataSelectionImpl;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.strategies.sas.oma.AbstractStrategy;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFilterExaminerAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Preprocessing Strategy for Association relationships for the generic SQL Strategy PreProcessing is done here to get the AssociationMatrix from the
 * business rules This SQLStrategy is needed to reorder the DataItems from query so that aggregate types are at the end of the query Once it gets the
 * matrix object, it will produce a DataSelection that is then generated using SQLStrategy class with help from SQLVisitor/SQLExpression objects The
 * multiple fact tables condition(MFT) originally arose from having multiple measure tables in a query. Here, the MFT condition also occurs when trying to
 * calculate a measure that has an aggregate of a calculated measure in a joined table. In such cases, queries are broken up into separate inline views,
 * dealing with each fact table individually.
 */
public class AssociationStrategy
        extends AbstractStrategy
        implements StrategyInterface
{
    /** Base Matrix */
    AssociationMatrix _matrix = null;
    /** Original Data Selection */
    DataSelection _businessQuery = null;
    /** New Outer Query */
    DataSelection _outerQuery = null;

    /** List of Filters assigned to be "HAVING" clause */
    List<FilterItem> _havingFilters = null;

    /** List of Filters assigned to be "WHERE" clause */
    List<FilterItem> _whereFilters = null;

    /** List of Reasons for invalid part of query */
    List<Reason> _reasons = null;

    /** List of the DataItems that have been added to original List of Selected Items for MFT processing */
    List<DataItem> _tempDataItemsToRemoveFromOuterQuery = null;

    /** List of the SelectedItems that have been added to original List of Selected Items for MFT processing */
    List<SelectedItem> _tempSelectedItemsToAddToOuterQuery = null;

    /** List of the SelectedItems that have been added to original List of Selected Items for MFT processing for CalculatedMeasures */
    Map<SelectedItem, Map<DataItem, String>> _tempColumnCalcMeasuresToAddToOuterQuery = null;

    /** List of the SelectedItems that have been added to original List of Selected Items for MFT processing for CalculatedMeasures */
    Map<SelectedItem, Map<DataItem, String>> _tempCalcMeasuresToAddToOuterQuery = null;

    /** Map used to cross-reference the "HAVING" filters to the SelectedItems */
    Map<DataItem, Integer> _havingMap = null;

    /** Copy of the original query's SelectedItems in their original order */
    private List<SelectedItem> _originalSelectedItems = null;

    int _UQueryCount = 0;

    /** Logging instance */
    private static final Logger _logger = Logger.getLogger(AssociationStrategy.class);

    static final int MULTIPLE_MEASURE_TABLES_IN_SAME_UQUERY = 0;
    static final int EXPRESSION_NOT_SUPPORTED_IN_THIS_JOIN_MODEL = 1;

    static final int OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL = 2;

    static final int NESTED_CALCULATED_MEASURES_NOT_CURRENTLY_IMPLEMENTED = 3;

    /**
     * Constructor needed to interface with Generation routine This strategy doesn't need generation mode info at this point
     * 
     * @throws DataRetrievalException
     */
    public AssociationStrategy()
        throws DataRetrievalException
    {
    }

    /**
     * Process DataSelection to determine whether query is valid or invalid (valid = produces valid SQL), converting it to the association data model when
     * multiple fact tables are involved
     */
    @Override
    public ExecutionInstructionInterface createInstructions( DataSelection businessQuery, EntityInterface entity )
        throws IQueryServicesException
    {
        // The query handed to RelationalStrategy: the original query when no split is needed, or
        // else the rebuilt outer query.
        DataSelection model = null; // this is the DataSelection the SQL strategy will process

        // A fresh reason list is made on every call because the strategy object keeps its fields
        // between calls.
        List<Reason> reasons = new ArrayList<Reason>();
        _reasons = reasons;
        // Temporary collections left from an earlier call are cleared here so their items cannot
        // leak into this query.
        if ( getTempDataItemsToRemoveFromOuterQuery() != null )
            getTempDataItemsToRemoveFromOuterQuery().clear();
        if ( getTempCalcMeasuresToAddToOuterQuery() != null )
            getTempCalcMeasuresToAddToOuterQuery().clear();
        _businessQuery = businessQuery;
        // Non-inner joins are rejected before the split decision is made, so a query with an outer
        // join fails even when it would never be split.
        checkForPreMFTValid();
        if ( MFTDataSelection() == false )
            model = businessQuery;
        else
        {
            // Only the first effective AssociationMatrix is used. When there is none, _matrix
            // is cleared, and a null matrix is later treated as "every measure
            // table is dependent".
            List<AssociationMatrix> returnList = businessQuery.getEffectiveRules( AssociationMatrix.class );
            _matrix = null;
            if ( !returnList.isEmpty() )
                _matrix = returnList.get( 0 );
            // This must run before the conversion, because UQuery reads the WHERE list and
            // processPostAggFilters reads the HAVING list.
            separateFilters();

            // Building UQueries can add reasons, for multiple measure tables or nested calculated
            // measures. The check that follows turns those reasons into an exception.
            model = convertToAssociationDataModel();
            checkValid();
        }

        RelationalStrategy relStrategy = new RelationalStrategy();
        // Both paths end in RelationalStrategy. This class only rewrites the DataSelection it
        // receives.
        return relStrategy.createInstructions( model, entity );
    }

    /**
     * Determine state of processing and return if query is valid... Else generate a valid error message for why the Association Strategy is failing
     * 
     * @throws GenerationException
     *             Exception is thrown if query is found to be invalid
     */
    private void checkValid()
        throws GenerationException
    {
        // An empty reason list means the query is accepted. Any entry aborts with a single
        // exception that lists every collected reason.
        if ( !_reasons.isEmpty() )
        {
            if ( _logger.isEnabledFor( Level.ERROR ) )
            {
                _logger.error( " ... reasons are: " + _reasons.toString() ); //$NON-NLS-1$
            }
            MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter( "SQLGeneration.checkValid.invalid.txt" ); //$NON-NLS-1$

            MessageFormatter reasonListFormatter = Reason.getMessageFormatter( baseMessage, _reasons, false );
            GenerationException e = new GenerationException( reasonListFormatter, _reasons );

            throw e;
        }
    }

    // Method determines whether the strategy will need to break up into 2nd level SQL or not
    private boolean MFTDataSelection()
    {
        // Splitting is never done when every column is a category or any column is a detail, since
        // neither case has measures to separate by table.
        if ( allSelectedItemsAreCategories() || anySelectedItemIsDetail() )
            return false;
        // Calculated measures whose columns come from more than one table always force a split.
        if ( allCalculatedMeasuresInSameTable() == false )
            return true;
        // Null means the aggregate measures come from different tables, or that no table could be
        // found for them.
        DataSourceTable singleMeasureTable = allMeasuresInSameTable();
        if ( singleMeasureTable == null )
            return true;
        try
        {
            // Even with a single measure table, a filter that touches another table forces the
            // split.
            if ( allMeasureFiltersReferenceSingleTable( singleMeasureTable ) == true )
                return false;
            else
                return true;
        }
        catch ( MetadataException e )
        {
            e.printStackTrace();
            // When the filter check fails, the query is kept unsplit rather than abandoned.
            return false;
        }
    }

    private boolean anySelectedItemIsDetail()
    {
        // Returns true on the first selected item with detail usage. An empty list returns false.
        List<SelectedItem> selectedItems = getBusinessQuery().getSelectedItems();
        Iterator<SelectedItem> iterator = selectedItems.iterator();
        while ( iterator.hasNext() )
        {
            SelectedItem selectedItem = iterator.next();
            DataItem dataItem = selectedItem.getItem();
            if ( dataItem.getUsage() == DataItemActionType.USAGE_DETAIL )
                return true;
        }
        return false;
    }

    private boolean allSelectedItemsAreCategories()
    {
        // An empty selection counts as all categories, so it is never split.
        List<SelectedItem> selectedItems = getBusinessQuery().getSelectedItems();
        Iterator<SelectedItem> iterator = selectedItems.iterator();
        while ( iterator.hasNext() )
        {
            SelectedItem selectedItem = iterator.next();
            DataItem dataItem = selectedItem.getItem();
            if ( dataItem.getUsage() != DataItemActionType.USAGE_CATEGORY )
                return false;
        }
        return true;
    }

    /**
     * Returns false as soon as an aggregate filter item, or a bare column in a filter with no data
     * items, belongs to a table other than singleMeasureTable. Filter items that are not
     * aggregates are ignored.
     */
    private boolean allMeasureFiltersReferenceSingleTable( DataSourceTable singleMeasureTable )
        throws MetadataException
    {
        List<FilterItem> filterItems = getBusinessQuery().getEffectiveFilters();
        Iterator<FilterItem> filterIterator = filterItems.iterator();
        while ( filterIterator.hasNext() )
        {
            FilterItem filterItem = filterIterator.next();
            boolean filterHasDataItems = false;
            // Depth 0 is passed to getDataItems here and to getResources below, while other
            // lookups in this class use 2 or 65535.
            List<DataItem> dataItemsForThisFilter = filterItem.getDataItems( 0 );
            Iterator<DataItem> dataItemIterator = dataItemsForThisFilter.iterator();
            while ( dataItemIterator.hasNext() )
            {
                DataItem filterDataItem = dataItemIterator.next();
                filterHasDataItems = true;
                // determine if filter includes an aggregate or non-aggregate item
                if ( filterDataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE )
                {
                    // compare to the measures in the selected list
                    List<QualifiedColumn> qualifiedColumnList = filterDataItem.getResources( QualifiedColumn.class, 0 );
                    Iterator<QualifiedColumn> columnIterator = qualifiedColumnList.iterator();
                    while ( columnIterator.hasNext() )
                    {
                        QualifiedColumn qualifiedColumn = columnIterator.next();
                        // Tables are compared by identity, not by equals.
                        if ( qualifiedColumn.getDataSource() != singleMeasureTable )
                            return false;
                    }
                }
            }
            // Some filters reference physical columns directly and carry no data items, so their
            // columns are checked instead.
            if ( filterHasDataItems == false )
            {
                List<QualifiedColumn> filterColumnList = filterItem.getResources( QualifiedColumn.class, 0 );
                Iterator<QualifiedColumn> filterColumnListIterator = filterColumnList.iterator();
                while ( filterColumnListIterator.hasNext() )
                {
                    QualifiedColumn qualifiedColumn = filterColumnListIterator.next();
                    if ( qualifiedColumn.getDataSource() != singleMeasureTable )
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks every calculated aggregate and returns false as soon as two of their columns come from
     * different tables. With no calculated measures it returns true.
     */
    private boolean allCalculatedMeasuresInSameTable()
    {
        DataSourceTable dataSourceTable = null;
        DataSourceTable lastDataSourceTable = null;
        List<SelectedItem> selectedItems = getBusinessQuery().getSelectedItems();
        Iterator<SelectedItem> iterator = selectedItems.iterator();
        while ( iterator.hasNext() )
        {
            SelectedItem selectedItem = iterator.next();
            DataItem dataItem = selectedItem.getItem();
            if ( dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE )
                if ( dataItem.isCalculatedItem() == true )
                {
                    // find QualifiedColumns of this calculated measure
                    List<QualifiedColumn> measureColumnList = findQualifiedColumnsInCalculatedMeasure( dataItem.getExpression() );
                    Iterator<QualifiedColumn> measureColumnIterator = measureColumnList.iterator();
                    while ( measureColumnIterator.hasNext() )
                    {
                        QualifiedColumn measureColumn = measureColumnIterator.next();
                        try
                        {
                            dataSourceTable = measureColumn.getDataSource();
                            // The first table seen becomes the reference that every later column
                            // is compared against.
                            if ( lastDataSourceTable == null )
                                lastDataSourceTable = dataSourceTable;
                            else
                            {
                                if ( dataSourceTable != lastDataSourceTable )
                                    return false;
                                else
                                    lastDataSourceTable = dataSourceTable;
                            }
                        }
                        catch ( MetadataException e )
                        {
                            // A column whose table cannot be read is skipped rather than counted
                            // as a mismatch.
                            _logger.debug( e.getMessage(), e );
                        }
                    }
                }
        }
        return true;
    }

    /**
     * Returns the common table of all aggregate items, or null on the first mismatch. It also
     * returns null when no aggregate is selected, because the variable starts as null.
     */
    private DataSourceTable allMeasuresInSameTable()
    {
        List<SelectedItem> selectedItems = getBusinessQuery().getSelectedItems();
        DataSourceTable dataSourceTable = null;
        DataSourceTable lastDataSourceTable = null;
        Iterator<SelectedItem> iterator = selectedItems.iterator();
        while ( iterator.hasNext() )
        {
            SelectedItem selectedItem = iterator.next();
            DataItem dataItem = selectedItem.getItem();
            if ( dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE )
                try
                {
                    // findDataSourceTable may return null. A null table then becomes the reference
                    // value and can match later nulls.
                    dataSourceTable = findDataSourceTable( dataItem );
                    if ( lastDataSourceTable == null )
                        lastDataSourceTable = dataSourceTable;
                    else
                    {
                        if ( dataSourceTable != lastDataSourceTable )
                            return null;
                        else
                            lastDataSourceTable = dataSourceTable;
                    }
                }
                catch ( MetadataException e )
                {
                    _logger.debug( e.getMessage(), e );
                }
        }
        return dataSourceTable;
    }

    /**
     * returns Matrix object containing all the business relationships informaion
     * 
     * @return AssociationMatrix of the business relationships specified for this query
     */
    AssociationMatrix getMatrix()
    {
        return _matrix;
    }

    /**
     * Return the original DataSelection given to this AssociationStrategy
     */

    DataSelection getBusinessQuery()
    {
        return _businessQuery;
    }

    /**
     * get the Outer Query DataSelection
     * 
     * @return DataSelection(Outer SQL query)
     */

    DataSelection getOuterQuery()
    {
        return _outerQuery;
    }

    /**
     * return List of Filters assigned to WHERE Clause
     * 
     * @return A FilterItem List containing the "WHERE" filters
     */
    List<FilterItem> getWhereFilters()
    {
        return _whereFilters;
    }

    /**
     * return List of Filters assigned to HAVING Clause
     * 
     * @return A FilterItem List containing the "HAVING" filters
     */
    List<FilterItem> getHavingFilters()
    {
        return _havingFilters;
    }

    /**
     * get the HAVING List to outer query by matching with the Original Query's SelectedItems
     * 
     * @return A Map locating matched DataItem postfilter to index on outerquery
     */
    Map<DataItem, Integer> getHavingMap()
    {
        return _havingMap;
    }

    /**
     * find number of unique table DataItems referenced for Processing MFT
     * 
     * @return int with count of number of U1..Un tables
     */
    private int getUQueryCount()
    {
        return _UQueryCount;
    }

    /**
     * set the number of U1..Un queries built for the query
     */
    private void setUQueryCount( int count )
    {
        _UQueryCount = count;
    }

    /**
     * get the temp data items that will be removed from the newly built outer query
     * 
     * @return list of the temporary DataItems
     */
    private List<DataItem> getTempDataItemsToRemoveFromOuterQuery()
    {
        return _tempDataItemsToRemoveFromOuterQuery;
    }

    /**
     * get the column-based calculated measures to add to the outer query, mapped to their component items
     * 
     * @return Map of calculated measure SelectedItems to their component DataItems and result set ids
     */
    private Map<SelectedItem, Map<DataItem, String>> getTempColumnCalcMeasuresToAddToOuterQuery()
    {
        return _tempColumnCalcMeasuresToAddToOuterQuery;
    }

    /**
     * get the aggregate-based calculated measures to add to the outer query, mapped to their component items
     * 
     * @return Map of calculated measure SelectedItems to their component DataItems and result set ids
     */
    private Map<SelectedItem, Map<DataItem, String>> getTempCalcMeasuresToAddToOuterQuery()
    {
        return _tempCalcMeasuresToAddToOuterQuery;
    }

    /**
     * separates the filters of the original query into "WHERE" filters and "HAVING" filters
     */

    private void separateFilters()
        throws GenerationException
    {
        // set up to use SQLFilterExaminer
        SQLSASFactory tempSQLFactory = new SQLSASFactory();
        SQLFilterExaminerAbstract tempFilterExaminer = tempSQLFactory.createSQLFilterExaminer();
        tempFilterExaminer.setDataSelection( getBusinessQuery() );

        // examine the filters
        tempFilterExaminer.examineFilters();

        _whereFilters = tempFilterExaminer.getWhereFilters();
        _havingFilters = tempFilterExaminer.getHavingFilters();
    }

    /**
     * find the List of POSTFILTERS(Having) that are available in the Original Query's SelectedItems and record their index positions in the having map;
     * filter items not selected are added as temporary selected items
     */
    private void processPostAggFilters( List<SelectedItem> selectedItems )
    {
        List<FilterItem> effectiveFilters = getHavingFilters();
        // The return value is discarded.
        getOuterQuery().getBusinessModel();

        DataItem tempDataItem = null;

        // The calculated measures taken out of selectedItems come back after all its items, so a
        // filter on one of them is placed once the temporary items below are added.
        List<SelectedItem> calcMeasures = new ArrayList<SelectedItem>( getTempCalcMeasuresToAddToOuterQuery().keySet() );
        calcMeasures.addAll( getTempColumnCalcMeasuresToAddToOuterQuery().keySet() );
        Map<DataItem, Integer> calcMeasureFilters = new LinkedHashMap<DataItem, Integer>();

        // map the Postfilterpredicate to the originalselectedlist
        Iterator<FilterItem> iter = effectiveFilters.iterator();
        while ( iter.hasNext() )
        {
            FilterItem originalFilterItem = iter.next();
            List<DataItem> dataItemsForThisFilter = originalFilterItem.getDataItems( 0 );
            Iterator<DataItem> dataItemIterator = dataItemsForThisFilter.iterator();
            while ( dataItemIterator.hasNext() )
            {
                DataItem filterDataItem = dataItemIterator.next();
                int position = positionInSelectList( selectedItems, filterDataItem );
                if ( position > 0 )
                    getHavingMap().put( filterDataItem, position );
                else
                {
                    position = positionInSelectList( calcMeasures, filterDataItem );
                    if ( position > 0 )
                        calcMeasureFilters.put( filterDataItem, position );
                }

                // this filter is not currently in the SelectedItems list. Add it here
                // using the original filter making sure to update reference to businessmodel
                if ( position == 0 )
                {
                    // generateNewDataItem appends the new SelectedItem to selectedItems before the
                    // position below is computed.
                    tempDataItem = generateNewDataItem( filterDataItem, getBusinessQuery(), selectedItems );
                    // The recorded value is read back in generatePostAggFilters as a 1-based index
                    // into the outer query's selected items.
                    getHavingMap().put( filterDataItem, selectedItems.size() );
                    getTempDataItemsToRemoveFromOuterQuery().add( tempDataItem );
                }
            }
        }
        for ( DataItem filterDataItem : calcMeasureFilters.keySet() )
            getHavingMap().put( filterDataItem, selectedItems.size() + calcMeasureFilters.get( filterDataItem ) );
    }

    /**
     * Gives the 1-based position of the first item whose column matches the filter's data item,
     * or 0 when none does. Items are matched by comparing their generated SQL text, not by object
     * identity, so two different DataItem objects with the same expression count as the same
     * column.
     */
    private int positionInSelectList( List<SelectedItem> items, DataItem filterDataItem )
    {
        for ( int k = 0; k < items.size(); k++ )
        {
            try
            {
                if ( postAggFilterDataItemIsInSelectList( items.get( k ).getItem(), filterDataItem ) == true )
                    return k + 1;
            }
            catch ( GenerationException e )
            {
                _logger.debug( e.getMessage(), e );
            }
        }
        return 0;
    }

    /**
     * records a reason why the query cannot be processed by this strategy
     */
    void createReasonNotValid( int subreason, List textableObjects )
    {
        switch ( subreason )
        {
            case AssociationStrategy.MULTIPLE_MEASURE_TABLES_IN_SAME_UQUERY:
                String args0 = reasonObjectListToString( textableObjects, MULTIPLE_MEASURE_TABLES_IN_SAME_UQUERY );
                String[] argsTxt0 =
                {
                    args0
                };
                Reason reason0 =
                    new Reason( this, 11, 244,
                                "DataSelectionImpl.JoinModel.MultipleMxTablesInUQuery.txt", argsTxt0 ); //$NON-NLS-1$
                _reasons.add( reason0 );
                break;
            case AssociationStrategy.EXPRESSION_NOT_SUPPORTED_IN_THIS_JOIN_MODEL:
                Reason reason1 =
                    new Reason( this, 11, 245,
                                "DataSelectionImpl.JoinModel.ExpressionNotImplementedInMFT.txt", null ); //$NON-NLS-1$
                _reasons.add( reason1 );
                break;
            case AssociationStrategy.OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL:
                String args2 = reasonObjectListToString( textableObjects, OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL );
                String[] argsTxt2 =
                {
                    args2
                };
                Reason reason2 =
                    new Reason( this, 11, 246,
                                "DataSelectionImpl.JoinModel.OuterJoinsNotImplementedInMFT.txt", argsTxt2 ); //$NON-NLS-1$
                _reasons.add( reason2 );
                break;
            case AssociationStrategy.NESTED_CALCULATED_MEASURES_NOT_CURRENTLY_IMPLEMENTED:
                // This code expects the offending calculated measure at index 0. An empty list
                // throws IndexOutOfBoundsException.
                DataItem calcDataItem = (DataItem) textableObjects.get( 0 );
                String args3 = calcDataItem.getLabel();
                String[] argsTxt3 =
                {
                    args3
                };
                Reason reason3 =
                    new Reason( this, 11, 247,
                                "DataSelectionImpl.JoinModel.NestedCalcMeasuresNotImplementedInMFT.txt", argsTxt3 ); //$NON-NLS-1$
                _reasons.add( reason3 );
                break;
        }
    }

    /**
     * Fails fast: any outer join reason makes checkValid throw before any conversion work is done.
     */
    private void checkForPreMFTValid()
        throws MetadataException,
            GenerationException
    {
        checkForOuterJoins();
        checkValid();
    }

    private void checkForOuterJoins()
        throws MetadataException,
            GenerationException
    {
        List<Join> joinList = getBusinessQuery().getEffectiveJoinPath();
        Iterator<Join> iterator = joinList.iterator();
        while ( iterator.hasNext() )
        {
            Join join = iterator.next();
            // Every join type other than INNER records its own reason, so two outer joins produce
            // two reasons.
            if ( join.getType() != JoinType.INNER )
            {
                List<DataSourceTable> joinTables = new ArrayList<DataSourceTable>();
                joinTables.add( join.getLeftDataSource() );
                joinTables.add( join.getRightDataSource() );
                createReasonNotValid( OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL, joinTables );
            }
        }
    }

    /**
     * Joins the tables with ", ". For example, tables A, B and C give "A, B, C". Unknown codes,
     * and the nested-measure code, give an empty string.
     */
    private String reasonObjectListToString( List textableObjects, int which )
    {
        StringBuffer sb = new StringBuffer();
        Iterator iter;
        switch ( which )
        {
            case MULTIPLE_MEASURE_TABLES_IN_SAME_UQUERY:
            case OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL:
                iter = textableObjects.iterator();
                while ( iter.hasNext() )
                {
                    DataSourceTable dataSourceTable = (DataSourceTable) iter.next();
                    sb.append( iter.hasNext() ? dataSourceTable + ", " : dataSourceTable );
                }
                break;
        }
        return sb.toString();
    }

    /**
     * return new DataSelection model for SQLStrategy to handle
     * 
     * @return DataSelection
     */
    private DataSelection convertToAssociationDataModel()
        throws MetadataException,
            GenerationException
    {
        // this is the original selection used
        DataSelection businessQuery = this.getBusinessQuery();

        List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();

        List<UQuery> UQueries = new ArrayList<UQuery>();

        List<DataSelection> unionSelections = new ArrayList<DataSelection>();

        // create a new blank data selection
        DataSelectionFactory dsFactory = DataSelectionFactory.getInstance();
        // The outer query is a new DataSelection derived from the original one. The original query
        // is not rewritten in place.
        DataSelection outerQuery = DataSelectionFactory.newDataSelection( businessQuery );
        _outerQuery = outerQuery;

        // maintain the original data selection query properties.
        if ( businessQuery instanceof DataSelectionImpl && _outerQuery instanceof DataSelectionImpl )
        {
            Map<BusinessQueryProperty, Boolean> fromProperties = ( (DataSelectionImpl) businessQuery ).getProperties();
            Map<BusinessQueryProperty, Boolean> toProperties = ( (DataSelectionImpl) _outerQuery ).getProperties();
            toProperties.clear();
            toProperties.putAll( fromProperties );

            if ( businessQuery instanceof LookThroughDataSelectionImpl )
                toProperties.putAll( ( (LookThroughDataSelectionImpl) businessQuery ).getOverriddenQueryProperties() );
        }
        else
            _logger.debug( "Was not able to preserve query properties becasue the original or outer query are not a DataSelectionImpl object" );

        // Created for every query, but used only when more than one U query is built.
        SetOperationDataSelection unionQuery = dsFactory.newSetOperationDataSelection( outerQuery );

        // back up original selected list before making any changes
        _originalSelectedItems = new ArrayList<SelectedItem>( businessQuery.getSelectedItems() );
        reorderOriginalDataSelection( selectedItems );

        // create a new list of DataItems we will use to remove from final outerQuery that has been added for MFT processing
        List<DataItem> tempDataItemsToRemoveFromOuterQuery = new ArrayList<DataItem>();
        _tempDataItemsToRemoveFromOuterQuery = tempDataItemsToRemoveFromOuterQuery;

        // create a new list of SelectedItems we will use to add to the outer query that has been added for MFT processing
        List<SelectedItem> tempSelectedItemsToAddToOuterQuery = new ArrayList<SelectedItem>();
        _tempSelectedItemsToAddToOuterQuery = tempSelectedItemsToAddToOuterQuery;

        // create a new list of calculated measures to be added to the outer query for MFT processing based on Column-based
        // calculated measures
        Map<SelectedItem, Map<DataItem, String>> tempColumnCalcMeasuresToAddToOuterQuery =
            new LinkedHashMap<SelectedItem, Map<DataItem, String>>();
        _tempColumnCalcMeasuresToAddToOuterQuery = tempColumnCalcMeasuresToAddToOuterQuery;

        // create a new list of calculated measures to be added to the outer query for MFT processing based on Aggregate
        // calculated measures
        Map<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery =
            new LinkedHashMap<SelectedItem, Map<DataItem, String>>();
        _tempCalcMeasuresToAddToOuterQuery = tempCalcMeasuresToAddToOuterQuery;

        // create a new Map of selectedItems with any found HAVING predicates
        Map<DataItem, Integer> havingMap = new LinkedHashMap<DataItem, Integer>();
        _havingMap = havingMap;

        processCalculatedMeasuresBasedOnAggregates( selectedItems );

        processCalculatedMeasuresBasedOnColumns( selectedItems );

        // find any GroupedMeasures that need additional aggregate, These are stored as "HAVING" predicates
        processPostAggFilters( selectedItems );

        // push out control measure to the next list if they exist on another table
        buildUQueryModel( UQueries, selectedItems, unionSelections, outerQuery );

        DataSelection outerQuerySelection = null;

        // The number of entries in the list indicates whether this is a UNION query
        if ( getUQueryCount() > 1 )
        {
            unionQuery.setLabel( "UnionQuery" ); //$NON-NLS-1$
            unionQuery.setQueryProperty( BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION, true );
            unionQuery.setSetOperation( SetOperationType.UNION_ALL );
            unionQuery.setDataSelections( unionSelections );
            outerQuerySelection = unionQuery;
        }
        else
        {
            // No U query means no aggregate reached the grouping step. This is reported with a
            // generic message.
            if ( UQueries.size() == 0 )
            {
                MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter( "Utils.ShouldNeverHappen.txt" ); //$NON-NLS-1$
                GenerationException e = new GenerationException( baseMessage );
                throw e;
            }
            outerQuerySelection = UQueries.get( 0 ).getDataSelection();
        }

        // The union, or the single U query, becomes a derived table that the outer query selects
        // from.
        DataSourceRelationalQuery dsrq = outerQuery.newDataSourceRelationalQuery( outerQuerySelection );
        // build the outer query now
        return buildOuterQuery( selectedItems, dsrq );
    }

    // replace column-based calculated measures with temporary items for their component columns
    private void processCalculatedMeasuresBasedOnColumns( List<SelectedItem> selectedItems )
        throws MetadataException
    {
        // Copies are iterated so that the removals and appends to selectedItems below do not
        // disturb these loops.
        List<SelectedItem> copyOfSelectedItems = new ArrayList<SelectedItem>();
        List<SelectedItem> copy2OfSelectedItems = new ArrayList<SelectedItem>();
        copyOfSelectedItems.addAll( selectedItems );
        copy2OfSelectedItems.addAll( selectedItems );

        List<SelectedItem> calcMeasureRemoveList = new ArrayList<SelectedItem>();
        DataItem originalMeasureDataItem;
        DataItem tempDataItem = null;
        List<QualifiedColumn> createDIFromQualifiedColumn = new ArrayList<QualifiedColumn>();
        List<Map<DataItem, String>> calcMeasureMap = new ArrayList<Map<DataItem, String>>();

        Integer i = 0;

        // look thru each Selected Item to determine if this is a Calculated Measure
        Iterator<SelectedItem> iterator = copyOfSelectedItems.iterator();
        while ( iterator.hasNext() )
        {
            SelectedItem originalItem = iterator.next();
            i++;
            if ( originalItem.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE )
            {
                originalMeasureDataItem = originalItem.getItem();
                if ( originalMeasureDataItem.isCalculatedItem() == true )
                {
                    List<QualifiedColumn> measureColumnList = findQualifiedColumnsInCalculatedMeasure( originalMeasureDataItem.getExpression() );
                    Map<DataItem, String> measureColumnDIList = new LinkedHashMap<DataItem, String>();
                    // filter the column
                    if ( measureColumnList.isEmpty() == false )
                    {
                        Map<SelectedItem, Map<DataItem, String>> tempColumnCalcMeasuresToAddToOuterQuery =
                            getTempColumnCalcMeasuresToAddToOuterQuery();
                        tempColumnCalcMeasuresToAddToOuterQuery.put( originalItem, measureColumnDIList );
                        calcMeasureRemoveList.add( originalItem );
                    }
                    Iterator<QualifiedColumn> inIterator = measureColumnList.iterator();
                    while ( inIterator.hasNext() )
                    {
                        QualifiedColumn measureColumn = inIterator.next();
                        boolean found = false;
                        int k = 0;
                        Iterator<SelectedItem> iter2 = copy2OfSelectedItems.iterator();
                        while ( iter2.hasNext() )
                        {
                            DataItem selectedDataItem = iter2.next().getItem();
                            k++;
                            // Calculated items and categories are never used as the source of a
                            // component column.
                            if ( selectedDataItem.isCalculatedItem() == true )
                                continue;
                            if ( selectedDataItem.getUsage() == DataItemActionType.USAGE_CATEGORY )
                                continue;
                            Class qualifiedColumnClass = QualifiedColumn.class;
                            BusinessModel model = getBusinessQuery().getBusinessModel();
                            List<QualifiedColumn> DIColumnList =
                                selectedDataItem.getResources( qualifiedColumnClass, 2 );

                            Iterator<QualifiedColumn> iter3 = DIColumnList.iterator();
                            while ( iter3.hasNext() )
                            {
                                QualifiedColumn DIColumn = iter3.next();
                                try
                                {
                                    // Columns match by SAS name, so same-named columns in
                                    // different tables also match.
                                    if ( measureColumn.getSasName().equals( DIColumn.getSasName() ) )
                                    {
                                        measureColumnDIList.put( selectedDataItem, selectedDataItem.getResultSetID() );
                                        found = true;
                                        break;
                                    }
                                }
                                catch ( MetadataException e )
                                {
                                    _logger.debug( e.getMessage(), e );
                                }
                            }
                        }
                        if ( found == false )
                        {
                            createDIFromQualifiedColumn.add( measureColumn );
                            // The map is stored once per unmatched column, so
                            // createDIFromQualifiedColumn and calcMeasureMap stay aligned by
                            // index.
                            calcMeasureMap.add( measureColumnDIList );
                        }
                    }
                }
            }
        }

        // remove the column calculated measures from the selected list
        Iterator<SelectedItem> iter4 = calcMeasureRemoveList.iterator();
        while ( iter4.hasNext() )
        {
            SelectedItem selectedCalcItemToRemove = iter4.next();
            selectedItems.remove( selectedCalcItemToRemove );
        }

        int j = 0;
        Iterator<QualifiedColumn> iter5 = createDIFromQualifiedColumn.iterator();
        while ( iter5.hasNext() )
        {
            j++;
            QualifiedColumn measureColumn = iter5.next();
            tempDataItem = generateNewDataItem( measureColumn, getBusinessQuery(), selectedItems );
            // j is 1-based. For example, the second unmatched column (j = 2) writes into
            // calcMeasureMap entry 1, the map of the measure that column came from.
            calcMeasureMap.get( j - 1 ).put( tempDataItem, tempDataItem.getResultSetID() );
            getTempDataItemsToRemoveFromOuterQuery().add( tempDataItem );
        }
    }

    // collect the qualified columns referenced by a calculated measure expression
    private List<QualifiedColumn> findQualifiedColumnsInCalculatedMeasure( ExpressionInterface calcMeasureExpr )
    {
        List<QualifiedColumn> resources = calcMeasureExpr.getResources( QualifiedColumn.class, 0 );

        List<QualifiedColumn> columnList = new ArrayList<QualifiedColumn>();
        Iterator<QualifiedColumn> iter = resources.iterator();
        while ( iter.hasNext() )
        {
            QualifiedColumn embeddedItem = iter.next();
            columnList.add( embeddedItem );
        }
        return columnList;
    }

    // replace aggregate-based calculated measures with temporary items for their component data items
    private void processCalculatedMeasuresBasedOnAggregates( List<SelectedItem> selectedItems )
    {
        List<SelectedItem> copyOfSelectedItems = new ArrayList<SelectedItem>();
        List<SelectedItem> copy2OfSelectedItems = new ArrayList<SelectedItem>();
        copyOfSelectedItems.addAll( selectedItems );
        copy2OfSelectedItems.addAll( selectedItems );

        List<SelectedItem> calcMeasureRemoveList = new ArrayList<SelectedItem>();
        DataItem originalMeasureDataItem;
        DataItem tempDataItem = null;

        Integer i = 0;

        // look thru each selected item to determine if this is a calculated measure and says needs to be calculated from unprocessed aggregated
        // amounts
        Iterator<SelectedItem> iterator = copyOfSelectedItems.iterator();
        while ( iterator.hasNext() )
        {
            SelectedItem originalItem = iterator.next();
            i++;
            if ( originalItem.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE )
            {
                originalMeasureDataItem = originalItem.getItem();
                if ( originalMeasureDataItem.isCalculatedItem() == true )
                {
                    Map<DataItem, String> calcMeasureComponentList = findDataItemsInCalculatedMeasure( originalMeasureDataItem.getExpression() );
                    if ( calcMeasureComponentList.isEmpty() == false )
                    {
                        Map<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery = getTempCalcMeasuresToAddToOuterQuery();
                        tempCalcMeasuresToAddToOuterQuery.put( originalItem, calcMeasureComponentList );
                        calcMeasureRemoveList.add( originalItem );
                    }

                    Iterator<DataItem> mapIterator = calcMeasureComponentList.keySet().iterator();
                    while ( mapIterator.hasNext() )
                    {
                        DataItem componentDataItem = mapIterator.next();
                        // Nested calculated measures are not rejected here. A reason is recorded,
                        // and checkValid fails the query after the conversion.
                        if ( componentDataItem.isCalculatedItem() == true )
                        {
                            List newList = new ArrayList<DataItem>();
                            newList.add( originalMeasureDataItem );
                            createReasonNotValid( NESTED_CALCULATED_MEASURES_NOT_CURRENTLY_IMPLEMENTED, newList );
                        }
                        boolean found = false;
                        Iterator<SelectedItem> iter2 = copy2OfSelectedItems.iterator();
                        while ( iter2.hasNext() )
                        {
                            DataItem selectedDataItem = iter2.next().getItem();
                            DataItem sItem = null;
                            // References are unwrapped so that a component defined on the base
                            // item matches a selected reference to that item.
                            if ( selectedDataItem instanceof DataItemReference )
                                sItem = ( (DataItemReference) selectedDataItem ).getBaseDataItem();
                            else
                                sItem = selectedDataItem;

                            if ( componentDataItem == sItem )
                            {
                                // The map being iterated is updated only for an existing key,
                                // which does not change its structure.
                                calcMeasureComponentList.put( componentDataItem, selectedDataItem.getResultSetID() );
                                found = true;
                                break;
                            }
                        }
                        if ( found == false )
                        {
                            tempDataItem = generateNewDataItem( componentDataItem, getBusinessQuery(), selectedItems );
                            calcMeasureComponentList.put( componentDataItem, tempDataItem.getResultSetID() );
                            getTempDataItemsToRemoveFromOuterQuery().add( tempDataItem );
                        }
                    }
                }
            }
        }
        // remove the calculated measures from the selected list
        Iterator<SelectedItem> iter4 = calcMeasureRemoveList.iterator();
        while ( iter4.hasNext() )
        {
            SelectedItem selectedCalcMeasureToRemove = iter4.next();
            selectedItems.remove( selectedCalcMeasureToRemove );
        }

    }

    // collect the data items referenced by a calculated measure expression
    private Map<DataItem, String> findDataItemsInCalculatedMeasure( ExpressionInterface calcMeasureExpr )
    {
        List<DataItem> resources = calcMeasureExpr.getResources( DataItem.class, 0 );
        Map<DataItem, String> calcMeasureComponentList = new LinkedHashMap<DataItem, String>();
        Iterator<DataItem> iter = resources.iterator();
        while ( iter.hasNext() )
        {
            DataItem embeddedItem = iter.next();
            calcMeasureComponentList.put( embeddedItem, null );
        }
        return calcMeasureComponentList;
    }

    // function to return the data source table of an indicated DataItem
    DataSourceTable findDataSourceTable( DataItem dataItem )
        throws MetadataException
    {
        DataSourceTable dataSourceTable = null;
        ExpressionInterface expr = dataItem.getExpression();
        if ( expr instanceof QualifiedColumn )
        {
            QualifiedColumn qc = (QualifiedColumn) expr;
            dataSourceTable = qc.getDataSource();
        }
        else if ( expr != null )
        {
            List<QualifiedColumn> qcs = expr.getResources( QualifiedColumn.class, 2 );
            if ( qcs != null && qcs.size() > 0 )
            {
                dataSourceTable = qcs.get( 0 ).getDataSource();
            }
        }
        if ( dataSourceTable == null )
            _logger.debug( "Table not found for data item " + dataItem.getLabel() ); //$NON-NLS-1$

        return dataSourceTable;
    }

    /**
     * Groups the measures, first around column-based calculated measures and then by measure
     * table, and builds one U query per group.
     */
    private void buildUQueryModel( List<UQuery> UQueries, List<SelectedItem> selectedItems, List<DataSelection> unionSelections,
                                   DataSelection outerQuery )
        throws MetadataException
    {
        // need to create any GroupedMeasureList by Fact table and set the first item to be the GroupedItem in CalculatedMeasure
        List<List> measureListArray = new ArrayList<List>();

        // consolidate originalSelectedList into measureListArray based on calculated measure column references.
        List<SelectedItem> remainingSingleMeasureSelectedItems = new ArrayList<SelectedItem>();

        // determine if we have more than one measure in this list.
        remainingSingleMeasureSelectedItems.addAll( selectedItems );

        // find the categories in each measureList group
        measureListArray = consolidateCalcMeasuresBasedOnColumns( remainingSingleMeasureSelectedItems, selectedItems, measureListArray );

        // consolidate loneSelectedList into selected based on measure table column references.
        measureListArray = consolidateMeasures( remainingSingleMeasureSelectedItems, measureListArray );

        // this build a DataSelection list based on control measure
        buildUQueries( measureListArray, UQueries, selectedItems, unionSelections, outerQuery );
    }

    /**
     * Each column-based calculated measure starts a new group whenever its component's table
     * differs from the previous component's table. Every remaining aggregate from that same table
     * joins the group and is removed from the remaining list, so it is not grouped again.
     */
    private List<List> consolidateCalcMeasuresBasedOnColumns( List<SelectedItem> remainingSingleMeasureSelectedItems,
                                                              List<SelectedItem> selectedItems, List<List> measureListArray )
        throws MetadataException
    {
        Map<DataItem, String> mapping;
        List<SelectedItem> measureList = null;
        DataSourceTable previousDataSourceTable, dataSourceTable, origItemDataSourceTable;

        Map<SelectedItem, Map<DataItem, String>> tempColumnCalcMeasuresToAddToOuterQuery = getTempColumnCalcMeasuresToAddToOuterQuery();
        Iterator<SelectedItem> iterator = tempColumnCalcMeasuresToAddToOuterQuery.keySet().iterator();
        while ( iterator.hasNext() )
        {
            SelectedItem originalCalcMeasureItem = iterator.next();
            previousDataSourceTable = null;
            dataSourceTable = null;
            mapping = tempColumnCalcMeasuresToAddToOuterQuery.get( originalCalcMeasureItem );
            if ( mapping != null )
            {
                Iterator<DataItem> mappingIterator = mapping.keySet().iterator();
                while ( mappingIterator.hasNext() )
                {
                    DataItem dataItem = mappingIterator.next();
                    dataSourceTable = findDataSourceTable( dataItem );
                    // Assumes findDataSourceTable returned a table here. A null from it throws
                    // NullPointerException at this equals call.
                    if ( previousDataSourceTable == null ||
                        !dataSourceTable.equals( previousDataSourceTable ) )
                    {
                        measureList = new ArrayList<SelectedItem>();
                        measureListArray.add( measureList );
                    }
                    Iterator<SelectedItem> selectedItemsIt = selectedItems.iterator();
                    while ( selectedItemsIt.hasNext() )
                    {
                        SelectedItem selectedItem = selectedItemsIt.next();
                        // find item in SelectedItems List
                        if ( selectedItem.getItem() == dataItem )
                        {
                            measureList.add( selectedItem );
                            remainingSingleMeasureSelectedItems.remove( selectedItem );
                            break;
                        }
                    }
                    // Iterates over an array snapshot because items are removed from the list
                    // during the loop.
                    SelectedItem[] items =
                        remainingSingleMeasureSelectedItems.toArray( new SelectedItem[remainingSingleMeasureSelectedItems.size()] );
                    for ( SelectedItem selectedItem : items )
                    {
                        if ( selectedItem.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE )
                        {
                            origItemDataSourceTable = findDataSourceTable( selectedItem.getItem() );
                            if ( origItemDataSourceTable.equals( dataSourceTable ) )
                            {
                                measureList.add( selectedItem );
                                remainingSingleMeasureSelectedItems.remove( selectedItem );
                            }
                        }
                    }
                    previousDataSourceTable = dataSourceTable;
                }
            }
        }
        return measureListArray;
    }

    /**
     * Each remaining aggregate starts a group, and every later aggregate from the same table is
     * added to it. dontSearchList stops an absorbed item from starting its own group, so items
     * from tables A, B, A give groups [A, A] and [B].
     */
    private List<List> consolidateMeasures( List<SelectedItem> remainingSingleMeasureSelectedItems, List<List> measureListArray )
        throws MetadataException
    {
        List<SelectedItem> copyOfRemainingSingleMeasureSelectedItems = new ArrayList<SelectedItem>();
        copyOfRemainingSingleMeasureSelectedItems.addAll( remainingSingleMeasureSelectedItems );

        List<SelectedItem> dontSearchList = new ArrayList<SelectedItem>();

        Iterator<SelectedItem> iterator = remainingSingleMeasureSelectedItems.iterator();
        while ( iterator.hasNext() )
        {
            SelectedItem remainingItem = iterator.next();
            if ( remainingItem.getItem().getUsage() != DataItemActionType.USAGE_AGGREGATE )
                continue;
            if ( dontSearchList.contains( remainingItem ) )
                continue;
            // if it is a measure, find its data source table
            DataSourceTable dataSourceTable1 = findDataSourceTable( remainingItem.getItem() );
            List<SelectedItem> measureList = new ArrayList<SelectedItem>();
            measureList.add( remainingItem );
            Iterator<SelectedItem> iterator2 = copyOfRemainingSingleMeasureSelectedItems.iterator();
            while ( iterator2.hasNext() )
            {
                SelectedItem copyOfRemainingItem = iterator2.next();
                if ( copyOfRemainingItem.getItem().getUsage() != DataItemActionType.USAGE_AGGREGATE )
                    continue;
                if ( copyOfRemainingItem == remainingItem )
                    continue;
                if ( dontSearchList.contains( copyOfRemainingItem ) )
                    continue;
                DataSourceTable dataSourceTable2 = findDataSourceTable( copyOfRemainingItem.getItem() );
                if ( dataSourceTable1 == dataSourceTable2 )
                {
                    measureList.add( copyOfRemainingItem );
                    dontSearchList.add( copyOfRemainingItem );
                }
            }
            measureListArray.add( measureList );
        }
        return measureListArray;
    }

    /**
     * Builds one U query per selected aggregate. This overload is not called in the code shown.
     */
    private void buildUQueries( List<UQuery> UQueries, List<SelectedItem> selectedItems, List<DataSelection> unionSelections,
                                DataSelection outerQuery )
        throws MetadataException
    {
        int uqueryNum = 0;
        Iterator<SelectedItem> iterator = selectedItems.iterator();
        while ( iterator.hasNext() )
        {
            SelectedItem item = iterator.next();
            if ( item.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE )
            {
                // get the first control measure just to find the DSRQ table
                DataSourceTable dataSourceTable = findDataSourceTable( item.getItem() );

                // create a new blank data selection for this NewTabularUQuery
                DataSelection UQueryDataSelection = (DataSelection) (ExplicitJoinPathSupport) DataSelectionFactory.newDataSelection( outerQuery );
                uqueryNum += 1;

                // remove any keys or FILTERS that fall outside our control measue table
                UQueryDataSelection.setQueryProperty( BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true );
                UQuery uQuery = new UQuery( item, UQueryDataSelection, dataSourceTable, uqueryNum );

                uQuery.buildDataModel( selectedItems );

                unionSelections.add( uQuery._dataSelection );
                UQueries.add( uQuery );
            }

        }
    }

    /**
     * Merges U queries whose main measure tables are the same and rebuilds them from the merged
     * lists. This method is not called in the code shown.
     */
    private void optimizeUQueries( List<UQuery> uqueries, List<SelectedItem> selectedItems, List<DataSelection> unionSelections,
                                   DataSelection outerQuery )
        throws MetadataException
    {
        List<List> measureListArray = new ArrayList<List>();
        List<UQuery> removedUQueries = new ArrayList<UQuery>();
        boolean buildNewUQueries = false;

        Iterator<UQuery> iterator = uqueries.iterator();
        while ( iterator.hasNext() )
        {
            UQuery thisUQuery = iterator.next();
            int i = 0;

            // found it in the removed list. Ignore it here
            if ( removedUQueries.contains( thisUQuery ) )
                continue;

            List<SelectedItem> measureList = new ArrayList<SelectedItem>();
            measureList.add( thisUQuery.getControlMeasures().get( 0 ) );

            Iterator<UQuery> iter2 = uqueries.iterator();
            while ( iter2.hasNext() )
            {
                i++;
                if ( i == uqueries.size() )
                    break;

                // found it in the removed list. Ignore it here
                if ( removedUQueries.contains( uqueries.get( i ) ) )
                    continue;

                if ( thisUQuery.getMxTable() == uqueries.get( i ).getMxTable() )
                {
                    measureList.add( uqueries.get( i ).getControlMeasures().get( 0 ) );
                    removedUQueries.add( uqueries.get( i ) );
                    buildNewUQueries = true;
                }
            }
            // add each measure to the list
            measureListArray.add( measureList );

        }

        if ( buildNewUQueries )
        {
            // clear uqueries and rebuild using the measurelist
            uqueries.clear();
            unionSelections.clear();
            buildUQueries( measureListArray, uqueries, selectedItems, unionSelections, outerQuery );
        }
    }

    /**
     * Builds one U query per measure list, numbered from 1. The number becomes the U# prefix of
     * that query's result set ids.
     */
    private void buildUQueries( List<List> measureListArray, List<UQuery> UQueries, List<SelectedItem> selectedItems, List<DataSelection> unionSelections,
                                DataSelection outerQuery )
        throws MetadataException
    {
        int uqueryCount = 0;
        DataSourceTable lastDataSourceTable;
        DataSourceTable dataSourceTable;
        List<DataSourceTable> dataSourceTables = new ArrayList<DataSourceTable>();

        // create the U queries per measure list
        Iterator<List> iterator = measureListArray.iterator();
        while ( iterator.hasNext() )
        {
            List measureList = iterator.next();

            // get the first control measure just to find the DSRQ table
            lastDataSourceTable = null;
            dataSourceTables.clear();
            Iterator iter2 = measureList.iterator();
            while ( iter2.hasNext() )
            {
                DataItem measure = ( (SelectedItem) iter2.next() ).getItem();
                dataSourceTable = findDataSourceTable( measure );
                // Only a change from the previous table is recorded. Lists of tables A, A, B give
                // [A, B], which marks the U query as having multiple measure tables.
                if ( lastDataSourceTable == null || dataSourceTable != lastDataSourceTable )
                {
                    dataSourceTables.add( dataSourceTable );
                    lastDataSourceTable = dataSourceTable;
                }
            }

            // create a new blank data selection for this NewTabularUQuery
            DataSelection UQueryDataSelection = (DataSelection) (ExplicitJoinPathSupport) DataSelectionFactory.newDataSelection( outerQuery );
            uqueryCount += 1;
            // Updated on each pass, so after the loop it holds the total number of U queries
            // built.
            setUQueryCount( uqueryCount );

            // remove any keys or FILTERS that fall outside our control measue table
            UQueryDataSelection.setQueryProperty( BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true );

            UQuery uQuery = new UQuery( measureList, UQueryDataSelection, dataSourceTables, uqueryCount, this );

            // Every U query builds its columns from the same selectedItems list in the same order.
            // This is what lets the branches line up under UNION ALL.
            uQuery.buildDataModel( selectedItems );

            unionSelections.add( uQuery._dataSelection );
            UQueries.add( uQuery );
        }
    }

    /**
     * Maps the derived table's columns positionally onto selectedItems, adds the calculated
     * measures back, rebuilds the HAVING filters, removes temporary items and restores the
     * original column order.
     */
    private DataSelection buildOuterQuery( List<SelectedItem> selectedItems, DataSourceRelationalQuery dsrq )
        throws MetadataException
    {
        DataItem originalDataItem;

        DataSourceTable dsTable = null;

        // get the last UQ pointer created from buildUQueryModel and use references as Dataselection for setoperation
        DataSelection outerQuery = getOuterQuery();

        dsrq.setLabel( "DSRQ_UnionQuery" ); //$NON-NLS-1$
        outerQuery.setLabel( "OuterQuery" ); //$NON-NLS-1$

        // set key EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS
        outerQuery.setQueryProperty( BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true );

        // build a DSRQ using this Union Query for the Outer Query
        outerQuery.addDataSource( dsrq );

        dsTable = dsrq;

        // iterate tables in DSRQ and map to DataItemList
        List<Column> dsrqColumns = dsTable.getColumns();
        DataItemReference outDir = null;
        int i = 0;
        Iterator<Column> iterator = dsrqColumns.iterator();
        while ( iterator.hasNext() )
        {
            Column column = iterator.next();
            i++;
            // add to the Business Model in Outer Query -- make sure we maintain the original Order if selected list
            originalDataItem = selectedItems.get( i - 1 ).getItem();
            DataItem outItemColumn = newOuterItem( outerQuery, originalDataItem, column );
            outDir = outerQuery.newDataItemReference( outItemColumn );
            // The outer reference keeps the original result set id, so
            // restoreOriginalDataSelectionOrder can match it back.
            outDir.setResultSetID( originalDataItem.getResultSetID() );
            outerQuery.addBusinessItem( outDir );
            outerQuery.addResultItem( outDir, Role.COLUMN );
        }

        // Must run after the positional loop. Appending the calculated measures earlier would
        // shift the positions.
        addTempCalcMeasuresToOuterQuery( selectedItems, dsTable );

        // generate the postAggFilters and add using the newDataset
        generatePostAggFilters();

        // remove any aggregate references required for Having filters
        removeTempDataItemsFromOuterQuery( selectedItems );

        // replace the order by list
        return restoreOriginalDataSelectionOrder( outerQuery );
    }

    /**
     * Puts removed calculated measures back at the end of selectedItems and on the outer query.
     * Aggregate-based measures are rebuilt over the union columns. Column-based measures get a
     * cloned expression whose columns are swapped for union columns.
     */
    private void addTempCalcMeasuresToOuterQuery( List<SelectedItem> selectedItems, DataSourceTable dsTable )
        throws MetadataException
    {
        SelectedItem calcMeasureSelectedItem;

        // The return value is discarded.
        getOuterQuery().getSelectedItems();

        Map<SelectedItem, Map<DataItem, String>> calcMeasureMap = getTempCalcMeasuresToAddToOuterQuery();
        DataSelection outerQuery = getOuterQuery();

        Map<SelectedItem, Map<DataItem, String>> columnCalcMeasureMap = getTempColumnCalcMeasuresToAddToOuterQuery();

        Iterator<SelectedItem> iterator = calcMeasureMap.keySet().iterator();
        while ( iterator.hasNext() )
        {
            calcMeasureSelectedItem = iterator.next();
            // add to the children aggregates to the outerquery list
            selectedItems.add( calcMeasureSelectedItem );
            // The shared list is written back to the original query after every append.
            getBusinessQuery().setSelectedItems( selectedItems );
            // generate the datatiems from originalselecteditem list for outerquery
            generateNewDataItemForOuterQuery( calcMeasureSelectedItem.getItem(), dsTable );
        }

        // add to the children aggregates to the outerquery list
        Iterator<SelectedItem> iterator2 = columnCalcMeasureMap.keySet().iterator();
        while ( iterator2.hasNext() )
        {
            SelectedItem columnCalcMeasureSelectedItem = iterator2.next();

            // add to the children aggregates to the outerquery list
            selectedItems.add( columnCalcMeasureSelectedItem );
            getBusinessQuery().setSelectedItems( selectedItems );

            DataItem thisDataItem = columnCalcMeasureSelectedItem.getItem();

            Class qualifiedColumnClass = QualifiedColumn.class;
            getBusinessQuery().getBusinessModel();
            List<QualifiedColumn> columnList = thisDataItem.getResources( qualifiedColumnClass, 2 );

            Map<DataItem, String> mapping = getTempColumnCalcMeasuresToAddToOuterQuery().get( columnCalcMeasureSelectedItem );

            ResourceAwareStringExpression newRASE = null;

            try
            {
                newRASE = (ResourceAwareStringExpression) thisDataItem.getExpression().clone();
            }
            catch ( CloneNotSupportedException e )
            {
                throw new MetadataException( IQMetadataResourceBundle.getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e ); //$NON-NLS-1$
            }

            // use the original dataitem resource columns in place of the TempcalcmeasureDataItems
            int i = 0;
            Iterator<DataItem> mappingIterator = mapping.keySet().iterator();
            while ( mappingIterator.hasNext() )
            {
                DataItem DIFromQC = mappingIterator.next();
                // Only U query 1's column names are searched, so component columns are always
                // taken from the first union branch.
                String matchU1SasName = getUqueryResultSetId( DIFromQC, 1 );
                i++;
                Iterator<QualifiedColumn> dsrqColumnIterator = dsTable.getColumns().iterator();
                while ( dsrqColumnIterator.hasNext() )
                {
                    QualifiedColumn dsrqColumn = dsrqColumnIterator.next();
                    if ( matchU1SasName.equals( dsrqColumn.getSasName() ) )
                    {
                        // Works by position: the i-th mapping entry replaces the i-th column at
                        // depth 2 of the measure. The two orders must agree.
                        newRASE.replaceResource( columnList.get( i - 1 ), dsrqColumn, getOuterQuery().getBusinessModel(), false );
                        break;
                    }
                }
            }
            // If no union column matched, the original column stays in the cloned expression.
            DataItem newDataItem = newOuterItem( getOuterQuery(), thisDataItem, newRASE );
            DataItemReference outDir = null;
            outerQuery.addBusinessItem( newDataItem );
            outDir = outerQuery.newDataItemReference( newDataItem );
            outDir.setResultSetID( thisDataItem.getResultSetID() );
            outerQuery.addBusinessItem( outDir );
            outerQuery.addResultItem( outDir, Role.COLUMN );
        }
    }

    private void generateNewDataItemForOuterQuery( DataItem item, DataSourceTable dsTable )
        throws MetadataException
    {
        DataItemReference outDir = null;
        DataSelection outerQuery = getOuterQuery();
        DataItem outItemColumn = getEquivDataItem( outerQuery, item );
        outerQuery.addBusinessItem( outItemColumn );
        outDir = outerQuery.newDataItemReference( outItemColumn );
        outDir.setResultSetID( item.getResultSetID() );
        outerQuery.addBusinessItem( outDir );
        outerQuery.addResultItem( outDir, Role.COLUMN );
    }

    /**
     * A column already exported by the union is preferred. Otherwise the expression is rebuilt
     * recursively against the outer query.
     */
    private DataItem getEquivDataItem( DataSelection outerQuery, DataItem item )
        throws MetadataException
    {
        // look for a matching column in the union query first, otherwise rebuild the expression for the outer query
        DataItem newItem = _getEquivalentResultItem( outerQuery, item );
        if ( newItem == null )
        {
            ExpressionInterface oldExpression = item.getExpression();
            ExpressionInterface newExpression = _getEquivalentExpression( outerQuery, oldExpression );
            newItem = newOuterItem( outerQuery, item, newExpression );
        }
        return newItem;
    }

    /**
     * Copies label, usage, format and, for aggregates, aggregation type. The result set id becomes
     * "<new id>_<original id>", for example "DI3_Sales" for new id "DI3" and original id "Sales".
     */
    private DataItem newOuterItem( DataSelection outerQuery, DataItem item, ExpressionInterface newExpression )
        throws MetadataException
    {
        DataItem newItem = (DataItem) outerQuery.newDataItem();
        outerQuery.addBusinessItem( newItem );
        ( (RootDataItem) newItem ).setExpression( newExpression );
        newItem.setLabel( item.getLabel() );
        if ( item.getUsage() == DataItemActionType.USAGE_AGGREGATE )
            newItem.setAggregationType( item.getAggregationType() );
        newItem.setUsage( item.getUsage() );
        newItem.setFormat( item.getFormat() );
        newItem.setResultSetID( newItem.getResultSetID() + "_" + item.getResultSetID() ); //$NON-NLS-1$

        return newItem;
    }

    /**
     * Looks the item up as a component of an aggregate-based calculated measure, then finds the
     * union column named "U1" plus its result set id. For example, result set id "Sales" matches
     * column "U1Sales".
     */
    private DataItem _getEquivalentResultItem( DataSelection outerQuery, DataItem item )
        throws MetadataException
    {
        String matchU1SasName;
        DataItem returnDataItem = null;

        if ( _logger.isDebugEnabled() )
        {
            _logger.debug( "Match item=" + item.getIdentityString() ); //$NON-NLS-1$
        }

        // Find the corresponding PhysicalColumn for the Item.
        String resultSetID = null;

        Map<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery = getTempCalcMeasuresToAddToOuterQuery();
        Iterator<SelectedItem> iterator = tempCalcMeasuresToAddToOuterQuery.keySet().iterator();
        // The first calculated measure that lists the item supplies the id. A null id from that
        // measure ends the search only if no later measure supplies one.
        while ( ( resultSetID == null ) && ( iterator.hasNext() ) )
        {
            SelectedItem selectedItem = iterator.next();
            Map<DataItem, String> mapping = tempCalcMeasuresToAddToOuterQuery.get( selectedItem );

            if ( mapping != null && mapping.containsKey( item ) )
            {
                resultSetID = mapping.get( item );

                if ( resultSetID == null )
                {
                    if ( _logger.isDebugEnabled() )
                        _logger.debug( "    *** item's child in U queries has not yet been created ***" ); //$NON-NLS-1$
                    // We haven't created yet the column in the union query corresponding to this item
                }
            }
        }
        if ( resultSetID != null )
        {
            matchU1SasName = "U1" + resultSetID;
            if ( _logger.isDebugEnabled() )
                _logger.debug( "    matchU1SasName=[" + matchU1SasName + "]" ); //$NON-NLS-1$ //$NON-NLS-2$

            // now the column for this item in the union query it was selected from
            List<DataSourceRelationalQuery> tables = outerQuery.getObjects( true, DataSourceRelationalQuery.class );
            Iterator tableIt = tables.iterator();
            while ( tableIt.hasNext() && ( returnDataItem == null ) )
            {
                DataSourceRelationalQuery dsrq = (DataSourceRelationalQuery) tableIt.next();
                if ( _logger.isDebugEnabled() )
                    _logger.debug( "TABLE=" + dsrq.getIdentityString() ); //$NON-NLS-1$

                List<QualifiedColumn> columns = dsrq.getColumns();

                Iterator<QualifiedColumn> columnIterator = columns.iterator();
                while ( ( returnDataItem == null ) && ( columnIterator.hasNext() ) )
                {
                    QualifiedColumn qualifiedColumn = columnIterator.next();
                    if ( _logger.isDebugEnabled() )
                    {
                        _logger.debug( "  COLUMN=" + qualifiedColumn.getIdentityString() ); //$NON-NLS-1$
                        _logger.debug( "    getSasName=[" + qualifiedColumn.getSasName() + "]" ); //$NON-NLS-1$ //$NON-NLS-2$
                        _logger.debug( "    getDbmsName=[" + qualifiedColumn.getDbmsName() + "]" ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    if ( qualifiedColumn.getSasName().equals( matchU1SasName ) )
                    {
                        // If the column is equal, we found the Item.

                        returnDataItem = newOuterItem( outerQuery, item, qualifiedColumn );
                    }
                }
            }
        }
        if ( ( returnDataItem != null ) && _logger.isDebugEnabled() )
        {
            _logger.debug( "*** FOUND: " + returnDataItem.getIdentityString() + ", rsid=" //$NON-NLS-1$ //$NON-NLS-2$
                + returnDataItem.getResultSetID() + " ***" ); //$NON-NLS-1$
        }

        return returnDataItem;
    }

    /**
     * Rebuilds an expression for the outer query by its kind. Data items recurse, constants are
     * reused, function calls are cloned, columns are looked up by SAS name among the model's
     * tables and join tables, and string expressions have their data items replaced. Any other
     * kind throws.
     */
    private ExpressionInterface _getEquivalentExpression( DataSelection selection, ExpressionInterface oldExpression )
        throws MetadataException,
            InvalidIDException
    {
        ExpressionInterface newExpression = null;

        if ( oldExpression instanceof DataItem )
        {
            DataItem equivIdc = null;
            equivIdc = getEquivDataItem( selection, (DataItem) oldExpression );
            newExpression = equivIdc;
        }

        else if ( oldExpression instanceof ConstantExpression )
        {
            newExpression = oldExpression;
        }

        else if ( oldExpression instanceof FunctionCall ) // this includes all operators regardless of data type
        {
            FunctionCall func = (FunctionCall) oldExpression;
            FunctionCall newFunc = null;
            try
            {
                // Only the call itself is cloned. Its arguments are not translated to the outer
                // query.
                newFunc = (FunctionCall) func.clone();
            }
            catch ( CloneNotSupportedException e )
            {
                throw new MetadataException( IQMetadataResourceBundle.getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e ); //$NON-NLS-1$
            }
            newExpression = newFunc;
        }

        else if ( oldExpression instanceof QualifiedColumn ) // query still references tables that don't exist in the outer query
        {
            BusinessModel businessModel = selection.getBusinessModel();
            List<DataSourceTable> tables = businessModel.getObjects( true, DataSourceTable.class );
            List<Join> joins = businessModel.getObjects( true, Join.class );
            List<DataSourceTable> joinSources = new ArrayList<DataSourceTable>();
            for ( Join join : joins )
            {
                DataSourceTable leftTable = join.getLeftDataSource();
                DataSourceTable rightTable = join.getRightDataSource();
                joinSources.add( leftTable );
                joinSources.add( rightTable );
            }
            // Join endpoints are added because tables reached only through joins may be missing
            // from the model's own table list.
            addButNoDuplicates( tables, joinSources );

            QualifiedColumn qualifiedColumnFromItem = (QualifiedColumn) oldExpression;

            Iterator tableIt = tables.iterator();
            while ( tableIt.hasNext() && newExpression == null )
            {
                DataSourceTable table = (DataSourceTable) tableIt.next();
                // Tables are matched by ID because the outer model holds different objects for the
                // same table.
                if ( table.getID().equals( qualifiedColumnFromItem.getDataSource().getID() ) )
                {
                    ExpressionInterface newExpression1 = null;
                    List<QualifiedColumn> columns = table.getColumns();
                    Iterator<QualifiedColumn> columnIt = columns.iterator();
                    while ( columnIt.hasNext() )
                    {
                        QualifiedColumn qualifiedColumnFromSelection = columnIt.next();
                        QualifiedColumn found = AssociationStrategy.getInnerQueryColumn( qualifiedColumnFromItem, qualifiedColumnFromSelection );
                        if ( found != null )
                        {
                            newExpression1 = found;
                            break;
                        }
                    }
                    newExpression = newExpression1;
                }
            }
            if ( newExpression == null )
            {
                // should never get here. Error out
                String[] msgArgs =
                {
                    oldExpression.toString()
                };
                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter( "DataSelectionUtilitiesCantFindExpression.txt", msgArgs ); //$NON-NLS-1$
                throw new MetadataException( msg );
            }
        }

        else if ( oldExpression instanceof ResourceAwareStringExpression )
        {
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression) oldExpression;
            // Depth 65535 is passed here, so column resources at any nesting are seen.
            List<QualifiedColumn> resources = rase.getResources( QualifiedColumn.class, 65535 );
            if ( resources == null || resources.isEmpty() )
                newExpression = oldExpression;
            else
                newExpression = _createRASEExpression( selection, (ResourceAwareStringExpression) oldExpression );
        }

        else
        {
            throw new MetadataException( IQMetadataResourceBundle.getMessageFormatter( "DataSelectionUtilitiesSortSimpleExpression.txt", //$NON-NLS-1$
                                                                                       new Object[]
                                                                                       {
                                                                                           oldExpression.getClass().getName(), oldExpression
                                                                                       } ) );
        }
        return newExpression;
    }

    /**
     * The outer query only has a subset of the columns that the original query has. Returns the DSRQ QualifiedColumn when its SAS name matches the
     * given outerItemQualifiedColumn, otherwise null.
     */
    private static QualifiedColumn getInnerQueryColumn( QualifiedColumn outerItemQualifiedColumn, QualifiedColumn dsrqQualfiedColumn )
        throws MetadataException
    {
        QualifiedColumn found = null;
        String qcFromSelectionName = dsrqQualfiedColumn.getSasName();
        String qcFromItemName = outerItemQualifiedColumn.getSasName();
        boolean match = qcFromSelectionName.equals( qcFromItemName );
        if ( match )
        {
            found = dsrqQualfiedColumn;
        }
        return found;
    }

    /**
     * Appends each source item not already in the target, using equals. A null argument makes this
     * a no-op.
     */
    protected static void addButNoDuplicates( List targetList, List<DataSourceTable> sourceList )
    {
        if ( targetList != null && sourceList != null )
        {
            Iterator<DataSourceTable> it = sourceList.iterator();
            while ( it.hasNext() )
            {
                Object obj = it.next();
                if ( !targetList.contains( obj ) )
                {
                    targetList.add( obj );
                }
            }
        }
    }

    /**
     * Each data item in the cloned expression is replaced by its outer-query equivalent. A failed
     * lookup throws from _getEquivalentExpression.
     */
    private ResourceAwareStringExpression _createRASEExpression( DataSelection selection, ResourceAwareStringExpression oldExpression )
        throws MetadataException
    {
        ResourceAwareStringExpression newRASE = null;
        List<DataItem> oldDataItems = oldExpression.getResources( DataItem.class, 0 );
        try
        {
            newRASE = (ResourceAwareStringExpression) oldExpression.clone();
        }
        catch ( CloneNotSupportedException e )
        {
            throw new MetadataException( IQMetadataResourceBundle.getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e ); //$NON-NLS-1$
        }

        BusinessModel model = selection.getBusinessModel();
        ListIterator iterator = oldDataItems.listIterator();
        while ( iterator.hasNext() )
        {
            DataItem oldDataItem = (DataItem) iterator.next();
            DataItem newDataItem = (DataItem) _getEquivalentExpression( selection, oldDataItem );
            newRASE.replaceResource( oldDataItem, newDataItem, model, false );

        }
        return newRASE;
    }

    /**
     * Removes the temporary items, both from the outer query's select list and from selectedItems.
     * The two lists are matched by position, so the outer list must still line up with
     * selectedItems.
     */
    private void removeTempDataItemsFromOuterQuery( List<SelectedItem> selectedItems )
        throws MetadataException
    {
        List<SelectedItem> outerQuerySelectedItems = getOuterQuery().getSelectedItems();

        List<SelectedItem> outerQueryRemoveList = new ArrayList<SelectedItem>();
        List<SelectedItem> originalQueryRemoveList = new ArrayList<SelectedItem>();
        Iterator<DataItem> iterator = getTempDataItemsToRemoveFromOuterQuery().iterator();
        while ( iterator.hasNext() )
        {
            DataItem tempDataItem = iterator.next();
            int i = 0;
            Iterator<SelectedItem> selectedItemIterator = selectedItems.iterator();
            while ( selectedItemIterator.hasNext() )
            {
                i++;
                SelectedItem selectedItem = selectedItemIterator.next();
                if ( selectedItem.getItem() == tempDataItem )
                {
                    // add to the removal list
                    outerQueryRemoveList.add( outerQuerySelectedItems.get( i - 1 ) );
                    originalQueryRemoveList.add( selectedItem );
                    break;
                }
            }
        }
        // remove the temporary items from the outer query selected list
        Iterator<SelectedItem> iter = outerQueryRemoveList.iterator();
        while ( iter.hasNext() )
        {
            SelectedItem selectedItemToRemove = iter.next();
            outerQuerySelectedItems.remove( selectedItemToRemove );
            // The original query's selection is overwritten with the outer list on each removal,
            // and then with selectedItems in the next loop.
            getBusinessQuery().setSelectedItems( outerQuerySelectedItems );
        }
        // remove the temporary items from the original selected list
        Iterator<SelectedItem> iter2 = originalQueryRemoveList.iterator();
        while ( iter2.hasNext() )
        {
            SelectedItem selectedItemToRemove = iter2.next();
            selectedItems.remove( selectedItemToRemove );
            getBusinessQuery().setSelectedItems( selectedItems );
        }

    }

    // generate postAggFilters
    private void generatePostAggFilters()
        throws MetadataException
    {
        FilterItem originalFilterItem, newFI;
        ExpressionInterface newExpression = null;

        DataItem newDataItem = null;

        List<FilterItem> effectiveFilters = getHavingFilters();
        DataSelection outerQuery = getOuterQuery();
        BusinessModel businessModel = getOuterQuery().getBusinessModel();

        // Match filter to outer query
        List<FilterItem> filterItems = new ArrayList<FilterItem>();
        Integer i = 0;

        Iterator<FilterItem> iterator = effectiveFilters.iterator();
        while ( iterator.hasNext() )
        {
            originalFilterItem = iterator.next();
            newFI = outerQuery.newFilterItem();
            i = 0;
            newExpression = null;
            try
            {
                // A failed clone leaves newExpression null, and the replaceResource call below
                // then throws NullPointerException.
                newExpression = (ExpressionInterface) originalFilterItem.getExpression().clone();
            }
            catch ( CloneNotSupportedException e1 )
            {
                e1.printStackTrace();
            }

            List<DataItem> dataItemsForThisFilter = originalFilterItem.getDataItems( 0 );
            Iterator<DataItem> iterator2 = dataItemsForThisFilter.iterator();
            while ( iterator2.hasNext() )
            {
                DataItem filterDataItem = iterator2.next();
                Map<DataItem, Integer> havingMap = getHavingMap();
                if ( havingMap.containsKey( filterDataItem ) )
                {
                    i = havingMap.get( filterDataItem );
                    // havingMap positions are 1-based, as set in processPostAggFilters.
                    newDataItem = outerQuery.getSelectedItems().get( i - 1 ).getItem();
                }
                // A filter item missing from havingMap reuses the previous replacement, or null on
                // the first pass.
                newExpression.replaceResource( filterDataItem, newDataItem, businessModel, true );
            }
            newFI.setExpression( newExpression );
            outerQuery.addBusinessItem( newFI );
            filterItems.add( newFI );
        }
        // add to the outerquery
        outerQuery.setFilters( filterItems );

    }

    // generate postAggFilters
    private void generatePostAggFilters( List<SelectedItem> selectedItems, DataSourceTable unionDSRQ )
        throws MetadataException
    {
        FilterItem originalFilterItem, newFI;
        ExpressionInterface newExpression = null;

        DataItem newDataItem;

        List<FilterItem> effectiveFilters = getHavingFilters();
        DataSelection outerQuery = getOuterQuery();
        BusinessModel businessModel = getOuterQuery().getBusinessModel();

        // Match filter to outer query
        List<FilterItem> filterItems = new ArrayList<FilterItem>();

        DataItem originalDataItem;

        Iterator<FilterItem> iterator = effectiveFilters.iterator();
        while ( iterator.hasNext() )
        {
            originalFilterItem = iterator.next();
            newFI = outerQuery.newFilterItem();
            newExpression = null;
            try
            {
                newExpression = (ExpressionInterface) originalFilterItem.getExpression().clone();
            }
            catch ( CloneNotSupportedException e1 )
            {
                _logger.debug( e1.getMessage(), e1 );
            }

            List<DataItem> dataItemsForThisFilter = originalFilterItem.getDataItems( 0 );
            Iterator<DataItem> iterator2 = dataItemsForThisFilter.iterator();
            while ( iterator2.hasNext() )
            {
                DataItem filterDataItem = iterator2.next();
                newDataItem = null;
                // locate the filter data item in the SelectedItems list
                int i = 0;
                Iterator<SelectedItem> iter2 = selectedItems.iterator();
                while ( iter2.hasNext() )
                {
                    SelectedItem selectedItem = iter2.next();
                    originalDataItem = selectedItem.getItem();
                    i++;
                    try
                    {
                        if ( postAggFilterDataItemIsInSelectList( originalDataItem, filterDataItem ) == true )
                        {
                            newDataItem = outerQuery.getSelectedItems().get( i - 1 ).getItem();
                            break;
                        }
                    }

                    catch ( GenerationException e )
                    {
                        _logger.debug( e.getMessage(), e );
                    }
                }

                if ( newDataItem == null )
                {
                    // create a new dataitem and assign resultsetID to match dataitem
                    try
                    {
                        newDataItem = (DataItem) filterDataItem.clone();
                        newDataItem.getBusinessModel().addBusinessItem( newDataItem );
                    }
                    catch ( CloneNotSupportedException e )
                    {
                        _logger.debug( e.getMessage(), e );
                    }

                    // this is a filter newDataItem not found in the SelectedItems list. Add it here
                    generateNewDataItem( newDataItem, outerQuery, outerQuery.getSelectedItems() );

                    List columnList = newDataItem.getResources( QualifiedColumn.class, 0 );

                    Iterator columnIterator = columnList.iterator();
                    while ( columnIterator.hasNext() )
                    {
                        QualifiedColumn originalColumn = (QualifiedColumn) columnIterator.next();
                        List tempColumnList = unionDSRQ.getResources( QualifiedColumn.class, 0 );
                        Iterator tempColumnIterator = tempColumnList.iterator();
                        while ( tempColumnIterator.hasNext() )
                        {
                            QualifiedColumn tempOriginalColumn = (QualifiedColumn) tempColumnIterator.next();
                            if ( tempOriginalColumn.getSasName().equals( originalColumn.getSasName() ) )
                            {
                                newDataItem.replaceResource( originalColumn, tempOriginalColumn, businessModel, true );
                                break;
                            }
                        }
                    }
                }

                newExpression.replaceResource( filterDataItem, newDataItem, businessModel, true );
            }
            newFI.setExpression( newExpression );
            outerQuery.addBusinessItem( newFI );
            filterItems.add( newFI );
        }

        // add to the outerquery
        outerQuery.setFilters( filterItems );
    }

    /**
     * Two items match when their comparable SQL, generated against the outer query, is the same
     * string. This builds a full SQL expression generator on each call.
     */
    private boolean postAggFilterDataItemIsInSelectList( DataItem originalDataItem, DataItem filterDataItem )
        throws GenerationException
    {
        SQLExpressionAbstract sqlExpression = null;
        // set up factory
        SQLSASFactory tempSQLFactory = new SQLSASFactory();
        JoinGeneration joinGeneration = new JoinGeneration();
        joinGeneration.setDataSelectionProcessor( new RelationalDataSelectionProcessor( this.getOuterQuery() ) );
        joinGeneration.setDataSelection( this.getOuterQuery() );

        sqlExpression = tempSQLFactory.createSQLExpression();
        sqlExpression.setDataSelection( this.getOuterQuery() );
        sqlExpression.setDataSelectionProcessor( new RelationalDataSelectionProcessor( this.getOuterQuery() ) );
        sqlExpression.setJoinGenerator( joinGeneration );

        // generate the sql for original dataitem then
        String sql1 = sqlExpression.generateComparableExpressionSQL( originalDataItem, null );
        String sql2 = sqlExpression.generateComparableExpressionSQL( filterDataItem, null );
        if ( sql1.equals( sql2 ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Matches by label, whereas UQuery's version of this method matches by SAS name. Returns null
     * when no label matches.
     */
    private QualifiedColumn findColumnInDataSource( QualifiedColumn oldColumn, DataSourceTable newDataSource )
        throws MetadataException
    {
        QualifiedColumn newColumn = null;

        Iterator iterator = newDataSource.getColumns().iterator();
        while ( iterator.hasNext() )
        {
            QualifiedColumn column = (QualifiedColumn) iterator.next();
            if ( column.getLabel().equals( oldColumn.getLabel() ) )
            {
                newColumn = column;
                break;
            }
        }
        return newColumn;
    }

    /**
     * Adds a reference with result set id "U" plus the original id, for example "USales", as a
     * result column, and appends it to selectedItems. Usage is copied only for aggregates and
     * categories. A MetadataException returns the partially built item, or null.
     */
    private DataItem generateNewDataItem( DataItem originalDataItem, DataSelection dataSelection, List<SelectedItem> selectedItems )
    {
        DataItem dir = null;
        try
        {
            dir = dataSelection.newDataItemReference( originalDataItem );
            dir.setLabel( originalDataItem.getLabel() );

            String UQueryResultSetID = newNonUqueryResultSetID( originalDataItem );
            dir.setResultSetID( UQueryResultSetID );
            if ( originalDataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE )
                dir.setUsage( DataItemActionType.USAGE_AGGREGATE );
            else if ( originalDataItem.getUsage() == DataItemActionType.USAGE_CATEGORY )
                dir.setUsage( DataItemActionType.USAGE_CATEGORY );

            dataSelection.addBusinessItem( dir );
            dataSelection.addResultItem( dir, Role.COLUMN );

            SelectedItem selectedItem = new SelectedItem( dir, Role.COLUMN );
            selectedItems.add( selectedItem );
        }
        catch ( MetadataException e )
        {
            e.printStackTrace();
        }
        return dir;
    }

    // create new items based on orignal qualifiedcolumn passed in
    private DataItem generateNewDataItem( QualifiedColumn qualifiedColumn, DataSelection dataSelection, List<SelectedItem> selectedItems )
    {
        DataItem dir = null;
        try
        {

            RootDataItem item = dataSelection.newDataItem();
            item.setExpression( qualifiedColumn );
            item.setLabel( qualifiedColumn.getSasName() );
            item.setUsage( DataItemActionType.USAGE_AGGREGATE );
            dataSelection.addBusinessItem( item );
            dir = dataSelection.newDataItemReference( item );
            dir.setResultSetID( qualifiedColumn.getSasName() );
            dataSelection.addBusinessItem( dir );
            dataSelection.addResultItem( dir, Role.COLUMN );

            SelectedItem selectedItem = new SelectedItem( dir, Role.COLUMN );
            selectedItems.add( selectedItem );
        }
        catch ( MetadataException e )
        {
            e.printStackTrace();
        }
        return dir;
    }

    // restore original ordered selected list used in original business query
    private DataSelection restoreOriginalDataSelectionOrder( DataSelection outerQuery )
        throws MetadataException
    {
        SelectedItem originalItem;
        SelectedItem outerQueryItem;
        DataSelection originalSelection = getBusinessQuery();
        List<SelectedItem> originalSelectedItems = _originalSelectedItems;
        originalSelection.setSelectedItems( originalSelectedItems );
        List<SelectedItem> outerQuerySelectedItems = outerQuery.getSelectedItems();
        List<SelectedItem> tempSelectedItems = new ArrayList<SelectedItem>();
        Iterator<SelectedItem> iterator = originalSelectedItems.iterator();
        while ( iterator.hasNext() )
        {
            originalItem = iterator.next();
            Iterator<SelectedItem> iterator2 = outerQuerySelectedItems.iterator();
            while ( iterator2.hasNext() )
            {
                outerQueryItem = iterator2.next();
                if ( originalItem.getItem().getResultSetID().equals( outerQueryItem.getItem().getResultSetID() ) )
                {
                    tempSelectedItems.add( outerQueryItem );
                    break;
                }
            }
        }
        outerQuery.setSelectedItems( tempSelectedItems );
        return outerQuery;
    }

    // all category items need to be moved to beginning of selected List so each UQuery can build a valid SQLDataSelection
    private void reorderOriginalDataSelection( List<SelectedItem> reorderedSelectionList )
    {
        DataSelection businessQuery = getBusinessQuery();

        List<SelectedItem> originalSelectedItems = businessQuery.getSelectedItems();
        Iterator<SelectedItem> origSelectionIterater = originalSelectedItems.iterator();
        while ( origSelectionIterater.hasNext() )
        {
            SelectedItem originalItem = origSelectionIterater.next();
            if ( originalItem.getItem().getUsage() == DataItemActionType.USAGE_CATEGORY )
                reorderedSelectionList.add( originalItem );
        }

        origSelectionIterater = originalSelectedItems.iterator();
        while ( origSelectionIterater.hasNext() )
        {
            SelectedItem originalItem = origSelectionIterater.next();
            if ( originalItem.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE )
                reorderedSelectionList.add( originalItem );
        }
    }

    // This method to be implemented by the strategy so that they can determine the result set structure.
    @Override
    public String getResultSetStructure( BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy )
        throws IntelligentQueryException
    {
        return "Tabular";
    }

    /**
     * For example, result set id "Sales" gives "USales".
     */
    private String newNonUqueryResultSetID( DataItem originalDataItem )
    {
        return "U" + originalDataItem.getResultSetID(); //$NON-NLS-1$
    }

    /**
     * For example, list 2 and result set id "Sales" give "U2Sales".
     */
    public String getUqueryResultSetId( DataItem originalDataItem, int listNum )
    {
        return "U" + listNum + originalDataItem.getResultSetID(); //$NON-NLS-1$
    }

    /**
     * One branch of the UNION ALL, built around one or more control measures. It emits one column
     * per original selected item, in the same order as every other branch, so the branches line up
     * under UNION ALL.
     */
    class UQuery
    {

        /** Control measures of this UQuery */
        private List<SelectedItem> _controlMeasures = new ArrayList<SelectedItem>();

        /** Measure Tables used by the control measures */
        private List<DataSourceTable> _measureTables = new ArrayList<DataSourceTable>();

        /** Main Measure Table to Use */
        private DataSourceTable _mxTable;

        /** Toggle to multiple UQuery MXTables in this UQuery construct */
        private boolean _multipleMxTables = false;

        /** List of Category DataItems to be attached for this UQuery */
        private List<SelectedItem> _categories = new ArrayList<SelectedItem>();

        /** List of Categories Not Used in this UQuery construct */
        private List<SelectedItem> _remainingCategories = new ArrayList<SelectedItem>();

        /** List of U0 Sub Queries */
        private List<DataSourceRelationalQuery> _U0DSRQ = new ArrayList<DataSourceRelationalQuery>();

        /** Core Data Selection for the UQuery construct */
        private DataSelection _dataSelection;

        /** List of Data Selection for U0Queries */
        private List<DataSelection> _U0DataSelections = new ArrayList<DataSelection>();

        /** List of FilterItems for U0Queries */
        private List<FilterItem> _U0FilterItems;

        /** List of FilterItems for UQueries */
        private List<FilterItem> _UQueryFilterItems;

        /** List of UnconformedFilterItems Item Conditions **/
        private List<FilterItem> _nonConformedFilterItems;

        /** Owning strategy */
        private AssociationStrategy _associationStrategy;

        /** Join paths starting at a dependent mx table used in calculating measures * */
        private Map<List<Join>, Join> _U0JoinPaths = new LinkedHashMap<List<Join>, Join>();

        /** Table pairs that are dependent on this main measure table */
        private Map<DataSourceTable, Join> _otherSideOfMxTable = new LinkedHashMap<DataSourceTable, Join>();

        /** Table pairs that are dependent on this main measure table. Stays there if selected list does not contain a category * */
        private Map<DataSourceTable, Join> _otherSideOfMxTable2 = new LinkedHashMap<DataSourceTable, Join>();

        /** List of dependent tables, or filter tables */
        private Map<DataSourceTable, List<SelectedItem>> _dependentTables = new LinkedHashMap<DataSourceTable, List<SelectedItem>>();

        /** List of dependent tables stored with QC, or filter tables */
        private Map<DataSourceTable, List<QualifiedColumn>> _dependentTables2 = new LinkedHashMap<DataSourceTable, List<QualifiedColumn>>();

        /** list for the DataItems added to the datselection */
        private List<SelectedItem> _selectedItems = new ArrayList<SelectedItem>();

        /** List number of this UQuery, used as prefix in the result set ids */
        private int _listNum;

        /**
         * Placeholder values used for columns this branch does not compute, so that every branch
         * keeps the same column count and order.
         */
        private ConstantExpression _numericMissing = new ConstantExpression( MissingValues.toQueryString( MissingValues.Dot ), 2 );

        private ConstantExpression _characterMissing = new ConstantExpression( MissingValues.toQueryString( MissingValues.Dot ), 3 );

        /** Single control measure constructor */
        UQuery( SelectedItem controlMeasure, DataSelection dataSelection, DataSourceTable dataSourceTable, int listNum )
        {
            // add the first control measure info
            _controlMeasures.add( controlMeasure );
            _dataSelection = dataSelection;
            _measureTables.add( dataSourceTable );
            _listNum = listNum;
        }

        /** Main Association constructor */
        UQuery( List<SelectedItem> controlMeasureList, DataSelection dataSelection, List<DataSourceTable> dataSourceTableList, int listNum,
                AssociationStrategy associationStrategy )
        {
            // clone the control measure info
            for ( SelectedItem controlMeasureItem : controlMeasureList )
                _controlMeasures.add( controlMeasureItem );
            // clone the measure table info
            for ( DataSourceTable dataSourceTable : dataSourceTableList )
                _measureTables.add( dataSourceTable );
            // More than one measure table makes the strategy record a reason. The query is still
            // built, and checkValid rejects it afterwards.
            if ( dataSourceTableList.size() > 1 )
            {
                _multipleMxTables = true;
                AssociationStrategy.this.createReasonNotValid( MULTIPLE_MEASURE_TABLES_IN_SAME_UQUERY, _measureTables );
            }
            _dataSelection = dataSelection;
            _listNum = listNum;
            // Only this constructor sets _associationStrategy, and buildDataModel reads it. The
            // single-measure constructor leaves it null.
            _associationStrategy = associationStrategy;
        }

        /**
         * return all measures used in this uQuery Object
         * 
         * @return The List of measures used in this object
         */
        private List<SelectedItem> getControlMeasures()
        {
            return _controlMeasures;
        }

        /**
         * return Main Measure Table used in this uQuery Object
         * 
         * @return The Main Measure Table DataTable
         */
        private DataSourceTable getMxTable()
        {
            return _mxTable;
        }

        /**
         * return All FilterItems used in this U0Query Object
         * 
         * @return The List of FilterItems used in this Query level
         */
        private List<FilterItem> getU0FilterItems()
        {
            return _U0FilterItems;
        }

        /**
         * return All FilterItems used in this UQuery Object
         * 
         * @return The List of FilterItems used in this Query level
         */
        private List<FilterItem> getUQueryFilterItems()
        {
            return _UQueryFilterItems;
        }

        /**
         * return All UnConformedFilterItems used in this uQuery Object
         * 
         * @return The List of UnConformedFilterItems used in this Query
         */
        private List<FilterItem> getNonConformedFilterItems()
        {
            return _nonConformedFilterItems;
        }

        /**
         * adds the mapped SelectedItem from the DataItem
         */
        private void addSelectedItem( DataItem item )
        {
            SelectedItem selectedItem = new SelectedItem( item, Role.COLUMN );

            _selectedItems.add( selectedItem );
        }

        /**
         * return overall DataSelection used in this uQuery Object
         * 
         * @return The DataSelection used in this Query level
         */
        private DataSelection getDataSelection()
        {
            return _dataSelection;
        }

        /**
         * Order matters: categories must be known before dependent tables are found, the main
         * measure table must be set before its joins are split, and the join paths must be known
         * before the U0 segments are built.
         */
        void buildDataModel( List<SelectedItem> originalSelectedItems )
            throws MetadataException
        {
            List<Join> joinListToExamine;
            findCategories( originalSelectedItems );

            // build the base MXSegment and connect it to this DataSelection obj.
            if ( _multipleMxTables )
                _mxTable = buildMXSegment();
            else
                _mxTable = _measureTables.get( 0 );

            // gather categories not reporting to MX table only used when non dependent table needs to apply in conformed reports
            findDependentTables( _associationStrategy.getMatrix(), originalSelectedItems );

            // build U0Segments from MainTable to dependent facts
            joinListToExamine = findOtherSideOfMxTableJoins();

            initJoinPathsFromMxTable( joinListToExamine );

            // check for additional filters needed
            findPreAggFiltersFromMxTable();

            // conformed dimensions not requiring an additional building of dependent tables.
            if ( _dependentTables.isEmpty() && !_multipleMxTables )
                buildDataSelection( originalSelectedItems );
            // non conformed table build with U0 query segments two methods using same list return list for each uQuery.
            else
            {
                buildU0Segment();
                buildDataSelection( originalSelectedItems, _U0DSRQ );
            }

            generatePreAggFilters( getDataSelection(), getUQueryFilterItems() );
        }

        // method to return a joinList not already contained in paths from Mx
        private List<Join> findOtherSideOfMxTableJoins()
            throws MetadataException
        {
            List<Join> joins = _associationStrategy.getBusinessQuery().getEffectiveJoinPath();

            List<Join> copyOfJoins = new ArrayList<Join>();
            copyOfJoins.addAll( joins );
            Iterator<Join> iter = joins.iterator();
            while ( iter.hasNext() )
            {
                Join join = iter.next();
                // use find right side
                if ( join.getLeftDataSource() == _mxTable )
                {
                    // find the conformed path that doesn't directly touch host table. Call it first U branch
                    _otherSideOfMxTable.put( join.getRightDataSource(), join );
                    copyOfJoins.remove( join );
                }
                // check other side
                else if ( join.getRightDataSource() == _mxTable )
                {
                    // find the conformed path that doesn't directly touch host table. Call it first U branch
                    _otherSideOfMxTable.put( join.getLeftDataSource(), join );
                    copyOfJoins.remove( join );
                }
            }
            // A copy is kept because _otherSideOfMxTable is later reduced to tables with no
            // further joins.
            _otherSideOfMxTable2.putAll( _otherSideOfMxTable );
            return copyOfJoins;
        }

        /**
         * A neighbour of the main table that leads on to further tables gets its whole path
         * recorded in _U0JoinPaths and leaves _otherSideOfMxTable. The tables left there become
         * single-table U0 segments.
         */
        private void initJoinPathsFromMxTable( List<Join> masterJoinList )
            throws MetadataException
        {
            List<Join> copyOfJoins = new ArrayList<Join>();
            copyOfJoins.addAll( masterJoinList );

            Map<DataSourceTable, Join> copyOfOtherSideOfMxTable = new LinkedHashMap<DataSourceTable, Join>();
            copyOfOtherSideOfMxTable.putAll( _otherSideOfMxTable );

            // find each tables conformed status to our current table and so forth.
            Iterator<Map.Entry<DataSourceTable, Join>> mxIter = _otherSideOfMxTable.entrySet().iterator();
            while ( mxIter.hasNext() )
            {
                // start with main table and process each side releaving dependent branches until we find branch tables conform by table. Keys is side
                // Table and Value is Join to that table from main table
                Map.Entry<DataSourceTable, Join> e = mxIter.next();
                DataSourceTable otherSideMxTable = e.getKey();
                boolean singleTable = true;
                List<Join> thisJoinPath = new ArrayList<Join>();

                // find all other tables on this side
                List<DataSourceTable> otherSideOfThisTable = findOtherSideOfThisTableJoins( otherSideMxTable, masterJoinList );
                // process each join
                Iterator<DataSourceTable> otherSideMxTableIter = otherSideOfThisTable.iterator();
                while ( otherSideMxTableIter.hasNext() )
                {
                    DataSourceTable otherSideTable = otherSideMxTableIter.next();

                    Iterator<Join> iter2 = masterJoinList.iterator();
                    while ( iter2.hasNext() )
                    {
                        Join join = iter2.next();
                        // these joins are our original table,the other table with join to other tables not connected to main table
                        if ( join.getLeftDataSource() == otherSideMxTable &&
                            join.getRightDataSource() == otherSideTable &&
                            join.getRightDataSource() != _mxTable )
                        {
                            thisJoinPath.add( join );
                            copyOfJoins.remove( join );
                            singleTable = false;
                            findJoinPathForU0Segment( join.getRightDataSource(), thisJoinPath, copyOfJoins );
                        }
                        else if ( join.getRightDataSource() == otherSideMxTable &&
                            join.getLeftDataSource() == otherSideTable &&
                            join.getLeftDataSource() != _mxTable )
                        {
                            thisJoinPath.add( join );
                            copyOfJoins.remove( join );
                            singleTable = false;
                            findJoinPathForU0Segment( join.getLeftDataSource(), thisJoinPath, copyOfJoins );
                        }
                    }
                }
                if ( !singleTable )
                {
                    _U0JoinPaths.put( thisJoinPath, _otherSideOfMxTable.get( otherSideMxTable ) );
                    copyOfOtherSideOfMxTable.remove( otherSideMxTable );
                }
            }
            _otherSideOfMxTable.clear();
            _otherSideOfMxTable.putAll( copyOfOtherSideOfMxTable );
        }

        /**
         * Recursively follows joins away from the main table. Each recursion level works on its
         * own copy of the join list, so a join removed at one level can still be seen at another.
         */
        private void findJoinPathForU0Segment( DataSourceTable thisJoinTable, List<Join> thisJoinPath, List<Join> masterJoinList )
            throws MetadataException
        {
            List<Join> copyOfMasterJoinList = new ArrayList<Join>();
            copyOfMasterJoinList.addAll( masterJoinList );

            List<DataSourceTable> otherSideOfThisTable = findOtherSideOfThisTableJoins( thisJoinTable, masterJoinList );
            Iterator<DataSourceTable> otherSideMxTableIter = otherSideOfThisTable.iterator();
            while ( otherSideMxTableIter.hasNext() )
            {
                DataSourceTable otherSideTable = otherSideMxTableIter.next();

                Iterator<Join> iter2 = masterJoinList.iterator();
                while ( iter2.hasNext() )
                {
                    Join join = iter2.next();
                    // these joins are our original table,the other table with join to other tables not connected to main table
                    if ( join.getLeftDataSource() == thisJoinTable &&
                        join.getRightDataSource() == otherSideTable &&
                        join.getRightDataSource() != _mxTable )
                    {
                        thisJoinPath.add( join );
                        copyOfMasterJoinList.remove( join );
                        findJoinPathForU0Segment( join.getRightDataSource(), thisJoinPath, copyOfMasterJoinList );
                    }
                    else if ( join.getRightDataSource() == thisJoinTable &&
                        join.getLeftDataSource() == otherSideTable &&
                        join.getLeftDataSource() != _mxTable )
                    {
                        thisJoinPath.add( join );
                        copyOfMasterJoinList.remove( join );
                        findJoinPathForU0Segment( join.getLeftDataSource(), thisJoinPath, copyOfMasterJoinList );
                    }
                }
            }
        }

        // method used to return all other joins on this table side.
        private List<DataSourceTable> findOtherSideOfThisTableJoins( DataSourceTable thisTable, List<Join> thisJoinPath )
            throws MetadataException
        {
            List<DataSourceTable> otherSideOfThisTable = new ArrayList<DataSourceTable>();

            Iterator<Join> joinsIter = thisJoinPath.iterator();
            while ( joinsIter.hasNext() )
            {
                // use find right side
                Join join = joinsIter.next();
                if ( ( join.getLeftDataSource() == thisTable ) )
                    otherSideOfThisTable.add( join.getRightDataSource() );
                // check other side
                else if ( ( join.getRightDataSource() == thisTable ) )
                    otherSideOfThisTable.add( join.getLeftDataSource() );
            }
            return otherSideOfThisTable;
        }

        /*
         * find non-conformed dimensions and create a subquery from which we can join back to the measure table to conform something often times the
         * customer states the measure is only paired with a single dependent dimension and wants to remove it. This query is then done to find the
         * dimensional characters that define the measure rows of interest
         */
        private void findNonConformedDimensions( List<SelectedItem> originalSelectedItems )
            throws MetadataException
        {
            // setup to find measure dimensions in join that are already conformed and remove from unconformed tables list
            Iterator<DataSourceTable> iterator = _dependentTables.keySet().iterator();
            while ( iterator.hasNext() )
            {
                DataSourceTable dependentTable = iterator.next();
                // check the categories to drill side S->M != dimensional table
                List<SelectedItem> categoriesThatDontJoinToDependentTable = findCategoriesThatDontJoinDirectlyToDependentTable( dependentTable );
                if ( categoriesThatDontJoinToDependentTable.isEmpty() != true )
                {
                    findSnowflakeCategories( dependentTable, categoriesThatDontJoinToDependentTable );
                    // return the categories not conformed on dependent table back to the list and each new select Item.
                    List<SelectedItem> selectedItemList = _dependentTables.get( dependentTable );
                    selectedItemList.addAll( categoriesThatDontJoinToDependentTable );

                }
            }

            // also add not selected categories filters into the dependent list with first table generated on this outerquery, this is usually
            // the main dependent outer join.
            Iterator<DataSourceTable> iterator2 = _dependentTables2.keySet().iterator();
            while ( iterator2.hasNext() )
            {
                DataSourceTable dependentTable = iterator2.next();
                // check the categories to drill side S->M != dimensional table
                List<QualifiedColumn> nonSelectedCategoriesThatDontJoinToDependentTable = findFilterCategoriesThatDontJoinDirectlyToDependentTable( dependentTable );
                if ( nonSelectedCategoriesThatDontJoinToDependentTable.isEmpty() == false )
                {
                    findSnowflakeNSFilterCategories( dependentTable, nonSelectedCategoriesThatDontJoinToDependentTable );
                    List<QualifiedColumn> qualifiedColumnList = _dependentTables2.get( dependentTable );
                    qualifiedColumnList.addAll( nonSelectedCategoriesThatDontJoinToDependentTable );
                }
            }
        }

        // method to determine if the list of categories passed in are not conformed to the dependent tables.
        private void findSnowflakeCategories( DataSourceTable dependentTable, List<SelectedItem> categoriesThatDontJoinToDependentTables )
            throws MetadataException
        {
            Iterator<SelectedItem> iterator;
            QualifiedColumn compareCategoryQC;

            List<SelectedItem> removeCategoryList = new ArrayList<SelectedItem>();

            // must be dependent on dimTable to remove from error list -- dependent filter table
            List<DataSourceTable> otherSideOfDependentTable = findONECardinalitiesInDependentTableJoins( dependentTable );

            // match the category items to the categoriesThatDontJoinToDependentTables and remove them in the event they conform to any ONE
            // dependentTable joined

            iterator = categoriesThatDontJoinToDependentTables.iterator();
            while ( iterator.hasNext() )
            {

                SelectedItem compareCategoryItem = iterator.next();
                // find qualified columns for the categories and use with the controlosparse list
                Class qualifiedColumnClass = QualifiedColumn.class;
                BusinessModel model = _associationStrategy.getBusinessQuery().getBusinessModel();
                List<QualifiedColumn> compareCategoryQCList =
                    compareCategoryItem.getResources( qualifiedColumnClass, 2 );
                compareCategoryQC = compareCategoryQCList.get( 0 );
                DataSourceTable compareCategoryTable = compareCategoryQC.getDataSource();

                Iterator<DataSourceTable> iterator2 = otherSideOfDependentTable.iterator();
                while ( iterator2.hasNext() )
                {
                    DataSourceTable startingTable = iterator2.next();
                    if ( isCompareCategoryConformed( compareCategoryTable, startingTable ) )
                    {
                        // remove it from the list of unmatched categories before continuing.
                        removeCategoryList.add( compareCategoryItem );
                        break;
                    }
                }
            }
            iterator = removeCategoryList.iterator();
            while ( iterator.hasNext() )
            {
                SelectedItem removeItem = iterator.next();
                categoriesThatDontJoinToDependentTables.remove( removeItem );
            }
        }

        // method to determine if the list of categories passed in are not conformed to the dependent tables.
        private void findSnowflakeNSFilterCategories( DataSourceTable dependentTable, List<QualifiedColumn> categoriesThatDontJoinToDependentTables )
            throws MetadataException
        {
            Iterator<QualifiedColumn> iterator;
            QualifiedColumn compareCategoryQC;

            List<QualifiedColumn> removeCategoryList = new ArrayList<QualifiedColumn>();

            // must be dependent on dimTable to remove from error list
            List<DataSourceTable> otherSideOfDependentTable = findONECardinalitiesInDependentTableJoins( dependentTable );

            // match the category items to the categoriesThatDontJoinToDependentTables and remove them in the event they conform to any ONE
            // dependentTable joined
            Iterator<QualifiedColumn> iterator1 = categoriesThatDontJoinToDependentTables.iterator();
            while ( iterator1.hasNext() )
            {
                compareCategoryQC = iterator1.next();
                DataSourceTable compareCategoryTable = compareCategoryQC.getDataSource();
                Iterator<DataSourceTable> iterator3 = otherSideOfDependentTable.iterator();
                while ( iterator3.hasNext() )
                {
                    DataSourceTable startingTable = iterator3.next();
                    if ( isCompareCategoryConformed( compareCategoryTable, startingTable ) )
                    {
                        // remove it from the list of unmatched categories before continuing.
                        removeCategoryList.add( compareCategoryQC );
                        break;
                    }
                }
            }
            iterator = removeCategoryList.iterator();
            while ( iterator.hasNext() )
            {
                QualifiedColumn removeItem = iterator.next();
                categoriesThatDontJoinToDependentTables.remove( removeItem );
            }
        }

        // method to follow the join path from controlTable to determine if compareCategoryTable is a conformed table to this controlTable.
        private boolean isCompareCategoryConformed( DataSourceTable compareCategoryTable, DataSourceTable controlTable )
            throws MetadataException
        {
            Join join;
            List<Join> joins = _associationStrategy.getBusinessQuery().getEffectiveJoinPath();

            Iterator<Join> iterator = joins.iterator();
            while ( iterator.hasNext() )
            {
                join = iterator.next();
                if ( ( join.getLeftDataSource() == controlTable ) &&
                    ( ( join.getCardinality() == Cardinality.MANY_TO_ONE ) ||
                    ( join.getCardinality() == Cardinality.ONE_TO_ONE ) ) )
                {
                    // end with no recursion
                    if ( join.getRightDataSource() == compareCategoryTable )
                    {
                        return true; // found the conformance
                    }
                    // recurse table in path using new right table
                    else
                    {
                        if ( isCompareCategoryConformed( compareCategoryTable, join.getRightDataSource() ) )
                            return true;
                    }
                }
                else if ( ( join.getRightDataSource() == controlTable ) &&
                    ( ( join.getCardinality() == Cardinality.ONE_TO_MANY ) ||
                    ( join.getCardinality() == Cardinality.ONE_TO_ONE ) ) )
                {
                    // end with no recursion
                    if ( join.getLeftDataSource() == compareCategoryTable )
                    {
                        return true; // found the conformance
                    }
                    // recurse table in path using new left table
                    else
                    {
                        if ( isCompareCategoryConformed( compareCategoryTable, join.getLeftDataSource() ) )
                            return true;
                    }
                }
            }
            return false;
        }

        // method to return dimension, fact relationships using the 1 cardinality
        private List<DataSourceTable> findONECardinalitiesInDependentTableJoins( DataSourceTable dependentTable )
            throws MetadataException
        {
            List<DataSourceTable> otherSideOfDependentTable = new ArrayList<DataSourceTable>();

            List<Join> joins = _associationStrategy.getBusinessQuery().getEffectiveJoinPath();
            Iterator<Join> iter = joins.iterator();
            while ( iter.hasNext() )
            {
                // ensure we only address nodes that require a single row locator
                Join join = iter.next();
                if ( ( join.getLeftDataSource() == dependentTable ) && ( join.getCardinality() == Cardinality.MANY_TO_ONE ) )
                    otherSideOfDependentTable.add( join.getRightDataSource() );
                else if ( ( join.getRightDataSource() == dependentTable ) && ( join.getCardinality() == Cardinality.ONE_TO_MANY ) )
                    otherSideOfDependentTable.add( join.getLeftDataSource() );
            }
            return otherSideOfDependentTable;
        }

        // methods to find all categories that existing not dependent in the measure table joinpath to the indicated dimensiontable.
        private List<SelectedItem> findCategoriesThatDontJoinDirectlyToDependentTable( DataSourceTable dependentTable )
            throws MetadataException
        {
            List<SelectedItem> categoriesNotInDependentTableJoin = new ArrayList<SelectedItem>();

            List<Join> joins = _associationStrategy.getBusinessQuery().getEffectiveJoinPath();

            // check the categories to drill side S->M != dimensional table
            Iterator<SelectedItem> iterator = _categories.iterator();
            while ( iterator.hasNext() )
            {
                SelectedItem categoryItem = iterator.next();
                // find qualified columns for the categories and use with the controlosparse list
                Class qualifiedColumnClass = QualifiedColumn.class;
                BusinessModel model = _associationStrategy.getBusinessQuery().getBusinessModel();
                List<QualifiedColumn> categoryQCList = categoryItem.getResources( qualifiedColumnClass, 65535 );
                // Only the first column of each category is checked. A category with no columns
                // throws.
                QualifiedColumn categoryQC = categoryQCList.get( 0 );
                boolean found = false;
                // if you find it, remove this table from the nonConformed list.
                Iterator<Join> iterator2 = joins.iterator();
                while ( iterator2.hasNext() )
                {
                    Join join = iterator2.next();
                    if ( ( join.getLeftDataSource() == dependentTable ) && ( join.getRightDataSource() == categoryQC.getDataSource() ) )
                    {
                        found = true;
                        break;
                    }
                    else if ( ( join.getRightDataSource() == dependentTable ) && ( join.getLeftDataSource() == categoryQC.getDataSource() ) )
                    {
                        found = true;
                        break;
                    }
                }
                if ( found == false )
                    categoriesNotInDependentTableJoin.add( categoryItem );
            }
            return categoriesNotInDependentTableJoin;
        }

        // method to find all filters
        private List<QualifiedColumn> findFilterCategoriesThatDontJoinDirectlyToDependentTable( DataSourceTable dependentTable )
            throws MetadataException
        {
            List<QualifiedColumn> categoriesNotInDependentTableJoin = new ArrayList<QualifiedColumn>();
            List<FilterItem> categoryFiltersNotInDependentTableJoin = new ArrayList<FilterItem>();
            _nonConformedFilterItems = categoryFiltersNotInDependentTableJoin;
            // check the categories to drill side S->M != dimensional table
            List<FilterItem> filterItems = _associationStrategy.getWhereFilters();
            List<Join> joins = _associationStrategy.getBusinessQuery().getEffectiveJoinPath();

            Iterator<FilterItem> iterator = filterItems.iterator();
            while ( iterator.hasNext() )
            {
                FilterItem filterItem = iterator.next();
                boolean filterHasDataItems = false;
                List dataItemsForThisFilter = filterItem.getDataItems( 0 );
                Iterator dataItemIterator = dataItemsForThisFilter.iterator();
                while ( dataItemIterator.hasNext() )
                {
                    filterHasDataItems = true;
                    DataItem filterDataItem = (DataItem) dataItemIterator.next();
                    // determine if filter includes an aggregate or non-aggregate item
                    if ( filterDataItem.getUsage() != DataItemActionType.USAGE_CATEGORY )
                        continue;
                    // compare to the measures in the selected list
                    List qualifiedColumnList = filterDataItem.getResources( QualifiedColumn.class, 0 );
                    Iterator columnIterator = qualifiedColumnList.iterator();
                    while ( columnIterator.hasNext() )
                    {
                        QualifiedColumn categoryQC = (QualifiedColumn) columnIterator.next();
                        boolean found = false;
                        // if you find it, remove this table from the nonConformed list.
                        Iterator<Join> iterator2 = joins.iterator();
                        while ( iterator2.hasNext() )
                        {
                            Join join = iterator2.next();
                            if ( ( join.getLeftDataSource() == dependentTable ) && ( join.getRightDataSource() == categoryQC.getDataSource() ) )
                            {
                                found = true;
                                break;
                            }
                            else if ( ( join.getRightDataSource() == dependentTable ) && ( join.getLeftDataSource() == categoryQC.getDataSource() ) )
                            {
                                found = true;
                                break;
                            }
                        }
                        if ( found == false )
                        {
                            // check it is not been added yet to selected category list
                            boolean add = true;
                            Iterator<SelectedItem> iterator3 = _categories.iterator();
                            while ( iterator3.hasNext() )
                            {
                                SelectedItem selectedItem = iterator3.next();
                                DataItem originalCategoryDataItem = selectedItem.getItem();

                                List DIqualifiedColumnList =
                                    originalCategoryDataItem.getResources( QualifiedColumn.class, 2 );
                                QualifiedColumn originalCategoryQC = (QualifiedColumn) DIqualifiedColumnList.get( 0 );
                                if ( originalCategoryQC == categoryQC )
                                {
                                    add = false;
                                    break;
                                }
                            }
                            if ( add == true )
                            {
                                categoriesNotInDependentTableJoin.add( categoryQC );
                                categoryFiltersNotInDependentTableJoin.add( filterItem );
                            }
                        }
                    }
                }
                if ( filterHasDataItems == false )
                {
                    List filterColumnList = filterItem.getResources( QualifiedColumn.class, 0 );
                    Iterator filterColumnIterator = filterColumnList.iterator();
                    while ( filterColumnIterator.hasNext() )
                    {
                        QualifiedColumn filterColumn = (QualifiedColumn) filterColumnIterator.next();
                        // test for aggregate filters using matching hole table
                        boolean found = false;
                        // is this column a category or measure? Anything can be a category but we need a measure on another table
                        // in order to draw association
                        if ( filterColumnIsNotACategory( filterColumn, dependentTable ) )
                            continue;
                        // if you find it, remove this table from the nonConformed list.
                        Iterator<Join> iterator2 = joins.iterator();
                        while ( iterator2.hasNext() )
                        {
                            Join join = iterator2.next();
                            if ( ( join.getLeftDataSource() == dependentTable ) && ( join.getRightDataSource() == filterColumn.getDataSource() ) )
                            {
                                found = true;
                                break;
                            }
                            else if ( ( join.getRightDataSource() == dependentTable ) && ( join.getLeftDataSource() == filterColumn.getDataSource() ) )
                            {
                                found = true;
                                break;
                            }
                        }
                        if ( found == false )
                        {
                            // check that it is not been added yet to selected category list
                            boolean add = true;
                            Iterator<SelectedItem> iterator3 = _categories.iterator();
                            while ( iterator3.hasNext() )
                            {
                                SelectedItem selectedItem = iterator3.next();
                                DataItem originalCategoryDataItem = selectedItem.getItem();
                                List<QualifiedColumn> DIqualifiedColumnList =
                                    originalCategoryDataItem.getResources( QualifiedColumn.class, 65535 );
                                QualifiedColumn originalCategoryQC = DIqualifiedColumnList.get( 0 );
                                if ( originalCategoryQC == filterColumn )
                                {
                                    add = false;
                                    break;
                                }
                            }
                            if ( add == true )
                            {
                                categoriesNotInDependentTableJoin.add( filterColumn );
                                categoryFiltersNotInDependentTableJoin.add( filterItem );
                            }
                        }
                    }
                }
            }
            return categoriesNotInDependentTableJoin;
        }

        // method to filter out filters that are not categories
        private boolean filterColumnIsNotACategory( QualifiedColumn filterColumn, DataSourceTable dependentTable )
            throws MetadataException
        {
            // if it is apart of the measure table then it's a measure? right?
            List<QualifiedColumn> mxColumnList = getMxTable().getColumns();
            Iterator<QualifiedColumn> iterator2 = mxColumnList.iterator();
            while ( iterator2.hasNext() )
            {
                QualifiedColumn measureTableColumn = iterator2.next();
                if ( filterColumn == measureTableColumn )
                    return true;
            }
            // if it is apart of the dependent table then it's a measure? right?
            // FIXME: this should consider all the dependentTables and not just the single one that is currently considered
            List<QualifiedColumn> dependentColumnList = dependentTable.getColumns();
            Iterator<QualifiedColumn> iterator3 = dependentColumnList.iterator();
            while ( iterator3.hasNext() )
            {
                QualifiedColumn measureTableColumn = iterator3.next();
                if ( filterColumn == measureTableColumn )
                    return true;
            }
            return false;
        }

        // find all filters assigned to the UQuery Pass to generate methods
        private void findPreAggFiltersFromMxTable()
            throws MetadataException
        {
            boolean dataItemFound;
            BusinessModel businessModel = AssociationStrategy.this.getBusinessQuery().getBusinessModel();
            List<FilterItem> UQueryFilterItems = new ArrayList<FilterItem>();

            // Start with the filters that were originally on the where clause
            List<FilterItem> effectiveFilters = _associationStrategy.getWhereFilters();
            _UQueryFilterItems = UQueryFilterItems;

            // map the UQueryFilterItems predicate to the MXTable
            Iterator<FilterItem> iter = effectiveFilters.iterator();
            while ( iter.hasNext() )
            {
                FilterItem originalFilterItem = iter.next();
                // try to find table using filter dataitems
                dataItemFound = findMxFiltersBasedOnDataItems( originalFilterItem, UQueryFilterItems, businessModel );
                if ( dataItemFound == true )
                    continue;
                // try to find table using qualified column filters when they are not part of dataitem.
                findMxFiltersBasedOnColumns( originalFilterItem, UQueryFilterItems, businessModel );
            }
        }

        // find all filters for this U0List
        private void findPreAggFiltersForThisU0Segment( List<DataSourceTable> U0TableList )
            throws MetadataException
        {
            boolean dataItemFound;
            BusinessModel businessModel = AssociationStrategy.this.getBusinessQuery().getBusinessModel();
            List<FilterItem> U0FilterItems = new ArrayList<FilterItem>();

            // Start with the filters that were originally on the where clause
            List<FilterItem> effectiveFilters = _associationStrategy.getWhereFilters();
            _U0FilterItems = U0FilterItems;

            // map the U0FilterItems predicate to the MXTable
            Iterator<FilterItem> iter = effectiveFilters.iterator();
            while ( iter.hasNext() )
            {
                FilterItem originalFilterItem = iter.next();
                // try to find table using filter dataitems
                dataItemFound = findU0FiltersBasedOnDataItems( originalFilterItem, U0FilterItems, U0TableList, businessModel );
                if ( dataItemFound == true )
                    continue;
                // try to find table using qualified column filters when they are not part of dataitem.
                findU0FiltersBasedOnColumns( originalFilterItem, U0FilterItems, U0TableList, businessModel );
            }
        }

        // find filters based on dataitems on the MxTable
        private boolean findMxFiltersBasedOnDataItems( FilterItem originalFilterItem, List<FilterItem> UQueryFilterItems, BusinessModel businessModel )
            throws MetadataException
        {
            List<DataItem> dataItemsForThisFilter;
            DataItem dataItem;
            boolean dataItemFound = false;
            DataSourceTable mxTable = getMxTable();

            dataItemsForThisFilter = originalFilterItem.getDataItems( 0 );
            Iterator iterator = dataItemsForThisFilter.iterator();
            // only process the first filter dataitem because they should all have to join back to the mx table
            if ( iterator.hasNext() )
            {
                dataItem = (DataItem) iterator.next();
                if ( AssociationStrategy.this.findDataSourceTable( dataItem ) == mxTable )
                {
                    UQueryFilterItems.add( originalFilterItem );
                }
                dataItemFound = true;
            }
            return dataItemFound;
        }

        // find filters based on dataitems on the U0Table
        private boolean findU0FiltersBasedOnDataItems( FilterItem originalFilterItem, List<FilterItem> U0FilterItems, List<DataSourceTable> U0TableList, BusinessModel businessModel )
            throws MetadataException
        {
            List<DataItem> dataItemsForThisFilter;
            boolean dataItemFound = false;
            DataSourceTable mxTable = getMxTable();

            dataItemsForThisFilter = originalFilterItem.getDataItems( 0 );
            Iterator iterator = dataItemsForThisFilter.iterator();
            while ( iterator.hasNext() )
            {
                DataItem dataItem = (DataItem) iterator.next();
                // don't process the mxTableColumn
                if ( AssociationStrategy.this.findDataSourceTable( dataItem ) == mxTable )
                {
                    continue;
                }
                // check for this DataItem in the U0Table List
                else
                {
                    Iterator iter2 = U0TableList.iterator();
                    while ( iter2.hasNext() )
                    {
                        DataSourceTable thisU0Table = (DataSourceTable) iter2.next();
                        if ( AssociationStrategy.this.findDataSourceTable( dataItem ) == thisU0Table )
                        {

                            U0FilterItems.add( originalFilterItem );
                            dataItemFound = true;
                            break;
                        }
                    }
                }
            }
            return dataItemFound;
        }

        // find filters based on columns in the qualifiedcolumn on the MXTable
        private void findMxFiltersBasedOnColumns( FilterItem originalFilterItem, List<FilterItem> UQueryFilterItems, BusinessModel businessModel )
            throws MetadataException
        {
            List<QualifiedColumn> thisFilterQualifiedColumns;
            QualifiedColumn filterColumn;
            DataSourceTable mxTable = getMxTable();
            // compare to the measures in the selected list
            thisFilterQualifiedColumns = originalFilterItem.getResources( QualifiedColumn.class, 0 );
            Iterator iterator = thisFilterQualifiedColumns.iterator();
            // use only the 1st table column for found, these should only join back to the measure table directly
            if ( iterator.hasNext() )
            {
                filterColumn = (QualifiedColumn) iterator.next();
                List<QualifiedColumn> columnList = mxTable.getColumns();
                Iterator iterator2 = columnList.iterator();
                while ( iterator2.hasNext() )
                {
                    QualifiedColumn measureTableColumn = (QualifiedColumn) iterator2.next();
                    if ( filterColumn == measureTableColumn )
                    {
                        UQueryFilterItems.add( originalFilterItem );
                        break;
                    }
                }
            }
        }

        // find filters based on columns in the qualifiedcolumn on the U0Table
        private void findU0FiltersBasedOnColumns( FilterItem originalFilterItem, List<FilterItem> U0FilterItems, List<DataSourceTable> U0TableList, BusinessModel businessModel )
            throws MetadataException
        {
            List<QualifiedColumn> thisU0TableColumnList;
            List<QualifiedColumn> thisFilterQualifiedColumns;
            DataSourceTable mxTable = getMxTable();
            // compare to the measures in the selected list
            thisFilterQualifiedColumns = originalFilterItem.getResources( QualifiedColumn.class, 0 );
            Iterator iterator = thisFilterQualifiedColumns.iterator();
            while ( iterator.hasNext() )
            {
                QualifiedColumn filterColumn = (QualifiedColumn) iterator.next();
                List<QualifiedColumn> columnList = mxTable.getColumns();

                // don't process the mxTableColumn
                Iterator iterator2 = columnList.iterator();
                while ( iterator2.hasNext() )
                {
                    QualifiedColumn measureTableColumn = (QualifiedColumn) iterator2.next();
                    if ( filterColumn == measureTableColumn )
                    {
                        // One column on the measure table ends the whole check for this filter,
                        // even if later columns belong to U0 tables.
                        return;
                    }
                }
                // check for this DataItem in the U0Table List
                Iterator iter2 = U0TableList.iterator();
                while ( iter2.hasNext() )
                {
                    DataSourceTable thisU0Table = (DataSourceTable) iter2.next();
                    thisU0TableColumnList = thisU0Table.getColumns();
                    Iterator iterator3 = thisU0TableColumnList.iterator();
                    while ( iterator3.hasNext() )
                    {
                        QualifiedColumn thisU0TableColumn = (QualifiedColumn) iterator3.next();
                        // questionable: not able to see outer table so use the sas name instead.
                        if ( filterColumn.getSasName().equals( thisU0TableColumn.getSasName() ) )
                        {
                            U0FilterItems.add( originalFilterItem );
                            break;
                        }
                    }
                }
            }
        }

        // find all of the measure table categories and place into the _categories list
        private void findCategories( List<SelectedItem> originalSelectedItems )
            throws MetadataException
        {

            // find all Category Items in the list and place into the _categories list
            Iterator<SelectedItem> iterator = originalSelectedItems.iterator();
            while ( iterator.hasNext() )
            {
                SelectedItem item = iterator.next();
                if ( item.getItem().getUsage() == DataItemActionType.USAGE_CATEGORY )
                    _categories.add( item );
            }
            // All categories start as unassigned. U0 segments remove the ones they take.
            _remainingCategories.addAll( _categories );
        }

        // build the new DataSelection for the UQuery and connect it to this DataSelection obj.
        private void buildDataSelection( List<SelectedItem> originalSelectedItems )
            throws MetadataException
        {
            DataItem originalDataItem;

            Iterator<SelectedItem> iterator = originalSelectedItems.iterator();
            while ( iterator.hasNext() )
            {
                SelectedItem item = iterator.next();
                originalDataItem = item.getItem();
                // set the non controlmeasures to missing values. They are assumed allready selected.
                if ( originalDataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE )
                {
                    if ( itemIsNotAControlMeasure( item ) )
                    {
                        // generate missing-value data items here based on originalDataItem measure
                        generateNewMissingDataItem( item.getItem() );
                    }
                    // this is a control measure generate it
                    else
                    {
                        generateNewDataItem( item.getItem(), _dataSelection );
                    }
                }
                // non measures pass through as is to new selected list and regenerate the nwe U# prefixed resultsetids
                else
                {
                    generateNewDataItem( item.getItem(), _dataSelection );
                }
            }
        }

        // build the new DataSelection for the UQuery and connect it to this DataSelection obj.
        private void buildDataSelection( List<SelectedItem> originalSelectedItems, List<DataSourceRelationalQuery> U0DSRQ )
            throws MetadataException
        {
            DataItem originalDataItem;

            Iterator<SelectedItem> iterator = originalSelectedItems.iterator();
            while ( iterator.hasNext() )
            {
                SelectedItem item = iterator.next();
                // data items as originally processed by DataSelection()
                originalDataItem = item.getItem();
                // need to examine the qualified to locate what the originalItem.resultSetId was...Hard to trace...
                List<QualifiedColumn> originalQualifiedColumn =
                    item.getResources( QualifiedColumn.class, 65535 );

                // set the non controlmeasures to missing values. They are assumed already selected.
                if ( originalDataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE )
                {
                    if ( itemIsNotAControlMeasure( item ) )
                    {
                        // generate missing-value data items here based on originalDataItem measure
                        generateNewMissingDataItem( originalDataItem );
                    }
                    // this is a dependent control measure get column based on qualifier
                    else
                    {
                        // With several measure tables, the measure is taken from the Mx1 subquery
                        // column of the same SAS name. If no column matches, no column is added
                        // and the column positions shift.
                        if ( _multipleMxTables == false )
                        {
                            generateNewDataItem( originalDataItem, _dataSelection );
                        }
                        else
                        {
                            // use the matching column of the MxTable
                            List<Column> MxDSRQColumns = getMxTable().getColumns();
                            Iterator<Column> iterator2 = MxDSRQColumns.iterator();
                            while ( iterator2.hasNext() )
                            {
                                Column mxColumn = iterator2.next();
                                if ( mxColumn.getSasName().equals( originalQualifiedColumn.get( 0 ).getSasName() ) )
                                {
                                    generateNewDataItem( mxColumn, _dataSelection );
                                    break;
                                }
                            }
                        }
                    }
                }

                // non measures pass through as is to new selected list and regenerate the nwe U# prefixed resultsetids
                else
                {
                    // Categories are read from a U0 subquery when one exports them, matched by
                    // "U<n><id>" for calculated items and by SAS name otherwise. Failing that, the
                    // original item is used.
                    if ( U0DSRQ.isEmpty() )
                    {
                        generateNewDataItem( originalDataItem, _dataSelection );
                    }
                    else
                    {
                        // find Column to DataItem mapping for U0DSRQ
                        boolean categoryFound = false;
                        Iterator iterator2 = U0DSRQ.iterator();
                        while ( iterator2.hasNext() )
                        {
                            DataSourceRelationalQuery dsrq = (DataSourceRelationalQuery) iterator2.next();
                            DataSourceTable dsTable = (DataSourceTable) dsrq;
                            List<Column> dsrqColumns = dsTable.getColumns();
                            Iterator column3Iterator = dsrqColumns.iterator();
                            while ( column3Iterator.hasNext() )
                            {
                                Column column = (Column) column3Iterator.next();
                                // check for calculated items
                                if ( item.getItem().isCalculatedItem() == true )
                                {
                                    String UNumMatchingSASName = "U" + _listNum + item.getItem().getResultSetID();
                                    if ( column.getSasName().equals( UNumMatchingSASName ) )
                                    {
                                        generateNewDataItem( column, _dataSelection );
                                        categoryFound = true;
                                        break;
                                    }
                                }
                                // check for category sas name
                                else if ( column.getSasName().equals( originalQualifiedColumn.get( 0 ).getSasName() ) )
                                {
                                    generateNewDataItem( column, _dataSelection );
                                    categoryFound = true;
                                    break;
                                }
                            }
                            if ( categoryFound == true )
                                break;
                        }
                        // assume category was used in original dependent table and passes through to results
                        if ( categoryFound == false )
                        {
                            generateNewDataItem( originalDataItem, _dataSelection );
                        }
                    }
                }
            }
        }

        /**
         * Copies each filter's expression object into a new filter on the target selection,
         * replacing any filters already set there. The expression is shared, not cloned.
         */
        private void generatePreAggFilters( DataSelection dataSelection, List<FilterItem> originalFilterItems )
            throws MetadataException
        {
            FilterItem filterItem, newFI;

            List<FilterItem> filterItems = new ArrayList<FilterItem>();
            Iterator<FilterItem> iter = originalFilterItems.iterator();
            while ( iter.hasNext() )
            {
                filterItem = iter.next();
                newFI = dataSelection.newFilterItem();
                newFI.setExpression( filterItem.getExpression() );
                dataSelection.addBusinessItem( newFI );
                filterItems.add( newFI );
            }
            // set the filters on this data selection
            dataSelection.setFilters( filterItems );
        }

        /**
         * Builds a subquery that selects one column for each control measure, then adds it as a
         * data source labelled "Mx1", which acts as the single main measure table.
         */
        private DataSourceTable buildMXSegment()
            throws MetadataException
        {
            // build a subquery of the measures only and return a single Mx Table
            List<QualifiedColumn> measureColumnList = null;

            // create a new blank data selection for this UQuery
            DataSelection MxDataSelection = (DataSelection) (ExplicitJoinPathSupport) DataSelectionFactory.newDataSelection( AssociationStrategy.this.getOuterQuery() );
            // remove any keys or FILTERS that fall outside our control measure table
            MxDataSelection.setQueryProperty( BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true );

            // create first item from control measure
            Iterator<SelectedItem> iter = _controlMeasures.iterator();
            while ( iter.hasNext() )
            {
                SelectedItem measureItem = iter.next();
                measureColumnList =
                    measureItem.getResources( QualifiedColumn.class, 65535 );

                // Uses only the first column of each measure at full depth.
                generateNewDataItem( measureColumnList.get( 0 ), MxDataSelection );
            }
            // create DSRQ from new DataSelection and attach to the Outer Query Model
            DataSourceRelationalQuery MxDSRQ = _dataSelection.newDataSourceRelationalQuery( MxDataSelection );
            MxDSRQ.setLabel( "Mx1" ); //$NON-NLS-1$
            _dataSelection.addDataSource( MxDSRQ );
            return MxDSRQ;
        }

        private void buildU0Segment()
            throws MetadataException
        {
            List<Join> newJoinPath = new ArrayList<Join>();

            // Multi-table paths are built first, then single neighbour tables. Categories taken by
            // earlier segments are not offered to later ones.
            newJoinPath = buildU0SegmentFromJoinPaths( newJoinPath );
            newJoinPath = buildU0SegmentFromSingleTables( newJoinPath );
            
            // set the join Path with the DSRQ Join
            ( (ExplicitJoinPathSupport) _dataSelection ).setExplicitJoinPath( newJoinPath );
        }

        /**
         * For each recorded path, builds a DISTINCT subquery of its categories and join keys, then
         * joins it back to the main table by rewriting the original join condition onto the new
         * columns.
         */
        private List<Join> buildU0SegmentFromJoinPaths( List<Join> newJoinPath )
            throws MetadataException
        {
            List<Join> thisJoinPath;

            Iterator<Map.Entry<List<Join>, Join>> iterator2 = _U0JoinPaths.entrySet().iterator();
            while ( iterator2.hasNext() )
            {
                Map.Entry e = iterator2.next();
                // start with U0 table and process it.
                thisJoinPath = (List<Join>) e.getKey();

                DataSelection U0DataSelection = (DataSelection) (ExplicitJoinPathSupport) DataSelectionFactory.newDataSelection( AssociationStrategy.this.getOuterQuery() );
                _U0DataSelections.add( U0DataSelection );

                // find the join linking to the original table, this is the first entry in the key
                Join u0Join = _U0JoinPaths.get( thisJoinPath );

                // build the dataselection of the dependent tables segment.
                // find all categories to build using build method
                if ( buildU0DataSelection( thisJoinPath, U0DataSelection, u0Join ) == false )
                    continue; // skip to next join in the list

                // create a DSRQ using this Union DataSelection for the Outer Query
                DataSourceRelationalQuery U0dsrq = _dataSelection.newDataSourceRelationalQuery( U0DataSelection );
                // label this Metadata element for easier relocation on the query hueristic
                U0dsrq.setLabel( "U0" + iterator2 ); //$NON-NLS-1$
                // place in the Data model for later use
                _dataSelection.addDataSource( U0dsrq );
                _U0DSRQ.add( U0dsrq );

                // build the join between the new Dependent Data set and the New U Query
                Join dsrqJoin = U0DataSelection.newJoin();
                U0DataSelection.addBusinessRule( dsrqJoin );

                try
                {

                    // need to clone the condition as it is reused for later join for right side.
                    ConditionalExpression condition = (ConditionalExpression) u0Join.getJoinCondition().clone();
                    // Whichever side the main table was on, the rewritten join always has the main
                    // table on the left and the subquery on the right.
                    if ( u0Join.getLeftDataSource() == _mxTable )
                    {
                        replaceColumns( condition, u0Join.getLeftDataSource(), _mxTable, dsrqJoin.getBusinessModel() );
                        replaceColumns( condition, u0Join.getRightDataSource(), U0dsrq, dsrqJoin.getBusinessModel() );
                    }
                    else
                    {
                        replaceColumns( condition, u0Join.getRightDataSource(), _mxTable, dsrqJoin.getBusinessModel() );
                        replaceColumns( condition, u0Join.getLeftDataSource(), U0dsrq, dsrqJoin.getBusinessModel() );
                    }

                    dsrqJoin.setLeftDataSource( _mxTable );
                    dsrqJoin.setRightDataSource( U0dsrq );
                    dsrqJoin.setJoinCondition( condition );
                    newJoinPath.add( dsrqJoin );
                }
                catch ( CloneNotSupportedException er )
                {
                    er.printStackTrace();
                }
            }
            return newJoinPath;
        }

        private List<Join> buildU0SegmentFromSingleTables( List<Join> newJoinPath )
            throws MetadataException
        {
            DataSourceTable otherSideOfMxTable;
            Join u0Join;

            Iterator<Map.Entry<DataSourceTable, Join>> iterator = _otherSideOfMxTable.entrySet().iterator();
            while ( iterator.hasNext() )
            {
                Map.Entry e = iterator.next();
                // start with U0 table and process it.
                otherSideOfMxTable = (DataSourceTable) e.getKey();

                DataSelection U0DataSelection = (DataSelection) (ExplicitJoinPathSupport) DataSelectionFactory.newDataSelection( AssociationStrategy.this.getOuterQuery() );
                _U0DataSelections.add( U0DataSelection );

                u0Join = _otherSideOfMxTable.get( otherSideOfMxTable );

                // build the dataselection of the dependent tables segment.
                // find all categories to build using build method
                if ( buildU0DataSelection( otherSideOfMxTable, U0DataSelection, u0Join ) == false )
                    continue; // skip to next join in the list
                // create a DSRQ using this Union DataSelection for the Outer Query
                DataSourceRelationalQuery U0dsrq = _dataSelection.newDataSourceRelationalQuery( U0DataSelection );
                // label this Metadata element for easier relocation on the query hueristic
                U0dsrq.setLabel( "U0" + iterator ); //$NON-NLS-1$

                // place in the Data model for later use
                _dataSelection.addDataSource( U0dsrq );
                _U0DSRQ.add( U0dsrq );

                // build the join between the new Dependent Data set and the New U Query
                Join dsrqJoin = U0DataSelection.newJoin();
                U0DataSelection.addBusinessRule( dsrqJoin );

                try
                {
                    // need to clone the condition as it is reused for later join for right side.
                    ConditionalExpression condition = (ConditionalExpression) u0Join.getJoinCondition().clone();
                    if ( u0Join.getLeftDataSource() == _mxTable )
                    {
                        replaceColumns( condition, u0Join.getLeftDataSource(), _mxTable, dsrqJoin.getBusinessModel() );
                        replaceColumns( condition, u0Join.getRightDataSource(), U0dsrq, dsrqJoin.getBusinessModel() );
                    }
                    else
                    {
                        replaceColumns( condition, u0Join.getRightDataSource(), _mxTable, dsrqJoin.getBusinessModel() );
                        replaceColumns( condition, u0Join.getLeftDataSource(), U0dsrq, dsrqJoin.getBusinessModel() );
                    }
                    dsrqJoin.setLeftDataSource( _mxTable );
                    dsrqJoin.setRightDataSource( U0dsrq );
                    dsrqJoin.setJoinCondition( condition );
                    newJoinPath.add( dsrqJoin );
                }
                catch ( CloneNotSupportedException er )
                {
                    er.printStackTrace();
                }
            }
            return newJoinPath;
        }

        // match up permutations of tables and build each U0 segment by segment using the categories in this join path
        private boolean buildU0DataSelection( List<Join> thisJoinPath, DataSelection U0DataSelection, Join MxJoin )
            throws MetadataException
        {
            List<QualifiedColumn> categoryColumns = null;
            List<SelectedItem> removeCategoryList = new ArrayList<SelectedItem>();

            // force distinct values of items in the U0Querylist
            U0DataSelection.setQueryProperty( BusinessQueryProperty.RETURN_DISTINCT_VALUES, true );
            U0DataSelection.setQueryProperty( BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true );

            List<DataSourceTable> joinTables = findTablesInThisJoinPath( thisJoinPath );

            // match up items to the other side of mx table s->m->otherside to "S" category
            // place all category columns in the datamodel for the u0 table
            Iterator<SelectedItem> iterator = _remainingCategories.iterator();
            while ( iterator.hasNext() )
            {
                SelectedItem categoryItem = iterator.next();
                categoryColumns = categoryItem.getResources( QualifiedColumn.class, 65535 );
                int i = 0;
                Iterator iterator2 = categoryColumns.iterator();
                while ( iterator2.hasNext() )
                {
                    QualifiedColumn categoryColumn = (QualifiedColumn) iterator2.next();
                    // assume order is address the name column instead of the id column if it is calculated
                    i++;
                    // For a calculated category, only its first column is considered, and the item
                    // itself is selected instead of that column.
                    if ( ( i == 2 ) && ( categoryItem.getItem().isCalculatedItem() == true ) )
                        break;

                    // check each join for the category column table
                    Iterator iterator3 = joinTables.iterator();
                    while ( iterator3.hasNext() )
                    {
                        DataSourceTable joinTable = (DataSourceTable) iterator3.next();
                        if ( categoryColumn.getDataSource() == joinTable )
                        {
                            // generate the dataitems but for calculated items use the item and not the column. Add this to the list
                            // to remove from the General Category list used for other tables
                            if ( ( categoryItem.getItem().isCalculatedItem() == true ) )
                                generateNewDataItem( categoryItem.getItem(), U0DataSelection );
                            else
                                generateNewDataItem( categoryColumn, U0DataSelection );
                            // place on remove list
                            removeCategoryList.add( categoryItem );
                            break;
                        }
                    }
                }
            }

            // no categories and a main table category exist
            if ( removeCategoryList.isEmpty() && categoriesInThisJoinPath( joinTables ) )
                return false;
            // remove each item from the categories list
            Iterator remoteIter = removeCategoryList.iterator();
            while ( remoteIter.hasNext() )
            {
                SelectedItem removeCategory = (SelectedItem) remoteIter.next();
                _remainingCategories.remove( removeCategory );
            }

            // generate keycolumn sub segment query for the join linking tables to conform to. Location is based on MxTable
            generateCategoryKeyColumnSubQuery( thisJoinPath, U0DataSelection, joinTables, MxJoin );

            // check for additional filters needed
            findPreAggFiltersForThisU0Segment( joinTables );

            // install the UQueryfilter Items
            generatePreAggFilters( U0DataSelection, getU0FilterItems() );

            // set the join Path
            ( (ExplicitJoinPathSupport) U0DataSelection ).setExplicitJoinPath( thisJoinPath );
            return true;
        }

        /**
         * Checks all categories, not only the remaining ones. Returns true as soon as any category
         * column lies on one of the given tables.
         */
        private boolean categoriesInThisJoinPath( List<DataSourceTable> joinTables )
            throws MetadataException
        {
            // check whether any category column belongs to one of the join tables
            Iterator<SelectedItem> iterator = _categories.iterator();
            while ( iterator.hasNext() )
            {
                SelectedItem categoryItem = iterator.next();
                List<QualifiedColumn> categoryColumns =
                    categoryItem.getResources( QualifiedColumn.class, 65535 );
                int i = 0;
                Iterator categoryColumnIterator = categoryColumns.iterator();
                while ( categoryColumnIterator.hasNext() )
                {
                    QualifiedColumn categoryColumn = (QualifiedColumn) categoryColumnIterator.next();

                    // check each join for the category column table
                    Iterator iterator3 = joinTables.iterator();
                    while ( iterator3.hasNext() )
                    {
                        DataSourceTable joinTable = (DataSourceTable) iterator3.next();
                        if ( categoryColumn.getDataSource() == joinTable )
                            // another categories is present on the same table and should be processed later on.
                            return true;
                    }
                }
            }
            return false;
        }

        // match up permutations of tables and determine build each U0 segment by segment
        // overloaded routine to build U0 segment by segment
        private boolean buildU0DataSelection( DataSourceTable otherSideOfMxTable, DataSelection U0DataSelection, Join MxJoin )
            throws MetadataException
        {
            List<QualifiedColumn> categoryColumns = null;
            List<DataSourceTable> categoryDataSourceTables = new ArrayList<DataSourceTable>();
            categoryDataSourceTables.add( otherSideOfMxTable );
            List<SelectedItem> removeCategoryList = new ArrayList<SelectedItem>();

            // force distinct values of items in the U0Querylist
            U0DataSelection.setQueryProperty( BusinessQueryProperty.RETURN_DISTINCT_VALUES, true );
            U0DataSelection.setQueryProperty( BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true );

            // match up items to the other side of mx table s->m->otherside to "S" category
            // place all category columns in the datamodel for the u0 table
            Iterator<SelectedItem> iterator = _remainingCategories.iterator();
            while ( iterator.hasNext() )
            {
                SelectedItem categoryItem = iterator.next();
                categoryColumns = categoryItem.getResources( QualifiedColumn.class, 65535 );
                int i = 0;
                Iterator iterator2 = categoryColumns.iterator();
                while ( iterator2.hasNext() )
                {
                    QualifiedColumn categoryColumn = (QualifiedColumn) iterator2.next();
                    // assume order is address the name column instead of the id column if it is calculated
                    i++;
                    if ( ( i == 2 ) && ( categoryItem.getItem().isCalculatedItem() == true ) )
                        break;

                    if ( categoryColumn.getDataSource() == otherSideOfMxTable )
                    {
                        // generate the dataitems but for calculated items use the item and not the column. Add this to the list
                        // to remove from the General Category list used for other tables
                        if ( ( categoryItem.getItem().isCalculatedItem() == true ) )
                            generateNewDataItem( categoryItem.getItem(), U0DataSelection );
                        else
                            generateNewDataItem( categoryColumn, U0DataSelection );
                        // place on remove list
                        removeCategoryList.add( categoryItem );
                    }
                }
            }

            // no categories on this branch
            if ( removeCategoryList.isEmpty() )
            {
                List<DataSourceTable> joinTables = new ArrayList<DataSourceTable>();
                // use this only in the event no category List was found -- possible that this is a categor not on this branch still need to check for
                // the presence of categories later on
                joinTables.add( otherSideOfMxTable );
                if ( categoriesInThisJoinPath( joinTables ) )
                    return false;
            }
            // remove each item from the categories list
            Iterator remoteIter = removeCategoryList.iterator();
            while ( remoteIter.hasNext() )
            {
                SelectedItem removeCategory = (SelectedItem) remoteIter.next();
                _remainingCategories.remove( removeCategory );
            }

            List<Join> joinListForSingleMxJoin = new ArrayList<Join>();
            joinListForSingleMxJoin.add( _otherSideOfMxTable.get( otherSideOfMxTable ) );

            // used in the builder method
            List<DataSourceTable> singleJoinTable = new ArrayList<DataSourceTable>();
            singleJoinTable.add( otherSideOfMxTable );

            // generate keycolumn sub segment query for the join linking tables to conform to. Location is based on MxTable
            generateCategoryKeyColumnSubQuery( joinListForSingleMxJoin, U0DataSelection, singleJoinTable, MxJoin );

            // check for additional filters needed
            findPreAggFiltersForThisU0Segment( singleJoinTable );

            // install the UQueryfilter Items
            generatePreAggFilters( U0DataSelection, getU0FilterItems() );

            return true;
        }

        // method to replace one column table with another contained in condition expression
        private void replaceColumns( ConditionalExpression condition, DataSourceTable oldDataSource, DataSourceTable newDataSource, BusinessModel businessModel )
            throws MetadataException
        {

            List<QualifiedColumn> columnList = condition.getResources( QualifiedColumn.class, 0 );
            Iterator<QualifiedColumn> iterator = columnList.iterator();
            while ( iterator.hasNext() )
            {
                QualifiedColumn oldColumn = iterator.next();
                if ( oldColumn.getDataSource() == oldDataSource )
                {
                    QualifiedColumn newColumn = findColumnInDataSource( oldColumn, newDataSource );
                    if ( newColumn != null )
                        condition.replaceResource( oldColumn, newColumn, businessModel, true );
                }
            }
        }

        // find column in new data source
        private QualifiedColumn findColumnInDataSource( QualifiedColumn oldColumn, DataSourceTable newDataSource )
            throws MetadataException
        {
            QualifiedColumn newColumn = null;

            Iterator iterator = newDataSource.getColumns().iterator();
            while ( iterator.hasNext() )
            {
                QualifiedColumn column = (QualifiedColumn) iterator.next();
                if ( column.getSasName().equals( oldColumn.getSasName() ) )
                {
                    newColumn = column;
                    break;
                }
            }
            return newColumn;

        }

        // add all of the dataSourceTables in this joinPath to a list so tey can be matched to categoryColumns.
        private List<DataSourceTable> findTablesInThisJoinPath( List<Join> thisJoinPath )
        {
            List<DataSourceTable> joinTables = new ArrayList<DataSourceTable>();
            Iterator iterator = thisJoinPath.iterator();
            while ( iterator.hasNext() )
            {
                Join join = (Join) iterator.next();
                if ( joinTables.contains( join.getLeftDataSource() ) == false )
                    joinTables.add( join.getLeftDataSource() );
                if ( joinTables.contains( join.getRightDataSource() ) == false )
                    joinTables.add( join.getRightDataSource() );
            }
            return joinTables;
        }

        // pass in hidden filters
        private void generateNonSelectedCategoryItemForDependentTable( DataSourceTable dependentTable )
        {
            // go thru the SelectedList nscat tables
            List<QualifiedColumn> qualifiedColumnList = _dependentTables2.get( dependentTable );

            Iterator iterator = qualifiedColumnList.iterator();
            while ( iterator.hasNext() )
            {
                QualifiedColumn categoryColumn = (QualifiedColumn) iterator.next();
                generateNewHiddenDataItem( categoryColumn, _dataSelection );
            }
        }

        // method to generate text columns for not selected items. Needed to keep a positive trail for the later outerquery.
        private void generateNewMissingDataItemForCategory( DataItem originalDataItem, DataSelection dataSelection )
        {
            try
            {
                RootDataItem item = dataSelection.newDataItem();
                // supply a missing value instead of the original expression
                item.setExpression( _characterMissing );
                item.setLabel( originalDataItem.getLabel() );
                item.setUsage( DataItemActionType.USAGE_DETAIL );
                dataSelection.addBusinessItem( item );
                DataItem dir = dataSelection.newDataItemReference( item );
                // use the U# prefixed result set id of the original item
                String UQueryResultSetID = getUqueryResultSetId( originalDataItem, _listNum );
                dir.setResultSetID( UQueryResultSetID );
                dataSelection.addBusinessItem( dir );
                dataSelection.addResultItem( dir, Role.COLUMN );
                addSelectedItem( dir );

            }
            catch ( MetadataException e )
            {
                e.printStackTrace();
            }
        }

        private boolean categoryItemIsConformedForDependentTable( SelectedItem categoryItem, DataSourceTable dependentTable )
        {

            boolean partOfU0 = true;
            List<SelectedItem> selectedItemList = _dependentTables.get( dependentTable );
            Iterator iterator = selectedItemList.iterator();
            while ( iterator.hasNext() )
            {
                SelectedItem selectedItem = (SelectedItem) iterator.next();
                if ( selectedItem == categoryItem )
                    return false;
            }
            return partOfU0;
        }

        /**
         * Adds the join-key columns from the non-main side of MxJoin to the U0 subquery, once per
         * SAS name, so replaceColumns can later find them by that name. thisJoinPath and
         * joinTables are not read.
         */
        private void generateCategoryKeyColumnSubQuery( List thisJoinPath, DataSelection U0DataSelection, List<DataSourceTable> joinTables, Join MxJoin )
            throws MetadataException
        {
            List<QualifiedColumn> keyColumns = null;
            List<QualifiedColumn> MxKeyColumns = null;
            List<String> alreadySelected = new ArrayList<String>();

            ConditionalExpression MxJoinCondition = MxJoin.getJoinCondition();
            MxKeyColumns = MxJoinCondition.getResources( QualifiedColumn.class, 0 );
            Iterator keyIterator = MxKeyColumns.iterator();
            while ( keyIterator.hasNext() )
            {
                // locate only the other side of the keys
                QualifiedColumn MxKeyQualifiedColumn = (QualifiedColumn) keyIterator.next();
                if ( MxKeyQualifiedColumn.getDataSource().equals( _mxTable ) )
                    continue;
                if ( !alreadySelected.contains( MxKeyQualifiedColumn.getSasName() ) )
                {
                    generateNewDataItem( MxKeyQualifiedColumn, U0DataSelection );
                    alreadySelected.add( MxKeyQualifiedColumn.getSasName() );
                }
            }
        }

        /**
         * Rebuilds a join condition from its text inside the U0 selection so it resolves there.
         * This method is not called in the code shown.
         */
        private Join generateCategoryKeyColumnJoin( DataSelection U0DataSelection,
                                                    DataSourceTable dependentMeasureTable, DataSourceTable categoryDataSourceTable, Join join,
                                                    ConditionalExpression joinCondition )
            throws MetadataException
        {
            Join thisU0Join = U0DataSelection.newJoin();

            U0DataSelection.addBusinessRule( thisU0Join );

            StringExpressionUtil exprUtil = StringExpressionUtil.getInstance();

            // rebuild the join condition text with business and physical scope in the U0 data selection
            String joinText =
                exprUtil.getText( joinCondition, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, join.getBusinessModel() );

            ExpressionInterface joinExpr =
                exprUtil.newExpression( U0DataSelection, joinText, 2, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE );

            ConditionalExpressionAdapter newCond = new ConditionalExpressionAdapter();
            newCond.setExpression( joinExpr );

            thisU0Join.setJoinCondition( newCond );
            thisU0Join.setLeftDataSource( dependentMeasureTable );
            thisU0Join.setRightDataSource( categoryDataSourceTable );

            return thisU0Join;
        }

        // find tables with dependent associations
        private void findDependentTables( AssociationMatrix matrix, List<SelectedItem> originalSelectedItems )
            throws MetadataException
        {
            // With no matrix, or with "dependent" as the default measure-to-measure type,
            // dependent tables are taken from other selected measures and filters. Otherwise only
            // user-set dependent associations of the first control measure count.
            if ( matrix == null ||
                matrix.getDefaultMeasureToMeasureType().equals( AssociationType.DEPENDENT ) )
            {
                findDependentMeasureTables( originalSelectedItems );
                findDependentFilterTables( originalSelectedItems );
            }
            else
            {
                DataItem sItem = _controlMeasures.get( 0 ).getItem();
                if ( sItem instanceof DataItemReference )
                    sItem = ( (DataItemReference) sItem ).getBaseDataItem();
                List associationList =
                    matrix.getAssociations( sItem, AssociationLevel.USER_SET );

                Iterator iterator = associationList.iterator();
                while ( iterator.hasNext() )
                {
                    Association association = (Association) iterator.next();
                    if ( association.getAssociationType() == AssociationType.DEPENDENT )
                    {
                        DataSourceTable dataSourceTable = AssociationStrategy.this.findDataSourceTable( (DataItem) association.getTargetItem() );
                        List<SelectedItem> nonConformedDimensions = new ArrayList<SelectedItem>();
                        _dependentTables.put( dataSourceTable, nonConformedDimensions );
                    }
                }
            }
        }

        /**
         * Adds the table of any aggregate filter item, or of any bare filter column, that is not
         * one of this branch's measure tables. Each table is added once.
         */
        private void findDependentFilterTables( List<SelectedItem> originalSelectedItems )
            throws MetadataException
        {
            boolean found;

            // add each filter item dependent hole table to the dependent table list
            List<FilterItem> filterItems = _associationStrategy.getWhereFilters();
            Iterator<FilterItem> iterator = filterItems.iterator();
            while ( iterator.hasNext() )
            {
                FilterItem filterItem = iterator.next();
                boolean filterHasDataItems = false;
                List dataItemsForThisFilter = filterItem.getDataItems( 0 );
                Iterator dataItemIterator = dataItemsForThisFilter.iterator();
                while ( dataItemIterator.hasNext() )
                {
                    filterHasDataItems = true;
                    DataItem filterDataItem = (DataItem) dataItemIterator.next();
                    // determine if filter includes an aggregate or non-aggregate item
                    if ( filterDataItem.getUsage() != DataItemActionType.USAGE_AGGREGATE )
                        continue;
                    // compare to the measures in the selected list
                    List qualifiedColumnList = filterDataItem.getResources( QualifiedColumn.class, 0 );
                    Iterator columnIterator = qualifiedColumnList.iterator();
                    while ( columnIterator.hasNext() )
                    {
                        QualifiedColumn qualifiedColumn = (QualifiedColumn) columnIterator.next();
                        found = false;
                        // if you find it, don't remove the table.
                        Iterator i2 = _measureTables.iterator();
                        while ( i2.hasNext() )
                        {
                            DataSourceTable thisUQueryDSTable = (DataSourceTable) i2.next();
                            if ( thisUQueryDSTable == qualifiedColumn.getDataSource() )
                            {
                                found = true;
                                break;
                            }
                        }
                        if ( found == false )
                        {
                            boolean redundant = false;
                            Iterator iterator2 = _dependentTables.keySet().iterator();
                            while ( iterator2.hasNext() )
                            {
                                DataSourceTable dependentTable = (DataSourceTable) iterator2.next();
                                if ( dependentTable == qualifiedColumn.getDataSource() )
                                {
                                    redundant = true;
                                    break;
                                }
                            }
                            if ( redundant == false )
                            {
                                List<SelectedItem> nonConformedDimensions = new ArrayList<SelectedItem>();
                                _dependentTables.put( qualifiedColumn.getDataSource(), nonConformedDimensions );
                                // non selected version
                                List<QualifiedColumn> nonSelectednonConformedDimensions = new ArrayList<QualifiedColumn>();
                                _dependentTables2.put( qualifiedColumn.getDataSource(), nonSelectednonConformedDimensions );
                            }
                        }
                    }
                }
                if ( filterHasDataItems == false )
                {
                    List filterColumnList = filterItem.getResources( QualifiedColumn.class, 0 );
                    Iterator filterColumnIterator = filterColumnList.iterator();
                    while ( filterColumnIterator.hasNext() )
                    {
                        QualifiedColumn filterColumn = (QualifiedColumn) filterColumnIterator.next();
                        // test for aggregate filters using matching hole table
                        found = false;

                        // if you find it, don't remove the table.
                        Iterator i2 = _measureTables.iterator();
                        while ( i2.hasNext() )
                        {
                            DataSourceTable thisUQueryDSTable = (DataSourceTable) i2.next();
                            if ( thisUQueryDSTable == filterColumn.getDataSource() )
                            {
                                found = true;
                                break;
                            }
                        }
                        // not found in mxTable table
                        if ( found == false )
                        {
                            boolean redundant = false;
                            Iterator iterator2 = _dependentTables.keySet().iterator();
                            while ( iterator2.hasNext() )
                            {
                                DataSourceTable dependentTable = (DataSourceTable) iterator2.next();
                                if ( dependentTable == filterColumn.getDataSource() )
                                {
                                    redundant = true;
                                    break;
                                }
                            }
                            if ( redundant == false )
                            {
                                List<SelectedItem> nonConformedDimensions = new ArrayList<SelectedItem>();
                                _dependentTables.put( filterColumn.getDataSource(), nonConformedDimensions );
                                // non selected version
                                List<QualifiedColumn> nonSelectednonConformedDimensions = new ArrayList<QualifiedColumn>();
                                _dependentTables2.put( filterColumn.getDataSource(), nonSelectednonConformedDimensions );
                            }
                        }
                    }
                }
            }
        }

        // find tables with dependent measures
        private void findDependentMeasureTables( List<SelectedItem> originalSelectedItems )
            throws MetadataException
        {

            // add each measureItem to the dependent table list
            Iterator<SelectedItem> iterator = originalSelectedItems.iterator();
            while ( iterator.hasNext() )
            {
                SelectedItem item = iterator.next();
                if ( item.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE )
                {
                    Iterator iter2 = _controlMeasures.iterator();
                    while ( iter2.hasNext() )
                    {
                        SelectedItem controlMeasure = (SelectedItem) iter2.next();
                        if ( controlMeasure != item )
                        {
                            DataSourceTable dataSourceTable = AssociationStrategy.this.findDataSourceTable( item.getItem() );
                            boolean found = false;
                            // if you find it, don't remove the table.
                            Iterator i2 = _measureTables.iterator();
                            while ( i2.hasNext() )
                            {
                                DataSourceTable thisUQueryDSTable = (DataSourceTable) i2.next();
                                if ( thisUQueryDSTable == dataSourceTable )
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if ( found == false )
                            {
                                boolean redundant = false;
                                Iterator iterator2 = _dependentTables.keySet().iterator();
                                while ( iterator2.hasNext() )
                                {
                                    DataSourceTable dependentTable = (DataSourceTable) iterator2.next();
                                    if ( dependentTable == dataSourceTable )
                                    {
                                        redundant = true;
                                        break;
                                    }
                                }
                                if ( redundant == false )
                                {
                                    List<SelectedItem> nonConformedDimensions = new ArrayList<SelectedItem>();
                                    _dependentTables.put( dataSourceTable, nonConformedDimensions );
                                    // non selected version
                                    List<QualifiedColumn> nonSelectednonConformedDimensions = new ArrayList<QualifiedColumn>();
                                    _dependentTables2.put( dataSourceTable, nonSelectednonConformedDimensions );
                                }
                            }
                        }
                    }
                }
            }
        }

        // compare the _controlMeasure List for the item passed in
        private boolean itemIsNotAControlMeasure( SelectedItem item )
        {
            Iterator iter2 = _controlMeasures.iterator();
            while ( iter2.hasNext() )
            {
                SelectedItem controlMeasure = (SelectedItem) iter2.next();
                // Compared by identity against the SelectedItem objects passed to the constructor.
                if ( controlMeasure == item )
                {
                    return false;
                }
            }
            return true; // needs to be replaced by a missing value
        }

        /**
         * generates a new detail DataItemReference to the original dataItem with a U# prefixed result set id, adds it as a result item and records it in
         * the selected item list of this UQuery.
         * 
         * @param originalDataItem
         *            the original DataItem requested
         * @param dataSelection
         *            the DataSelection the new item is added to
         */
        private void generateNewDataItem( DataItem originalDataItem, DataSelection dataSelection )
        {
            // Adds a detail reference with result set id "U<listNum><id>" as a result column. On a
            // MetadataException, the failure is logged at debug level and no column is added,
            // which shifts positions.
            try
            {
                DataItem dir = dataSelection.newDataItemReference( originalDataItem );
                dir.setLabel( originalDataItem.getLabel() );
                String UQueryResultSetID = getUqueryResultSetId( originalDataItem, _listNum );
                dir.setResultSetID( UQueryResultSetID );
                dir.setUsage( DataItemActionType.USAGE_DETAIL );
                dataSelection.addBusinessItem( dir );
                dataSelection.addResultItem( dir, Role.COLUMN );
                addSelectedItem( dir );

            }
            catch ( MetadataException e )
            {
                _logger.debug( e.getMessage(), e );
            }
        }

        // method to generate missing-value columns for non-control measures. Needed to keep a positive trail for the later outerquery.
        private void generateNewMissingDataItem( DataItem originalDataItem )
        {
            // Emits a missing-value column with this measure's U# result set id, so the branch
            // keeps its place in the union column list.
            try
            {
                RootDataItem item = _dataSelection.newDataItem();
                // supply a missing value instead of the original expression
                item.setExpression( _numericMissing );
                item.setLabel( originalDataItem.getLabel() );
                item.setUsage( DataItemActionType.USAGE_DETAIL );
                _dataSelection.addBusinessItem( item );
                DataItem dir = _dataSelection.newDataItemReference( item );
                String UQueryResultSetID = getUqueryResultSetId( originalDataItem, _listNum );
                dir.setResultSetID( UQueryResultSetID );
                _dataSelection.addBusinessItem( dir );
                _dataSelection.addResultItem( dir, Role.COLUMN );
                addSelectedItem( dir );

            }
            catch ( MetadataException e )
            {
                _logger.debug( e.getMessage(), e );
            }
        }

        /**
         * generates a new detail DataItem on the given qualified column, using the column SAS name as result set id, and records it in the selected item
         * list of this UQuery.
         * 
         * @param qualifiedColumn
         *            the column the new item is based on
         * @param dataSelection
         *            the DataSelection the new item is added to
         */
        private void generateNewDataItem( QualifiedColumn qualifiedColumn, DataSelection dataSelection )
        {
            // The result set id is the column's SAS name. This is the name that replaceColumns and
            // the category lookups rely on.
            try
            {
                RootDataItem item = dataSelection.newDataItem();
                item.setExpression( qualifiedColumn );
                item.setUsage( DataItemActionType.USAGE_DETAIL );
                dataSelection.addBusinessItem( item );
                DataItem dir = dataSelection.newDataItemReference( item );
                dir.setResultSetID( qualifiedColumn.getSasName() );
                dataSelection.addBusinessItem( dir );
                dataSelection.addResultItem( dir, Role.COLUMN );
                addSelectedItem( dir );
            }
            catch ( MetadataException e )
            {
                _logger.debug( e.getMessage(), e );
            }
        }

        /**
         * generates a new detail DataItem on the given qualified column, using the column SAS name as result set id, and adds it as a hidden result item.
         * 
         * @param qualifiedColumn
         *            the column the new item is based on
         * @param dataSelection
         *            the DataSelection the new item is added to
         */
        private void generateNewHiddenDataItem( QualifiedColumn qualifiedColumn, DataSelection dataSelection )
        {
            try
            {
                RootDataItem item = dataSelection.newDataItem();
                item.setExpression( qualifiedColumn );
                item.setUsage( DataItemActionType.USAGE_DETAIL );
                dataSelection.addBusinessItem( item );
                DataItem dir = dataSelection.newDataItemReference( item );
                dir.setResultSetID( qualifiedColumn.getSasName() );
                dataSelection.addBusinessItem( dir );
                // hide the item so it can be used for later U0 table filtering
                dataSelection.addResultItem( dir, Role.HIDDEN );
                addSelectedItem( dir );
            }
            catch ( MetadataException e )
            {
                _logger.debug( e.getMessage(), e );
            }
        }

        private void generateNewDataItem( Column column, DataSelection dataSelection )
        {
            try
            {
                RootDataItem item = dataSelection.newDataItem();
                item.setExpression( column );
                item.setUsage( DataItemActionType.USAGE_DETAIL );
                dataSelection.addBusinessItem( item );
                DataItem dir = dataSelection.newDataItemReference( item );
                dir.setResultSetID( column.getSasName() );
                dataSelection.addBusinessItem( dir );
                dataSelection.addResultItem( dir, Role.COLUMN );
                addSelectedItem( dir );
            }
            catch ( MetadataException e )
            {
                _logger.debug( e.getMessage(), e );
            }
        }
    }

}
