package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * ExplicitJoinPathSupport Interface
 * <p> supports explicit join paths.</p>
 * <p>An explicit join path is a join that starts from
 * one of the tables or columns in the query and goes through
 * one or more joins until the last one which ends on the other table.
 * Explicit join paths are defined between two tables/columns. If the
 * query contains other tables besides those two tables, then the explicit
 * join path MIGHT be picked.
 *
 * </p>
 * @see  ExplicitJoinPath
 * @see  ForeignKeyConstraint
 */
@SASScope
public interface ExplicitJoinPathSupport {

  /**
   *  Set the explicit join path for this item. Null is not allowed.
   * The elements supported are ExplicitJoinPath and ProhibitedJoinTablePath.
   * @param path Sequence of ExplicitJoinPath and ProhibitedJoinTablePath
   * @exception MetadataException if path is null.
   */
  void setExplicitJoinPath( List path ) throws MetadataException;

  /**
   * Get the explicit join path for this item. Never returns null.
   * The elements returned are ExplicitJoinPath and ProhibitedJoinTablePath.
   * The returned list will be a copy of the list, so callers may add and remove
   * items from the list as they wish. But, they
   * have to use setExplicitJoinPath to do it, once they are done.
   */
  List getExplicitJoinPath();



}
