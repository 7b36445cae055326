package com.ralnoro.iquery.util;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.InstructionInterface;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.QueryContainer;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataretrieval.StrategySelector;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.SASSubmitInstruction;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinRelationshipType;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.RelativeDateValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeTimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryFactory;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * A class that provides utility methods for manipulating {@link DataSelection}s.
 * 
 * <p>Derived data sources are built with {@link DataSourceRelationalQuery} so that
 * the resulting {@link DataSelection} can be edited further.
 * 
 */
@SASScope
public class DataSelectionUtilities extends IQModelImplUtilities{



    /**
     * Indicates if the supplied {@link com.ralnoro.iquery.metadata.business.DataItem}
     * 'DataItem' needs to be be preformatted. The data needs to be preformatted if
     * {@link com.ralnoro.iquery.metadata.business.DataItem#isFormattingForced()}
     * and it is not contrary to what the
     * {@link com.ralnoro.iquery.metadata.business.BusinessQuery} says to do.
     *
     * @deprecated Replaced by {@link #isPreFormattedData(BusinessQuery, DataItem)}.
     * @param businessQuery
     *              A BusinessQuery granted.
     * @param item
     *              The {@link com.ralnoro.iquery.metadata.business.DataItem}
     *              that needs inspected.
     *
     * @return A boolean indicating if the data needs to be preformatted
     *                    
     */
    @Deprecated
    public static boolean isDataPreFormatted( final BusinessQuery businessQuery, final DataItem item )
    {
        return isPreFormattedData( businessQuery, item );

    }

    /**
     * Indicates if the supplied {@link com.ralnoro.iquery.metadata.business.DataItem}
     * is preformatted. The data will be preformatted if {@link
     * com.ralnoro.iquery.metadata.business.DataItem#isFormattingForced()} and it is
     * not contrary to what the {@link com.ralnoro.iquery.metadata.business.BusinessQuery}
     * says to do.
     *
     * @param bsns
     *    The BusinessQuery for which the data is retrieved.
     * @param di
     *    the DataItem to test.
     * @return True if the data is preformatted or false if the data is not preformatted.
     */
    public static boolean isPreFormattedData( final BusinessQuery bsns,
                                              final DataItem di )
    {
        boolean value = false;
        // Only items with forced formatting can be preformatted. All others return false.
        if ( di.isFormattingForced() )
        {
            value = true;

            // With no query, the forced formatting wins.
            if ( bsns != null )
            {
                // get the return unformatted data property - this overrides
                // automatic decisions about data formatting
                boolean rufd = bsns
                                   .getQueryProperty( BusinessQueryProperty.RETURN_UNFORMATTED_DATA );

                // if the return unformatted data property is not set explicitly
                // then the format type of the SelectedItem for this DataItem decides.
                if ( !rufd )
                {
                    List<SelectedItem> selectedItems = bsns.getSelectedItems();
                    Iterator<SelectedItem> iter = selectedItems.iterator();

                    while ( iter.hasNext() )
                    {
                        SelectedItem si = iter.next();
                        // check to see if the SelectedItem is for this DataItem
                        DataItem thisDataItem = si.getItem();

                        // Items are compared by identity. The first selected item for this exact
                        // DataItem decides.
                        if ( thisDataItem == di )
                        {
                            rufd = si.getFormatType() == 1;
                            break;
                        }
                    }
                }

                // if the data item is a category data item, and the
                // data item is sorted or it is to be returned unformatted
                // and the item is of type float, date, time, or datetime
                // then unformatted values are returned for it.
                boolean unformat = false;
                int exprType = di.getExpressionTypeIgnoringFormattingForced();

                // Category items qualify only when they are sorted or unformatted output is
                // requested, and only for the listed expression types.
                if ( di.getUsage() == DataItemActionType.USAGE_CATEGORY )
                {
                    if ( (di.getSortDirection() != DataItemActionType.SORT_NONE) || rufd )
                    {
                        if ( (exprType == 4) ||
                             (exprType == 5) ||
                             (exprType == 6) ||
                             (exprType == 2) )
                        {
                            unformat = true;
                        }
                    }
                }

                // Forced formatting is dropped only when the item qualifies and unformatted data
                // is requested. Otherwise the data stays preformatted.
                value = !(unformat && rufd);
            }
        }
        return value;
    }

    /**
     * Creates a table-based access path using the supplied {@link com.ralnoro.iquery.metadata.business.InformationMap}
     * and a preassigned SAS library.
     * 
     * @param infoMap an {@link InformationMap} object
     * @param libraryName the name of the preassigned SAS library in which the table resides
     *
     * @return the access path only.<br>
     * To create a complete DataSource, use the result of this method combined with
     * the result from calling {@link #getDataSelectionForPhysicalTable(IntelligentQueryMetadataServiceInterface, DataSelection, AccessPathToRelationalData, String)}.
     *
     * @throws MetadataException If the access path could not be constructed.
     */
    public static AccessPathToRelationalData getPhysicalTableAccessPath( final InformationMap infoMap, final String libraryName )
                                                                         throws MetadataException
    {
        // wrap call to method taking BusinessModel so that existing client code can still pass an InformationMap
        return getPhysicalTableAccessPath( (BusinessModel)infoMap, libraryName );
    }
    
    /**
     * Creates an access path in support of the supplied {@link com.ralnoro.iquery.metadata.business.BusinessModel}
     * and a preassigned SAS library.
     * 
     * @param businessModel
     *              An {@link com.ralnoro.iquery.metadata.business.BusinessModel} object.
     * @param libraryName
     *              The name of the preassigned SAS library in which the table resides.
     *
     * @return The access path only.  To create a complete DataSource, use the result of this method 
     *              combined with the result from calling {@link #getDataSelectionForPhysicalTable(IntelligentQueryMetadataServiceInterface, DataSelection, AccessPathToRelationalData, String)}.
     *
     * @throws MetadataException  If the access path could not be constructed.
     */
    public static AccessPathToRelationalData getPhysicalTableAccessPath( final BusinessModel businessModel, final String libraryName )
                                                                         throws MetadataException
    {
        AccessPathToRelationalData accessPath = null;
        // Only the first table's access path is used. The method assumes the model holds at least
        // one DataSourceTable.
        List<DataSourceTable> tables = businessModel.getObjects( false, DataSourceTable.class );
        DataSourceTable oldTable = tables.get(0);  // let's just use the first one
        AccessPathToRelationalData oldPath = oldTable.getAccessPath();
        accessPath = new AccessPathToRelationalData();
        accessPath.setRelationalServer( (RelationalServer)oldPath.getServer() );
        // now modify the access path to have a preassigned library with the given name
        InMemorySASLibrary relationalSchema = InMemoryFactory.getInstance().newSASLibrary();
        relationalSchema.setIsPreassigned( true );
        relationalSchema.setLabel( libraryName );
        relationalSchema.setSASWorkspaceServer( (SASWorkspaceServer)accessPath.getServer() );
        // The returned access path is a new access path on the first table's server, pointing
        // at the preassigned library.
        accessPath.setRelationalSchema( relationalSchema );
        
        return accessPath;
    }

    /**
     * Creates a data selection for the supplied physical table by using the selected data
     * items from the supplied data selection.  A new
     * {@link com.ralnoro.iquery.metadata.business.InformationMap} is created containing:<ul>
     *   <li>{@link com.ralnoro.iquery.metadata.business.DataSourceTable}</li>
     *   <li>{@link com.ralnoro.iquery.metadata.business.DataItem}</li>
     * </ul>
     * 
     * @param service
     *              An {@link com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface} 
     *              object.
     * @param dataSelection
     *              A {@link com.ralnoro.iquery.metadata.business.DataSelection} object whose 
     *              selected items are used for table creation.
     * @param accessPath 
     *              An {@link com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData} 
     *              object that was constructed for the table when the SAS library and 
     *              DataSource were defined.
     * @param tableName 
     *              Name of the table that SAS will create.
     * 
     * @return A new {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     *
     * @throws MetadataException  If the data selection could not be constructed.
     */
    public static DataSelection getDataSelectionForPhysicalTable( final IntelligentQueryMetadataServiceInterface service,
                                                                  final DataSelection dataSelection,
                                                                  final AccessPathToRelationalData accessPath,
                                                                  final String tableName )
                                                                  throws MetadataException
    {
        DataSelection result = null;
        Locale computationalLocale = dataSelection.getComputationalLocale();
        InformationMap infoMap = service.newInformationMap( dataSelection.getSession(),
                                                            computationalLocale);

        InMemoryTable table = InMemoryFactory.getInstance().newTable();
        table.setLabel( tableName );
        // A null access path leaves the table without a schema.
        RelationalSchema schema = ( accessPath !=null ) ? accessPath.getRelationalSchema() : null;
        table.setRelationalSchema( schema );
        
        // no data set options for the table
        String currentDataSetOptions = "";
        table.setDataSetOptionsAsString( currentDataSetOptions );
        
        List selectedItems = dataSelection.getSelectedItems();
        List columnList = new ArrayList( selectedItems.size() );
        // for each output result item, create a column in the table to represent it
        Iterator selectedItemsIt = selectedItems.iterator();
        while( selectedItemsIt.hasNext() )
        {
            SelectedItem si = (SelectedItem)selectedItemsIt.next();
            DataItem item = si.getItem();
            Role role = si.getRole();
            // Only items whose role counts as output become columns. Hidden items are left out of
            // the table.
            boolean isOutputResultItem = Role.isOutputResultRole( dataSelection, role );
            if( isOutputResultItem )
            {
                Column column = createColumn( item, table );
                columnList.add( column );
            }
        }
        table.setColumns( columnList );
        DataSourceTable newDataSource = infoMap.newDataSourceTable( accessPath, table );
        infoMap.addDataSource(newDataSource);

        // create all the items in the iMap
        List qualifiedColumnList = newDataSource.getColumns();
        // Each column of the new data source becomes a model item with the same label, and its SAS
        // name is used as the result-set ID.
        for( Iterator qualifiedColumnIt = qualifiedColumnList.iterator(); qualifiedColumnIt.hasNext(); )
        {
            QualifiedColumn qc = (QualifiedColumn)qualifiedColumnIt.next();
            DataItem dataItem = infoMap.newDataItem();
            dataItem.setExpression(qc);
            dataItem.setLabel( qc.getLabel() );
            dataItem.setResultSetID( qc.getSasName() );
            infoMap.addBusinessItem( dataItem );
        }

        // now create the final data selection, which will always just have one table
        result = DataSelectionFactory.newDataSelection( infoMap );
        
        // make a result item for every item in the iMap
        List dataItemList = infoMap.getObjects( false, DataItem.class );
        // Every model item becomes a COLUMN result of the new selection, in the model's order.
        for( Iterator dataItemIt = dataItemList.iterator(); dataItemIt.hasNext(); )
        {
            DataItem dataItem = (DataItem)dataItemIt.next();
            DataItem dataItemRef = result.newDataItemReference( dataItem );
            dataItemRef.setResultSetID( dataItem.getResultSetID() );
            result.addBusinessItem( dataItemRef );
            result.addResultItem( dataItemRef, Role.COLUMN );
        }
        return result;
    }
    
    /**
     * Returns a data selection whose sort order is by the specified data items.
     * 
     * @param selection 
     *              A {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * @param sortOrderPrecedence 
     *              A list containing the data items to be sorted on, in the correct order. 
     * @param subjectTable 
     *              The subject table.
     * @param keyColumns 
     *              A list of the columns that uniquely identify each result record. 
     *              This should be a selected subset of those in the subject table.
     *
     * @return If sortOrderPrecedence is null or empty, then selection is returned as-is.
     *                   Otherwise, a new selection that wraps selection, joined on the key
     *                   columns to a query containing the sort items.
     *
     * @throws MetadataException  If the data selection could not be retrieved.
     */
    public static DataSelection getDataSelectionSortedByItems( DataSelection selection,
                                                               List sortOrderPrecedence,
                                                               DataSourceTable subjectTable,
                                                               List keyColumns )
                                                               throws MetadataException
    {
        DataSelection result = selection;
        // With a null or empty sort list, no wrapping is done and the same instance is returned.
        if( sortOrderPrecedence != null && !sortOrderPrecedence.isEmpty() )
        {
            result = _getDataSelectionForSorting( selection,
                                                  sortOrderPrecedence,
                                                  subjectTable,
                                                  keyColumns );
        }
        return result;
    }
    
    /**
     * Returns a data selection that includes extra columns in addition to those
     * in the original selection. These columns are those in the extraResultItems
     * parameter.
     *
     * @param selection A {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * @param extraResultItems A list containing the extra data items to be
     *        included in the result.
     * @param subjectTable The {@link com.ralnoro.iquery.metadata.business.DataSourceTable}.
     * @param keyColumns A list of the {@link com.ralnoro.iquery.metadata.physical.Column}s
     *        that uniquely identify each result record. In the case of tables, this
     *        is usually all of the columns in primary key of the table. For
     *        nonprimitive sources like joins, this can be all of the columns of
     *        each subordinate table of the {@link com.ralnoro.iquery.metadata.business.Join}.
     * @return If extraResultItems is null or empty, then selection is returned as-is.
     *         Otherwise, a new selection that wraps selection and
     *         includes all of the extraResultItems.
     *
     * @throws MetadataException  If the data selection could not be retrieved.
     */
    public static DataSelection getDataSelectionWithExtraItems( DataSelection selection,
                                                                List extraResultItems,
                                                                DataSourceTable subjectTable,
                                                                List keyColumns )
                                                                throws MetadataException
    {
        DataSelection result = selection;
        // With a null or empty extra list, no wrapping is done and the same instance is returned.
        if( extraResultItems != null && !extraResultItems.isEmpty() )
        {
            result = _getDataSelectionForExtraItems( selection,
                                                     extraResultItems,
                                                     subjectTable,
                                                     keyColumns );
        }
        return result;
    }
    
    /**
     * A specialized method used in the map join feature to support including extra items
     * in the results.
     *
     * @param selection A {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * @param filters A list of {@link com.ralnoro.iquery.metadata.business.FilterItem}s whose
     *        data items are included in the wrapped query.
     * @param subjectTable The {@link com.ralnoro.iquery.metadata.business.DataSourceTable}.
     * @param previousKeyItems A list of the {@link com.ralnoro.iquery.metadata.business.DataItem}s
     *                         whose expressions uniquely identify each result record.
     * @param keyItems A list of the {@link com.ralnoro.iquery.metadata.business.DataItem}s
     *                 that uniquely identify each result record... for this call. 
     *                 These are returned as the visible result items.
     * 
     * @return A new selection that wraps selection; its original result items are hidden
     *         and the items equivalent to keyItems are added as result items.
     *
     * @throws MetadataException  If the data selection could not be retrieved.
     */
    public static DataSelection getDataSelectionForMAMapNode( DataSelection selection,
                                                              List filters,
                                                              DataSourceTable subjectTable,
                                                              List previousKeyItems,
                                                              List keyItems )
                                                              throws MetadataException
    {
        DataSelection result = selection;
        // The result depends only on _getDataSelectionForMapNode. The value first assigned to
        // result is always overwritten.
        result = _getDataSelectionForMapNode( selection,
                                              filters,
                                              subjectTable,
                                              previousKeyItems,
                                              keyItems );
        return result;
    }
    
    
    /**
     * Returns a sorted DataSelection for the argument DataSelection.
     *
     * @param originalSelection A {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * @param sortOrderPrecedence A {@link java.util.List} of the {@link com.ralnoro.iquery.metadata.business.DataItem} in the
     *     DataSelection.
     * @param sourceTable The {@link com.ralnoro.iquery.metadata.business.DataSourceTable} for the {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * @param primaryKeyColumns The {@link com.ralnoro.iquery.metadata.physical.Column}s to globally identify
     *     the uniqueness of a {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     *
     * @return The sorted {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     *
     * @throws MetadataException  If the data selection could not be retrieved.
     */
    private static DataSelection _getDataSelectionForSorting( DataSelection originalSelection,
                                                              List sortOrderPrecedence,
                                                              DataSourceTable sourceTable,
                                                              List primaryKeyColumns )
                                                              throws MetadataException
    {
        DataSelection result = null;
        // The sort is applied to a wrapping selection that is left joined, on the key columns, to
        // a distinct query supplying the sort items. The sort items may therefore come from
        // outside the original selection.
        DataSelection finalSelection = _wrapSelectionForUsingExtraColumns( originalSelection,
                                                                           sortOrderPrecedence,
                                                                           sourceTable,
                                                                           primaryKeyColumns );
        List sortItems = _getNearlyEquivalentSortItems( finalSelection,
                                                        sortOrderPrecedence );
        // The sort order precedence is made of items that are local to the wrapping selection.
        // Sort items that are not already result items are added as hidden results, so they can be
        // sorted on without being shown.
        finalSelection.setSortOrderPrecedence( sortItems );
        result = finalSelection;
        return result;
    }
    
