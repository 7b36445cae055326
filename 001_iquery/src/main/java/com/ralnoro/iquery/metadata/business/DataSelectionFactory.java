package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.CreateTableDataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.LookThroughDataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.SetOperationDataSelectionImpl;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Provides methods for creating, reading and querying objects
 * that represent User-defined Queries (or Data Sets).
 */
@SASScope("ALL")
@SubjectToChange
public class DataSelectionFactory extends IQModelImplUtilities
{
    /**
     * The maximum number of measures to pick when auto-generating
     * OLAP data selection.
     */
    @SASScope
    public static final int MAX_MEASURES = 2;

    /**
     * The maximum number of dimensions to pick when auto-generating OLAP data
     * selection.
     */
    @SASScope
    public static final int MAX_DIMENSIONS = 0;

    /**
     * The maximum number of hierarchies to pick when auto-generating OLAP data
     * selection.
     */
    @SASScope
    public static final int MAX_HIERARCHIES = 2;

    /**
     * The maximum number of levels to pick when auto-generating OLAP data
     * selection.
     */
    @SASScope
    public static final int MAX_LEVELS = 0;

    /**
     * The maximum number of named sets to pick when auto-generating OLAP data
     * selection.
     */
    @SASScope
    public static final int MAX_NAMEDSETS = 0;

    /**
     * The maximum number of calculated members to pick when auto-generating
     * OLAP data selection.
     */
    @SASScope
    public static final int MAX_CALCULATEDMEMBERS = 0;

    /**
     * The maximum number of columns to pick when auto-generating
     * relational data selection.
     */
    @SASScope
    public static final int MAX_COLUMNS = 20;

    /**
      * Singleton instance to use for static method lookups.
      */
    private static DataSelectionFactory _instance = new DataSelectionFactory();

    /**
      * Gets the singleton instance of this factory class.
      * @return the singleton instance of this factory.
      */
    @SASScope
    public static DataSelectionFactory getInstance()
    {
        return _instance;
    }

    /**
      * Creates and returns a new 'empty' data selection for the initial querying of a physical table.
     * The user is responsible for setting the resulting object into their application or Web
     * visual GUI.
      * @param session the session context for the current user.
     * @param service IntelligentQueryMetadataServiceInterface Object
      * @return the newly created query.
     */
    @SASScope
    public static DataSelection newDataSelection( SessionContextInterface session,
                                        IntelligentQueryMetadataServiceInterface service )
    {
        return getInstance().newDataSelectionNonStatic( session, service );
    }

    /**
      * Creates and returns a new 'empty' data selection for the initial querying of a physical table.
     * The user is responsible for setting the resulting object into their application or Web
     * visual GUI.
     * @param session the session context for the current user.
     * @param service IntelligentQueryMetadataServiceInterface Object
     * @return DataSelection object
     */
    @SASScope
    public DataSelection newDataSelectionNonStatic( SessionContextInterface session,
                                        IntelligentQueryMetadataServiceInterface service )
    {
        DataSelectionImpl dataSelection = new DataSelectionImpl( session, service );
        return dataSelection;
    }

    /**
      * Creates and returns a new 'empty' data selection for the initial querying of a physical table.
     * The user is responsible for setting the resulting object into their application or Web
     * visual GUI.
     * @param session the session context for the current user.
     * @param service IntelligentQueryMetadataServiceInterface Object
     * @param dataLocale the DataLocale to use
     * @return DataSelection object
     */
    @SASScope
    public static DataSelection newDataSelection( SessionContextInterface session,
                                        IntelligentQueryMetadataServiceInterface service, Locale dataLocale )
    {
        return getInstance().newDataSelectionNonStatic( session, service, dataLocale );
    }

