/*
 * Reading context for loading a data selection: it holds a private copy of a map from model
 * references to models that were already loaded and may be reused, a list of model references, and
 * an optional embedded data element. The session comes from the data selection being read.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class DataSelectionReadingContext
   extends ReadingContext
{
   private Map _modelsToReuse;
   private List _modelReferences = ListUtils.newList();
   private Element _embeddedDataElement;

   public DataSelectionReadingContext(DataSelectionImpl ds)
   {
      this( ds, null );
   }

   public DataSelectionReadingContext(DataSelectionImpl ds, Map modelsToReuse)
   {
      super(ds);
      if (modelsToReuse != null)
      {
         // Copied so later changes to the caller's map do not affect this read. A null map becomes
         // an empty map, so lookups return null instead of failing.
         _modelsToReuse = new HashMap(modelsToReuse);
      }
      else
      {
         _modelsToReuse = new HashMap();
      }
   }

   public DataSelectionReadingContext(DataSelectionImpl ds, Element embeddedDataElement, Map modelsToReuse)
   {
      this(ds, modelsToReuse);
      // May be null, as it is for the other constructors.
      _embeddedDataElement = embeddedDataElement;
   }

   public void trustedSetModelReferences(List modelReferences)
   {
      // Replaces the default empty list with the given list itself, not a copy.
      _modelReferences = modelReferences;
   }

   public List trustedGetModelReferences()
   {
      return _modelReferences;
   }

   public SessionContextInterface getSession()
   {
      // Relies on the model being read being a DataSelectionImpl; any other type throws
      // ClassCastException.
      return ( (DataSelectionImpl)getModelBeingRead() ).getSession();
   }

   public AbstractModel getModelToReuse(AbstractModelReference modelRef)
      throws MetadataException
   {
      // Null when no model is registered for this reference; matching uses the reference's equals
      // and hashCode.
      return (AbstractModel)_modelsToReuse.get(modelRef);
   }

   public List getModelReferencesOfModelsToReuse()
   {
      // A new list on each call; its order follows HashMap iteration and is not fixed.
      return ListUtils.newList(_modelsToReuse.keySet());
   }

   public Element getEmbeddedDataElement()
   {
      return _embeddedDataElement;
   }

   public OMIRepositoryInterface getOMRRepository()
   {
      // Always null in this context.
      return null;
   }
}
