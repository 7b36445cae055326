package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;

/**
 * A data selection whose result is written to a table or, when isView is true, to a view.
 */
@SASScope()
public interface CreateTableDataSelection
   extends IntelligentQueryInterface, DataSelection
{
   /**
    * The name given to the table or view that is created.
    */
   public String getName();
   public void setName( String name ) throws MetadataException;

   /**
    * Returns the data selection for this create table data selection.
    * If there is no data selection, null is returned; otherwise,
    * a non-null data selection is returned that contains two or more
    * data items contained within a query.
    * @return DataSelection -- a data selection that contains two or
    *    more data items.
   **/
   
   public DataSelection getDataSelection();

   /**
    * Does this user want a temporary table?
   **/
   public boolean isTemporary();

   /**
    * Sets the temporary table attribute.
   **/
   public void setIsTemporary( boolean temporary ) throws MetadataException;

   /**
    * Does this user want a create view instead of create table.
   **/
   public boolean isView();

   /**
    * Sets the create view attribute.
   **/
   public void setIsView( boolean view ) throws MetadataException;

   /**
    * The schema in which the table or view is created.
    */
   public RelationalSchema getRelationalSchemaForCreation();
   public void setRelationalSchemaForCreation( RelationalSchema schema ) throws MetadataException;
   /**
    * The pre- and post-processing commands are stored as plain strings. They presumably run before
    * and after the creation step.
    */
   public String getPreProcessingCommand();
   public void setPreProcessingCommand( String preProcessCommand ) throws MetadataException;
   public String getPostProcessingCommand();
   public void setPostProcessingCommand( String postProcessCommand ) throws MetadataException;

}