    /**
     * Gets a new DataSelection that wraps the argument DataSelection
     * and includes all of the extraDataItems.
     *
     * @param originalSelection A {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * @param extraDataItems A {@link java.util.List} of extra {@link com.ralnoro.iquery.metadata.business.DataItem}s in the
     *     DataSelection.
     * @param sourceTable The {@link com.ralnoro.iquery.metadata.business.DataSourceTable} for the {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * @param primaryKeyColumns The {@link com.ralnoro.iquery.metadata.physical.Column}s to globally identify
     *     the uniqueness of a {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     *
     * @return The {@link com.ralnoro.iquery.metadata.business.DataSelection} with the 
     *     extraDataItems included.
     *
     * @throws MetadataException  If the data selection could not be retrieved.
     */
    private static DataSelection _getDataSelectionForExtraItems( DataSelection originalSelection,
                                                                 List extraDataItems,
                                                                 DataSourceTable sourceTable,
                                                                 List primaryKeyColumns )
                                                                 throws MetadataException
    {
        DataSelection finalSelection = _wrapSelectionForUsingExtraColumns( originalSelection,
                                                                           extraDataItems,
                                                                           sourceTable,
                                                                           primaryKeyColumns );

        // add the extra items to the outermost selection as result items
        Iterator iter = _getNearlyEquivalentResultItems( finalSelection,
                                                         extraDataItems ).iterator();
        while( iter.hasNext() )
        {
            DataItem item = (DataItem)iter.next();
            finalSelection.addResultItem( item, Role.COLUMN );
        }
        
        return finalSelection;
    }

    /**
     * A specialized method used in the map join feature to support including extra items
     * in the results.
     * 
     * @param originalSelection A {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * @param filters A list of {@link com.ralnoro.iquery.metadata.business.FilterItem}s whose
     *        data items are included in the wrapped query.
     * @param sourceTable The {@link com.ralnoro.iquery.metadata.business.DataSourceTable}.
     * @param previousKeyItems A list of the {@link com.ralnoro.iquery.metadata.business.DataItem}s
     *                         whose expressions uniquely identify each result record.
     * @param keyItems A list of the {@link com.ralnoro.iquery.metadata.business.DataItem}s
     *                 that uniquely identify each result record... for this call. 
     * @return The wrapping {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     *
     * @throws MetadataException  If the data selection could not be retrieved.
     */
    private static DataSelection _getDataSelectionForMapNode( DataSelection originalSelection,
                                                              List filters,
                                                              DataSourceTable sourceTable,
                                                              List previousKeyItems,
                                                              List keyItems )
                                                              throws MetadataException
    {
        // the key columns are the expressions of the previous key items
        List keyColumns = new ArrayList( previousKeyItems.size() );
        Iterator keyIt = previousKeyItems.iterator();
        while( keyIt.hasNext() )
        {
            keyColumns.add( ((DataItem)keyIt.next()).getExpression() );
        }

        // the extra items are the key items plus the data items used by the filters,
        // without duplicates
        List addedExtraItems = new ArrayList( keyItems );
        Iterator filterIt = filters.iterator();
        while( filterIt.hasNext() )
        {
            FilterItem filter = (FilterItem)filterIt.next();
            List filterDataItems = filter.getDataItems( 1 );
            Utils.addButNoDuplicates( addedExtraItems, filterDataItems );
        }

        // drop any extra items that are already result items of the original selection
        ListIterator listIterator = addedExtraItems.listIterator();
        while( listIterator.hasNext() )
        {
            DataItem item = (DataItem)listIterator.next();
            
            Iterator originalDataSelectionDataItemIt = originalSelection.getResultItems().iterator();
            while( originalDataSelectionDataItemIt.hasNext() )
            {
                DataItem originalItem = (DataItem)originalDataSelectionDataItemIt.next();
                if( item.getResultSetID().equalsIgnoreCase( originalItem.getResultSetID() ) )
                {
                    listIterator.remove();
                    break;
                }
            }
        }

        DataSelection finalSelection = _wrapSelectionForUsingExtraColumns( originalSelection,
                                                                           addedExtraItems,
                                                                           sourceTable,
                                                                           keyColumns );
        
        Iterator iter;
        
        // hide all the result items of the wrapping selection
        iter = finalSelection.getResultItems().iterator();
        while( iter.hasNext() )
        {
            DataItem item = (DataItem)iter.next();
            finalSelection.setResultItemRole( item, Role.HIDDEN );
        }

        // add the key items to the outermost selection as result items
        iter = _getNearlyEquivalentResultItems( finalSelection,
                                                keyItems ).iterator();
        while( iter.hasNext() )
        {
            DataItem item = (DataItem)iter.next();
            finalSelection.addResultItem( item, Role.COLUMN );
        }
        
        return finalSelection;
    }
    
    /**
     * Utility method provided in support of _getDataSelectionForSorting,
     * _getDataSelectionForExtraItems and _getDataSelectionForMapNode.  Returns a
     * {@link com.ralnoro.iquery.metadata.business.DataSelection} that wraps the argument
     * {@link com.ralnoro.iquery.metadata.business.DataSelection}, left joined on the key columns
     * to a distinct query containing the extra items.
     *
     * @param originalSelection A {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * @param sortItems The extra {@link com.ralnoro.iquery.metadata.business.DataItem}s.
     * @param sourceTable The {@link com.ralnoro.iquery.metadata.business.DataSourceTable} whose
     *        information map provides the extra items.
     * @param primaryKeyColumns The {@link com.ralnoro.iquery.metadata.physical.Column}s to globally identify
     *        the uniqueness of the DataSelection.
     *
     * @return A new DataSelection wrapping originalSelection.
     *
     * @throws MetadataException  If the data selection could not be retrieved.
     */
    private static DataSelection _wrapSelectionForUsingExtraColumns( DataSelection originalSelection,
                                                                     List sortItems,
                                                                     DataSourceTable sourceTable,
                                                                     List primaryKeyColumns )
                                                                     throws MetadataException
    {
        // The extra items are resolved against the information map that owns sourceTable, or the
        // nearest ancestor that is an information map.
        InformationMap imwModel = _getInformationMap( sourceTable );

        IntelligentQueryMetadataServiceInterface _iqService = IntelligentQueryMetadataServiceFactory.newService();

        InformationMap subqueryMap = null;
        Locale computationalLocale = originalSelection.getComputationalLocale();
        subqueryMap = _iqService.newInformationMap( originalSelection.getSession(),
                                                    computationalLocale);

        // The inner query selects the key columns plus the extra items. It is made DISTINCT so
        // that each key appears once and the left join does not multiply the original rows.
        DataSelection sortSubSelection = _getSubSelectionWithExtraItems( imwModel,
                                                                         sortItems,
                                                                         primaryKeyColumns );
        sortSubSelection.setQueryProperty( BusinessQueryProperty.RETURN_DISTINCT_VALUES, 
                                           true );
        
        DataSourceRelationalQuery sortDsrq = subqueryMap.newDataSourceRelationalQuery( sortSubSelection );
        subqueryMap.addDataSource(sortDsrq);

        // this will wrap our original DataSelection with an additional
        // layer of query (Select * from originalSelection)
        DataSelection finalSelection = DataSelectionFactory.newDataSelection( subqueryMap );
        finalSelection.setQueryProperty( BusinessQueryProperty.RETURN_DISTINCT_VALUES, 
                                         true );

        // The key columns are matched by SAS name onto the subquery's columns. This must happen
        // after the subquery becomes a data source, because its columns only exist from then on.
        List newKeyColumns = _getEquivalentKeyColumns( sortDsrq, primaryKeyColumns );

        // add the original select statement as the main DSRQ
        DataSourceRelationalQuery setDsrq = subqueryMap.newDataSourceRelationalQuery( originalSelection );
        subqueryMap.addDataSource( setDsrq );

        // then add a left join to the sort query
        addNewJoin( setDsrq, newKeyColumns, sortDsrq, JoinType.LEFT );

        // now make result columns for each primary key column, using equivalent columns
        List newResultColumns = _getEquivalentKeyColumns( setDsrq, primaryKeyColumns );
        _addResultItemsForKeyColumns( subqueryMap,
                                      finalSelection,
                                      newResultColumns );
        
        return finalSelection;
    }
    

    private static void _addResultItemsForKeyColumns( InformationMap subqueryMap,
                                                      DataSelection finalSelection,
                                                      List newResultColumns )
                                                      throws MetadataException
    {
        Iterator iter = newResultColumns.iterator();
        while( iter.hasNext() )
        {
            Column column = (Column)iter.next();
            DataItem newItem = subqueryMap.newDataItem();
            newItem.setExpression( column );
            String id = column.getSasName();
            newItem.setLabel( id );
            subqueryMap.addBusinessItem( newItem );
            String resultSetID = _getColumnName( newItem );
            if( resultSetID != null )
            {
                newItem.setResultSetID( resultSetID );
            }
            

            DataItem businessItem = finalSelection.newDataItemReference( newItem );
            // The reference takes over the ID of the base item, so that later lookups by result ID
            // find it.
            businessItem.setResultSetID( newItem.getResultSetID() );
            finalSelection.addBusinessItem( businessItem );
            finalSelection.addResultItem( businessItem, Role.COLUMN );
        }
    }
    
    private static DataSelection _getSubSelectionWithExtraItems( InformationMap imwModel,
                                                                 List sortItems,
                                                                 List primaryKeyColumns )
                                                                 throws MetadataException
    {
        DataSelection sortSubSelection = DataSelectionFactory.newDataSelection( imwModel );
        
        // add the key columns as result items of the inner query
        _addResultItemsForKeyColumns( imwModel,
                                      sortSubSelection,
                                      primaryKeyColumns );
        
        // get (and create if necessary) the equivalent items for the extra items
        List extraDataItems = new ArrayList();
        Iterator iter = sortItems.iterator();
        while( iter.hasNext() )
        {
            DataItem item = getEquivalentDataItem( sortSubSelection,
                                                   (DataItem)iter.next() );
            extraDataItems.add( item );
        }
                
        // add each equivalent item not yet present as a detail result item
        // of the inner query so that the outer query can refer to it
        iter = extraDataItems.iterator();
        while( iter.hasNext() )
        {
            DataItem di = (DataItem)iter.next();
            // An extra item that already matches a result item of the subquery is not added a
            // second time.
            if( _getEquivalentResultItem( sortSubSelection, di ) == null )
            {
                DataItem businessItem = sortSubSelection.newDataItemReference( di );
                sortSubSelection.addBusinessItem( businessItem );
                String resultSetID = _getColumnName( di );
                if( resultSetID != null )
                {
                    businessItem.setResultSetID( resultSetID );
                }
                // The usage is DETAIL so the inner query returns one value per row rather than an
                // aggregate.
                businessItem.setUsage( DataItemActionType.USAGE_DETAIL );
                sortSubSelection.addResultItem( businessItem, Role.COLUMN );
            }
        }
        
        return sortSubSelection;
    }
    
    private static List _getNearlyEquivalentSortItems( DataSelection finalSelection,
                                                       List sortOrderPrecedence )
                                                       throws MetadataException
    {
        List newOrderPrecedence = new ArrayList();
        // map each sort item to an equivalent item in the final selection
        Iterator it = sortOrderPrecedence.iterator();
        while( it.hasNext() )
        {
            DataItem diToSortBy = (DataItem)it.next();
            DataItem di = getNearlyEquivalentDataItem( finalSelection,
                                                       diToSortBy );

            // reuse a matching result item, or add a hidden, unformatted one
            DataItem dir = _getEquivalentResultItem( finalSelection, di );
            if( dir == null )
            {
                dir = finalSelection.newDataItemReference( di );
                String resultSetID = _getColumnName( di );
                if( resultSetID != null )
                {
                    dir.setResultSetID( resultSetID );
                }
                finalSelection.addBusinessItem( dir );
                dir.setFormat( null );
                finalSelection.addResultItem( dir, Role.HIDDEN );
            }
            // synchronize properties
            dir.setSortDirection( diToSortBy.getSortDirection() );
            newOrderPrecedence.add( dir );
        }
        return newOrderPrecedence;
    }

    private static List _getNearlyEquivalentResultItems( DataSelection finalSelection,
                                                         List sortItems )
                                                         throws MetadataException
    {
        List newResultItems = new ArrayList();
        // map each item to an equivalent item in the final selection
        Iterator it = sortItems.iterator();
        while( it.hasNext() )
        {
            DataItem oldItem = (DataItem)it.next();
            DataItem di = getNearlyEquivalentDataItem( finalSelection,
                                                       oldItem );

            // reuse a matching result item, or create a reference to the item
            DataItem dir = _getEquivalentResultItem( finalSelection, di );
            if( dir == null )
            {
                dir = finalSelection.newDataItemReference( di );
                String resultSetID = _getColumnName( di );
                if( resultSetID != null )
                {
                    dir.setResultSetID( resultSetID );
                }
                finalSelection.addBusinessItem( dir );
            }
            
            newResultItems.add( dir );
        }
        return newResultItems;
    }
    
    /**
     * Returns a {@link com.ralnoro.iquery.metadata.business.DataItem} in the selection that is
     * equivalent to the given item.
     *
     * @param selection A {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * @param oldItem The previous {@link com.ralnoro.iquery.metadata.business.DataItem} on which
     *     the the resultant {@link com.ralnoro.iquery.metadata.business.DataItem} is based.
     *
     * @return The given item if it is in the selection's business model chain, a matching
     *     result item of the selection, or a new {@link com.ralnoro.iquery.metadata.business.DataItem}
     *     with an equivalent expression added to the selection.
     *
     * @throws MetadataException  If the data item could not be retrieved.
     */
    public static DataItem getEquivalentDataItem( DataSelection selection,
                                                  DataItem oldItem )
                                                  throws MetadataException
    {
        DataItem item = null;
        // check if the old item is in the model chain for the selection
        if( _isItemInBusinessModelChain( selection, oldItem ) )
        {
            // if so, just use the existing item
            item = oldItem;
        }
        else
        {
            // see if the DataItem already exists in this selection as a result item
            item = _getEquivalentResultItem( selection, oldItem );
            
            if( item == null )
            {
                // create a new DataItem in the selection with an equivalent expression
                item = selection.newDataItem();

                ExpressionInterface oldExpression = oldItem.getExpression();
                ExpressionInterface newExpression = _getEquivalentExpression( selection,
                                                                              oldExpression );
                item.setExpression( newExpression );
                item.setLabel( oldItem.getLabel() );
                selection.addBusinessItem( item );
            }
        }
        return item;
    }
    
