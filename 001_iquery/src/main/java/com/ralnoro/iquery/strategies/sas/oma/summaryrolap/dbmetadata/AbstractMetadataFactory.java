/*
 * Builds the ROLAP metadata entities (schemas, cubes, dimensions, hierarchies, levels, members,
 * measures) and the axis, result-set-metadata, result-set and data-set objects used for query
 * results. Each instance creates one MetadataCache and one Metadata object over it at
 * construction, and every entity or data set made by the factory gets that same Metadata. Entities
 * later use it to look up their related objects, so entities from different factory instances do
 * not share a cache. Subclasses call the protected newXxx methods while reading a metadata source.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.SchemaInterface;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Factory for creating metadata entities and result sets.
 *
 */
public abstract class AbstractMetadataFactory
{
    /**
     * Owned by this factory and passed only to the Metadata built in the constructor, so both
     * refer to the same cache for the factory's lifetime.
     */
    private MetadataCache _metadataCache = null;
    private Metadata _metadata = null;
    public static final Logger _logger = Logger.getLogger(AbstractMetadataFactory.class);

    public AbstractMetadataFactory()
    {
        // The cache must exist before the Metadata that wraps it, so these two steps cannot be
        // swapped.
        _metadataCache = new MetadataCache();
        _metadata = new Metadata(_metadataCache);
    }

    /**
     * Returns the Metadata object that represents the metadata source.
     * 
     * @return the <code>Metadata</code> object. Will never return <code>null</code>.
     * @throws OLAPException if any errors.
     */
    public MetadataInterface getMetadata() throws OLAPException
    {
        return _metadata;
    }

    public MetadataCache getMetadataCache() throws OLAPException
    {
        return _metadataCache;
    }

    public ROLAPDataSet newRolapDataSet(ROLAPResultSet rolapResultSet) throws OLAPException
    {
        // The data set gets the factory's shared Metadata, so its lookups go through the same
        // cache as the entities.
        ROLAPDataSet olapDataSet = new ROLAPDataSet(rolapResultSet, _metadata);
        return olapDataSet;
    }

    public ROLAPResultSet newRolapResultSet(ResultSetMetadata ResultSetMetadata, boolean isDual) throws OLAPException
    {
        ROLAPResultSet rolapResultSet = new ROLAPResultSet(ResultSetMetadata, isDual);
        return rolapResultSet;
    }

    public ResultSetMetadata newResultSetMetadata(AxisInterface[] roAxes) throws OLAPException
    {
        ResultSetMetadata rolapRsmd = new ResultSetMetadata(roAxes);
        return rolapRsmd;
    }

    /**
     * Builds an Axis in three steps: the tuples are added in list order, headers are applied only
     * when at least one tuple was added, and then the dimension, hierarchy and level names are
     * set.
     */
    protected Axis newAxis(int axisIndex, List<Tuple>axisTuples, String[]labels, String[]dimensionNames,
            String[]hierarchyNames, String[]uniqueLevelNames) throws OLAPException
    {
        Axis axis = new Axis(axisIndex);
        // Each addTuple call gives the tuple its position and links it to the axis, so list order
        // becomes tuple index order: the first tuple gets index 0.
        for (Tuple tuple : axisTuples)
        {
            axis.addTuple(tuple);
        }

        // An empty axis keeps no headers, so its getAxisHeaders returns an empty array even when
        // labels were passed.
        if (axis.getTupleCount() > 0)
        {
            axis.setAxisHeaders(labels);
        }
        // The Axis setters ignore null arrays, so passing null leaves these names unset and their
        // getters return empty arrays.
        axis.setDimensionNames(dimensionNames);
        axis.setHierarchyNames(hierarchyNames);
        axis.setUniqueLevelNames(uniqueLevelNames);

        return axis;
    }

    protected SchemaInterface newSchema(String catalogName, String schemaName, String schemaLabel)
    {
        Schema schema = new Schema(_metadata, catalogName, schemaName, schemaLabel);
        return schema;
    }

    protected Cube newCube(String catalogName, String schemaName, String cubeName, String cubeLabel,
            String cubeDescription, String cubeType, boolean isDrillThroughEnabled, Date mintDate) throws OLAPException
    {
        Cube cube = new Cube(_metadata, catalogName, schemaName, cubeName, cubeLabel, cubeDescription, cubeType,
                isDrillThroughEnabled, mintDate);
        return cube;

    }

    /**
     * A numberOfMembers of -1 makes Dimension.getMemberCount fetch every member of the dimension
     * and count them each time it is called.
     */
    protected Dimension newDimension(String catalogName, String schemaName, String cubeName,
            String dimensionUniqueName, String dimensionName, String dimensionLabel, String dimensionDescription,
            int type, String defaultHierName, int numberOfMembers, Date mintDate) throws OLAPException
    {
        Dimension dimension = new Dimension(_metadata, catalogName, schemaName, cubeName, dimensionUniqueName,
                dimensionName, dimensionLabel, dimensionDescription, type, defaultHierName, numberOfMembers, mintDate);
        return dimension;
    }

    protected Hierarchy newHierarchy(String catalogName, String schemaName, String cubeName,
            String uniqueDimensionName, String uniqueHierarchyName, String hierarchyName, String hierarchyLabel,
            String hierarchyDescription, int structure, int memberCount, String defaultMemberName,
            String topMemberName, Date mintDate) throws OLAPException
    {
        Hierarchy hierarchy = new Hierarchy(_metadata, catalogName, schemaName, cubeName, uniqueDimensionName,
                uniqueHierarchyName, hierarchyName, hierarchyLabel, hierarchyDescription, structure, memberCount,
                defaultMemberName, topMemberName, mintDate);
        return hierarchy;
    }

    protected Level newLevel(String catalogName, String schemaName, String cubeName, String uniqueDimensionName,
            String uniqueHierarchyName, String uniqueLevelName, String levelName, String levelLabel,
            String levelDescription, int levelType, int levelDepth, int numberOfMembers, Date mintDate)
            throws OLAPException
    {
        Level level = new Level(_metadata, catalogName, schemaName, cubeName, uniqueDimensionName, uniqueHierarchyName,
                uniqueLevelName, levelName, levelLabel, levelDescription, levelType, levelDepth, numberOfMembers,
                mintDate);
        return level;
    }

    protected Member newMember(String catalogName, String schemaName, String cubeName, String uniqueDimensionName,
            String uniqueHierarchyName, String uniqueLevelName, int levelDepth, String memberUniqueName,
            String memberName, String memberLabel, String memberDescription, int memberType, String parentMemberName,
            int numChildren, Date mintDate) throws OLAPException
    {
        Member member = new Member(_metadata, catalogName, schemaName, cubeName, uniqueDimensionName,
                uniqueHierarchyName, uniqueLevelName, levelDepth, memberUniqueName, memberName, memberLabel,
                memberDescription, memberType, parentMemberName, numChildren, mintDate);
        return member;
    }

    protected Measure newMeasure(String catalogName, String schemaName, String cubeName, String measureUniqueName,
            String measureName, String measureLabel, String measureDescription, Integer aggregator,
            Class dataType, String unit, int scale, int precision, String format,
            Date mintDate) throws OLAPException
    {
        Measure measure = new Measure(_metadata, catalogName, schemaName, cubeName, measureUniqueName, measureName,
                measureLabel, measureDescription, aggregator, dataType, unit, scale, precision,
                format, mintDate);
        return measure;
    }
}