    /**
      * Creates and returns a new 'empty' data selection for the initial querying of a physical table.
     * Data selection with a language code of the desired data locale.
      * 
      * @param session the session context for the current user.
     * @param service IntelligentQueryMetadataServiceInterface Object
     * @param dataLocale the DataLocale to use
     * @return DataSelection object
     */
    @SASScope
    public DataSelection newDataSelectionNonStatic( SessionContextInterface session,
                                          IntelligentQueryMetadataServiceInterface service,
                                        Locale dataLocale )
    {
        DataSelectionImpl dataSelection = new DataSelectionImpl( session, service, dataLocale );
        return dataSelection;
    }

    /**
      * Creates and returns a new 'empty' data selection.
      *
      * @param businessModel  parent business model
      * @return the newly created query.
      */
    public static DataSelection newDataSelection(BusinessModel businessModel)
    {
        return getInstance().newDataSelectionNonStatic( businessModel );
    }

    /**
      * Creates and returns a new 'empty' data selection.
      *
      * @param businessModel  parent business model
      * @return the newly created query.
      */
    @SASScope
    public DataSelection newDataSelectionNonStatic(BusinessModel businessModel)
    {
        DataSelectionImpl ds = null;
        if (businessModel == null)
        {
            String msg = getMessage("DataSelectionFactoryNonNullBusinessModel.txt");
            throw new IllegalArgumentException(msg);
        }
        // Only AbstractBusinessModel subclasses are accepted, because the implementation's
        // constructor needs that type; any other BusinessModel implementation is rejected.
        if (businessModel instanceof AbstractBusinessModel)
        {
            ds = new DataSelectionImpl( (AbstractBusinessModel)businessModel );
        }
        else
        {
            String msg = getMessage("DataSelectionFactoryInvalidBusinessModel.txt");
            throw new IllegalArgumentException(msg);
        }
        return ds;
    }

    /**
     * Creates and returns a new 'empty' look through data selection
     *
     * @param parent - parent data selection
     * @return the newly created look through data selection
     */
    @SASScope
    public static LookThroughDataSelection newLookThroughDataSelection(DataSelection parent)
    {
        return getInstance().newLookThroughDataSelectionNonStatic( parent );
    }

    /**
     * Creates and returns a new 'empty' look through data selection
     *
     * @param parent - parent data selection
     * @return the newly created look through data selection
     */
    @SASScope
    public LookThroughDataSelection newLookThroughDataSelectionNonStatic(DataSelection parent)
    {
        LookThroughDataSelectionImpl ds = null;
        if (parent == null)
        {
            String msg = getMessage("DataSelectionFactoryNonNullDataSelection.txt");
            throw new IllegalArgumentException(msg);
        }
        // The look-through selection must wrap a DataSelectionImpl; other DataSelection
        // implementations are rejected with IllegalArgumentException.
        if (parent instanceof DataSelectionImpl)
        {
            ds = new LookThroughDataSelectionImpl( (DataSelectionImpl)parent );
        }
        else
        {
            String msg = getMessage("DataSelectionFactoryInvalidDataSelection.txt");
            throw new IllegalArgumentException(msg);
        }
        return ds;
    }

    /**
      * Reads a data selection or look through data selection from its element.
      *
      * @param e - root element of subtree for the data selection
     * @param map to use
     * @param mdService to use
     * @param sContext to use
      * @return the newly read data selection
      */
    @SASScope
    public static DataSelection readDataSelection( Element e, Map map,
                                        IntelligentQueryMetadataServiceInterface mdService,
                                        SessionContextInterface sContext )
        throws MetadataException
    {
        return getInstance().readDataSelectionNonStatic( e, map, mdService, sContext );
    }

