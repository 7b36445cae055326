package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 *
 * This interface is the basic API for a data selection. A <code>DataSelection</code>
 * object represents a special type of <code>BusinessQuery</code>, which includes
 * ways of selectively displaying data in the <code>BusinessQuery</code> without
 * changing the underlying data. Often this is displayed as a tree structure which
 * contains a root <code>DataSelection</code> with some children, each child can also contain
 * some children, recursively. Each <code>DataSelection</code> can be either a <code>LookThroughDataSelection</code>object
 * or an <code>AddDataSelection</code> object.  <code>AddDataSelection</code>
 * corresponds to a situation where each branch in the data selection tree adds
 * some rows to the view of the query for further doing the selection. However,
 * <code>LookThroughDataSelection</code> leads to situation where each branch
 * only allows the user to view some columns in the query and later on
 * selects some rows in each column for further selection. The difference
 * between <code>AddDataSelection</code> and <code>StopDataSelection</code>
 * is that <code>AddDataSelection</code> moves the branch upward to the root.
 * Therefore, as you traverse branches, it keeps adding more rows and columns
 * to the root, whereas <code>LookThroughDataSelection</code> limits to those
 * selected columns without adding them back to root.
 * As there are many similarities between <code>AddDataSelection</code>,
 * <code>StopDataSelection</code> and <code>DataSelection</code>, for simplicity
 *  <code>DataSelection</code> is
 * used to allow the similar API to be used for all three classes. Similar to root
 * query, each child in the tree carries over properties from parent query.
 * Those properties include data definition and all common properties which
 * are present in base class <code>BusinessModel</code>.
 * Additionally, each data selection has some special properties
 * that are related to selective display of data in the data grid.
 *
 *
 * @see BusinessQuery
 * @see BusinessModel
 * @see Query
 * @see DataDefinition
 * @see BusinessDataItem
 * @see com.ralnoro.iquery.metadata.business.convenience.DataQuery
 * @see com.ralnoro.iquery.metadata.business.convenience.DataQueryFactory
 * @see com.ralnoro.iquery.metadata.business.convenience.DataQueryConfig
 * @see com.ralnoro.iquery.metadata.business.convenience.DataItemGroup
 * @see com.ralnoro.iquery.metadata.business.convenience.DataItemInstance
 * 
 */

@SASScope("ALL")
@SubjectToChange
public interface DataSelection extends BusinessModel, BusinessQuery {

    /**
     * Event initialized represents the constant fired when a query
     * is initialized
     */
    @SASScope
    public static final String EVENT_OBJECT_INITIALIZED = "Object initialized";
    /**
     * A constant that represents the model element data selection
     */
    @SASScope
    public static final String MODEL_ELEMENT_DATA_SELECTION = "DataSelection";

    /**
    * To initialize the modifyable base data selection or query with the
    * non modifyable parent
    *
    * @param p The <code>DataSelection</code> or the top <code>BusinessQuery</code>
    * which this object would be added to, if it doesn't have any parent, it can pass in null
    */
    @SASScope
    public void initialize(BusinessModel p);

    /**
    * Fetches the parent <code>DataSelection</code> of this object.
    *
    * @return the parent <code>DataSelection</code>.
    */
    @SASScope
    public DataSelection getParentDataSelection();

    /**
    * Inserts a child <code>LookThroughDataSelection</code> object under this
    * object. This child is a leaf of current branch.
    * It can be any subclass of <code>BusinessQuery</code>.
    *
    * @param datasel The <code>LookThroughDataSelection</code> object that
    * needs to be added to this <code>DataSelection</code>.
    * @exception MetadataException is thrown in case of problems encountered while inserting the data selection.
    */
    @SASScope
    public LookThroughDataSelection insertNewChild(LookThroughDataSelection datasel) throws MetadataException;

    /**
    * Inserts a list of <code>LookThroughDataSelection</code> objects under this
    * child. These dataselections <code>LookThroughDataSelection</code>s should all be leaf objects.
    * It can be any subclass of <code>BusinessQuery</code>.
    *
    * @param dataselections a <code>List</code> of <code>LookThroughDataSelection</code> objects added to this
    * <code>DataSelection</code>.
    * @exception MetadataException is thrown in case of problems encountered while inserting new children
    */
    @SASScope
    public LookThroughDataSelection insertNewChild(List dataselections) throws MetadataException;

    /**
    * Deletes an input child of this <code>DataSelection</code> and adds the
    * conditions of the child <code>DataSelection</code> to this object in its place.
    *
    * @param datasel The <code>LookThroughDataSelection</code> to be deleted from this
    * <code>DataSelection</code>.
    * @exception MetadataException is thrown in case of problems encountered while removing the data selection.
    */
    @SASScope
    public void removeChildAndCollapse(LookThroughDataSelection datasel) throws MetadataException;

    /**
    * Creates an exclusive copy of this data selection. In the new copy, any property defined by user
    * at the <code>BusinessModel</code> level or derived property is converted to
    * user defined property to avoid the dynamic update of the property when the base data model is changed.
    *
    * @return An exclusive copy of this data selection.
    * @exception MetadataException is thrown in case of problems encountered while copying the data selection.
    */
    @SASScope
    public DataSelection copy() throws MetadataException;
}