    public static DataItem getNearlyEquivalentDataItem( DataSelection selection,
                                                        DataItem diToSortBy )
                                                        throws MetadataException
    {
        DataItem item = null;
        // check if the old item is in the model chain for the selection
        if( _isItemInBusinessModelChain( selection, diToSortBy ) )
        {
            // if so, just use the existing item
            item = diToSortBy;
        }
        else
        {
            // see if the DataItem already exists in this selection as a result item
            item = _getEquivalentResultItem( selection, diToSortBy );
        
            if( item == null )
            {
                // create a new DataItem in the selection whose expression is relinked
                // to the selection's own columns
                item = selection.newDataItem();
                ExpressionInterface oldExpression = diToSortBy.getExpression();
                ExpressionInterface newExpression = _getNearlyEquivalentExpression( selection,
                                                                                    oldExpression );
                item.setExpression( newExpression );
                item.setLabel( diToSortBy.getLabel() );
                selection.addBusinessItem( item );

                // the caller adds it as a result item if needed
            }
        }
        return item;
    }

    private static ExpressionInterface _getEquivalentExpression( DataSelection selection,
                                                                 ExpressionInterface oldExpression )
                                                                 throws MetadataException, InvalidIDException
    {
        ExpressionInterface newExpression = null;
        if( oldExpression instanceof DataItem )
        {
            DataItem oldItem = (DataItem)oldExpression;
            newExpression = getEquivalentDataItem( selection,
                                               oldItem );
        }
        else if( oldExpression instanceof ConstantExpression )
        {
            newExpression = oldExpression;
        }
        else if( oldExpression instanceof AbstractTimeValueExpression )
        {
            newExpression = _getNewTimeExpression( oldExpression );
        }
        else if( oldExpression instanceof AbstractRelativeTimeValueExpression )
        {
            newExpression = _getNewRelativeTimeExpression( selection, oldExpression );
            // A relative time expression copies its shift settings, and its shifting-from
            // expression is mapped recursively as well.
            AbstractRelativeTimeValueExpression oldTimeExpression = (AbstractRelativeTimeValueExpression)oldExpression;
            AbstractRelativeTimeValueExpression newTimeExpression = (AbstractRelativeTimeValueExpression)newExpression;
            newTimeExpression.setShiftingFrom( _getEquivalentExpression( selection, oldTimeExpression.getShiftingFrom() ) );
            newExpression = newTimeExpression;
        }
        else if (oldExpression instanceof FunctionCall)
        {
            FunctionCall func = (FunctionCall)oldExpression;
            FunctionCall newFunc = null;
            try
            {
                // A function call is cloned without remapping its arguments in this variant.
                newFunc = (FunctionCall)func.clone();
            }
            catch ( CloneNotSupportedException e )
            {
                throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
            }
            newExpression = newFunc;
        }            
        else if( oldExpression instanceof MultipleConditionalExpression )
        {
            MultipleConditionalExpression oldMCExpression = (MultipleConditionalExpression)oldExpression;
            try
            {
                // the clone gets the old cascades and a new list of equivalent child expressions
                MultipleConditionalExpression newMCExpression = (MultipleConditionalExpression)oldMCExpression.clone();
                // The clone has its cascades reset from the original, and then its child list is
                // replaced with mapped children.
                newMCExpression.setCascades( oldMCExpression.getCascades( false ) );
                List newChildList = new ArrayList( oldMCExpression.getExpressionCount() );
                Iterator iter = oldMCExpression.getExpressionList().iterator();
                while( iter.hasNext() )
                {
                    ExpressionInterface oldChild = (ExpressionInterface)iter.next();
                    newChildList.add( _getEquivalentExpression( selection, oldChild ) );
                }
                newMCExpression.setExpressionList( newChildList );
                newExpression = newMCExpression;
            }
            catch ( CloneNotSupportedException e )
            {
                throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
            }
        }
        else if( oldExpression instanceof SimpleConditionalExpression_Comparison )
        {
            SimpleConditionalExpression_Comparison simple = (SimpleConditionalExpression_Comparison)oldExpression;
            SimpleConditionalExpression_Comparison newSimpleExpression = new SimpleConditionalExpression_Comparison();
            newSimpleExpression.setComparisonOperator( simple.getComparisonOperator() );
            newSimpleExpression.setFormattingForcedOverridden( simple.isFormattingForcedOverridden() );
            newSimpleExpression.setFormattingForcedOverrideValue( simple.getFormattingForcedOverrideValue() );
            newSimpleExpression.setIsNegated( simple.isNegated() );
            newSimpleExpression.setLeftExpression( _getEquivalentExpression( selection, simple.getLeftExpression() ) );
            newSimpleExpression.setRightExpression( _getEquivalentExpression( selection, simple.getRightExpression() ) );
            
            newExpression = newSimpleExpression;
        }
        else if( oldExpression instanceof ConditionalExpressionAdapter )
        {
            ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter)oldExpression;
            // The adapter itself is dropped, and only the mapped inner expression is returned.
            newExpression = _getEquivalentExpression( selection, cea.getExpression() );
        }
        else if( oldExpression instanceof SimpleConditionalExpression_Like )
        {
            newExpression = _createSimpleConditionalExpressionLike( selection, (SimpleConditionalExpression_Like)oldExpression );
        }
        else if( oldExpression instanceof SimpleConditionalExpression_Between )
        {
            newExpression = _createSimpleConditionalExpressionBetween( selection, (SimpleConditionalExpression_Between)oldExpression );
        }
        else if( oldExpression instanceof SimpleConditionalExpression_Contains )
        {
            newExpression = _createSimpleConditionalExpressionContains( selection, (SimpleConditionalExpression_Contains)oldExpression );
        }
        else if( oldExpression instanceof SimpleConditionalExpression_In )
        {
            newExpression = _createSimpleConditionalExpressionIn( selection, (SimpleConditionalExpression_In)oldExpression );
        }
        else if( oldExpression instanceof SimpleConditionalExpression_TestForNull )
        {
            newExpression = _createSimpleConditionalExpressionTestForNull( selection, (SimpleConditionalExpression_TestForNull)oldExpression );
        }
        else if ( oldExpression instanceof QualifiedColumn )
        {

             BusinessModel businessModel = selection.getBusinessModel();

             // Tables reachable only through joins are added as well, so that columns of joined
             // tables can still be found.
             List tables = businessModel.getObjects( true, DataSourceTable.class );
             // add any tables in joins not captured above
             _getTablesInJoins( businessModel, tables );
            
             // match on the table's id rather than its label, since labels can be duplicated
             QualifiedColumn qualifiedColumnFromItem = (QualifiedColumn)oldExpression;
             String qcFromItemName = qualifiedColumnFromItem.getSasName();
             Iterator tableIt = tables.iterator();
             while( tableIt.hasNext() && newExpression==null )
             {
                 DataSourceTable table = (DataSourceTable)tableIt.next();
                 // A column maps only into the table with the same ID. Inside that table it is
                 // matched by SAS name, ignoring case.
                 if ( table.getID().equals( qualifiedColumnFromItem.getDataSource().getID() ) )
                 {
                     newExpression = _findColumnByName( qcFromItemName, table );
                 }

             }
            
             // If no table with the same ID has a column of that name, a MetadataException is
             // thrown that names the expression.
             if ( newExpression==null )
             {
                 String[] msgArgs = { oldExpression.toString() };
                 MessageFormatter msg = getMessageFormatter( "DataSelectionUtilitiesCantFindExpression.txt", msgArgs );
                 throw new MetadataException( msg );
             }
         }
        else if ( oldExpression instanceof ResourceAwareStringExpression )
        {
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression)oldExpression;
            List resources = rase.getResources( QualifiedColumn.class, 65535 );
            // A string expression that refers to no columns has nothing to remap and is reused.
            // Otherwise it is cloned with its item resources mapped.
            if ( resources != null && !resources.isEmpty() )
            {
                newExpression = _createRASEExpression( selection, (ResourceAwareStringExpression)oldExpression );

            }
            else
            {
                newExpression = oldExpression;
            }
        }
        else
        {
            throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesSortSimpleExpression.txt",
                                                                                new Object[]
                                                                                {
                                                                                    oldExpression.getClass().getName(),
                                                                                    oldExpression
                                                                                } ) );
        }
        
        return newExpression;
    }

    // helper method to create the corresponding time expression
    // and then copy over the properties from the oldExpression to the new one
    private static ExpressionInterface _getNewTimeExpression( ExpressionInterface oldExpression )
                                                              throws MetadataException
    {
        ExpressionInterface newExpression = null;
        AbstractTimeValueExpression newTimeExpression = null;
        AbstractTimeValueExpression oldTimeExpression = (AbstractTimeValueExpression)oldExpression;
        if( oldExpression instanceof DateValueExpression )
        {
            newTimeExpression = new DateValueExpression();
        }
        else if( oldExpression instanceof TimestampValueExpression )
        {
            newTimeExpression = new TimestampValueExpression();
        }
        else if( oldExpression instanceof TimeValueExpression )
        {
            newTimeExpression = new TimeValueExpression();
        }
        else
        {
            String[] msgArgs = { oldExpression.getClass().getName() };
            MessageFormatter msg = getMessageFormatter( "DataSelectionUtilitiesUnsupportedBaseExpr.fmt.txt", msgArgs );
            throw new MetadataException( msg );
        }
        // Both the explicit double value and the stored value are copied, so the new literal keeps
        // the same value.
        newTimeExpression.setExplicitDoubleValue( oldTimeExpression.getExplicitDoubleValue() );
        newTimeExpression.setValue( oldTimeExpression.getValue() );
        newExpression = newTimeExpression;
        return newExpression;
    }

    private static ExpressionInterface _getNearlyEquivalentExpression( DataSelection selection,
                                                                       ExpressionInterface oldExpression )
                                                                       throws MetadataException, InvalidIDException
    {
        ExpressionInterface newExpression = null;
        // Data items are not kept. The mapping recurses into the item's own expression, so the
        // result contains only columns and literals.
        if( oldExpression instanceof DataItem )
        {
            DataItem oldItem = (DataItem)oldExpression;
            return _getNearlyEquivalentExpression( selection, oldItem.getExpression() );
        }
        else if( oldExpression instanceof ConstantExpression )
        {
            newExpression = oldExpression;
        }
        else if( oldExpression instanceof AbstractTimeValueExpression )
        {
            newExpression = _getNewTimeExpression( oldExpression );
        }
        else if( oldExpression instanceof AbstractRelativeTimeValueExpression )
        {
            newExpression = _getNewRelativeTimeExpression( selection, oldExpression );
            AbstractRelativeTimeValueExpression oldTimeExpression = (AbstractRelativeTimeValueExpression)oldExpression;
            AbstractRelativeTimeValueExpression newTimeExpression = (AbstractRelativeTimeValueExpression)newExpression;
            newTimeExpression.setShiftingFrom( _getNearlyEquivalentExpression( selection, oldTimeExpression.getShiftingFrom() ) );
            newExpression = newTimeExpression;
        }
        else if ( oldExpression instanceof FunctionCall )
        {
            FunctionCall func = (FunctionCall)oldExpression;
            FunctionCall newFunc = null;
            try
            {
                newFunc = (FunctionCall)func.clone();
            }
            catch ( CloneNotSupportedException e )
            {
                throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
            }
            // Unlike the strict variant, the function's arguments are mapped one by one into a new
            // list.
            List newArgList = new ArrayList( func.getArguments().size() );
            Iterator iter = func.getArguments().iterator();
            while( iter.hasNext() )
            {
                ExpressionInterface oldChild = (ExpressionInterface)iter.next();
                newArgList.add( _getNearlyEquivalentExpression( selection, oldChild ) );
            }
            newFunc.setArguments( newArgList );
            newExpression = newFunc;
        }            
        else if( oldExpression instanceof MultipleConditionalExpression )
        {
            MultipleConditionalExpression oldMCExpression = (MultipleConditionalExpression)oldExpression;
            try
            {
                // the clone gets the old cascades and a new list of equivalent child expressions
                MultipleConditionalExpression newMCExpression = (MultipleConditionalExpression)oldMCExpression.clone();
                newMCExpression.setCascades( oldMCExpression.getCascades( false ) );
                List newChildList = new ArrayList( oldMCExpression.getExpressionCount() );
                Iterator iter = oldMCExpression.getExpressionList().iterator();
                while( iter.hasNext() )
                {
                    ExpressionInterface oldChild = (ExpressionInterface)iter.next();
                    newChildList.add( _getNearlyEquivalentExpression( selection, oldChild ) );
                }
                newMCExpression.setExpressionList( newChildList );
                newExpression = newMCExpression;
            }
            catch ( CloneNotSupportedException e )
            {
                throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
            }
        }
        else if( oldExpression instanceof SimpleConditionalExpression_Comparison )
        {
            SimpleConditionalExpression_Comparison simple = (SimpleConditionalExpression_Comparison)oldExpression;
            SimpleConditionalExpression_Comparison newSimpleExpression = new SimpleConditionalExpression_Comparison();
            newSimpleExpression.setComparisonOperator( simple.getComparisonOperator() );
            newSimpleExpression.setFormattingForcedOverridden( simple.isFormattingForcedOverridden() );
            newSimpleExpression.setFormattingForcedOverrideValue( simple.getFormattingForcedOverrideValue() );
            newSimpleExpression.setIsNegated( simple.isNegated() );
            newSimpleExpression.setLeftExpression( _getNearlyEquivalentExpression( selection, simple.getLeftExpression() ) );
            newSimpleExpression.setRightExpression( _getNearlyEquivalentExpression( selection, simple.getRightExpression() ) );
            
            newExpression = newSimpleExpression;
        }
        else if( oldExpression instanceof ConditionalExpressionAdapter )
        {
            ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter)oldExpression;
            newExpression = _getNearlyEquivalentExpression( selection, cea.getExpression() );
        }
        else if( oldExpression instanceof QualifiedColumn )
        {
            // match on the table's id rather than its label, since labels can be duplicated
            BusinessModel businessModel = selection.getBusinessModel();

            List tables = businessModel.getObjects( true, DataSourceTable.class );
            // add any tables in joins not captured above
            _getTablesInJoins( businessModel, tables );
            
            boolean foundTable = false;
            QualifiedColumn qualifiedColumnFromItem = (QualifiedColumn)oldExpression;
            // The first pass looks for the table with the same ID.
            String qcTableID = qualifiedColumnFromItem.getDataSource().getID();
            Iterator tableIt = tables.iterator();
            DataSourceTable equivTable = null;
            while( tableIt.hasNext() )
            {
                DataSourceTable table = (DataSourceTable)tableIt.next();
                if ( table.getID().equals( qcTableID ) )
                {
                    foundTable = true;
                    equivTable = table;
                    break;
                }
            }
            String qcFromItemName = qualifiedColumnFromItem.getSasName();
            if ( foundTable )
            {
                newExpression = _findColumnByName( qcFromItemName, equivTable );
            }
            else
            {
                 // the old column is not based on any table in the current selection,
                 // so try to find a table that has a column with the same name
                 tableIt = tables.iterator();
                 while( tableIt.hasNext() && newExpression==null )
                 {
                     DataSourceTable table = (DataSourceTable)tableIt.next();
                     newExpression = _findColumnByName( qcFromItemName, table );
                 }
            }
            if ( newExpression==null )
            {
                String[] msgArgs = { oldExpression.toString() };
                MessageFormatter msg = getMessageFormatter( "DataSelectionUtilitiesCantFindExpression.txt", msgArgs );
                throw new MetadataException( msg );
            }
            // These branches return directly, so newExpression is assigned only by the branches
            // that fall through.
            return newExpression;
        }
        else if ( oldExpression instanceof ResourceAwareStringExpression )
        {
            // only a non-calculated expression based on a single column is supported
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression)oldExpression;
            List resources = rase.getResources( QualifiedColumn.class, 65535 );
            // Only a non-calculated string expression that refers to exactly one column is
            // accepted. It is replaced by that column's mapping. Anything else throws.
            if( resources != null && !resources.isEmpty() && resources.size()<=1 &&
                resources.get( 0 ) instanceof QualifiedColumn && !rase.isCalculatedItem() )
            {
                return _getNearlyEquivalentExpression( selection, (QualifiedColumn)resources.get( 0 ) );
            }
            else
            {
                throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesSortSimpleExpression.txt",
                                                                                    new Object[]
                                                                                    {
                                                                                        oldExpression.getClass().getName(),
                                                                                        oldExpression
                                                                                    } ) );
            }
        }
        else
        {
            throw new
                MetadataException( getMessageFormatter( "DataSelectionUtilitiesSortSimpleExpression.txt",
                                                                          new Object[]
                                                                          {
                                                                              oldExpression.getClass().getName(),
                                                                              oldExpression
                                                                          } ) );
        }
        
        return newExpression;
    }

    private static ExpressionInterface _findColumnByName( String qcFromItemName,
                                                          DataSourceTable table )
                                                          throws MetadataException
    {
        ExpressionInterface newExpression = null;
        // The first column whose SAS name matches, ignoring case, is returned. With no match the
        // result is null.
        List columns = table.getColumns();
        Iterator columnIt = columns.iterator();
        while( columnIt.hasNext() )
        {
            QualifiedColumn qualifiedColumnFromSelection = (QualifiedColumn)columnIt.next();
            String qcFromSelectionName = qualifiedColumnFromSelection.getSasName();
            if ( qcFromSelectionName.equalsIgnoreCase( qcFromItemName ) )
            {
                newExpression = qualifiedColumnFromSelection;
                break;
            }
        }
        return newExpression;
    }

    private static void _getTablesInJoins( BusinessModel businessModel, List tables )
    {
        List joins = businessModel.getObjects( true, Join.class );
        List joinSources = new ArrayList();
        for ( Iterator iterator = joins.iterator(); iterator.hasNext(); )
        {
            Join join = (Join) iterator.next();
            DataSourceTable leftTable = join.getLeftDataSource();
            DataSourceTable rightTable = join.getRightDataSource();
            joinSources.add( leftTable );
            joinSources.add( rightTable );
        }
        // Tables on both sides of every join are merged into the list without duplicates. The
        // caller's list is changed in place.
        IQModelImplUtilities.addButNoDuplicates( tables, joinSources );
    }

    // helper method to create the corresponding relative time expression
    // and then copy over the properties from the oldExpression to the new one
    private static ExpressionInterface _getNewRelativeTimeExpression( DataSelection selection,
                                                                      ExpressionInterface oldExpression )
                                                                      throws MetadataException, InvalidIDException
    {
        AbstractRelativeTimeValueExpression newTimeExpression = null;
        AbstractRelativeTimeValueExpression oldTimeExpression = (AbstractRelativeTimeValueExpression)oldExpression;
        if( oldExpression instanceof RelativeDateValueExpression )
        {
            newTimeExpression = new RelativeDateValueExpression();
        }
        else if( oldExpression instanceof RelativeTimestampValueExpression )
        {
            newTimeExpression = new RelativeTimestampValueExpression();
        }
        else
        {
            String[] msgArgs = { oldExpression.getClass().getName() };
            MessageFormatter msg = getMessageFormatter( "DataSelectionUtilitiesUnsupportedBaseExpr.fmt.txt", msgArgs );
            throw new MetadataException( msg );
        }
        // Only the alignment and shift settings are copied here. Callers set the shifting-from
        // expression separately.
        newTimeExpression.setAlignment( oldTimeExpression.getAlignment() );
        newTimeExpression.setShiftUnit( oldTimeExpression.getShiftUnit() );
        newTimeExpression.setShiftDirection( oldTimeExpression.getShiftDirection() );
        newTimeExpression.setShiftMultiplier( oldTimeExpression.getShiftMultiplier() );
        return newTimeExpression;
    }
    
    /**
     * Returns a {@link com.ralnoro.iquery.metadata.business.FilterItem} usable in the 
     * {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * If the filterItem is not in the selection's model chain, it is copied,
     * with its expressions redefined to be local to the selection.
     * @param selection A {@link com.ralnoro.iquery.metadata.business.DataSelection}.
     * @param filterItem The {@link com.ralnoro.iquery.metadata.business.FilterItem} to find.
     * @return The equivalent {@link com.ralnoro.iquery.metadata.business.FilterItem} for the DataSelection.
     */
    public static FilterItem getEquivalentFilterItem( DataSelection selection, FilterItem filterItem )
    throws MetadataException
    {
        FilterItem item = null;
        // check if the old item is in the model chain for the selection
        if( _isItemInBusinessModelChain( selection, filterItem ) )
        {
            // if so, just use the existing item
            item = filterItem;
        }
        else
        {
            if(filterItem instanceof CompoundFilter)
            {
                CompoundFilter oldCompound = (CompoundFilter)filterItem;
                CompoundFilter newCompound = selection.newCompoundFilter();
                // The new compound is registered before its children are mapped, and each child is
                // resolved recursively.
                selection.addBusinessItem(newCompound);
                newCompound.setIsNegated( oldCompound.isNegated() );
                newCompound.setDescription( oldCompound.getDescription() );
                newCompound.setExtendedAttributes( oldCompound.getExtendedAttributes() );
                newCompound.setIsHidden( oldCompound.isHidden() );
                newCompound.setLabel( oldCompound.getLabel() );
                newCompound.setLeftFilter( getEquivalentFilterItem( selection,oldCompound.getLeftFilter() ) );
                newCompound.setRightFilter( getEquivalentFilterItem( selection,oldCompound.getRightFilter() ) );
                newCompound.setRelationType( oldCompound.getRelationType() );
                item = newCompound;
            }
            else
            { // simple filter
                item = selection.newFilterItem();
                ExpressionInterface newExpression = null;
                ExpressionInterface oldExpression = filterItem.getExpression();
                if( oldExpression instanceof CompoundConditionalExpression )
                {
                    CompoundConditionalExpression oldCompound = (CompoundConditionalExpression)oldExpression;
                    try
                    {
                        CompoundConditionalExpression newCompound = (CompoundConditionalExpression)oldCompound.clone();
                        // The sides of a compound condition use the nearly-equivalent mapping.
                        // Every other condition type uses the strict one.
                        ExpressionInterface newLeftExpression = _getNearlyEquivalentExpression( selection,
                                oldCompound.getLeftExpression() );
                        ExpressionInterface newRightExpression = _getNearlyEquivalentExpression( selection,
                                oldCompound.getRightExpression() );
                        newCompound.setLeftExpression( newLeftExpression );
                        newCompound.setRightExpression( newRightExpression );
                        newExpression = newCompound;
                    }
                    catch ( CloneNotSupportedException e )
                    {
                        throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
                    }
                }
                else if( oldExpression instanceof SimpleConditionalExpression_Between )
                {
                    newExpression = _createSimpleConditionalExpressionBetween( selection, (SimpleConditionalExpression_Between)oldExpression );
                }
                else if( oldExpression instanceof SimpleConditionalExpression_Comparison )
                {
                    newExpression = _createSimpleConditionalExpressionComparison( selection, (SimpleConditionalExpression_Comparison)oldExpression );
                }
                else if( oldExpression instanceof SimpleConditionalExpression_Contains )
                {
                    newExpression = _createSimpleConditionalExpressionContains( selection, (SimpleConditionalExpression_Contains)oldExpression );
                }
                else if( oldExpression instanceof SimpleConditionalExpression_Like )
                {
                    newExpression = _createSimpleConditionalExpressionLike( selection, (SimpleConditionalExpression_Like)oldExpression );
                }
                else if( oldExpression instanceof SimpleConditionalExpression_In )
                {
                    newExpression = _createSimpleConditionalExpressionIn( selection, (SimpleConditionalExpression_In)oldExpression );
                }
                else if( oldExpression instanceof SimpleConditionalExpression_TestForNull )
                {
                    newExpression = _createSimpleConditionalExpressionTestForNull( selection, (SimpleConditionalExpression_TestForNull)oldExpression );
                }
                else if( oldExpression instanceof ConditionalExpressionAdapter )
                {
                    newExpression = _createConditionalExpressionAdapter( selection, (ConditionalExpressionAdapter)oldExpression );
                }
                else if( oldExpression instanceof MultipleConditionalExpression )
                {
                    newExpression = _createMultipleConditionalExpression( selection, (MultipleConditionalExpression)oldExpression );
                }
                else if ( oldExpression instanceof ResourceAwareStringExpression )
                {
                    newExpression = _createRASEExpression( selection, (ResourceAwareStringExpression)oldExpression );
                }
                else
                {
                    // Any unsupported filter expression type aborts the copy with a
                    // MetadataException.
                    String[] msgArgs = { oldExpression.getClass().getName() };
                    MessageFormatter msg = getMessageFormatter( "DataSelectionUtilitiesUnsupportedFilterExpression.txt", msgArgs );
                    throw new MetadataException( msg );
                }
                item.setExpression( newExpression );
                item.setLabel( filterItem.getLabel() );
                selection.addBusinessItem( item );
            }
        }
        return item;
    }

    private static ConditionalExpressionAdapter _createConditionalExpressionAdapter( DataSelection selection,
                                                                   ConditionalExpressionAdapter oldExpression )
                                                                   throws MetadataException
    {
        ConditionalExpressionAdapter newCondExprAdapter = null;
        try
        {
            newCondExprAdapter = (ConditionalExpressionAdapter)oldExpression.clone();
            ExpressionInterface newInnerCond = _getEquivalentExpression( selection, oldExpression.getExpression() );
            newCondExprAdapter.setExpression( newInnerCond );
            return newCondExprAdapter;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
        }
    }

    private static ResourceAwareStringExpression _createRASEExpression( DataSelection selection,
                                                                      ResourceAwareStringExpression oldExpression )
                                                                      throws MetadataException
    {
        ResourceAwareStringExpression newRASE = null;
        try
        {
            newRASE = (ResourceAwareStringExpression)oldExpression.clone();
            // Only data-item resources are remapped, and they are replaced in the order they were
            // read.
            List oldExpressions = newRASE.getResources( DataItem.class, 0 );
            List newResources = new ArrayList();
            ExpressionInterface newExpression = null;
            ListIterator iterator = oldExpressions.listIterator();
            while( iterator.hasNext() )
            {
                ExpressionInterface oldConditionalExpr = (ExpressionInterface)iterator.next();
                newExpression = null;
                newExpression = _getEquivalentExpression( selection, oldConditionalExpr );
                newResources.add( newExpression );
            }
            newRASE.setResources( newResources );
            return newRASE;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
        }
    }

    private static ExpressionInterface _createSimpleConditionalExpressionTestForNull( DataSelection selection,
                                                                                      SimpleConditionalExpression_TestForNull oldExpression )
                                                                                      throws MetadataException
    {
        SimpleConditionalExpression_TestForNull newSimpleTestForNull = null;
        try
        {
            newSimpleTestForNull = (SimpleConditionalExpression_TestForNull)oldExpression.clone();
            ExpressionInterface newWhatToCompareExpression = _getEquivalentExpression( selection, oldExpression.getWhatToCompare() );
            newSimpleTestForNull.setWhatToCompare( newWhatToCompareExpression );
            newSimpleTestForNull.setIsNegated( oldExpression.isNegated() );
            return newSimpleTestForNull;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
        }
    }

    private static SimpleConditionalExpression_In _createSimpleConditionalExpressionIn( DataSelection selection,
                                                                                        SimpleConditionalExpression_In oldExpression )
                                                                                        throws MetadataException
    {
        SimpleConditionalExpression_In newSimpleIn = null;
        try
        {
            newSimpleIn = (SimpleConditionalExpression_In)oldExpression.clone();
            ExpressionInterface newWhatToCompareExpression = _getEquivalentExpression( selection, oldExpression.getWhatToCompare() );
            List expressionList = oldExpression.getComparisonList();
            List newExpressionList = new ArrayList();
            Iterator iterator = expressionList.iterator();
            ExpressionInterface subExpression = null;
            while( iterator.hasNext() )
            {
                subExpression = _getEquivalentExpression( selection, (ExpressionInterface)iterator.next() );
                newExpressionList.add( subExpression );
            }
            newSimpleIn.setIsNegated( oldExpression.isNegated() );
            newSimpleIn.setWhatToCompare( newWhatToCompareExpression );
            newSimpleIn.setComparisonList( newExpressionList );
            return newSimpleIn;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
        }
    }

    private static SimpleConditionalExpression_Like _createSimpleConditionalExpressionLike( DataSelection selection,
                                                                                            SimpleConditionalExpression_Like oldExpression )
                                                                                            throws MetadataException
    {
        SimpleConditionalExpression_Like newSimpleLike = null;
        try
        {
            newSimpleLike = (SimpleConditionalExpression_Like)oldExpression.clone();
            ExpressionInterface newWhatToCompareExpression = _getEquivalentExpression( selection, oldExpression.getWhatToCompare() );
            ExpressionInterface newPatternExpression = _getEquivalentExpression( selection, oldExpression.getPatternExpression() );
            newSimpleLike.setWhatToCompare( newWhatToCompareExpression );
            newSimpleLike.setPatternExpression( newPatternExpression );
            return newSimpleLike;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
        }
    }

    private static SimpleConditionalExpression_Contains _createSimpleConditionalExpressionContains( DataSelection selection,
                                                                                                    SimpleConditionalExpression_Contains oldExpression )
                                                                                                    throws MetadataException
    {
        SimpleConditionalExpression_Contains newSimpleContains = null;
        try
        {
            newSimpleContains = (SimpleConditionalExpression_Contains)oldExpression.clone();
            ExpressionInterface newWhatToCompareExpression = _getEquivalentExpression( selection, oldExpression.getWhatToCompare() );
            ExpressionInterface newWhatToContainExpression = _getEquivalentExpression( selection, oldExpression.getWhatToContain() );
            newSimpleContains.setWhatToCompare( newWhatToCompareExpression );
            newSimpleContains.setWhatToContain( newWhatToContainExpression );
            return newSimpleContains;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
        }
    }

    private static SimpleConditionalExpression_Comparison _createSimpleConditionalExpressionComparison( DataSelection selection,
                                                                                                        SimpleConditionalExpression_Comparison oldExpression )
                                                                                                        throws MetadataException
    {
        SimpleConditionalExpression_Comparison newSimple = null;
        try
        {
            newSimple = (SimpleConditionalExpression_Comparison)oldExpression.clone();
            ExpressionInterface newLeftExpression = _getEquivalentExpression( selection, oldExpression.getLeftExpression() );
            ExpressionInterface newRightExpression = _getEquivalentExpression( selection, oldExpression.getRightExpression() );
            newSimple.setLeftExpression( newLeftExpression );
            newSimple.setRightExpression( newRightExpression );
            return newSimple;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
        }
    }

    private static SimpleConditionalExpression_Between _createSimpleConditionalExpressionBetween( DataSelection selection,
                                                                                                  SimpleConditionalExpression_Between oldExpression )
                                                                                                  throws MetadataException
    {
        SimpleConditionalExpression_Between newSimpleBetween = null;
        try
        {
            newSimpleBetween = (SimpleConditionalExpression_Between)oldExpression.clone();
            ExpressionInterface newWhatToCompareExpression = _getEquivalentExpression( selection, oldExpression.getWhatToCompare() );
            ExpressionInterface newLeftExpression = _getEquivalentExpression( selection, oldExpression.getLeftExpression() );
            ExpressionInterface newRightExpression = _getEquivalentExpression( selection, oldExpression.getRightExpression() );
            newSimpleBetween.setWhatToCompare( newWhatToCompareExpression );
            newSimpleBetween.setLeftExpression( newLeftExpression );
            newSimpleBetween.setRightExpression( newRightExpression );
            return newSimpleBetween;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
        }
    }

    private static MultipleConditionalExpression _createMultipleConditionalExpression( DataSelection selection,
                                                                                       MultipleConditionalExpression oldExpression )
                                                                                       throws MetadataException
    {
        MultipleConditionalExpression newMultiCondExpr = null;
        try
        {
            newMultiCondExpr = (MultipleConditionalExpression)oldExpression.clone();

            List oldExpressions = newMultiCondExpr.getExpressionList();
            ExpressionInterface newExpression = null; 
            // replace each child with its equivalent, recursing into nested multiple conditions
            ListIterator iterator = oldExpressions.listIterator();
            int i = 0;
            while( iterator.hasNext() )
            {
                ExpressionInterface oldConditionalExpr = (ExpressionInterface)iterator.next();
                newExpression = null;
                if( oldConditionalExpr instanceof MultipleConditionalExpression )
                {
                    newExpression = _createMultipleConditionalExpression( selection, (MultipleConditionalExpression)oldConditionalExpr );
                }
                else
                {
                    newExpression = _getEquivalentExpression( selection, oldConditionalExpr );
                }
                newMultiCondExpr.setExpression( i, newExpression );
                i++;
            }
            return newMultiCondExpr;    
        }
        catch ( CloneNotSupportedException e )
        {
            throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
        }
    }

    private static List _getEquivalentKeyColumns( DataSourceTable table, List keyColumns )
    throws MetadataException
    {
        List newKeyColumns = new ArrayList();
        Iterator it = keyColumns.iterator();
        while( it.hasNext() )
        {
            QualifiedColumn keyColumn = (QualifiedColumn)it.next();
            Iterator iter = table.getColumns().iterator();
            while ( iter.hasNext() )
            {
                Column column = (Column)iter.next();
                if ( column.getSasName().equalsIgnoreCase( keyColumn.getSasName() ) )
                {
                    newKeyColumns.add( column );
                    break;
                }
            }
        }
        return newKeyColumns;
    }
    
    private static QualifiedColumn _getEquivalentKeyColumn( QualifiedColumn keyColumn, List columns )
    throws MetadataException
    {
        QualifiedColumn returnColumn = null;
        String keyColumnName = keyColumn.getSasName().toUpperCase();
        Iterator colIt = columns.iterator();
        while( colIt.hasNext() )
        {
            // column from the datasource column array
            QualifiedColumn column = (QualifiedColumn)colIt.next();
            String columnName = column.getSasName().toUpperCase();
            if( keyColumnName.equalsIgnoreCase( columnName ) )
            {
                returnColumn = column;
                break;
            }
        }
        return returnColumn;
    }

    private static DataItem _getEquivalentResultItem( DataSelection selection, DataItem diToSortBy )
    throws MetadataException
    {
        DataItem returnDataItem = null;
        Iterator it = selection.getResultItems().iterator();
        while( it.hasNext() )
        {
            DataItem resultItem = (DataItem)it.next();
            if( resultItem.getResultSetID().equalsIgnoreCase( _getColumnName( diToSortBy ) ) )
            {
                returnDataItem = resultItem;
                break;
            }
        }
        return returnDataItem;
    }
    
    protected static Join addNewJoin( DataSourceRelationalQuery setDSrq, 
                                      List keyColumns,
                                      DataSourceTable subjectTable,
                                      JoinType joinType)
    throws MetadataException
    {
        // The join is registered with the information map that owns the wrapping query's model.
        InformationMap informationMap = _getInformationMap( setDSrq.getBusinessModel() );
        List setColumns = setDSrq.getColumns();
        // create a join between the columns found in setDSrq and the subjectTable
        Join join = informationMap.newJoin();
        join.setLabel( "Join (Left)" );
        // The label and description are fixed text.
        join.setDescription( "A left outer join between the holding/temp table and table for the sort var." );
        join.setRelationshipType( JoinRelationshipType.ALLOWED );
        join.setLeftDataSource( setDSrq );
        join.setRightDataSource( subjectTable );
        
        // make sure the join type is among the allowed types
        JoinTypeList joinTypeList = new JoinTypeList();
        joinTypeList.addAll( JoinTypeList.ALL_JOIN_TYPES );
        if ( !joinTypeList.contains( joinType ) )
        {
            joinTypeList.add( joinType );
        }
        join.setAllowedTypes( joinTypeList );
    
        join.setType( joinType );
    
        // the join condition is an EQUALS comparison for each key column,
        // linked up with AND compound conditional expressions
        CompoundConditionalExpression compoundExpression = new CompoundConditionalExpression();
        compoundExpression.setRelationType( ConditionalRelationType.AND );
    
        CompoundConditionalExpression previousCompoundExpression = null;
    
        // The head compound expression is installed as the join condition before any comparisons
        // exist. Later steps either extend this chain in place or replace it with a single
        // comparison.
        join.setJoinCondition( compoundExpression );
    
        // for each key column, find the column with the same name in the set data source
        Iterator it1 = keyColumns.iterator();
        while( it1.hasNext() )
        {
            QualifiedColumn keyColumn = (QualifiedColumn)it1.next();
            
            QualifiedColumn setColumn = _getEquivalentKeyColumn( keyColumn, setColumns );            
            if ( setColumn == null )
            {
                // no column with the same name: fall back to the column at the key's position
                int keyPosition = keyColumns.indexOf( keyColumn );
                setColumn = (QualifiedColumn)setColumns.get( keyPosition );
            }
            
            SimpleConditionalExpression_Comparison expression = new SimpleConditionalExpression_Comparison();
            expression.setLeftExpression( setColumn );
            expression.setComparisonOperator( ComparisonOperator.COMPARE_EQ );
            expression.setRightExpression( keyColumn );
    
            // is it first one?
            if ( compoundExpression.getLeftExpression() == null )
            {
                compoundExpression.setLeftExpression( expression );
            }
            else
            {
                // chain a new compound expression onto the right of the current one
                CompoundConditionalExpression newCompoundExpression = new CompoundConditionalExpression();
                newCompoundExpression.setRelationType( ConditionalRelationType.AND );
                newCompoundExpression.setLeftExpression( expression );
                compoundExpression.setRightExpression( newCompoundExpression );
    
                previousCompoundExpression = compoundExpression;
    
                compoundExpression = newCompoundExpression;
            }
        }
    
        // the last compound expression only has a left expression, so collapse it
        if ( previousCompoundExpression == null )
        {
            // a single comparison is the whole join condition
            join.setJoinCondition( (ConditionalExpression)compoundExpression.getLeftExpression() );
        }
        else
        {
            previousCompoundExpression.setRightExpression( compoundExpression.getLeftExpression() );
        }
    
        informationMap.addBusinessRule( join );
        return join;
    }

    private static String _getColumnName( DataItem dataItem ) throws MetadataException
    {
        String colName = null;
        List cols = dataItem.getResources( QualifiedColumn.class, 65535 );
        // The list may be empty here. In that case no column name is found.
        if( !dataItem.isCalculatedItem() && cols!=null && !cols.isEmpty())
        {
            Column column = (Column)cols.get( 0 );
            if ( column !=null && column.getSasName() != null )
            {
                colName = column.getSasName().toUpperCase();
            }
        }
        return colName;
    }

    private static InformationMap _getInformationMap( BusinessModelObject businessModelObject )
    {
        BusinessModel businessModel = businessModelObject.getBusinessModel();
        return _getInformationMap( businessModel );
    }

    private static InformationMap _getInformationMap( BusinessModel businessModel )
    {
        InformationMap informationMap = null;
        if( businessModel instanceof InformationMap )
        {
            informationMap = (InformationMap)businessModel;
        }
        else
        {
            // move up the parent chain until we find an InformationMap
            BusinessModel parent = businessModel.getParentBusinessModel();
            while( parent!=null )
            {
                if( parent instanceof InformationMap )
                {
                    informationMap = (InformationMap)parent;
                    // Setting parent to null ends the walk once the nearest InformationMap has
                    // been found.
                    parent = null;
                }
                else
                {
                    parent = parent.getParentBusinessModel();
                }
            }
        }
        return informationMap;
    }

    private static boolean _isItemInBusinessModelChain( DataSelection selection, BusinessModelObject businessModelObject )
    {
        boolean returnValue = false;
        BusinessModel itemBusinessModel = businessModelObject.getBusinessModel();
        BusinessModel selectionBusinessModel = selection.getBusinessModel();
        while( selectionBusinessModel != null )
        {
            if( selectionBusinessModel == itemBusinessModel )
            {
                returnValue = true;
                break;
            }
            selectionBusinessModel = selectionBusinessModel.getParentBusinessModel();
        }
        return returnValue;
    }
    
    /**
     * Creates a new {@link com.ralnoro.iquery.metadata.physical.Column} object.
     *
     * @param item The {@link com.ralnoro.iquery.metadata.business.DataItem} from which 
     *     the new {@link com.ralnoro.iquery.metadata.physical.Column} is created.
     * @param table The {@link com.ralnoro.iquery.metadata.physical.Table} to which 
     *     the new {@link com.ralnoro.iquery.metadata.physical.Column} belongs.
     * @return A new {@link com.ralnoro.iquery.metadata.physical.Column} with 
     *          properties taken from the given {@link com.ralnoro.iquery.metadata.business.DataItem}.
     *
     * @throws MetadataException  If the column could not be created.
     */
    public static Column createColumn( DataItem item, Table table ) throws MetadataException
    {
        // These defaults describe an 8-byte numeric column with a FLOAT DBMS type. They are used
        // when the expression type matches none of the cases below.
        String sasType = "N";
        int sqlType = java.sql.Types.FLOAT; // numerics default to FLOAT
        int dbmsLength = 8;
        int sasLength = 8;
        // no actual relation to the business model items, so just use some reasonable defaults
        if( item.getExpressionType() == 3 )
        {
            sqlType = java.sql.Types.VARCHAR;
            sasType = "C";
            // A character column copies both lengths from the first column it refers to. Without a
            // column it keeps the 8-byte defaults.
            List columns = item.getResources( QualifiedColumn.class, 65535 );
            if ( columns.size()>0 )
            {
                // copy the DBMS/SAS lengths of the first underlying column
                QualifiedColumn qualifiedColumn = (QualifiedColumn)columns.get( 0 );
                dbmsLength = qualifiedColumn.getDbmsLength();
                sasLength = qualifiedColumn.getSasLength();
            }
            // else leave the default lengths
        }
        else
        {
            if( item.getExpressionType() == 4 )
            {
                sqlType = java.sql.Types.DATE;
                sasType = "N";
            }
            else if( item.getExpressionType() == 2 )
            {
                sqlType = java.sql.Types.FLOAT;
                sasType = "N";
            }
            else if( item.getExpressionType() == 1 )
            {
                sqlType = java.sql.Types.BINARY;
                sasType = "N";
            }
            else if( item.getExpressionType() == 9 )
            {
                sqlType = java.sql.Types.BOOLEAN;
                sasType = "N";
            }
            else if( item.getExpressionType() == 5 )
            {
                sqlType = java.sql.Types.TIME;
                sasType = "N";
            }
            else if( item.getExpressionType() == 6 )
            {
                sqlType = java.sql.Types.TIMESTAMP;
                sasType = "N";
            }
        }
        
        // the new Column has no relationship with the original Column that the DataItem's Expression points to.
        InMemoryColumn column = InMemoryFactory.getInstance().newColumn();
        column.setOwningTable( table );
        column.setLabel( item.getLabel() );
        column.setDescription( item.getDescription() );
        column.setDbmsName( null );
        column.setDbmsType( sqlType );
        column.setDbmsLength(dbmsLength);
        // The SAS name is the item's result-set ID, so the output table's columns use the same
        // names as the query result.
        column.setSasName( item.getResultSetID() );
        column.setSasType( sasType );
        column.setSasLength(sasLength);
        // A forced-formatting item is already formatted text, so no SAS format is stored for it.
        if( item.isFormattingForced() )
        {
            // clear it into just its internal form
            column.setSasFormat( null );
        }
        else
        {
            column.setSasFormat( item.getFormat() );
        }

        return column;
    }

    /**
     * Optimizes a data selection with a set operation by combining child
     * selections into a single selection where possible.  Children are
     * combined only when their selected items, data sources and filters
     * are compatible.
     */
    public static DataSelection optimizeSetOperation( SetOperationDataSelection topSelectionParam ) throws MetadataException
    {
        // Nested set operations are optimized bottom-up first. Each replaced child is put back at
        // its original index, so the order of the children is preserved.
        DataSelection selection = topSelectionParam;
        List children = topSelectionParam.getDataSelections();
        ListIterator it = children.listIterator();
        while( it.hasNext() )
        {
            DataSelection originalChildSelection = (DataSelection)it.next();
            DataSelection childSelection = originalChildSelection;
            if( originalChildSelection instanceof SetOperationDataSelection )
            {
                childSelection = DataSelectionUtilities.optimizeSetOperation( (SetOperationDataSelection)originalChildSelection );
            }
            // A nested optimize may return a plain child selection instead of the set operation.
            // The list entry is swapped only when the returned object is a different instance.
            if( childSelection != originalChildSelection )
            {
                it.set( childSelection );
            }
        }
        // try to combine the first child with any child you can, then the second, then the third,...
        selection = _combineChildren(topSelectionParam);
        return selection;
    }
    
    /**
     * Creates a new {@link com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery}
     * data source in a new information map. The new data
     * source is based off of the supplied data selection.
     * 
     * A new data selection is returned which represents the new information map.
     * The existing data selection should be discarded.
     * 
     * @param selection the existing data selection to create a data source from.
     *
     * @return A new data selection representing the new information map.
     *
     * @throws MetadataException  If the data selection could not be retrieved.
     */
    public static DataSelection createDataSourceRelationalQuery( DataSelection selection )
    throws MetadataException
    {
        IntelligentQueryMetadataServiceInterface iqService = selection.getMetadataService();

        InformationMap newMap = null;
        Locale computationalLocale = selection.getComputationalLocale();
        newMap = iqService.newInformationMap( selection.getSession(), computationalLocale );
        
        // The old selection becomes a query data source in a fresh information map, with the same
        // session and locale.
        DataSourceRelationalQuery dataSourceFromSelection = newMap.newDataSourceRelationalQuery( selection );
        newMap.addDataSource( dataSourceFromSelection );
    
        DataSelection dsSelection = DataSelectionFactory.newDataSelection( newMap );

        // get all columns from this datasource, and create data items for these in the new Information Map
        List columns = dataSourceFromSelection.getColumns();
        Iterator iter = columns.iterator();
        while( iter.hasNext() )
        {
            Column column = (Column)iter.next();
            DataItem itemFromSelection = newMap.newDataItem();
            itemFromSelection.setExpression( column );
            String id = column.getSasName();
            String label = column.getLabel();
            itemFromSelection.setLabel( label );
            newMap.addBusinessItem( itemFromSelection );
            
            // now for each result item in the selection, if there is a matching ID, then
            // add the corresponding item to the data selection that we're making up here.
            List resultItems = selection.getResultItems();
            Iterator it = resultItems.iterator();
            while( it.hasNext() )
            {
                DataItem item = (DataItem)it.next();
                String rsId = item.getResultSetID();
                if( rsId.equalsIgnoreCase( id ) )
                {
                    // this is the item in the new Data Selection which points
                    // to the new DataItem in the new information map
                    DataItem businessItem = dsSelection.newDataItemReference( itemFromSelection );
                    businessItem.setResultSetID( rsId );
                    dsSelection.addBusinessItem( businessItem );
                    dsSelection.addResultItem( businessItem, selection.getResultItemRole( item ) );
                }
            }
        }
    
        return dsSelection;
    }
    
    /**
     * Creates a new {@link com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery} data source and  
     * installs it into the selection's information map. The new data source will be based on the
     * supplied data selection.
     * 
     * <p>A new data selection is returned which represents the new information map.  The existing data selection should be discarded.</p>
     *
     * @param selection 
     *              An existing {@link com.ralnoro.iquery.metadata.business.DataSelection} from which the data source is created.
     * @param createdObjects 
     *              A {@link java.util.List} to which all created objects are added.
     *
     * @return A new {@link com.ralnoro.iquery.metadata.business.DataSelection} representing the new {@link com.ralnoro.iquery.metadata.business.InformationMap}.
     *
     * @throws MetadataException  If the DataSourceRelationalQuery could not created a data source.
     */
    public static DataSelection createDataSourceRelationalQuery( DataSelection selection, List createdObjects )
      throws MetadataException
     {

         // This variant adds to the selection's existing information map instead of creating a new
         // one.
         InformationMap infoMap = _getInformationMap( selection );
         
         DataSourceRelationalQuery dataSourceFromSelection = infoMap.newDataSourceRelationalQuery( selection );
         createdObjects.add( dataSourceFromSelection );
         infoMap.addDataSource( dataSourceFromSelection );
     
         DataSelection dsSelection = DataSelectionFactory.newDataSelection( infoMap );
         createdObjects.add( dsSelection );
         
         // make sure the new data selection uses the same RETURN_UNFORMATTED_DATA setting
         // as the original data selection does
         boolean flag = selection.getQueryProperty( BusinessQueryProperty.RETURN_UNFORMATTED_DATA );
         dsSelection.setQueryProperty( BusinessQueryProperty.RETURN_UNFORMATTED_DATA, flag );

         // get all columns from this datasource, and create data items for these in the Information Map
         List columns = dataSourceFromSelection.getColumns();
         Iterator iter = columns.iterator();
         while( iter.hasNext() )
         {
             Column column = (Column)iter.next();
             
             DataItem itemFromSelection = infoMap.newDataItem();
             createdObjects.add( itemFromSelection );
             itemFromSelection.setExpression( column );
             
             String id = column.getSasName();
             String label = column.getLabel();
             itemFromSelection.setLabel( label );
             infoMap.addBusinessItem( itemFromSelection );
             
             // now for each result item in the selection, if there is a matching ID, then
             // add the corresponding item to the data selection that we're making up here.
             List resultItems = selection.getResultItems();
             Iterator it = resultItems.iterator();
             while( it.hasNext() )
             {
                 DataItem item = (DataItem)it.next();
                 String rsId = item.getResultSetID();
                 if( rsId.equalsIgnoreCase( id ) )
                 {
                     // this is the item in the new Data Selection which points
                     // to the new DataItem in the information map
                     DataItem businessItem = dsSelection.newDataItemReference( itemFromSelection );
                     businessItem.setResultSetID( rsId );
                     
                     // keep the format of the original result item
                     businessItem.setFormat( item.getFormat() );
                     
                     dsSelection.addBusinessItem( businessItem );
                     dsSelection.addResultItem( businessItem, selection.getResultItemRole( item ) );
                 }
             }
         }
     
         return dsSelection;
     }


    private static DataSelection _combineChildren( SetOperationDataSelection topSelection )
    throws MetadataException
    {
        DataSelection selection = topSelection;
        
        // create table data selections wrap other data selections;
        // replace them with the wrapped selection
        ListIterator iterator = topSelection.getDataSelections().listIterator();
        while( iterator.hasNext() )
        {
            DataSelection child = (DataSelection)iterator.next();
            if( child instanceof CreateTableDataSelection )
            {
                CreateTableDataSelection ctds = (CreateTableDataSelection)child;
                child = ctds.getDataSelection();
                iterator.set( child );
            }
        }

        List children = topSelection.getDataSelections();
        for( int outerIndex = 0; outerIndex < children.size(); outerIndex++ )
        {
            DataSelection child = (DataSelection)children.get( outerIndex );
            // The inner loop runs from the end of the list down to the first index after
            // outerIndex. Removing child2 therefore never shifts any index the loop has still to
            // visit. The combined selection replaces child at outerIndex and becomes the new
            // child, so it can absorb further siblings.
            for( int innerIndex = children.size() - 1; innerIndex > outerIndex; innerIndex-- )
            {
                DataSelection child2 = (DataSelection)children.get( innerIndex );
                if( _canCombine( child, child2, topSelection ) )
                {
                    // UNION keeps rows matched by either side, so the merged filters are ORed.
                    // INTERSECT keeps rows matched by both, so they are ANDed.
                    ConditionalRelationType type = ConditionalRelationType.OR;
                    if( topSelection.getSetOperation() == SetOperationType.INTERSECT )
                    {
                        type = ConditionalRelationType.AND;
                    }
                    DataSelection combinedSelection = _combineFilters( type, child, child2 );

                    // Both originals are removed before the combined selection is inserted at
                    // outerIndex. This keeps the combined selection in the first one's position.
                    children.remove( child );
                    children.remove( child2 );
                    children.add( outerIndex, combinedSelection );
                    child = combinedSelection;
                }
            }
        }

        // If everything merged into one child, that child replaces the set operation entirely.
        // Callers must use the returned selection rather than topSelectionParam.
        if( children.size() == 1 )
        {
            selection = (DataSelection)children.get( 0 );
        }
        else
        {
            topSelection.setDataSelections( children );
        }
        
        return selection;
    }
    
    private static boolean _canCombine( DataSelection child, DataSelection child2, SetOperationDataSelection topSelection )
    throws MetadataException
    {
        boolean returnValue = true;
        
        // can't optimize nested set operations
        if( child instanceof SetOperationDataSelection ||
                child2 instanceof SetOperationDataSelection )
        {
            returnValue = false;
        }
        
        // Merging works by rewriting filters, so both children must support filter items.
        if( !child.isActionSupported( BusinessQueryActionType.FILTER_ITEM ) ||
            !child2.isActionSupported( BusinessQueryActionType.FILTER_ITEM ) )
        {
            returnValue = false;
        }
    
        if (topSelection.getSetOperation() != SetOperationType.UNION && topSelection.getSetOperation() != SetOperationType.INTERSECT)
        {
            // only unions and intersections are combined
            returnValue = false;
        }

        // check that the result items match
        if( !_areResultItemsComparable( child, child2 ) )
        {
            returnValue = false;
        }
    
        List dataSources1 = _extractUniqueDataSources( child );
        List dataSources2 = _extractUniqueDataSources( child2 );
    
        // if the top selection is a union or intersect, then make sure
        // each selection only has one unique data source
        if( (topSelection.getSetOperation() == SetOperationType.UNION || topSelection.getSetOperation() == SetOperationType.INTERSECT) &&
            (dataSources1.size() > 1 || dataSources2.size() > 1 ) )
        {
            returnValue = false;
        }
        
        // refuse when only the first child of a union uses aggregation,
        // or when only the second child uses aggregation
        if( ((topSelection.getSetOperation() == SetOperationType.UNION) &&
                _isAggregateUsed( child ) && !_isAggregateUsed( child2 )) ||
                (!_isAggregateUsed( child ) && _isAggregateUsed( child2 )) )
        {
            returnValue = false;
        }
        
        // if aggregation is used, the non-aggregate filters of both sides must match
        if( (_isAggregateUsed( child ) || _isAggregateUsed( child2 )) &&
                !_areWhereFiltersCombarable( child, child2 ) )
        {
            returnValue = false;
        }
        
        // check that both data selections use the same data sources
        if( !_areDataSourcesComparable( child, child2 ) )
        {
            returnValue = false;
        }
        
        // the RETURN_UNFORMATTED_DATA settings must match
        if( child.getQueryProperty( BusinessQueryProperty.RETURN_UNFORMATTED_DATA ) != 
            child2.getQueryProperty( BusinessQueryProperty.RETURN_UNFORMATTED_DATA ) )
        {
            returnValue = false;
        }

        // if the parent model isn't identical, then don't combine!
        if( child.getParentBusinessModel() != child2.getParentBusinessModel() )
        {
            returnValue = false;
        }
        
        return returnValue;
    }

    private static boolean _isAggregateUsed( DataSelection selection )
    {
        boolean returnValue = false;
        List items = selection.getObjects( false, DataItem.class );
        Iterator it = items.iterator();
        while( it.hasNext() )
        {
            DataItem item = (DataItem)it.next();
            if( item.getUsage() == DataItemActionType.USAGE_AGGREGATE )
            {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    private static boolean _isAggregateUsed( FilterItem filter )
    {
        boolean returnValue = false;
        List items = filter.getResources( DataItem.class, 1 );
        Iterator it = items.iterator();
        while( it.hasNext() )
        {
            DataItem item = (DataItem)it.next();
            if ( item.getUsage() == DataItemActionType.USAGE_AGGREGATE )
            {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }
    
    private static boolean _areDataSourcesComparable( DataSelection child, DataSelection child2 )
    throws MetadataException
    {
        boolean returnValue = true;

        // check if the DataSources being used are the same
        List dataSources1 = _extractUniqueDataSources( child );
        List dataSources2 = _extractUniqueDataSources( child2 );
        Iterator it = dataSources2.iterator();
        while( it.hasNext() )
        {
            DataSource dataSource = (DataSource)it.next();
            if ( !dataSources1.contains( dataSource ) )
            {
                returnValue = false;
                break;
            }
            dataSources1.remove( dataSource );
        }
        
        if( !dataSources1.isEmpty() )
        {
            returnValue = false;
        }
                
        return returnValue;
    }

    private static List _extractUniqueDataSources( DataSelection selection )
    throws MetadataException
    {
        List columnList = new ArrayList();
        List uniqueDataSourceList = new ArrayList();
        List dataItems = selection.getEffectiveResultItems();
        for( int index = 0; index < dataItems.size(); index++ )
        {
            List resources = ((DataItem)dataItems.get( index )).getResources( QualifiedColumn.class, 65535 );
            columnList.addAll( resources );
        }
        
        List filters = selection.getEffectiveFilters();
        if( filters != null )
        {
            Iterator iter = filters.iterator();
            while( iter.hasNext() )
            {
                FilterItem filter = (FilterItem)iter.next();
                if( filter != null )
                {
                    ExpressionInterface expression = filter.getExpression();
                    List resources = expression.getResources( QualifiedColumn.class, 65531 );
                    columnList.addAll( resources );
                }
            }
        }
        
        ListIterator i = columnList.listIterator();
        while( i.hasNext() )
        {
            Column column = (Column)i.next();
            Table table = column.getOwningTable();
            if( table instanceof DataSourceTable )
            {
                DataSourceTable dataSource = (DataSourceTable)table;
                if( !uniqueDataSourceList.contains( dataSource ) )
                {
                    uniqueDataSourceList.add( dataSource );
                }
            }
        }
        return uniqueDataSourceList;

    }
    
    private static boolean _areResultItemsComparable( DataSelection child, DataSelection child2 )
    throws MetadataException
    {
        boolean returnValue = true;
        List resultItems1 = child.getResultItems();
        List resultItems2 = child2.getResultItems();
        Iterator it1 = resultItems1.iterator();
        Iterator it2 = resultItems2.iterator();
        while( it1.hasNext() && it2.hasNext() )
        {
            DataItem item1 = (DataItem)it1.next();
            DataItem item2 = (DataItem)it2.next();

            // compare expression type, usage, aggregation type, extended type,
            // readable expression text, label, result set id and format
            String text1 = StringExpressionUtil.getInstance().getReadableText( item1.getExpression() );
            String text2 = StringExpressionUtil.getInstance().getReadableText( item2.getExpression() );
          
            if ( item1.getExpressionType() != item2.getExpressionType() ||
                    item1.getUsage() != item2.getUsage() ||
                    item1.getAggregationType() != item2.getAggregationType() ||
                    item1.getExtendedType() != item2.getExtendedType() ||
                    !same( text1, text2 ) ||
                    !same( item1.getLabel(), item2.getLabel() ) ||
                    !same( item1.getResultSetID(), item2.getResultSetID() ) ||
                    !same( item1.getFormat(), item2.getFormat() ) )
            {
                returnValue = false;
                break;
            }
        }
        if( it1.hasNext() != it2.hasNext() )
        {
            returnValue = false;
        }
        
        return returnValue;
    }

    private static boolean _areWhereFiltersCombarable( DataSelection child, DataSelection child2 )
    throws MetadataException
    {
        boolean returnValue = true;
        
        // The lists returned by getFilters are modified in place by the removals below.
        List filters1 = child.getFilters();
        List filters2 = child2.getFilters();
        
        // remove any aggregate filters before comparing
        for( int index=filters1.size()-1; index>=0; index-- )
        {
            FilterItem item = (FilterItem)filters1.get( index );
            if( _isAggregateUsed( item ) )
            {
                filters1.remove( index );
            }
        }
        for( int index=filters2.size()-1; index>=0; index-- )
        {
            FilterItem item = (FilterItem)filters2.get( index );
            if( _isAggregateUsed( item ) )
            {
                filters2.remove( index );
            }
        }

        Iterator it1 = filters1.iterator();
        Iterator it2 = filters2.iterator();
        
        while( it1.hasNext() && it2.hasNext() )
        {
            FilterItem item1 = (FilterItem)it1.next();
            FilterItem item2 = (FilterItem)it2.next();
            
            // compare the readable text of the filter expressions
            String text1 = StringExpressionUtil.getInstance().getReadableText( item1.getExpression() );
            String text2 = StringExpressionUtil.getInstance().getReadableText( item2.getExpression() );
            
            if( !same( text1, text2 ) )
            {
                returnValue = false;
                break;
            }
        }
        if( it1.hasNext() != it2.hasNext() )
        {
            returnValue = false;
        }
        
        return returnValue;
    }

    private static DataSelection _combineFilters( ConditionalRelationType type, DataSelection child, DataSelection child2 )
    throws MetadataException
    {
        DataSelection combinedSelection = child.copy();
        List filters = new ArrayList();
        // In this branch the type is AND.
        if( type == ConditionalRelationType.AND )
        {
            // a list of filters is implicitly ANDed together
            // so we can just use the 2 lists, but we should make copies
            filters.addAll( DataSelectionUtilities.copyFilter( combinedSelection, child.getFilters() ) );
            filters.addAll( DataSelectionUtilities.copyFilter( combinedSelection, child2.getFilters() ) );
        }
        else
        {
            // OR the two sides' filters together; a list of filters is implicitly ANDed,
            // so a list with several filters is first turned into a compound filter
            CompoundFilter compoundFilter1 = null;
            // Only lists with two or more filters are folded into a compound filter. A single
            // filter is used as it is, and an empty list contributes nothing.
            if ( child.getFilters().size()>1 )
            {
                compoundFilter1 = _convertListToCompoundFilter( combinedSelection, child.getFilters() );
            }
            CompoundFilter compoundFilter2 = null;
            if ( child2.getFilters().size()>1 )
            {
                compoundFilter2 = _convertListToCompoundFilter( combinedSelection, child2.getFilters() );
            }

            // now we need to OR together the two sides
            CompoundFilter combinedORFilter = combinedSelection.newCompoundFilter();
            combinedORFilter.setRelationType( ConditionalRelationType.OR );
            if ( compoundFilter1 != null && compoundFilter2 != null )
            {
                combinedORFilter.setLeftFilter( DataSelectionUtilities.copyFilter( combinedSelection, compoundFilter1 ) );
                combinedORFilter.setRightFilter( DataSelectionUtilities.copyFilter( combinedSelection, compoundFilter2 ) );
            }
            else if ( compoundFilter1 != null )
            {
                combinedORFilter.setLeftFilter( DataSelectionUtilities.copyFilter( combinedSelection, compoundFilter1 ) );
                // child2 has at most one filter
                if ( child2.getFilters().size()>0 )
                {
                    combinedORFilter.setRightFilter( DataSelectionUtilities.copyFilter( combinedSelection, (FilterItem)child2.getFilters().get( 0 ) ) );
                }
            }
            else if ( compoundFilter2 != null )
            {
                combinedORFilter.setLeftFilter( DataSelectionUtilities.copyFilter( combinedSelection, compoundFilter2 ) );
                // child has at most one filter
                if ( child.getFilters().size()>0 )
                {
                    combinedORFilter.setRightFilter( DataSelectionUtilities.copyFilter( combinedSelection, (FilterItem)child.getFilters().get( 0 ) ) );
                }
            }
            else if (    child.getFilters().size() == 1 
                      && child2.getFilters().size()==1 )
            {
                combinedORFilter.setLeftFilter( DataSelectionUtilities.copyFilter( combinedSelection, (FilterItem)child.getFilters().get( 0 ) ) );
                combinedORFilter.setRightFilter( DataSelectionUtilities.copyFilter( combinedSelection, (FilterItem)child2.getFilters().get( 0 ) ) );
            }
            else if ( child.getFilters().size() == 1)
            {
                // only child has a filter; add it on its own
                combinedSelection.addBusinessItem( DataSelectionUtilities.copyFilter( combinedSelection, (FilterItem)child.getFilters().get( 0 ) ) );
                filters.add( DataSelectionUtilities.copyFilter( combinedSelection, (FilterItem)child.getFilters().get( 0 ) ) );
            }
            else if ( child2.getFilters().size() == 1)
            {
                // only child2 has a filter; add it on its own
                combinedSelection.addBusinessItem( DataSelectionUtilities.copyFilter( combinedSelection, (FilterItem)child2.getFilters().get( 0 ) ) );
                filters.add( DataSelectionUtilities.copyFilter( combinedSelection, (FilterItem)child2.getFilters().get( 0 ) ) );
            }
            // now add the ORing filter, if it was filled in
            if ( combinedORFilter.getLeftFilter() != null )
            {
                combinedSelection.addBusinessItem( combinedORFilter );
                filters.add( combinedORFilter );
            }
        }
        // This replaces the copy's filters with the merged list.
        combinedSelection.setFilters( filters );
        return combinedSelection;
    }
    
    /**
     * Copies each of the given filters into the data selection.
     * 
     * @param dataSelection the data selection that receives the copies
     * @param oldFilters the {@link com.ralnoro.iquery.metadata.business.FilterItem}s to copy
     * @return the list of copied filters
     * @throws MetadataException if a filter could not be copied
     */
    public static List copyFilter( DataSelection dataSelection, List oldFilters )
    throws MetadataException
    {
        List returnList = new ArrayList();
        Iterator it = oldFilters.iterator();
        while(it.hasNext())
        {
            returnList.add( copyFilter( dataSelection, (FilterItem)it.next() ) );
        }
        return returnList;
    }

    /**
     * Copies the given filter, recursively for compound filters, and adds the copy
     * to the data selection.
     * 
     * @param dataSelection the data selection that receives the copy
     * @param oldFilter the filter to copy; may be null
     * @return the copy, or null if oldFilter is null
     * @throws MetadataException if the filter expression could not be cloned
     */
    public static FilterItem copyFilter( DataSelection dataSelection, FilterItem oldFilter )
    throws MetadataException
    {
        FilterItem returnItem = null;
        // Compound filters are copied recursively, so every node is a new object owned by
        // dataSelection. A null oldFilter falls through and yields null without adding anything.
        if (oldFilter instanceof CompoundFilter)
        {
            returnItem = dataSelection.newCompoundFilter();
            returnItem.setLabel(oldFilter.getLabel() );
            returnItem.setDescription(oldFilter.getDescription() );
            returnItem.setExtendedAttributes(oldFilter.getExtendedAttributes() );
            returnItem.setIsHidden(oldFilter.isHidden() );
            ((CompoundFilter)returnItem).setLeftFilter(copyFilter( dataSelection, ((CompoundFilter)oldFilter).getLeftFilter() ) );
            ((CompoundFilter)returnItem).setRightFilter(copyFilter( dataSelection, ((CompoundFilter)oldFilter).getRightFilter() ) );
            ((CompoundFilter)returnItem).setIsNegated(((CompoundFilter)oldFilter).isNegated() );
            ((CompoundFilter)returnItem).setRelationType(((CompoundFilter)oldFilter).getRelationType() );
        }
        else
        {
            if( oldFilter != null )
            {
                returnItem = dataSelection.newFilterItem();
                returnItem.setLabel(oldFilter.getLabel() );
                returnItem.setDescription(oldFilter.getDescription() );
                returnItem.setExtendedAttributes(oldFilter.getExtendedAttributes() );
                returnItem.setIsHidden(oldFilter.isHidden() );
                // Plain expressions are cloned so that the copy does not share mutable expression
                // state. An expression that is itself a BusinessModelResource is shared by
                // reference instead.
                if( !(oldFilter.getExpression() instanceof BusinessModelResource) )
                {
                    try
                    {
                        ExpressionInterface oldExpr = (ExpressionInterface)oldFilter.getExpression().clone();
                        returnItem.setExpression(oldExpr);
                    }
                    catch ( CloneNotSupportedException e )
                    {
                        throw new MetadataException( getMessageFormatter( "DataSelectionUtilitiesUnableToCloneExpression.txt" ), e );
                    }
                }
                else
                {
                    returnItem.setExpression(oldFilter.getExpression());
                }
            }
        }
        // Every non-null copy is registered with the selection, and that includes each nested node
        // of a compound filter.
        if( returnItem != null )
        {
            dataSelection.addBusinessItem(returnItem);
        }
        return returnItem;
    }

    //  helper method which changes a list of filters which are ANDed together
    //  into a tree of compound filters
    private static CompoundFilter _convertListToCompoundFilter( BusinessModel imwModel, List originalFilters )
    throws MetadataException
    {
        CompoundFilter compoundFilter = null;
        compoundFilter = imwModel.newCompoundFilter();
        imwModel.addBusinessItem( compoundFilter );
    
        List filters = new ArrayList( originalFilters );
        if ( filters.size()>=1 )
        {
            compoundFilter.setLeftFilter( (FilterItem)filters.get( 0 ) );
            filters.remove( 0 );
        }
        if ( filters.size()>0 )
        {
            compoundFilter.setRelationType( ConditionalRelationType.AND );
            compoundFilter.setRightFilter( _convertListToCompoundFilter( imwModel, filters ) );
        }
        return compoundFilter;
    }

    /**
     * Gets a list containing DataItems for accessing a table or view with the
     * given name in the given library. The returned DataItems are added to the
     * business model of the first key data item, along with a new data source
     * and a join to the key items' data source.
     *
     * @param tableName 
     *              Name of the table in the given library.
     * @param libraryName 
     *              Name of the SAS library in which the table exists. 
     *              This library will be made pre-assigned for purposes of the data selection
     * @param tableColumnNames 
     *              A list containg the names of the columns in the table that will correspond with the keyDataItems. 
     *              The correspondence is based on position.  May be null.
     * @param keyDataItems 
     *              A list containg the data items from the subject table that we should use to differentiate between rows.
     * @param createdObjects 
     *              A list to which any newly created objects will be added. 
     *
     * @return A list of data items for the given table name and corresponding key data items. 
     *              The data items will be associated with the keyDataItems business model.
     *
     * @throws MetadataException  If the list could not be created.
     */
    public static List getDataItemsForPhysicalTable( String tableName, String libraryName, List tableColumnNames, List keyDataItems, List createdObjects )
      throws MetadataException
    {
        List aList = new ArrayList();
        return getDataItemsForPhysicalTable( tableName, libraryName, tableColumnNames, keyDataItems, createdObjects, aList );
    }

    public static List getDataItemsForPhysicalTable( String tableName, String libraryName, List tableColumnNames, List keyDataItems, List createdObjects, List additionalColInfo )
    throws MetadataException
    {
        List returnItems = new ArrayList();
        
        List keyColumnNames = new ArrayList();
        // The first key item determines the server, the source data source and the model that
        // receives the new table, join and items.
        DataItem keyItem = (DataItem)keyDataItems.get( 0 );
        
        DataSourceTable originalDataSource = getDataSourceFromItem( keyItem );
        
        // a preassigned library with the given name
        InMemorySASLibrary relationalSchema = InMemoryFactory.getInstance().newSASLibrary();
        // The library is marked as preassigned, so the generated code refers to it by name only.
        relationalSchema.setIsPreassigned( true );
        relationalSchema.setLabel( libraryName );
        relationalSchema.setSASWorkspaceServer( (SASWorkspaceServer)originalDataSource.getServer());
        
        InMemoryTable table = InMemoryFactory.getInstance().newTable();
        table.setLabel( tableName );
        table.setRelationalSchema( relationalSchema );
        
        // no data set options for the table
        String currentDataSetOptions = "";
        table.setDataSetOptionsAsString( currentDataSetOptions );

        List columns = new ArrayList();
        // create a column for each key data item
        for( int index=0; index<keyDataItems.size(); index++ )
        {
            DataItem item = (DataItem)keyDataItems.get( index );
            QualifiedColumn itemQC = getColumnFromItem( item );
            // The source column's SAS name is kept as the key name for the join, even when a
            // different table column name is given.
            String columnName  = itemQC.getSasName();
            String sasColumnName = columnName;
            // use the names provided, based on position
            if( tableColumnNames != null )
            {
                // tableColumnNames is indexed in parallel with keyDataItems and must be at least
                // as long.
                columnName  = (String)tableColumnNames.get( index );
            }
            Column column = createColumnByName( item, table, columnName );
            columns.add( column );
            keyColumnNames.add( sasColumnName );
        }
        
        // now, we add the additional column information based on the additionalColInfo list
        Iterator iter = additionalColInfo.iterator();
        while( iter.hasNext() )
        {
            ColumnBasedDataItemRequest colDataItemReq = (ColumnBasedDataItemRequest)iter.next();
            Column column = createColumnByInfo( table, colDataItemReq );
            columns.add( column );
        }
        
        table.setColumns( columns );
        List tables = new ArrayList();
        tables.add( table );
        relationalSchema.setTables( tables );
        AccessPathToRelationalData accessPath = new AccessPathToRelationalData();
        accessPath.setRelationalServer( (RelationalServer)originalDataSource.getServer() );
        accessPath.setRelationalSchema( relationalSchema );

        BusinessModel businessModel = keyItem.getBusinessModel();
        DataSourceTable newDataSource = businessModel.newDataSourceTable( accessPath, table );
        businessModel.addDataSource( newDataSource );

        // Everything created here is appended to createdObjects, so the caller can undo or track
        // the additions.
        createdObjects.add( newDataSource );
        
        // add a join between newDataSource and the keyItem's datasource
        Join newJoin = _addNewJoin( newDataSource, originalDataSource, keyColumnNames, tableColumnNames );
        // add the join to the collected list of "created objects"
        createdObjects.add( newJoin );
                    
        List qualifiedColumns = newDataSource.getColumns();
        Iterator it = qualifiedColumns.iterator();
        while (it.hasNext())
        {
            Column column = (Column)it.next();
            // One data item is made per column of the new data source. The format is taken from
            // the column, so forced-format key items get no format.
            DataItem item = businessModel.newDataItem();
            item.setExpression( column );
            item.setLabel(column.getLabel());
            item.setFormat(column.getSasFormat());
            businessModel.addBusinessItem( item );
            createdObjects.add( item );
            returnItems.add( item );
        }
        
        return returnItems;
    }
    
    /**
     * Returns the name of the target SAS libname for generating the subject DataSelection.  This will normally be WORK.
     * @param _dataSelection {@link com.ralnoro.iquery.metadata.business.DataSelection} from which information is gathered
     * @return String - name of the libname for generating the subject DataSelection.
     */
    public static String getTempLibname (DataSelection _dataSelection) throws MetadataException {
        String tempLibname = "WORK";

        try {
            // The libname comes from populating the relational processor. If that step does not
            // fail, WORK is replaced by whatever the processor reports.
            RelationalDataSelectionProcessor relDSprocessor = new RelationalDataSelectionProcessor (_dataSelection);
            relDSprocessor.populate();
            tempLibname = relDSprocessor.getTempLibname ();
        }
        catch (com.ralnoro.iquery.generation2.GenerationException g) {
            // Generation failures are rethrown as MetadataException, keeping the cause.
            MetadataException me = new MetadataException (null,g);
            throw me;
        }

        return tempLibname;
    }
    
    // helper method which creates a new column for the table from a ColumnBasedDataItemRequest
    private static Column createColumnByInfo(Table table, ColumnBasedDataItemRequest colDataItemReq) throws MetadataException
    {
        String sasName = colDataItemReq.getSasName();

        String sasType = "N";
        int sqlType = java.sql.Types.FLOAT; // numerics default to FLOAT
        int dbmsLength = 8;
        int sasLength = 8;
        // no actual relation to the business model items, so just use some reasonable defaults
        int expressionType = colDataItemReq.getExpressionType();
        if( expressionType == 3 )
        {
            sqlType = java.sql.Types.VARCHAR;
            sasType = "C";
            // Only the SAS length takes the requested DBMS length. The DBMS length itself stays at
            // the default of 8.
            sasLength = colDataItemReq.getDbmsLength();
        }
        else
        {
            if( expressionType == 4 )
            {
                sqlType = java.sql.Types.DATE;
                sasType = "N";
            }
            else if( expressionType == 2 )
            {
                sqlType = java.sql.Types.FLOAT;
                sasType = "N";
            }
            else if( expressionType == 1 )
            {
                sqlType = java.sql.Types.BINARY;
                sasType = "N";
            }
            else if( expressionType == 9 )
            {
                sqlType = java.sql.Types.BOOLEAN;
                sasType = "N";
            }
            else if( expressionType == 5 )
            {
                sqlType = java.sql.Types.TIME;
                sasType = "N";
            }
            else if( expressionType == 6 )
            {
                sqlType = java.sql.Types.TIMESTAMP;
                sasType = "N";
            }
        }
        
        InMemoryColumn column = InMemoryFactory.getInstance().newColumn();
        column.setOwningTable( table );
        column.setLabel(colDataItemReq.getColumnLabel() );
        column.setDescription(colDataItemReq.getColumnDesc() );
        column.setDbmsName( null );
        column.setDbmsType(sqlType );
        column.setDbmsLength(dbmsLength);
        column.setSasName(sasName );
        column.setSasType(sasType );
        column.setSasLength(sasLength);
        if ( colDataItemReq.isFormattingForced() )
        {
            // clear it into just its internal form
            column.setSasFormat( null );
        }
        else
        {
            column.setSasFormat( colDataItemReq.getSasFormat() );
        }

        return column;
    }

    static DataSourceTable getDataSourceFromItem( DataItem item )
    throws MetadataException
    {

        DataSourceTable returnTable = null;
        // The chain of references is followed to the base item before its column is read.
        DataItem baseItem = getBaseItem( item );
        
        QualifiedColumn qc = getColumnFromItem( baseItem );
        returnTable  = qc.getDataSource();
        return returnTable;
    }

    /**
     * Get the {@link com.ralnoro.iquery.metadata.business.QualifiedColumn} underlying the DataItem.
     * @param item {@link com.ralnoro.iquery.metadata.business.DataItem} based on a column or on an expression with a single column
     * @return returnColumn.  This is a {@link com.ralnoro.iquery.metadata.business.QualifiedColumn} that is not Null.
     */
    static QualifiedColumn getColumnFromItem( DataItem item ) throws MetadataException
    {
        QualifiedColumn returnColumn = null;
        ExpressionInterface expr = item.getExpression();
        // handle a column, or a non-calculated expression based on exactly one column
        if ( expr instanceof QualifiedColumn )
        {
            returnColumn = (QualifiedColumn)expr;
        }
        else
        {
            if ( expr instanceof ResourceAwareStringExpression && ! item.isCalculatedItem() )
            {
                ResourceAwareStringExpression rase = (ResourceAwareStringExpression)expr;
                List resources = rase.getResources( QualifiedColumn.class, 65535 );
                if ( resources.size()==1 )
                {
                    Object obj = resources.get( 0 );
                    if ( obj instanceof QualifiedColumn )
                    {
                        returnColumn = (QualifiedColumn)obj;
                    }
                }
            }
        }
        
        if ( returnColumn==null )
        {
            // not currently supported stuff
            Object [] args = { item.getLabel() };
            MessageFormatter formatter = getMessageFormatter( "DataSelectionUtilitiesUnsupportedExpr.fmt.txt", args );
            throw new MetadataException( formatter );
        }
        return returnColumn;
    }

    static DataItem getBaseItem( DataItem item )
    {
        DataItem returnItem = item;
        // This follows DataItemReference links until it reaches a non-reference item.
        while ( returnItem instanceof DataItemReference )
        {
            returnItem = ((DataItemReference)returnItem).getBaseDataItem();
        }
        return returnItem;
    }
    
    /**
     * Create a new {@link com.ralnoro.iquery.metadata.physical.Column} for the 
     * given {@link com.ralnoro.iquery.metadata.business.DataItem}.
     *
     * @param item 
     *              The {@link com.ralnoro.iquery.metadata.business.DataItem} for 
     *              which the new {@link com.ralnoro.iquery.metadata.physical.Column} 
     *              is created.
     * @param table 
     *              The {@link com.ralnoro.iquery.metadata.physical.Table} to which 
     *              the new {@link com.ralnoro.iquery.metadata.physical.Column} 
     *              belongs.
     * @param columnName 
     *             The name for the new {@link com.ralnoro.iquery.metadata.physical.Column}.
     *
     * @return A new {@link com.ralnoro.iquery.metadata.physical.Column} with 
     *              properties taken from the given 
     *              {@link com.ralnoro.iquery.metadata.business.DataItem}.
     *
     * @throws MetadataException If the new {@link com.ralnoro.iquery.metadata.physical.Column} could not be created.
     */
    public static Column createColumnByName( DataItem item, Table table, String columnName ) throws MetadataException
    {
        String sasName = columnName;

        String sasType = "N";
        int sqlType = java.sql.Types.FLOAT; // numerics default to FLOAT
        int dbmsLength = 8;
        int sasLength = 8;
        // no actual relation to the business model items, so just use some reasonable defaults
        if( item.getExpressionType() == 3 )
        {
            sqlType = java.sql.Types.VARCHAR;
            sasType = "C";
            List columns = item.getResources( QualifiedColumn.class, 65535 );
            if ( columns.size()>0 )
            {
                // use the DBMS length of the first underlying column for both lengths
                QualifiedColumn qualifiedColumn = (QualifiedColumn)columns.get( 0 );
                // Here both lengths come from the DBMS length, while createColumn copies the SAS
                // length separately.
                dbmsLength = qualifiedColumn.getDbmsLength();
                sasLength = dbmsLength;
            }
            // else leave the default lengths
        }
        else
        {
            if( item.getExpressionType() == 4 )
            {
                sqlType = java.sql.Types.DATE;
                sasType = "N";
            }
            else if( item.getExpressionType() == 2 )
            {
                sqlType = java.sql.Types.FLOAT;
                sasType = "N";
            }
            else if( item.getExpressionType() == 1 )
            {
                sqlType = java.sql.Types.BINARY;
                sasType = "N";
            }
            else if( item.getExpressionType() == 9 )
            {
                sqlType = java.sql.Types.BOOLEAN;
                sasType = "N";
            }
            else if( item.getExpressionType() == 5 )
            {
                sqlType = java.sql.Types.TIME;
                sasType = "N";
            }
            else if( item.getExpressionType() == 6 )
            {
                sqlType = java.sql.Types.TIMESTAMP;
                sasType = "N";
            }
        }
        
        InMemoryColumn column = InMemoryFactory.getInstance().newColumn();
        column.setOwningTable( table );
        column.setLabel( item.getLabel() );
        column.setDescription( item.getDescription() );
        column.setDbmsName( null );
        column.setDbmsType(sqlType );
        column.setDbmsLength(dbmsLength);
        column.setSasName(sasName );
        column.setSasType(sasType );
        column.setSasLength(sasLength);
        if ( item.isFormattingForced() )
        {
            // clear it into just its internal form
            column.setSasFormat( null );
        }
        else
        {
            column.setSasFormat( item.getFormat() );
        }

        return column;
    }

    private static Join _addNewJoin( DataSourceTable leftDataSourceTable, DataSourceTable rightDataSourceTable, List keyColumnNames, List tableColumnNames )
    throws MetadataException
    {
        InformationMap informationMap = _getInformationMap( leftDataSourceTable.getBusinessModel() );
        List leftColumns = leftDataSourceTable.getColumns();
        List rightColumns = rightDataSourceTable.getColumns();
        // When no table column names are given, the new table's columns carry the same SAS names
        // as the key columns. In that case each side is looked up by the same name.
        if( tableColumnNames == null )
        {
            tableColumnNames = keyColumnNames;
        }

        // create an inner join between the new table (left) and the key items' table (right)
        Join join = informationMap.newJoin();
        join.setLabel("Join");
        join.setDescription("A join between a table and it's subject table.");
        join.setRelationshipType( JoinRelationshipType.ALLOWED );
        join.setLeftDataSource( leftDataSourceTable );
        join.setRightDataSource( rightDataSourceTable );
        
        join.setType(JoinType.INNER );
        // make sure the join type is among the allowed types
        JoinTypeList joinTypeList = new JoinTypeList();
        joinTypeList.addAll( JoinTypeList.ALL_JOIN_TYPES );
        
        JoinType joinType = JoinType.INNER;
        if ( !joinTypeList.contains( joinType ) )
        {
            joinTypeList.add( joinType );
        }
        join.setAllowedTypes(joinTypeList);
        
        // the join condition is an EQUALS comparison for each pair of columns,
        // linked up with AND compound conditional expressions
        CompoundConditionalExpression compoundExpression = new CompoundConditionalExpression();
        compoundExpression.setRelationType( ConditionalRelationType.AND );
        
        CompoundConditionalExpression previousCompoundExpression = null;
        
        join.setJoinCondition(compoundExpression );
        
        // pair the table column names (left) with the key column names (right) by position
        for( int index = 0; index < keyColumnNames.size(); index++ )
        {
            String leftColumnName = (String)tableColumnNames.get( index );
            String rightColumnName = (String)keyColumnNames.get( index );

            QualifiedColumn leftColumn = _getColumnByName( leftColumns, leftColumnName );
            if( leftColumn == null )
            {
                // A missing column on either side aborts the whole join with a MetadataException.
                // No partial condition is returned.
                throw new MetadataException(getMessageFormatter( "DataSelectionUtilitiesNoLeftColumn.txt" ) );
            }
            
            QualifiedColumn rightColumn = _getColumnByName( rightColumns, rightColumnName );
            if( rightColumn == null )
            {
                throw new MetadataException(getMessageFormatter( "DataSelectionUtilitiesNoRightColumn.txt" ) );
            }

            SimpleConditionalExpression_Comparison expression = new SimpleConditionalExpression_Comparison();
            expression.setLeftExpression( leftColumn );
            expression.setComparisonOperator( ComparisonOperator.COMPARE_EQ);
            expression.setRightExpression( rightColumn );
            
            // is it first one?
            if ( compoundExpression.getLeftExpression() == null )
            {
                compoundExpression.setLeftExpression( expression);
            }
            else
            {
                // chain a new compound expression onto the right of the current one
                CompoundConditionalExpression newCompoundExpression = new CompoundConditionalExpression();
                newCompoundExpression.setRelationType( ConditionalRelationType.AND );
                newCompoundExpression.setLeftExpression( expression );
                compoundExpression.setRightExpression( newCompoundExpression );
                
                previousCompoundExpression = compoundExpression;
                
                compoundExpression = newCompoundExpression;
            }
        }

        // the last compound expression only has a left expression, so collapse it
        if ( previousCompoundExpression == null )
        {
            // a single comparison is the whole join condition
            join.setJoinCondition((ConditionalExpression)compoundExpression.getLeftExpression());
        }
        else
        {
            previousCompoundExpression.setRightExpression( compoundExpression.getLeftExpression() );
        }
        
        informationMap.addBusinessRule(join );
        return join;
    }
    
    private static QualifiedColumn _getColumnByName( List columns, String columnName )
    throws MetadataException
    {
        QualifiedColumn column = null;
        Iterator it = columns.iterator();
        while( it.hasNext() )
        {
            QualifiedColumn testColumn = (QualifiedColumn)it.next();
            if ( testColumn.getSasName().equalsIgnoreCase( columnName ) )
            {
                column = testColumn;
                break;
            }
        }
        return column;
    }

    /**
     * Generates the SAS code for this {@link com.ralnoro.iquery.metadata.business.DataSelection}
     * and appends it to <code>outCode</code>.
     * The library and table name of the generated result table are appended to
     * <code>outLibName</code> and <code>outTableName</code>.
     * 
     * @param session the session context
     * @param dataSelection business query to get the code for
     * @param overrideComputationalLocale overriding computational locale, may
     *        be null.
     * @param inTableName the name of the table to use for retrieval; if null,
     *        a new temporary table name is used
     * @param outCode Buffer to which the generated code is appended.
     * @param outLibName Buffer to which the libname 
     *        for outTableName is appended.
     * @param outTableName Buffer to which the name of the table that will hold the results of the generated SAS code is appended.
     */
    public static void getGeneratedCode( SessionContextInterface session, DataSelection dataSelection, Locale overrideComputationalLocale, String inTableName, StringBuffer outCode, StringBuffer outLibName, StringBuffer outTableName )
    throws java.rmi.RemoteException, GenerationException
    {
        getGeneratedCode( session, dataSelection, overrideComputationalLocale, null, inTableName, outCode, outLibName, outTableName );
    }
    
    /**
     * Generates the SAS code for this <code>BusinessQuery</code>
     * and appends it to <code>outCode</code>.
     * The library and table name of the generated result table are appended to
     * <code>outLibName</code> and <code>outTableName</code>.
     * 
     * @param session the session context
     * @param dataSelection business query to get the code for
     * @param overrideComputationalLocale overriding computational locale, may
     *        be null.
     * @param stpNames names of stored processes to use for multiprocess queries
     * @param inTableName the name of the table to use for retrieval; if null,
     *        a new temporary table name is used
     * @param outCode Buffer to which the generated code is appended.
     * @param outLibName Buffer to which the libname 
     *        for outTableName is appended.
     * @param outTableName Buffer to which the name of the table that will hold the results of the generated SAS code is appended.
     */
    public static void getGeneratedCode( SessionContextInterface session, DataSelection dataSelection, Locale overrideComputationalLocale, StpNames stpNames, String inTableName, StringBuffer outCode, StringBuffer outLibName, StringBuffer outTableName )
    throws java.rmi.RemoteException, GenerationException
    {
        String tableName = inTableName;

        // A null table name is replaced by a new temporary table name from the session's
        // connection recycler.
        if( inTableName == null )
        {
            ConnectionRecycler recycler = ConnectionRecycler.getInstance( session );
            tableName = recycler.getNewTemporaryTableName();
        }

        GenerationUtil.tableNeedsEscaping( inTableName, 1 );

        QueryConnector queryConnector = new QueryConnector();
        RetrievalPolicy retrievalPolicy = queryConnector.getRetrievalPolicy();
        QueryContainer queryContainer = new QueryContainer( retrievalPolicy );
        queryContainer.setBusinessQuery( dataSelection );
        // The override locale and STP names are set on the container, on the strategy when it
        // supports them, and on the execution context. This keeps the code generation consistent.
        queryContainer.setComputationalLocale( overrideComputationalLocale );
        queryContainer.setStpNames( stpNames );
    
        StrategySelector strategySelector = new StrategySelector();
        try
        {
            StrategyInterface strategy = strategySelector.getStrategy( queryContainer );
            if( strategy instanceof OverrideLocaleInterface )
            {
                ((OverrideLocaleInterface)strategy).setComputationalLocale( overrideComputationalLocale );
            }
            if( strategy instanceof OverrideStpNamesInterface )
            {
                ((OverrideStpNamesInterface)strategy).setStpNames( stpNames );
            }
            queryContainer.setStrategy( strategy );
        }
        catch ( DataRetrievalException e )
        {
            throw new GenerationException( null, e );
        }

        StrategyInterface strategyInterface = queryContainer.getStrategy();
        ExecutionInstructionInterface instruction = null;
        // Only strategies that can produce instructions yield code. Otherwise nothing is appended
        // to any of the buffers.
        if( strategyInterface instanceof InstructionInterface )
        {
            InstructionInterface ii = (InstructionInterface)strategyInterface;
            try
            {
                instruction = ii.createInstructions( dataSelection, null );
            }
            catch ( GenerationException e )
            {
                throw e;
            }
            catch ( IQueryServicesException e )
            {
                throw new GenerationException( null, e );
            }
        }
    
        if( instruction != null )
        {
            instruction.setID( dataSelection.getID() );
            // set up the context for generation
            ExecutionContext context = new ExecutionContext( retrievalPolicy );
            context.setTemporaryTableName( tableName );
            context.setComputationalLocale( overrideComputationalLocale );
            context.setStpNames( stpNames );

            instruction.setExecutionContext( context );

            String libName = "WORK";
            String outputFileName = getOutputFileName( instruction );
            if( outputFileName == null )
            {
                // With no result table name, an empty table name is appended together with WORK.
                outputFileName = "";
            }
            else
            {
                // An output name like LIB.TABLE is split at the first dot. With no dot, the
                // library stays WORK and the whole name is used as the table.
                int dotAt = outputFileName.indexOf( '.' );
                if( dotAt != -1 )
                {
                    libName = outputFileName.substring( 0, dotAt );
                    outputFileName = outputFileName.substring( dotAt + 1 );
                }
            }
            String code = instruction.toString();
            outCode.append( code );

            outTableName.append( outputFileName );
            outLibName.append( libName );
        }
    }

    private static String getOutputFileName( ExecutionInstructionInterface instruction )
    {
        String outputFileName = null;
        // For blocks, the first nested instruction that names a result table wins, searched
        // depth-first in order.
        if( instruction instanceof SASSubmitInstruction )
        {
            SASSubmitInstruction sasSubmitInstruction = (SASSubmitInstruction)instruction;
            outputFileName = sasSubmitInstruction.getResultTableName();
        }
        else
        {
            if( instruction instanceof ExecutionBlock )
            {
                ExecutionBlock block = (ExecutionBlock)instruction;
                int length = block.getInstructions().length;
                for( int i = 0; outputFileName == null && i < length; i++ )
                {
                    ExecutionInstructionInterface subInstruction = block.getInstructions()[i];
                    outputFileName = getOutputFileName( subInstruction );
                }
            }
        }
        return outputFileName;
    }

}
