package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.execution.util.ArrayUtils;
import com.ralnoro.iquery.execution.util.StringUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class containing initial information for the builder of ROLAP summary datasets which includes information about the axes at either end such as their dimension names and total count.
 * 
 */
public class ROLAPBuilderInformation 
{
    /**  Result set id to data item label mapping. */
    private final Map<String, String> _dataItemLabels = new HashMap<String, String>();

    /**
     * Mapping of data item leaves. The key is the item reference RSID and the value is a map. The value map has key of data items and value of extra reference RSID.
     */
    private final Map<String, Map<Object, String>> _dataItemLeavesMap;

    private Map<String, Map<Object, String>> getDataItemLeavesMap()
    {
        return _dataItemLeavesMap;
    }

    /** List of referenced inactive measures that are not part of the result set. */
    private final List<DataItem> _toBeDropped = new ArrayList<DataItem>();

    /**
     * @return a list of referenced inactive measures that are not part of the result set
     */
    public List<DataItem> getColumnsToBeDropped()
    {
        return _toBeDropped;
    }

    /** The information for each axisIndex linear indexed from 0. */
    private final Map<Integer, AxisInformation> _axesInfo = new LinkedHashMap<Integer, AxisInformation>();

    /** A list of all category items across axis. */
    private final List<DataItem> _categoryItems = new ArrayList<DataItem>();

    /** A list of all measure items across axis. */
    private final List<DataItem> _measureItems = new ArrayList<DataItem>();

    /** Number of tuples on each axisIndex. */
    private int[] _tupleCounts = { 0, 0 };

    /** Maximum tuple count. */
    private int _maxTupleCount;

    /** Maximum cell count. */
    private long _maxCellCount;

    /**
     * Constructor setting up the essential information for the ROLAP generation implementations.
     *
     * @param dataSelection the data selection
     * @throws GenerationException if an error occurs
     */
    public ROLAPBuilderInformation(final DataSelection dataSelection) throws GenerationException
    {
        this(dataSelection, null);
    }

