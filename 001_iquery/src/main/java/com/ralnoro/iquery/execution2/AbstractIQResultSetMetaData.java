package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.metadata.business.DataItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of result metadata: keeps a cache from the names found in the result (column names,
 * unique level names, tuple element names) to the data items that produced them, and answers
 * as a result that cannot be drilled. Subclasses fill the cache and add drill paths.
 */
public abstract class AbstractIQResultSetMetaData implements IQResultSetMetaData {

    /** Names found in the result, with the data item each one stands for. */
    private final Map<String, DataItem> _stringToDataItemCache = new LinkedHashMap<String, DataItem>();

    /**
     * Creates metadata with an empty name cache.
     */
    protected AbstractIQResultSetMetaData() {
    }

    /**
     * Caches the data item that a name of the result stands for. A name already cached keeps
     * its data item.
     *
     * @param name the name found in the result
     * @param dataItem the data item it stands for
     */
    protected void addStringToDataItem(String name, DataItem dataItem) {
        // Null names and null data items are ignored. The first data item cached for a name wins.
        if (name != null && dataItem != null && !_stringToDataItemCache.containsKey(name)) {
            _stringToDataItemCache.put(name, dataItem);
        }
    }

    /**
     * Returns the data item cached for a name, matched exactly first and then ignoring case.
     *
     * @param name the name found in the result
     * @return the data item, or null when the name is not cached
     */
    protected DataItem stringToDataItem(String name) {
        if (name == null) {
            return null;
        }
        // An exact match is tried first. Only then is the whole cache scanned for a
        // case-insensitive match, e.g. "SALES" finds a cached "Sales".
        DataItem dataItem = _stringToDataItemCache.get(name);
        if (dataItem == null) {
            for (Map.Entry<String, DataItem> entry : _stringToDataItemCache.entrySet()) {
                // Several names can differ only in case. The one added first is returned, since
                // the map keeps insertion order.
                if (entry.getKey().equalsIgnoreCase(name)) {
                    dataItem = entry.getValue();
                    break;
                }
            }
        }
        return dataItem;
    }

    /**
     * Returns the names cached so far.
     *
     * @return the cached names, in the order they were added
     */
    protected List<String> getCachedNames() {
        // This is a copy, so callers cannot change the cache through it.
        return new ArrayList<String>(_stringToDataItemCache.keySet());
    }

    /**
     * Looks up a data item: a data item stands for itself, any other object is looked up in the
     * name cache by its string form.
     *
     * @param uniquePhysicalObject the physical part of the result
     * @return the data item, or null when none is known
     */
    public DataItem getDataItem(Object uniquePhysicalObject) {
        if (uniquePhysicalObject == null) {
            return null;
        }
        // A data item is returned even if it was never cached.
        if (uniquePhysicalObject instanceof DataItem) {
            return (DataItem) uniquePhysicalObject;
        }
        // Any other object is looked up by its string form, matched as above.
        return stringToDataItem(uniquePhysicalObject.toString());
    }

    /**
     * Results are not drillable unless a subclass says so.
     *
     * @return false
     */
    public boolean isDrillable() {
        return false;
    }

    /**
     * Returns no drill paths; drillable subclasses override this.
     *
     * @param dataItem the data item
     * @return an empty list
     */
    public List<DrillPath> getDrillPaths(DataItem dataItem) {
        return Collections.emptyList();
    }

    /**
     * Returns no drill paths; drillable subclasses override this.
     *
     * @param axis the axis number
     * @return an empty list
     * @throws ExecutionException never here
     */
    public List<DrillPath> getDrillPaths(int axis) throws ExecutionException {
        return Collections.emptyList();
    }

    /**
     * Returns no drill paths; drillable subclasses override this.
     *
     * @return an empty map
     * @throws ExecutionException never here
     */
    public Map<Integer, List<DrillPath>> getAllDrillPaths() throws ExecutionException {
        return Collections.emptyMap();
    }
}