    /**
      * Reads a data selection or look through data selection from its element.
      *
      * @param e - root element of subtree for the data selection
     * @param map to use
     * @param mdService to use
     * @param sContext to use
      * @return the newly read data selection
      */
    @SASScope
    public DataSelection readDataSelectionNonStatic( Element e, Map map,
                                        IntelligentQueryMetadataServiceInterface mdService,
                                        SessionContextInterface sContext )
        throws MetadataException
    {
        if (e == null)
        {
            String msg = getMessage("BusinessQueryImplMapItemNull.txt");
            throw new IllegalArgumentException(msg);
        }
        String elementName = e.getTagName();
        DataSelection ds = null;
        // The tag name picks the concrete type. Any other tag raises MetadataException rather than
        // IllegalArgumentException, because it is a content error, not a caller error.
        if (elementName.equals("DataSelection"))
        {
            ds = DataSelectionImpl.readInNewDataSelection( sContext, mdService, e, map );
        }
        else if (elementName.equals("LookThroughDataSelection"))
        {
            ds = LookThroughDataSelectionImpl.readInNewLookThroughDataSelection( sContext, mdService, e, map  );
        }
        else
        {
            // bad element
            String params[] = { elementName };
            String msg = getMessageFormatter("DataSelectionFactoryReadError.txt",params).toString();
            throw new MetadataException(msg);
        }
        return ds;

    }