    /**
     * Constructor setting up the essential information for the ROLAP generation implementations.
     *
     * @param dataSelection the data selection
     * @param dataItemLeavesMap an optional mapping of data item leaves - may be {@code null}
     * @throws GenerationException if an error occurs
     */
    public ROLAPBuilderInformation(final DataSelection dataSelection, final Map<String, Map<Object, String>> dataItemLeavesMap) throws GenerationException
    {
        // OK, store constructor args
        _dataItemLeavesMap = dataItemLeavesMap;
        try
        {
            // Store data selection
            _dataSelection = dataSelection;

            // Initialise
            initialise();

            // Throws ExecutionException in the case of an 'invalid' query
            checkIsValid();
        }
        catch (final MetadataException e)
        {
            // Metadata and execution failures both surface as one GenerationException with the
            // same message.
            final GenerationException e2 = new GenerationException(e, IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.RolapBuilderInformation.unableToConstruct.txt"));
            e2.initCause(e);
            throw e2;
        }
        catch (final ExecutionException e)
        {
            final GenerationException e2 = new GenerationException(e, IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.RolapBuilderInformation.unableToConstruct.txt"));
            e2.initCause(e);
            throw e2;
        }

        // Cache limits from the ROLAP options
        final ROLAPOptions rolapOptions = new ROLAPOptions();
        // Limits are read after validation, so a construction that fails never reads ROLAP
        // options.
        _maxTupleCount = rolapOptions.getMaxTupleCount();
        _maxCellCount = rolapOptions.getMaxCellCount();
    }

    /**
     * Checks the incoming query is valid to construct.
     *
     * @throws ExecutionException if query is not valid
     */
    private void checkIsValid() throws ExecutionException
    {
        // Check each axis
        for (final Map.Entry<Integer, AxisInformation> entry : _axesInfo.entrySet())
        {
            // The axis
            final AxisInformation axisInfo = entry.getValue();

            // Does it contain any categories or measures ?
            if ((axisInfo.getCategoryCount() + axisInfo.getMeasureCount() == 0))
            {
                // No, invalid
                throw new ExecutionException(IQDataServicesResourceBundle.getMessageString("ROLAPBuilderInformation.checkIsValid.noMeasures.fmt.txt", new Object[] { entry.getKey() }));
            }
        }
    }

    /** Used to cache data selection. */
    private final DataSelection _dataSelection;

    /**
     * @return a list of all the axes indices involved in this summary/ROLAP analysis
     */
    public List<Integer> getAxesIndices()
    {
        // Returns a copy in insertion order (0 then 1); changing it does not touch the axes map.
        return new ArrayList<Integer>(_axesInfo.keySet());
    }

    /**
     * Queries the state held in the query and initialises the information retrievable from this class.
     *
     * @throws MetadataException if metadata could not be read
     * @throws ExecutionException if a problem occurs
     */
    private void initialise() throws MetadataException, ExecutionException
    {
        // Init
        _axesInfo.clear();

        // Initialise the axes ..
        _axesInfo.put(0, new AxisInformation(0));
        _axesInfo.put(1, new AxisInformation(1));

        // Setup the difference lists of Items
        // Ok, loop through each item in order
        final List<String> referencedRsids = getReferencedRsids();
        final List<DataItem> trailingMeasures = new ArrayList<DataItem>();

        final List<SelectedItem> selectedItems = _dataSelection.getSelectedItems();
        for (final Iterator<SelectedItem> selectedItemsIt = selectedItems.iterator(); selectedItemsIt.hasNext();)
        {
            // The next result item
            final SelectedItem selectedItem = selectedItemsIt.next();

            // The item and it's role
            final DataItem item = selectedItem.getItem();
            final DataItemActionType usage = item.getUsage();
            final Role itemRole = selectedItem.getRole();
            final String rsid = item.getResultSetID();

            // Load items in and ignore background items ..
            final boolean isInactive = itemRole == Role.BACKGROUND || Role.isInactiveRole(_dataSelection, itemRole);
            final boolean isMeasure = usage.equals(DataItemActionType.USAGE_AGGREGATE);
            final boolean isCategory = usage.equals(DataItemActionType.USAGE_CATEGORY);
            final boolean isReferenced = referencedRsids.contains(rsid);

            // An inactive item that no active item refers to plays no part in the query and is
            // only recorded. Inactive items that are referenced are still loaded below.
            if (isInactive && !isReferenced)
            {
                // Keep inactive items that nothing refers to aside
                _backgroundItemsList.add(item);
            }
            else if (isMeasure)
            {
                // Measure
                if (isInactive)
                {
                    // Save any trailing ones which may be part of tuple but not on result set
                    trailingMeasures.add(item);
                }
                else
                {
                    _measureItems.add(item);
                }
            }
            else if (isCategory)
            {
                // Category. Note all aren't shown in the result set, depends on role
                _categoryItems.add(item);
            }
            else
            {
                // Unknown
                throw new ExecutionException(IQDataServicesResourceBundle.getMessageString("ROLAPBuilderInformation.initialise.wrongUsage.fmt.txt", new Object[] { usage }));
            }
            // Labels are recorded for every selected item, including background ones, so
            // getDataItemLabel can resolve any RSID in the selection.
            _dataItemLabels.put(item.getResultSetID(), item.getLabel());
        }

        // Stash lists of dumpables measures
        _measureItems.addAll(trailingMeasures);
        // The same trailing measures are appended to the measure list and also listed for
        // dropping. initialiseIndices skips them, so they get no result-set column.
        _toBeDropped.addAll(trailingMeasures);

        // Initialise indices
        initialiseIndices();
    }

    /**
     * Initialises the indices information for columns, rows and measures.
     *
     * @throws MetadataException if metadata could not be read
     * @throws ExecutionException if a problem occurs
     */
    private void initialiseIndices() throws MetadataException, ExecutionException
    {
        // Setup the difference lists of Items
        final List<DataItem> columnCategoryItemsList = new ArrayList<DataItem>();
        final List<Integer> columnCategoryIndicesList = new ArrayList<Integer>();
        final Map<String, Integer> columnCategoryIndexMap = new HashMap<String, Integer>();
        final List<DataItem> rowCategoryItemsList = new ArrayList<DataItem>();
        final List<Integer> rowCategoryIndicesList = new ArrayList<Integer>();
        final Map<String, Integer> rowCategoryIndexMap = new HashMap<String, Integer>();
        final List<DataItem> columnMeasureItemsList = new ArrayList<DataItem>();
        final List<Integer> columnMeasureIndicesList = new ArrayList<Integer>();
        final List<DataItem> rowMeasureItemsList = new ArrayList<DataItem>();
        final List<Integer> rowMeasureIndicesList = new ArrayList<Integer>();

        // Rebuilt on every call; its position i holds the item in expected result-set column i +
        // 1.
        _expectedResultSetItems = new ArrayList<DataItem>();

        // Build expected result set items
        int expectedResultSetColumn = 1;

        // Categories take the first result-set columns, numbered from 1 in selection order,
        // whatever axis they go on.
        for (final Iterator<DataItem> categoryItemsIt = _categoryItems.iterator(); categoryItemsIt.hasNext();)
        {
            // The next category item
            final DataItem item = categoryItemsIt.next();

            // Note its role, which decides the axis it goes on
            final Role itemRole = _dataSelection.getResultItemRole(item);

            if (itemRole == Role.COLUMN)
            {
                // It's a column
                columnCategoryItemsList.add(item);
                columnCategoryIndicesList.add(expectedResultSetColumn);
                columnCategoryIndexMap.put(item.getResultSetID(), expectedResultSetColumn);
            }
            else if (itemRole == Role.ROW)
            {
                // It's a row
                rowCategoryItemsList.add(item);
                rowCategoryIndicesList.add(expectedResultSetColumn);
                rowCategoryIndexMap.put(item.getResultSetID(), expectedResultSetColumn);
            }
            else if (itemRole == Role.HIDDEN || itemRole == Role.BACKGROUND)
            {
                // It's either a hidden or a background category.
                _hiddenCategoryItemsList.add(item);
                _hiddenCategoryIndicesList.add(expectedResultSetColumn);
            }
            else
            {
                // Unknown
                throw new ExecutionException(IQDataServicesResourceBundle.getMessageString("ROLAPBuilderInformation.initialiseIndices.unsupportedCategoryRole.fmt.txt", new Object[] { itemRole }));
            }
            // Every category uses a column, including hidden and background ones, so the numbering
            // matches the result set.
            expectedResultSetColumn++;

            // Cache expected result set names
            _expectedResultSetItems.add(item);
        }

        // Add sentinel 'measure' column's columnLabel
        expectedResultSetColumn++;

        // Cache expected result set names
        _expectedResultSetItems.add(null);

        for (final DataItem item : _measureItems)
        {
            // The next measure
            // Check to see if it's one that runs past the end of result set
            final boolean toBeDropped = _toBeDropped.contains(item);

            // Dropped measures get no column and no entry, so later column numbers stay
            // contiguous.
            if (!toBeDropped)
            {
                // Note its role, which decides the axis it goes on
                final Role itemRole = _dataSelection.getResultItemRole(item);

                if (itemRole == Role.COLUMN)
                {
                    // It's a column
                    columnMeasureItemsList.add(item);
                    columnMeasureIndicesList.add(expectedResultSetColumn);
                }
                else if (itemRole == Role.ROW)
                {
                    // It's a row
                    rowMeasureItemsList.add(item);
                    rowMeasureIndicesList.add(expectedResultSetColumn);
                }
                else if (itemRole == Role.HIDDEN || itemRole == Role.BACKGROUND)
                {
                    // It's either a hidden or a background measure.
                }
                else
                {
                    // Unknown
                    throw new ExecutionException(IQDataServicesResourceBundle.getMessageString("ROLAPBuilderInformation.initialiseIndices.unsupportedMeasureRole.fmt.txt", new Object[] { itemRole }));
                }

                // Hidden and background measures still use a column even though they are on
                // neither axis.
                expectedResultSetColumn++;

                // Cache expected result set names
                _expectedResultSetItems.add(item);
            }
        }

        // Cache all the information from above into the two axes
        _axesInfo.get(0).setCategoryItems(columnCategoryItemsList, columnCategoryIndicesList, columnCategoryIndexMap);
        _axesInfo.get(0).setMeasureItems(columnMeasureItemsList, columnMeasureIndicesList);
        _axesInfo.get(1).setCategoryItems(rowCategoryItemsList, rowCategoryIndicesList, rowCategoryIndexMap);
        _axesInfo.get(1).setMeasureItems(rowMeasureItemsList, rowMeasureIndicesList);
    }

    /**
     * Get a list of hidden categories
     *
     * @return a list of hidden categories
     */
    protected List<DataItem> getHiddenCategoryItems()
    {
        return Collections.unmodifiableList(_hiddenCategoryItemsList);
    }

    /** A list of all hidden category items across axis. */
    final List<DataItem> _hiddenCategoryItemsList = new ArrayList<DataItem>();

    /** A list of all hidden category indices across axis. */
    final List<Integer> _hiddenCategoryIndicesList = new ArrayList<Integer>();

    /**
     * Get a list of hidden category indices
     *
     * @return a list of hidden category indices
     */
    protected List<Integer> getHiddenCategoryIndices()
    {
        return Collections.unmodifiableList(_hiddenCategoryIndicesList);
    }

    /** A list of all background items across axis. */
    final List<DataItem> _backgroundItemsList = new ArrayList<DataItem>();

    /**
     * @param axisIndex the axisIndex index
     * @return an axis information for the requested axis
     */
    public AxisInformation getAxisInformation(final int axisIndex)
    {
        return _axesInfo.get(axisIndex);
    }

    /**
     * @param axisRole the role index
     * @return an axis information for the requested axis
     */
    public AxisInformation getAxisInformation(final Role axisRole)
    {
        // Any role other than COLUMN, including null, maps to axis 1 (row).
        return getAxisInformation(Role.COLUMN.equals(axisRole) ? 0 : 1);
    }

    /**
     * @return number of category elements in total
     */
    public int getCategoryCount()
    {
        return _categoryItems.size();
    }

    /**
     * @return number of measure elements in total
     */
    public int getMeasureCount()
    {
        return _measureItems.size();
    }

    /** The list of expected result set items. */
    List<DataItem> _expectedResultSetItems = null;

    /**
     * @return the measure ids
     */
    public String[] getMeasureIds()
    {
        // The items
        final List<DataItem> returnedItems = new ArrayList<DataItem>();
        final int[] indices = getMeasureIndices();
        for (int i = 0; i < indices.length; i++)
        {
            // The index
            final int j = indices[i] - 1;

            // The data item
            final DataItem item = _expectedResultSetItems.get(j);

            // Store it
            returnedItems.add(item);
        }

        // The measure ids
        final String[] measureIds = new String[returnedItems.size()];
        for (int j = 0; j < returnedItems.size(); j++)
        {
            // The data item
            final DataItem item = returnedItems.get(j);

            // The resultSetID
            measureIds[j] = item.getResultSetID();
        }
        return measureIds;
    }

    /**
     * @return the category ids
     */
    public String[] getCategoryIds()
    {
        final String[] categoryIds = new String[_categoryItems.size()];
        int i = 0;
        for (final Iterator<DataItem> categoryItemsIt = _categoryItems.iterator(); categoryItemsIt.hasNext();)
        {
            // The next category item
            final DataItem item = categoryItemsIt.next();
            categoryIds[i++] = item.getResultSetID();
        }
        return categoryIds;
    }

    /**
     * @return the data selection
     */
    public DataSelection getDataSelection()
    {
        return _dataSelection;
    }

    /**
     * @return the measure indices
     */
    public int[] getMeasureIndices()
    {
        // Axis 0 (column) measure indices come first, then axis 1 (row).
        return ArrayUtils.concatenate(_axesInfo.get(0).getMeasureIndices(), _axesInfo.get(1).getMeasureIndices());
    }

    /**
     * This method will find an item's label given its RSID
     * 
     * @param resultSetId RSID to look for
     * @return A label that matches the given RSID, or null if not found.
     */
    public String getDataItemLabel(final String resultSetId)
    {
        // Return the label corresponding to the resultSetID
        return _dataItemLabels.get(resultSetId);
    }

    /**
     * Override definition: {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // The buffer
        final StringBuffer sb = new StringBuffer();

        // Dump the axes info
        sb.append(_axesInfo.get(0));
        sb.append("\n");
        sb.append(_axesInfo.get(1));
        // Appends a closing parenthesis with no matching opening one.
        sb.append("\n)");
        return sb.toString();
    }

    /** Local class to represent all relevant information for generating on a ProcDataSummary query. */
    public class AxisInformation
    {
        private int _axisIndex;

        /** The measure label to be used when optionally creating a measure label element */
        private static final String MEASURES_HEADER_NAME = "Measure";

        /** The list of category items, each one being a category. */
        private List<DataItem> _categoryItems = new ArrayList<DataItem>();

        /** The expected result set column of each category. */
        private int[] _categoryIndices;

        /** The list of category ids, each one being a category's RSID. */
        private String[] _categoryIds;

        /** The map from category RSID to its expected result set column. */
        private Map<String, Integer> _categoryIndexMap = null;

        /** The list of measure items, each one being a Measure. */
        private List<DataItem> _measureItems = new ArrayList<DataItem>();

        /** The expected result set column of each measure. */
        private int[] _measureIndices;

        /** The list of measure ids, each one being a measure's RSID. */
        private String[] _measureIds;

        /** The list of measure labels on this axis. */
        private String[] _measureLabels;

        /** The list of dimension names on the axisIndex. */
        private final List<String> _dimensionsNames = new ArrayList<String>();

        /** The list of hierarchy names on the axisIndex. */
        private final List<String> _hierarchiesNames = new ArrayList<String>();

        /** The list of unique level names on the axisIndex. */
        private final List<String> _uniqueLevelNames = new ArrayList<String>();

        /**
         * Constructor
         *
         * @param axisIndex the axisIndex
         */
        public AxisInformation(final int axisIndex)
        {
            _axisIndex = axisIndex;
        }

        /**
         * @return the AxisInformation as a string
         */
        @Override
        public String toString()
        {
            // The buffer
            final StringBuffer sb = new StringBuffer();
            sb.append("\naxisIndex=");
            sb.append(_axisIndex);
            sb.append("\ncategoryIds=");
            sb.append(StringUtils.toString(_categoryIds));
            sb.append("\ncategoryIndices=");
            sb.append(StringUtils.toString(_categoryIndices));
            sb.append("\nmeasureIds=");
            sb.append(StringUtils.toString(_measureIds));
            sb.append("\nmeasureIndices=");
            sb.append(StringUtils.toString(_measureIndices));
            sb.append("\ndimensionNames=");
            sb.append(StringUtils.toString(_dimensionsNames));
            sb.append("\nhierarchyNames=");
            sb.append(StringUtils.toString(_hierarchiesNames));
            sb.append("\nuniqueLevelNames=");
            sb.append(StringUtils.toString(_uniqueLevelNames));
            sb.append("\ntotalsType=");
            sb.append(getTotalType(getDataSelection()));
            sb.append("\n)");
            return sb.toString();
        }

        /**
         * @param categoryItemsList list of data items
         * @param categoryIndicesList list of ints for indices
         * @param categoryIndexMap the map used to hold category indexes for writing
         */
        public void setCategoryItems(final List<DataItem> categoryItemsList, final List<Integer> categoryIndicesList, final Map<String, Integer> categoryIndexMap)
        {
            // Save them
            _categoryItems = categoryItemsList;
            _categoryIndices = ArrayUtils.makeIntArray(categoryIndicesList);

            // Extract the ids
            final List<String> categoryIdsList = new ArrayList<String>();
            for (final Iterator<DataItem> categoryItemIt = _categoryItems.iterator(); categoryItemIt.hasNext();)
            {
                final DataItem item = categoryItemIt.next();
                categoryIdsList.add(item.getResultSetID());
            }

            _categoryIds = categoryIdsList.toArray(new String[0]);
            _categoryIndexMap = categoryIndexMap;
        }

        /**
         * This sets the measure list items
         * 
         * @param measureItemsList the measure items
         * @param measureIndicesList the measure indices
         */
        public void setMeasureItems(final List<DataItem> measureItemsList, final List<Integer> measureIndicesList)
        {
            _measureItems = measureItemsList;
            _measureIndices = ArrayUtils.makeIntArray(measureIndicesList);

            // Extract the labels and ids
            final List<String> measureLabelsList = new ArrayList<String>();
            final List<String> measureIdsList = new ArrayList<String>();
            for (final Iterator<DataItem> measureItemIt = _measureItems.iterator(); measureItemIt.hasNext();)
            {
                final DataItem item = measureItemIt.next();
                measureLabelsList.add(item.getLabel());
                measureIdsList.add(item.getResultSetID());
            }

            _measureLabels = measureLabelsList.toArray(new String[0]);
            _measureIds = measureIdsList.toArray(new String[0]);
        }

        /**
         * @return the axisIndex index
         */
        public int getAxisIndex()
        {
            return _axisIndex;
        }

        /**
         * @return a list of all the measure data items on the axisIndex
         */
        public List<DataItem> getMeasureDataItems()
        {
            return Collections.unmodifiableList(_measureItems);
        }

        /**
         * @return a list of all the category data items on the axisIndex
         */
        public List<DataItem> getCategoryDataItems()
        {
            return Collections.unmodifiableList(_categoryItems);
        }

        /**
         * @return a list of all the display indices of each measure data items on the axisIndex
         */
        public int[] getMeasureIndices()
        {
            return _measureIndices;
        }

        /**
         * @return a list of all the measure data items resultSetIds on the axisIndex
         */
        public String[] getMeasureIds()
        {
            return _measureIds;
        }

        /**
         * @return a list of all the display indices of each category data items on the axisIndex
         */
        public int[] getCategoryIndices()
        {
            return _categoryIndices;
        }

        /**
         * Returns the expected result set column of the input data item
         * 
         * @param di valid data item on this axis
         * @return the expected result set column
         */
        public int getCategoryIndex(final DataItem di)
        {
            // Ok, did we compute this for this run?
            final Integer index = _categoryIndexMap.get(di.getResultSetID());
            // Unboxing: an item not on this axis has no entry, and the null throws
            // NullPointerException.
            return index;
        }

        /**
         * @return a list of all the category data items resultSetIds on the axisIndex
         */
        public String[] getCategoryIds()
        {
            return _categoryIds;
        }

        /**
         * @return number of category elements in total
         */
        public int getCategoryCount()
        {
            return getCategoryDataItems().size();
        }

        /**
         * @return number of measure elements in total
         */
        public int getMeasureCount()
        {
            return getMeasureDataItems().size();
        }

        /**
         * @return the measure labels
         */
        public String[] getMeasureLabels()
        {
            return _measureLabels;
        }

        public boolean hasTotals()
        {
            // Axis totals are looked up through the outer data selection using this axis's role.
            return (!axisHasTotalType(_dataSelection, "TOTAL_NONE"));
        }

        /**
         * @return true if this axis has subtotal total type
         */
        public boolean hasSubTotals()
        {
            return (axisHasTotalType(_dataSelection, "SUBTOTAL") || hasAllTotals());
        }

        /**
         * @return true if this axis has grand total total type
         */
        public boolean hasGrandTotals()
        {
            return (axisHasTotalType(_dataSelection, "GRANDTOTAL") || axisHasTotalType(_dataSelection, "AXISTOTAL") || hasAllTotals());
        }

        /**
         * @return true if this axis has all total type
         */
        public boolean hasAllTotals()
        {
            return axisHasTotalType(_dataSelection, "ALLTOTAL");
        }

        /**
         * @param dataSelection the data selection
         * @param totalType the total type to check against
         * @return true if this axis has the total type specified
         */
        private boolean axisHasTotalType(final DataSelection dataSelection, final String totalType)
        {
            return getTotalType(dataSelection).equals(totalType);
        }

        /**
         * @param name the name to add to dimensions list
         */
        public void addDimensionName(final String name)
        {
            _dimensionsNames.add(name);
        }

        /**
         * @param name the name to add to hierarchy list
         */
        public void addHierarchyName(final String name)
        {
            _hierarchiesNames.add(name);
        }

        /**
         * @param name the name to add to the unique level list
         */
        public void addUniqueLevelName(final String name)
        {
            _uniqueLevelNames.add(name);
        }

        /**
         * @return the list of dimension names
         */
        public String[] getDimensionsNames()
        {
            return _dimensionsNames.toArray(new String[0]);
        }

        /**
         * @return the list of hierarchy names
         */
        public String[] getHierarchiesNames()
        {
            return _hierarchiesNames.toArray(new String[0]);
        }

        /**
         * @return the list of unique level names
         */
        public String[] getUniqueLevelNames()
        {
            return _uniqueLevelNames.toArray(new String[0]);
        }

        /**
         * @param i index to element
         * @return return category or measure element for tuples
         * @throws ExecutionException if an error occurs
         */
        public String getElementId(final int i) throws ExecutionException
        {
            // The number of category elements (ie. the level elements to construct a tuple from)
            final int catCount = getCategoryCount();

            // t = category1 category2 category3 measureValue ie a total of 4 for 3 categories
            // l = 0 1 2 3
            // The measure insertion index as an execution exception is thrown if an issue. This tells you where the measures go on this axisIndex.
            final int measureInsertionIndex = getMeasureInsertionIndex(_axisIndex);

            // With no measures on this axis, categories come first and measures follow. With an
            // empty measure list, an i past the categories goes out of bounds.
            if (measureInsertionIndex == -1)
            {
                // Categories first, then measures
                if (i < catCount)
                {
                    return getCategoryIds()[i];
                }
                return getMeasureIds()[i - catCount];
            }

            // Cater for interruption
            if (i < measureInsertionIndex)
            {
                return getCategoryIds()[i];
            }
            else if (i <= catCount && i != measureInsertionIndex)
            {
                return getCategoryIds()[i - 1];
            }
            throw new IllegalArgumentException();
        }

        /**
         * @param i index to element
         * @return true if element is a measure
         * @throws ExecutionException if an error occurs
         */
        public boolean isElementIndexMeasure(final int i) throws ExecutionException
        {
            // The measure insertion index as an execution exception is thrown if an issue. This tells you where the measures go on this axisIndex.
            return (i == getMeasureInsertionIndex(_axisIndex));
        }

        /**
         * This method gets the axis labels
         * 
         * @return String array of the labels
         * @throws ExecutionException if an error occurs
         */
        public String[] getAxisHeaders() throws ExecutionException
        {
            // List of data items on one side of the grid
            final List<DataItem> categoryItems = getCategoryDataItems();
            // The number of category elements (ie. the level elements to construct a tuple from)
            int elementCount = categoryItems.size();
            // The measure ids
            final int measureCount = getMeasureIds().length;

            if (measureCount > 0)
            {
                // Room for the measure element
                elementCount++;
            }

            // The name for this element
            final String[] axisHeaders = new String[elementCount];
            // The measure insertion index as an execution exception is thrown if an issue. This tells you where the measures go on this axisIndex.
            final int measureInsertionIndex = getROLAPBuilderInformation().getMeasureInsertionIndex(getAxisIndex());
            final Iterator<DataItem> categoryItemsIt = categoryItems.iterator();

            for (int i = 0; i < elementCount; i++)
            {
                // The measure slot gets the fixed header; every other slot takes the next category
                // label in order. If measureInsertionIndex is -1 but measures exist, the last slot
                // is left null.
                if (i == measureInsertionIndex)
                {
                    axisHeaders[i] = MEASURES_HEADER_NAME;
                }
                else if (categoryItemsIt.hasNext())
                {
                    final DataItem item = categoryItemsIt.next();
                    axisHeaders[i] = item.getLabel();
                }
            }
            return axisHeaders;
        }

        /**
         * @return the containing parent
         */
        public ROLAPBuilderInformation getROLAPBuilderInformation()
        {
            return ROLAPBuilderInformation.this;
        }

        /**
         * @return string value to be used as label for grand total on this axis
         */
        public String getGrandTotalLabel()
        {
            return getTotalLabel(_dataSelection, "GRANDTOTAL");
        }

        /**
         * @return string value to be used as label for sub total on this axis
         */
        public String getSubTotalLabel()
        {
            return getTotalLabel(_dataSelection, "SUBTOTAL");
        }

        /**
         * Get the total label for the current axis and the given total type
         *
         * @param dataSelection the data selection
         * @param typeOfTotal type of total
         * @return the user label for this axis and total type
         */
        private String getTotalLabel(final DataSelection dataSelection, final String typeOfTotal)
        {
            // The role
            Role currentAxisRole;

            // Now what role is it on
            currentAxisRole = getAxisRole();

            // All done
            return dataSelection.getTotalLabel(currentAxisRole, typeOfTotal);
        }

        /**
         * Returns the Column or Row role of the role associated with the total this information represents
         * 
         * @return Column or Row
         */
        public Role getTotalsRole()
        {
            return getAxisRole();
        }

        /**
         * Get the total type for the current axis
         *
         * @param dataSelection the data selection
         * @return the user totals type for this axis
         */
        private String getTotalType(final DataSelection dataSelection)
        {
            // The role
            Role currentAxisRole;

            // Now what role is it on
            currentAxisRole = getTotalsRole();

            // All done
            return dataSelection.getTotalType(currentAxisRole);
        }

        /**
         * @return the axis role
         */
        public Role getAxisRole()
        {
            // What is the role of the axis being considered ?
            if (_axisIndex == 0)
            {
                return Role.COLUMN;
            }
            else if (_axisIndex == 1)
            {
                return Role.ROW;
            }

            // This should never occur
            return null;
        }

        /**
         * Updates the Tuple counter for this axis and throws if too many
         * 
         * @param newTuples the number of new tuples
         * @throws MaxTuplesExceededException if there are too many tuples
         * @throws MaxCellsExceededException if there are too many cells
         */
        public void updateTupleCount(final int newTuples) throws MaxTuplesExceededException, MaxCellsExceededException
        {
            // Add to tuple count
            _tupleCounts[_axisIndex] += newTuples;

            // Check limits of the tuples
            if ((_tupleCounts[0] + _tupleCounts[1]) > _maxTupleCount)
            {
                // Limit applies to the sum of tuples on both axes, not to each axis on its own.
                throw new MaxTuplesExceededException(IQDataServicesResourceBundle.getMessageString("ProcSummaryROLAPBuilder.buildAxisTupleElementNames.tooManyTuples.fmt.txt", //$NON-NLS-1$
                        new Object[] { _maxTupleCount }));
            }
            else if ((long) _tupleCounts[0] * (long) _tupleCounts[1] > _maxCellCount)
            {
                throw new MaxCellsExceededException(IQDataServicesResourceBundle.getMessageString("ProcSummaryROLAPBuilder.buildAxisTupleElementNames.tooManyCells.fmt.txt", //$NON-NLS-1$
                        new Object[] { _maxCellCount }));
            }
        }
    }

    /**
     * @return a list of all the measure data items on this query, with referenced inactive measures last
     */
    public List<DataItem> getMeasureItems()
    {
        // Return the measures
        return Collections.unmodifiableList(_measureItems);
    }

    /**
     * @return a list of all the category data items on this query
     */
    public List<DataItem> getCategoryItems()
    {
        // Return the categories
        return Collections.unmodifiableList(_categoryItems);
    }

    /**
     * Calculates the totalTypeValue of a category: a single bit, the highest one for the first category and bit 0 for the last, e.g. for
     * 
     * CLASS1 | Class2 | Class3 |
     * 
     * the typeValue of CLASS1 is 100 = 4, of Class2 is 010 = 2 and of Class3 is 001 = 1
     * 
     * @param category the category for which the typeValue is requested
     * @return the totalTypeValue for the defined category in the context of the whole category list in this object
     * @throws GenerationException if the category is not one of this query's categories
     */
    public int getTotalTypeValueForCategory(final DataItem category) throws GenerationException
    {
        // The number of categories
        final int numberOfCategories = _categoryItems.size();
        // The "index" of this category in the context of the whole category list
        final int index = _categoryItems.indexOf(category);
        if (index == -1)
        {
            throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.getTotalTypeValueForCategory.NoCategory.txt"));
        }
        // The first category gets the highest bit and the last gets bit 0; e.g. with 3 categories,
        // index 0 gives 1 << 2 = 4 and index 2 gives 1 << 0 = 1.
        final int type = 1 << (numberOfCategories - 1 - index);
        return type;
    }

    /**
     * @return the maximum value that could be returned with this number of categories
     */
    public int getTotalTypeValueMax()
    {
        // The number of categories
        final int numberOfCategories = _categoryItems.size();
        // Bit mask with one bit per category, all set; e.g. 3 categories gives (1 << 3) - 1 = 7
        // (binary 111). With no categories it is 0.
        final int type = (1 << numberOfCategories) - 1;
        return type;
    }

    /**
     * 'type' is an Integer and the bits in it represent the used classes. Note in this context a class represents a column (The class being the
     * column from which the child ROLAP data set is aggregating to get the element value)<br/>
     * Column index c sets bit (classCount - c), e.g. for 5 classes the indices {1,2,5} give 11001.
     * 
     * @param columnIndices a non null int[] array
     * @param classCount the number of classes
     * @return the int type value
     */
    public static int calculateTypeValue(final int[] columnIndices, final int classCount)
    {
        // Init
        int type = 0;
        // The inverted column index
        int invColIdx;
        // The bits
        int bits;
        for (int i = 0; i < columnIndices.length; i++)
        {
            // The inverted column index
            invColIdx = classCount - columnIndices[i];
            // The bits
            bits = 1 << (invColIdx);
            // OR so repeated indices do not change the result.
            type = type | (bits);
        }
        return type;
    }

    /**
     * Lists the total types that include the given category.
     * 
     * @param item the category
     * @return the total types including the category
     */
    public List<Integer> getTotalTypesForCategory(final DataItem item)
    {
        // Ok, calculate the type mask
        final int typeMask = calculateTotalTypeMask(item);

        // The include list
        final List<Integer> includeTypeList = generateIncludeExcludeList(typeMask, true);

        return includeTypeList;
    }

    /**
     * Lists the total types that exclude the given category.
     * 
     * @param item the category
     * @return the total types excluding the category
     */
    public List<Integer> getExcludedTotalTypesForCategory(final DataItem item)
    {
        // Ok, calculate the type mask
        final int typeMask = calculateTotalTypeMask(item);

        // The exclude list
        final List<Integer> excludeTypeList = generateIncludeExcludeList(typeMask, false);

        return excludeTypeList;
    }

    /**
     * Construct a total type mask for the category being passed in. The mask has the single bit of that category set.
     * 
     * @param category the category this total is for
     * @return the total type mask
     */
    public int calculateTotalTypeMask(final DataItem category)
    {
        // The number of categories
        final int categoryCount = getCategoryCount();

        // The base type mask
        int totalTypeMask = 0x1;

        // Ok - base total type mask x 2^index : index == inverse index in cartesian terms
        final List<DataItem> categoryList = getCategoryItems();
        // Inverted position: the first category yields categoryCount and the last yields 1, so
        // after the shift the last category owns bit 0. Agrees with getTotalTypeValueForCategory
        // for any item in the list.
        final int index = categoryCount - categoryList.indexOf(category);
        // e.g. 3 categories, second category: index = 3 - 1 = 2, so the mask is 1 << 1 = 2 (binary
        // 010).
        totalTypeMask = totalTypeMask << (index - 1);

        return totalTypeMask;
    }

    /**
     * Construct a max total type. That being a sequence of '1' bits, one for each category.
     * 
     * @return the max total type
     */
    public int getMaxTotalTypes()
    {
        // The number of categories
        final int categoryCount = getCategoryCount();

        // The max total type value
        int maxTotalTypes = 0xffffffff;
        // Unsigned shift keeps the top bits zero; e.g. 3 categories gives 0xffffffff >>> 29 = 7.
        // Java masks the shift distance to 5 bits, so 0 categories shifts by 32, which acts as 0
        // and gives -1, not 0.
        maxTotalTypes = maxTotalTypes >>> (32 - categoryCount);

        return maxTotalTypes;
    }

    /**
     * Generate the list of all total types from 0 up to the max total type that share a bit with the mask, or, for an exclude list, that share none.
     * 
     * @param totalTypeMask the total type mask
     * @param includeList true for the types matching the mask, false for the others
     * @return list of totals
     */
    protected List<Integer> generateIncludeExcludeList(final int totalTypeMask, final boolean includeList)
    {
        // The max total types
        final int maxTotalTypes = getMaxTotalTypes();

        // The totals list
        final List<Integer> list = new ArrayList<Integer>();

        // Unless we're including the list we want to reject the list - i < = size
        boolean excluded = !includeList;
        boolean inTotal = false;

        // Inclusive bound: the max type itself (every category bit set) is a valid total type and
        // must be tested.
        for (int i = 0; i <= maxTotalTypes; i++)
        {
            // Go through the category list
            inTotal = false;

            // Any shared bit counts as a match; with a single-bit mask this means "type includes
            // that category".
            if (((i & totalTypeMask) > 0))
            {
                // Ok, the type matches the mask
                inTotal = true;
            }
            // Include the matching types for an include list and the other types for an exclude list
            if ((inTotal && !excluded) || (!inTotal && excluded))
            {
                // e.g. 3 categories (max 7) and mask 2: the include list is 2,3,6,7 and the
                // exclude list is 0,1,4,5.
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Matches the passed in tuple element String to a category and returns a String that represents that the value only
     * 
     * @param tupleElementString valid tuple element string
     * @param categoriesOnTheSameAxis list of data items on the given axis
     * @return the text between the last '[' and the last ']' of the tuple element
     * @throws GenerationException if no matching category to the tuple element can be found in the given category List
     */
    public String getCategoryFromTupleElement(final String tupleElementString, final List<DataItem> categoriesOnTheSameAxis) throws GenerationException
    {
        // eg '[XXXXXX].value.lastelpart
        final String diUnicName = tupleElementString.substring(3, tupleElementString.indexOf("]"));
        String value = null;
        for (final Iterator<DataItem> iter = categoriesOnTheSameAxis.iterator(); iter.hasNext();)
        {
            final DataItem category = iter.next();
            if (diUnicName.equals(category.getResultSetID()))
            {
                value = tupleElementString.substring(tupleElementString.lastIndexOf("[") + 1, tupleElementString.lastIndexOf("]"));
                break;
            }
        }
        if (value == null)
        {
            // Thrown when no category on this axis has the RSID taken from the element.
            throw new GenerationException(IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.generateCategoryEqualValue.NoCategoryValue.txt"));
        }
        return value;
    }

    /**
     * Given a Category (DataItem), return a List containing the categories before it that have the same role, followed by the Category itself.
     * 
     * @param category the category
     * @return the partial category hierarchy
     * @throws GenerationException if the category is not in this query or a role cannot be retrieved
     */
    public List<DataItem> getPartialCategoryHierarchyAbove(final DataItem category) throws GenerationException
    {
        final int categoryIndex = _categoryItems.indexOf(category);
        if (categoryIndex == -1)
        {
            throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.getPartialCategoryHierarchy.NoCategory.txt"));
        }
        final List<DataItem> listOfCategoryHierarchy = new ArrayList<DataItem>();
        try
        {
            final Role categoryRole = _dataSelection.getResultItemRole(category);
            // Only earlier categories on the same role are kept, in selection order; the category
            // itself is appended last.
            for (int i = 0; i < categoryIndex; i++)
            {
                final DataItem item = _categoryItems.get(i);
                final Role itemRole = _dataSelection.getResultItemRole(item);
                if (itemRole == categoryRole)
                {
                    listOfCategoryHierarchy.add(item);
                }
            }
        }
        catch (final MetadataException e)
        {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.UnableToRetrieveRole.txt"));
        }
        listOfCategoryHierarchy.add(category);
        return listOfCategoryHierarchy;
    }

    /**
     * Given a data item, returns a list of category items on the other axis i.e. if input item on a column axis returns all category data items on row axis.
     * 
     * @param dataItem valid data item
     * @return a list of category items on the other axis. An empty list if no match.
     * @throws GenerationException if the role cannot be retrieved or has no opposing role
     */
    public List<DataItem> getCategoriesOnTheOtherAxis(final DataItem dataItem) throws GenerationException
    {
        Role dataItemRole;
        try
        {
            dataItemRole = _dataSelection.getResultItemRole(dataItem);
        }
        catch (final MetadataException e)
        {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.UnableToRetrieveRole.txt"));
        }
        Role newRole;
        try
        {
            newRole = getOpposingRole(dataItemRole);
        }
        catch (final IllegalArgumentException e)
        {
            // Only roles with no opposite (not COLUMN, ROW, HIDDEN or BACKGROUND) reach here.
            // HIDDEN and BACKGROUND map to themselves, so they list categories on that same role.
            throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("ROLAPBuilderInformation.getCategoriesOnTheOtherAxis.UnacceptedRole.txt"), e);
        }
        final List<DataItem> listOfCategoriesOnOtherAxis = getCategoriesOnAxis(newRole);
        return listOfCategoriesOnOtherAxis;
    }

    /**
     * Given a data item, returns a list of category items on the same axis as item.
     * 
     * @param dataItem valid data item
     * @return a list of category items on the same axis. An empty list if no match.
     * @throws GenerationException if the role cannot be retrieved or is neither column nor row
     */
    public List<DataItem> getCategoriesOnTheSameAxis(final DataItem dataItem) throws GenerationException
    {
        Role dataItemRole;
        try
        {
            dataItemRole = _dataSelection.getResultItemRole(dataItem);
        }
        catch (final MetadataException e)
        {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.UnableToRetrieveRole.txt"));
        }
        if (dataItemRole != null
                && (dataItemRole == Role.COLUMN
                || dataItemRole == Role.ROW))
        {
            final List<DataItem> listOfCategoriesOnTheSameAxis = getCategoriesOnAxis(dataItemRole);
            return listOfCategoriesOnTheSameAxis;
        }
        throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.getCategoriesOnTheOtherAxis.UnacceptedRole.txt"));
    }

    /**
     * Given the role, returns a list of category items placed on this role axis.
     * 
     * @param matchRole valid role (ROW or COLUMN)
     * @return a list of category items on the requested axis. An empty list if no match.
     * @throws GenerationException if the role of a category cannot be retrieved
     */
    public List<DataItem> getCategoriesOnAxis(final Role matchRole) throws GenerationException
    {
        final List<DataItem> listOfCategoriesOnAxis = new ArrayList<DataItem>();
        Role itemRole = null;
        for (final Iterator<DataItem> iter = _categoryItems.iterator(); iter.hasNext();)
        {
            final DataItem item = iter.next();
            try
            {
                itemRole = _dataSelection.getResultItemRole(item);
            }
            catch (final MetadataException e)
            {
                throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.UnableToRetrieveRole.txt"));
            }
            if (itemRole == matchRole)
            {
                listOfCategoriesOnAxis.add(item);
            }
        }
        return listOfCategoriesOnAxis;
    }

    /**
     * @return true if dual result set is enabled on the data selection or unformatted data is to be returned
     */
    public boolean isDual()
    {
        // True if either dual result sets are enabled or unformatted data is requested.
        return (SubmitInstructionFactory.isDualResultSetEnabled(getDataSelection()) || getDataSelection().getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA));
    }

    /**
     * Gets the other role - i.e. if {@link Role#COLUMN} passed in, gets back {@link Role#ROW} or {@link Role#HIDDEN} if passed {@link Role#HIDDEN}
     *
     * @param axisRole the initial axisIndex role
     * @return the other role
     */
    public static Role getOpposingRole(final Role axisRole)
    {
        if (Role.COLUMN.equals(axisRole))
        {
            return Role.ROW;
        }
        else if (Role.ROW.equals(axisRole))
        {
            return Role.COLUMN;
        }
        else if (Role.HIDDEN.equals(axisRole))
        {
            return Role.HIDDEN;
        }
        else if (Role.BACKGROUND.equals(axisRole))
        {
            return Role.BACKGROUND;
        }

        // Illegal argument exception
        final MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("ROLAPBuilderInformation.getOpposingRole.txt", new Object[] { axisRole });
        // The message also becomes the cause so callers can unwrap it as an ExecutionException.
        final IllegalArgumentException e = new IllegalArgumentException(msg.toString());
        e.initCause(new ExecutionException(msg));
        throw e;
    }

    /**
     * Obtains the rsids of items that are referenced by other active items in the dataselection. These include items on Filter, Pre-, Post-Grouping etc.
     *
     * @return a list of rsids of referenced active items
     * @throws MetadataException if an error occurs
     */
    private List<String> getReferencedRsids() throws MetadataException
    {
        // Initially possible active items ie. items referenced by items in vertical roles, filters, calculations, summary steps or sorted by
        List<Object> items = new ArrayList<Object>();
        items.addAll(_dataSelection.getResultItems(Role.ROW));
        items.addAll(_dataSelection.getResultItems(Role.COLUMN));
        items.addAll(_dataSelection.getResultItems(Role.HIDDEN));
        items.addAll(_dataSelection.getEffectiveFilters());
        items.addAll(_dataSelection.getSteps(Role.ROW));
        items.addAll(_dataSelection.getSteps(Role.COLUMN));
        items.addAll(_dataSelection.getEffectiveSortOrderPrecedence());

        // All items referenced
        List<DataItem> itemsReferenced = new ArrayList<DataItem>();

        // Follow reference chain to find active items
        boolean dirty = true;
        // Repeats until a full pass adds nothing new, so references of references are followed to
        // any depth. Each round rescans only the items collected so far.
        while (dirty)
        {
            // Clear flag
            dirty = false;

            // Scan each item for referencers
            for (final Iterator<Object> iter = items.iterator(); iter.hasNext();)
            {
                // Item to be scanned
                final Object obj = iter.next();

                // Is it a data item?
                if (obj instanceof DataItem)
                {
                    // Yes, add it to referenced items
                    final DataItem item = (DataItem) obj;
                    // contains() keeps itemsReferenced free of duplicates, which is what lets the
                    // loop stop.
                    if (!itemsReferenced.contains(item))
                    {
                        itemsReferenced.add(item);
                        dirty = true;
                    }
                }
                // Is it a bmrr referencer?
                else if (obj instanceof BusinessModelResourceReferencer)
                {
                    // Yes grab referenced data items
                    final BusinessModelResourceReferencer bmrr = (BusinessModelResourceReferencer) obj;
                    final List<DataItem> references = bmrr.getResources(DataItem.class, 65531);

                    // But don't treat references of a data item reference as real references
                    if (obj instanceof DataItemReference)
                    {
                        // A data item reference pointing at its base item does not by itself make
                        // that base item referenced.
                        references.removeAll(Collections.singletonList(((DataItemReference) obj).getBaseDataItem()));
                    }

                    for (int i = 0; i < references.size(); i++)
                    {
                        final DataItem reference = references.get(i);
                        if (!itemsReferenced.contains(reference))
                        {
                            itemsReferenced.add(reference);
                            dirty = true;
                        }
                    }
                }
            }

            // Copy the items to follow the reference next round
            if (dirty)
            {
                // The next round scans the items found so far, so their own referencers are picked
                // up. When a round adds nothing, items still holds the last snapshot, which seeds
                // the expansion below.
                items = new ArrayList<Object>(itemsReferenced);
            }
        }

        // Expand referenced steps and calculations
        List<Object> finalItems = new ArrayList<Object>();
        // Second pass walks the expression and step chains of each referenced item. It runs until
        // a round produces no new items, because the iterator empties items by removal.
        while (!items.isEmpty())
        {
            List<Object> newItems = new ArrayList<Object>();
            for (final Iterator<Object> iter = items.iterator(); iter.hasNext();)
            {
                // The item under inspection
                final Object obj = iter.next();
                // Each item is removed once inspected; together with the finalItems check, this
                // stops the outer loop once nothing new turns up.
                iter.remove();

                // Is it a data item?
                if (obj instanceof DataItem)
                {
                    // Yes, add it to active items
                    final DataItem item = (DataItem) obj;
                    if (!finalItems.contains(item))
                    {
                        finalItems.add(item);

                        // For the expression chain
                        final ExpressionInterface expr = item.getExpression();
                        if (expr != null)
                        {
                            final List<DataItem> references = expr.getResources(DataItem.class, 65529);
                            for (int i = 0; i < references.size(); i++)
                            {
                                final DataItem reference = references.get(i);
                                // Items already collected in the first pass are skipped here, so
                                // only dependencies that were not yet known get queued.
                                if (!itemsReferenced.contains(reference))
                                {
                                    newItems.add(reference);
                                }
                            }
                        }

                        // For any step chains
                        final List<StepInterface> steps = item.getSteps();
                        for (int i = 0; i < steps.size(); i++)
                        {
                            final StepInterface step = steps.get(i);
                            final List<DataItem> references = step.getResources(DataItem.class, 65529);
                            for (int j = 0; j < references.size(); j++)
                            {
                                final DataItem reference = references.get(j);
                                if (!itemsReferenced.contains(reference))
                                {
                                    newItems.add(reference);
                                }
                            }
                        }
                    }
                }
            }

            // If nothing new was found, items is now empty and the while loop ends.
            if (!newItems.isEmpty())
            {
                // Have more scanning to do
                items = newItems;
            }
        }

        // Save the active items
        items = finalItems;

        // Only consider data items
        List<String> activeRsids = new ArrayList<String>();
        for (final Iterator<Object> iter = items.iterator(); iter.hasNext();)
        {
            // The item under inspection
            final Object obj = iter.next();

            // Is it a data item?
            if (obj instanceof DataItem)
            {
                // Yes, add it to active items
                final DataItem item = (DataItem) obj;
                final String itemRSID = item.getResultSetID();

                // Skip items without an rsid and duplicates
                if (itemRSID != null && !activeRsids.contains(itemRSID))
                {
                    activeRsids.add(itemRSID);
                }
            }
        }

        // The leaves of any calculations
        final Map<String, Map<Object, String>> leaves = getDataItemLeavesMap();
        if (leaves != null)
        {
            // From leaves map, add all data items referenced in aliases and the extra item RSID
            for (final Iterator<String> leavesKeys = leaves.keySet().iterator(); leavesKeys.hasNext();)
            {
                final String leaveRSID = leavesKeys.next();

                // Get aliases and it's referenced di's
                final Map<Object, String> aliasMap = leaves.get(leaveRSID);
                // Only leaf entries that have at least one alias count. Their key RSID, each
                // aliased item's RSID and the extra RSID it maps to all count as referenced.
                if (aliasMap != null && aliasMap.size() > 0)
                {
                    // Add the extra item RSID as well ..
                    if (!activeRsids.contains(leaveRSID))
                    {
                        activeRsids.add(leaveRSID);
                    }

                    // Also add all items referenced by aliases
                    for (final Iterator<Object> iterAliasKeys = aliasMap.keySet().iterator(); iterAliasKeys.hasNext();)
                    {
                        // There is a datItem here and an extraDataItemRSID in the map
                        final Object key = iterAliasKeys.next();
                        // Only DataItem keys carry an original item and an extra RSID; other key
                        // types are ignored.
                        if (key instanceof DataItem)
                        {
                            final DataItem origDataItem = (DataItem) key;

                            // Add the rsids
                            final String origDiRsid = origDataItem.getResultSetID();
                            if (!activeRsids.contains(origDiRsid))
                            {
                                activeRsids.add(origDiRsid);
                            }
                            final String extraDataItemRSID = aliasMap.get(origDataItem);
                            if (!activeRsids.contains(extraDataItemRSID))
                            {
                                activeRsids.add(extraDataItemRSID);
                            }
                        }
                    }
                }
            }
        }
        return activeRsids;
    }

    /**
     * This method computes and returns the position of the first measure among the items selected on the given axis, which is where the measure
     * place holder is to be inserted. For example, if "Region", "Type", "measure1" and "measure2" were requested on the column axis, the method returns 2.
     * If the axis has no measures, or the axis index is neither 0 nor 1, it returns -1.
     * 
     * @param axisIndex the axis index
     * @return The position where the measure place holder must be inserted.
     * @throws ExecutionException if the value cannot be computed.
     */
    public int getMeasureInsertionIndex(final int axisIndex) throws ExecutionException
    {
        int firstMeasureIndex = -1;
        try
        {
            // Stays null for any axis other than 0 or 1, so -1 is returned.
            List<SelectedItem> selectedItems = null;

            // Acquire the returned items to be processed for the axisIndex
            if (axisIndex == 0)
            {
                // Array of items columnwise
                selectedItems = _dataSelection.getSelectedItems(Role.COLUMN);
            }
            else if (axisIndex == 1)
            {
                // Array of items rowwise
                selectedItems = _dataSelection.getSelectedItems(Role.ROW);
            }

            if (selectedItems != null)
            {
                // Position within the axis
                int index = 0;
                for (final Iterator<SelectedItem> iter = selectedItems.iterator(); iter.hasNext();)
                {
                    // The next item
                    final SelectedItem item = iter.next();

                    // Check if it is an aggregate
                    if (item.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE)
                    {
                        // The index counts only the categories before the first measure on this
                        // axis; later categories do not matter.
                        firstMeasureIndex = index;
                        break;
                    }
                    else
                    {
                        // Another category item
                        index++;
                    }
                }
            }
        }
        catch (final MetadataException e)
        {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.getMeasureInsertionIndex.SelectedValues.txt"));
        }
        return firstMeasureIndex;
    }
}
