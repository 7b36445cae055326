package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Table;

import java.util.Enumeration;
import java.util.List;

/**
  Provides the basic operations common to relational table data source objects, including
  data source tables.
  <p> A data source is found underneath a ModelRegion in a BusinessModel structure.
  <p> In addition to the DataSource semantics, it also stores access path details and other
  information.</p>
 */
@SASScope
public interface DataSourceTable
    extends DataSource, Table, Cloneable {

    /**
     * Event identifiers are the message strings themselves, so listeners compare on this exact
     * text.
     */
    public static final String EVENT_COLUMNS_ARE_MANAGED_SWITCH_CHANGED =
        "The switch that controls whether columns are managed or not has changed.";

    /**
     * DataSource Property Displayable name
     */
    public static final String EVENT_AGGREGATE_IMLE_DATA_CHANGED = "Return aggregated data when table is IMLE data";

    /**
    * Gets the underlying table metadata information.
     * @return the table involved in this data source
     */
    Table getTable();

    /**
    * Gets the column metadata information.
     * @return the columns involved in this data source
     */
    List getColumns() throws MetadataException;

    /**
    Gets the access path that is to be used to read data from this data source.
    @return The access path which connects to the data source.
    @see com.ralnoro.iquery.metadata.physical.AccessPath
   */
    AccessPathToRelationalData getAccessPath();

    /**
      * Get a Sequence of AccessPathToRelationalData for this table.
      * @return Sequence of AccessPathToRelationalData for this table.
      */
    List getAccessPaths();

    /**
    Sets the access path that is to be used to read data from this data source.
    @param path The new access path which connects to the data source.
    @exception MetadataException if the path is null.
    @see com.ralnoro.iquery.metadata.physical.AccessPath
     @see #getAccessPaths
   */
    void setAccessPath( AccessPathToRelationalData path ) throws MetadataException;

    /**
     * This method returns whatever data set options the data source currently has.
     * Most data sources do not actually have DataSetOptions; in which case null is returned.
     * @return the data set options, if any, as a String
     * @exception MetadataException Metadata error in interface implementation
     * @see #getColumns
     */
    String getDataSetOptionsAsString() throws MetadataException;

    ColumnManager getColumnMgr() throws MetadataException;

    ColumnManager.ColumnManagerResults setColumnMgr( ColumnManager mgr ) throws MetadataException;

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Get the list of physical columns that are used (kept) by this table.
     * @return a <code>List</code> of columns used by this table.
     * @exception MetadataException if there is a problem with whatever data this object has
     */

     List getUsedPhysicalColumns() throws MetadataException;

     ////////////////////////////////////////////////////////////////////////////
     /**
      * Get the list of physical columns that are dropped (not needed) by this table.
      * @return a <code>List</code> of columns not used by this table.
      * @exception MetadataException if there is a problem with whatever data this object has
      */
     List getUnusedPhysicalColumns() throws MetadataException;

     // TODO It would be very slightly more efficient if the datasource were to hold onto the
     // result of AccessPathToRelationalDataImpl.isIMLE().  If this is not going to be implemented, then
     // the method below should be eliminated.
     boolean isIMLETable() throws MetadataException;
     void setAggregateIMLEData( IMLETableAggregation aggregationType ) throws MetadataException;
     IMLETableAggregation getAggregateIMLEData() throws MetadataException;

     boolean getColumnsAreManaged();
     /**
      * Marks the columns of a data source as either beng managed and not.  When set to true creates a column manager that
      * is used to specify the columns a user is interested int.
      *
      * If set to true, a col-mgr is created and all columns are added to it.
      *
      * If false, the existing col-mgr is removed - at which point it reverts to using all columns.
      *
      * @param switchValue
      * @throws MetadataException
      */
     void setColumnsAreManaged( boolean switchValue ) throws MetadataException;

  /**
   * Values for the IMLE Table switch.
   * <table>
   * <tr>
   * <td>Codes
   * <td>String forms
   * <tr>
   * <td>&nbsp;<td>"<code>USE_METADATA_SETTING</code>" b<td>"use metadata setting"
   * <tr>
   * <td>&nbsp;<td>"<code>DETAIL</code>" b<td>"as detail"
   * <tr>
   * <td>&nbsp;<td>"<code>AGGREGATE</code>" b<td>"as aggregate"
   * <tr>
   * </table>
   */
  @SASScope
  public static class IMLETableAggregation
    extends AbstractEnumerationObject {

    /**
     * This must be declared before the constants below. Static initializers run in source order,
     * and each constant's construction appends itself to this array through registerInstance. If
     * this were declared later, the array would be reset to empty after the constants had
     * registered.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = {};

    public static final IMLETableAggregation USE_METADATA_SETTING =
      new IMLETableAggregation( "DataSourceTable.IMLETableAggregation.UseMetadataSetting.txt", "USE_METADATA_SETTING" );

    public static final IMLETableAggregation AGGREGATE =
      new IMLETableAggregation( "DataSourceTable.IMLETableAggregation.Aggregate.txt", "AGGREGATE" );

    public static final IMLETableAggregation DETAIL =
      new IMLETableAggregation( "DataSourceTable.IMLETableAggregation.Detail.txt", "DETAIL" );

    /**
     * Private Constructor for a <code>IMLETableAggregation</code>
     */
    private IMLETableAggregation( String keyForTextResource, String attrValue ) {
      // The attribute value is used both as the persisted value and as the third constructor
      // argument, so the persisted form and the identifying name stay identical.
      super( keyForTextResource, attrValue, attrValue );
    }

    public static IMLETableAggregation consumeValue( AttributesProvider attrsHolder, String attrName,
                                       IMLETableAggregation defaultValue ) {
      // Lookup covers only values registered in ALL_DEFINED; defaultValue is passed on for the
      // case where the attribute is missing.
      return (IMLETableAggregation)AbstractEnumerationObject.consumeValue( attrsHolder, attrName, ALL_DEFINED,
                                                                          defaultValue );
    }

    public static IMLETableAggregation fromPersistentFormV2( String attrName, String attrValue ) {
      return (IMLETableAggregation)AbstractEnumerationObject.fromPersistentFormV2( attrName, attrValue, ALL_DEFINED );
    }

    @Override
    protected void registerInstance() {
      // The array grows by one slot per registered instance (copy-on-append). After class
      // initialization it holds USE_METADATA_SETTING, AGGREGATE and DETAIL, in that order.
      AbstractEnumerationObject[] newAllDefined = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
      System.arraycopy( ALL_DEFINED, 0, newAllDefined, 0, ALL_DEFINED.length );
      newAllDefined[ALL_DEFINED.length] = this;
      ALL_DEFINED = newAllDefined;
    }

    /**
     * Return an Enumeration of the IMLETableAggregation values for this data source type.
     * @return an <code>Enumeration</code> value
     */
    public static Enumeration enumeration() {
      // The enumeration is built over the array as it is at call time, so it reflects every value
      // registered so far.
      return new AEOEnumerator( ALL_DEFINED );
    }

    /** Return an Enumeration of the IMLETableAggregation values for this data source type.
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject#enumerateSiblings
     */
    @Override
    public Enumeration enumerateSiblings() {
      return enumeration();
    }

  }

    /** This is a means for reporting the results of modifying the contents of a data source during read.
     *  The premise here is that event handlers are connected for every incoming model item to be read.  When
     * the data sources are created, each one will send out a handle indicating that modification occurred.
     */
    @SASScope
    public interface ReadModification {
        DataSourceTable getDataSource();

        List getKeptColumnsAutoAddedToColumnManager();
    }

}