    /**
     * Creates and returns a new DataSelection with some sample BusinessItems added
     *
     * @param rootBusinessModel business model on which to root the data selection
     * @param maxElements map of types of structure of data items (@see StructureOfDataItem) and their maximum counts
     * @return the newly created sample data selection
     * @throws MetadataException
     */
    public static DataSelection newSampleDataSelection( BusinessModel rootBusinessModel, Map maxElements ) throws MetadataException
    {
        // create DataSelection object
        DataSelection dataSelection = newDataSelection( rootBusinessModel );

        // pull max number of elements to add to the result set
        int maxMeasures = MAX_MEASURES;
        // A limit of 0 disables that structure type entirely, because each branch below only runs
        // while its counter is nonzero; a negative limit is never reached by decrementing, so it
        // acts as unlimited.
        int maxDimensions = MAX_DIMENSIONS;
        int maxHierarchies = MAX_HIERARCHIES;
        int maxLevels = MAX_LEVELS;
        int maxNamedSets = MAX_NAMEDSETS;
        int maxCalcMbrs = MAX_CALCULATEDMEMBERS;
        int maxColumns = MAX_COLUMNS;
        if ( maxElements != null )
        {
            // Values in the caller's map must be Integer; any other type fails with
            // ClassCastException, and a key mapped to null fails with NullPointerException on
            // intValue(). Absent keys keep the class default.
            if ( maxElements.containsKey( StructureOfDataItem.STRUCTURE_MEASURE ) )
            {
                maxMeasures = ( (Integer)maxElements.get( StructureOfDataItem.STRUCTURE_MEASURE ) ).intValue();
            }
            if ( maxElements.containsKey( StructureOfDataItem.STRUCTURE_DIMENSION ) )
            {
                maxDimensions = ( (Integer)maxElements.get( StructureOfDataItem.STRUCTURE_DIMENSION ) ).intValue();
            }
            if ( maxElements.containsKey( StructureOfDataItem.STRUCTURE_HIERARCHY ) )
            {
                maxHierarchies = ( (Integer)maxElements.get( StructureOfDataItem.STRUCTURE_HIERARCHY ) ).intValue();
            }
            if ( maxElements.containsKey( StructureOfDataItem.STRUCTURE_LEVEL ) )
            {
                maxLevels = ( (Integer)maxElements.get( StructureOfDataItem.STRUCTURE_LEVEL ) ).intValue();
            }
            if ( maxElements.containsKey( StructureOfDataItem.STRUCTURE_COLUMN ) )
            {
                maxColumns = ( (Integer)maxElements.get( StructureOfDataItem.STRUCTURE_COLUMN ) ).intValue();
            }
            if ( maxElements.containsKey( StructureOfDataItem.STRUCTURE_NAMED_SET ) )
            {
                maxNamedSets = ( (Integer)maxElements.get( StructureOfDataItem.STRUCTURE_NAMED_SET ) ).intValue();
            }
            if ( maxElements.containsKey( StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER ) )
            {
                maxCalcMbrs = ( (Integer)maxElements.get( StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER ) ).intValue();
            }
        }

        // TODO we can probably use a better add criteria than just first qualified
        // get elements and structure
        Map<String, DataItem> dimensions = new LinkedHashMap<String, DataItem>();
        List<DataItem> measures = new ArrayList<DataItem>();
        DataItem dataItem = null;
        DataItem drefNew = null;

        // Only items directly under the data selection (depth 1) are considered, and they are
        // taken in list order, so the first qualifying items win.
        List<DataItem> list = dataSelection.getObjects( 1, DataItem.class );
        // true when the structure of the data selection is OLAP
        boolean olapCube = dataSelection.getStructure().isOLAP();

        // add relational and OLAP business items
        for (Iterator iter = list.iterator(); iter.hasNext();)
        {
            dataItem = (DataItem) iter.next();
            boolean b = dataItem.isUsableInQuery();
            // Items not usable in a query are skipped without using up any of the limits.
            if ( b == true )
            {
                StructureOfDataItem struc = dataItem.getStructure();
                if ( olapCube )
                {
                    // Measures are not keyed by dimension, so several measures are added until
                    // maxMeasures reaches zero.
                    if ( (struc == StructureOfDataItem.STRUCTURE_MEASURE) && (maxMeasures != 0) )
                    {
                        --maxMeasures;
                        // add item to data selection and to map
                        drefNew = dataSelection.newDataItemReference( dataItem );
                        dataSelection.addBusinessItem( drefNew );
                        measures.add( drefNew );
                    }
                    else if ( (struc == StructureOfDataItem.STRUCTURE_DIMENSION) && (maxDimensions != 0) )
                    {
                        String dimName = BusinessQueryOLAPUtil.getDimensionName( dataSelection, dataItem );
                        // Dimensions, hierarchies, levels, named sets and calculated members share
                        // one map keyed by dimension name, so at most one item per dimension is
                        // added across all these kinds. For example, a hierarchy is skipped if a
                        // level of the same dimension was added first. The counter is only
                        // decremented when an item is actually added.
                        if ( !dimensions.containsKey( dimName ) )
                        {
                            --maxDimensions;
                            // add item to data selection and to map
                            drefNew = dataSelection.newDataItemReference( dataItem );
                            dataSelection.addBusinessItem( drefNew );
                            dimensions.put( dimName, drefNew );
                        }
                    }
                    else if ( (struc == StructureOfDataItem.STRUCTURE_HIERARCHY) && (maxHierarchies != 0) )
                    {
                        String dimName = BusinessQueryOLAPUtil.getDimensionName( dataSelection, dataItem );
                        if ( !dimensions.containsKey( dimName ) )
                        {
                            --maxHierarchies;
                            // add item to data selection and to map
                            drefNew = dataSelection.newDataItemReference( dataItem );
                            dataSelection.addBusinessItem( drefNew );
                            dimensions.put( dimName, drefNew );
                        }
                    }
                    else if ( (struc == StructureOfDataItem.STRUCTURE_LEVEL) && (maxLevels != 0) )
                    {
                        String dimName = BusinessQueryOLAPUtil.getDimensionName( dataSelection, dataItem );
                        if ( !dimensions.containsKey( dimName ) )
                        {
                            --maxLevels;
                            // add item to data selection and to map
                            drefNew = dataSelection.newDataItemReference( dataItem );
                            dataSelection.addBusinessItem( drefNew );
                            dimensions.put( dimName, drefNew );
                        }
                    }
                    else if ( (struc == StructureOfDataItem.STRUCTURE_NAMED_SET) && (maxNamedSets != 0) )
                    {
                        String dimName = BusinessQueryOLAPUtil.getDimensionName( dataSelection, dataItem );
                        if ( !dimensions.containsKey( dimName ) )
                        {
                            --maxNamedSets;
                            // add item to data selection and to map
                            drefNew = dataSelection.newDataItemReference( dataItem );
                            dataSelection.addBusinessItem( drefNew );
                            dimensions.put( dimName, drefNew );
                        }
                    }
                    else if ( (struc == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER) && (maxCalcMbrs != 0) )
                    {
                        String dimName = BusinessQueryOLAPUtil.getDimensionName( dataSelection, dataItem );
                        if ( !dimensions.containsKey( dimName ) )
                        {
                            --maxCalcMbrs;
                            // add item to data selection and to map
                            drefNew = dataSelection.newDataItemReference( dataItem );
                            dataSelection.addBusinessItem( drefNew );
                            dimensions.put( dimName, drefNew );
                        }
                    }
                }
                else
                {
                    // relational data
                    if ( maxColumns != 0 )
                    {
                        --maxColumns;
                        drefNew = dataSelection.newDataItemReference( dataItem );
                        dataSelection.addBusinessItem( drefNew );
                        dataSelection.addResultItem( drefNew, Role.COLUMN );
                    }
                }
            }
        }
        // Role assignment waits until every item has been added, because the layout depends on how
        // many measures were picked.
        if ( olapCube )
        {
            // Alternate dimensions between rows and columns; with more than one measure
            // the first dimension goes to rows, otherwise to columns.
            Role role = null;
            int measureCount = measures.size();
            int i = 0;
            // LinkedHashMap keeps insertion order, so the alternation follows the order in which
            // the dimensions were added. With 2 measures and 3 dimensions the roles are ROW,
            // COLUMN, ROW; with 1 measure they are COLUMN, ROW, COLUMN.
            for (Iterator iter = dimensions.values().iterator(); iter.hasNext();)
            {
                if ( measureCount > 1  )
                {
                    role = ( i++ % 2 == 0 ) ? Role.ROW
                                    : Role.COLUMN;
                }
                else
                {
                    role = ( i++ % 2 == 0 ) ? Role.COLUMN
                                    : Role.ROW;
                }
                dataSelection.addResultItem( (DataItem)iter.next(), role );
            }
            // With several measures, the measures go on columns. With zero or one measure they go
            // to BACKGROUND, except in the case handled next.
            role = ( measureCount > 1 ) ? Role.COLUMN
                            : Role.BACKGROUND;

            // One dimension and one measure: the dimension is already on COLUMN, so the single
            // measure is placed on ROW to give a two-axis layout.
            if ( dimensions.size() == 1 && measureCount == 1 )
            {
                role = Role.ROW;
            }

            // add measures to columns, rows or background
            for (int j = 0; j < measureCount; j++)
            {
                dataSelection.addResultItem( measures.get( j ), role );
            }
        }
        return dataSelection;
    }

