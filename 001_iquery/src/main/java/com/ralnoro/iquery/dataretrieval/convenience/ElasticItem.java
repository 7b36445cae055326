package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The state of one filter of an elastic filter group: the filter and the data item (and
 * column) it filters on, the values it currently offers (included), the values the other
 * filters of the group rule out (excluded), the values it offered before any filter was
 * applied (original), whether the user is working with it (active), the queries run to find
 * its values, and, for OLAP filters, the dimension, hierarchy and level it stands on.
 */
public class ElasticItem {

    private static final Logger _logger = Logger.getLogger(ElasticItem.class);

    /** The filter of this item. */
    final FilterItem _thisFilter;

    /** The data item the filter is on. */
    final DataItem _filterDataItem;

    /**
     * All three maps are keyed by value with the label as the entry. Insertion order is kept, so
     * values are listed in the order they were added.
     */
    private final Map<String, String> _includedItems = new LinkedHashMap<String, String>();
    private final Map<String, String> _excludedItems = new LinkedHashMap<String, String>();
    private final Map<String, String> _originalIncludedItems = new LinkedHashMap<String, String>();
    /**
     * Filled by callers through getQueryList; this class never adds to it.
     */
    private final List _queryList = new ArrayList();
    private boolean _filterActive;
    private String _dimensionName;
    private String _hierarchyName;
    private String _level;

    /**
     * Creates the item of a filter. Its data item is the data item a business group member
     * filter compares, or else the first data item the filter references.
     *
     * @param filterItem the filter
     * @throws MetadataException if the filter references no data item
     */
    public ElasticItem(FilterItem filterItem) throws MetadataException {
        // A null filter fails with a NullPointerException on the next statement.
        _thisFilter = filterItem;
        DataItem dataItem = null;
        Object expression = filterItem.getExpression();
        // For a business group member filter, the compared side decides the data item, but only if
        // it is a DataItem.
        if (expression instanceof BusinessGroupMemberFilterExpression) {
            Object compared = ((BusinessGroupMemberFilterExpression) expression).getWhatToCompare();
            if (compared instanceof DataItem) {
                dataItem = (DataItem) compared;
            }
        }
        if (dataItem == null) {
            // Falls back to the first DataItem in the list. Other entries are skipped, and a null
            // list counts as empty.
            List dataItems = filterItem.getDataItems(0);
            if (dataItems != null) {
                for (Object item : dataItems) {
                    if (item instanceof DataItem) {
                        dataItem = (DataItem) item;
                        break;
                    }
                }
            }
        }
        // After this check the data item is never null for a constructed item.
        if (dataItem == null) {
            throw new MetadataException(IQDataServicesResourceBundle.getMessageFormatter(
                    "ElasticItem.NoDataItem.fmt.txt", new Object[] { filterItem.getLabel() })); //$NON-NLS-1$
        }
        _filterDataItem = dataItem;
        if (_logger.isDebugEnabled()) {
            _logger.debug("Elastic item for filter " + filterItem.getLabel() + " on " + dataItem.getLabel()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Returns the filter of this item.
     *
     * @return the filter
     */
    public FilterItem getThisFilter() {
        return _thisFilter;
    }

    /**
     * Returns the data item the filter is on.
     *
     * @return the data item
     */
    public DataItem getFilterDataItem() {
        return _filterDataItem;
    }

    /**
     * Returns the physical column of the filter's data item.
     *
     * @return the first qualified column the data item uses, or null
     */
    public QualifiedColumn getFilterColumn() {
        if (_filterDataItem == null) {
            return null;
        }
        // Only the first qualified column is returned; any further columns the data item uses are
        // ignored.
        List columns = _filterDataItem.getResources(QualifiedColumn.class, 65535);
        return (columns == null || columns.isEmpty()) ? null : (QualifiedColumn) columns.get(0);
    }

    /**
     * Returns the label of the filter.
     *
     * @return the label
     */
    public String getFilterLabel() {
        return _thisFilter.getLabel();
    }

    /**
     * Returns the values the filter currently offers, value to label.
     *
     * @return the included values (the live map)
     */
    public Map<String, String> getIncludedItems() {
        // Callers fill and clear this map directly; no copy is made.
        return _includedItems;
    }

    /**
     * Returns the values ruled out by the other filters of the group, value to label.
     *
     * @return the excluded values (the live map)
     */
    public Map<String, String> getExcludedItems() {
        return _excludedItems;
    }

    /**
     * Returns the values the filter offered before any filter of the group was applied.
     *
     * @return the original values (the live map)
     */
    public Map<String, String> getOriginalIncludedItems() {
        // Meant to hold the values before filtering so the included values can be rebuilt from it;
        // this class never writes to it.
        return _originalIncludedItems;
    }

    /**
     * Returns the queries run to find the filter's values.
     *
     * @return the queries (the live list)
     */
    public List getQueryList() {
        return _queryList;
    }

    /**
     * Tells whether the user is working with this filter.
     *
     * @return true if active
     */
    public boolean isFilterActive() {
        return _filterActive;
    }

    /**
     * Sets whether the user is working with this filter.
     *
     * @param filterActive true if active
     */
    public void setFilterActive(boolean filterActive) {
        _filterActive = filterActive;
    }

    /**
     * @return the OLAP dimension of the filter, or null
     */
    public String getDimensionName() {
        return _dimensionName;
    }

    /**
     * @param dimensionName the OLAP dimension of the filter
     */
    public void setDimensionName(String dimensionName) {
        _dimensionName = dimensionName;
    }

    /**
     * @return the OLAP hierarchy of the filter, or null
     */
    public String getHierarchyName() {
        return _hierarchyName;
    }

    /**
     * @param hierarchyName the OLAP hierarchy of the filter
     */
    public void setHierarchyName(String hierarchyName) {
        _hierarchyName = hierarchyName;
    }

    /**
     * @return the OLAP level the filter stands on, or null
     */
    public String getLevel() {
        return _level;
    }

    /**
     * @param level the OLAP level the filter stands on
     */
    public void setLevel(String level) {
        _level = level;
    }

    @Override
    public String toString() {
        // The filter appears through its own toString.
        return "ElasticItem[" + _thisFilter + ", level=" + _level + ", active=" + _filterActive + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
