package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.Locale;

/**
 * Implements {@link DataSource}.
 */
public abstract class DataSourceImpl extends AbstractLocalizableBusinessModelObject implements DataSource, IntermediateSource {

   public DataSourceImpl () {
      super();
   }
   
   /**
    * Package level constructor.
    *
    * @param businessModel  the business model to contain this data source. 
    */
   DataSourceImpl (
         AbstractBusinessModel businessModel
   ) {
      super(businessModel);
   }
   
   /**
    * Returns null when the subclass reports no access path.
    */
   public SoftwareServer getServer () {  
      SoftwareServer outServer = null;
      AccessPath ap = this.getAbstractAccessPath();
      if (ap!=null) {
         outServer = ap.getServer();
      }
      return outServer;
   }
   
   public abstract StructureOfData getStructure();

   /**
    * Like {@link #getAccessPaths()} but returns the single, most general access path that characterizes how the
    * data source retrieves its data.   
    */
   public abstract AccessPath getAbstractAccessPath();
   
   /**
    * @see DataSource#replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel)
    */
   public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
   throws MetadataException {
      // The three-argument form always replaces recursively.
      this.replaceResource(oldResource, newResource, model, true);
   }

   /**
    * @see DataSource#replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel, boolean)
    */
   public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                               boolean recursive)
   throws MetadataException {
   }
   
   /**
    * Two data sources are compatible when they use the same server.
    */
   public boolean isCompatibleWith(DataSource ds) {
      // Data sources with no server compare as compatible with each other when same treats two
      // nulls as equal. Throws NullPointerException if ds is null.
      return same(this.getServer(), ds.getServer());
   }

   public PropertyList getLocalizableProperties(Locale locale) throws MetadataException {
      return super.newLocalizableProperties(locale, this);
   }

   public void setLocalizableProperties(Locale locale, PropertyMap pm) throws MetadataException {
      super.setLocalizableProperties(locale, this, pm);
   }

   /**
    * Prefix used to group the localized keys of every data source subclass.
    */
   public String getLocalizationPrependKey() {
      return "DataSources";
   }
}