    /**
     * Creates and returns a new 'empty' create table data selection
     *
     * @param for_item - data selection to contain picked items
     * @return the newly created create table data selection
     */
    @SASScope
    public CreateTableDataSelection newCreateTableDataSelection(DataSelection for_item)
    {
        // Unlike the other factory methods, this one does not check for a null or foreign
        // DataSelection implementation; the argument is passed straight to the constructor.
        CreateTableDataSelectionImpl ds = new CreateTableDataSelectionImpl( for_item );
        return ds;
    }

    /**
     * Creates and returns a new 'empty' combine same table data selection
     *
     * @param businessModel  parent business model
     * @return the newly created set operation data selection
     */
    @SASScope
    public SetOperationDataSelection newSetOperationDataSelection(BusinessModel businessModel)
    {
        SetOperationDataSelectionImpl ds = null;
        if (businessModel == null)
        {
            String msg = getMessage("DataSelectionFactoryNonNullBusinessModel.txt");
            throw new IllegalArgumentException(msg);
        }
        if (businessModel instanceof AbstractBusinessModel)
        {
            ds = new SetOperationDataSelectionImpl( (AbstractBusinessModel)businessModel );
        }
        else
        {
            String msg = getMessage("DataSelectionFactoryInvalidBusinessModel.txt");
            throw new IllegalArgumentException(msg);
        }
        return ds;
    }

}
