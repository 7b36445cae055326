/*
 * Represents one schema of a catalog and answers cube requests by passing a catalog-and-schema
 * filter to the shared metadata object. getFilter builds that filter from the stored names, and
 * getCubes sends it through _getMetadata, which throws if no metadata was given.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.SchemaInterface;

class Schema
        implements SchemaInterface
{
        private MetadataInterface _metadata;

        private String _catalogName;

        private String _schemaLabel;

        private String _schemaName;

        public Filter getFilter()
                throws OLAPException
        {
                Filter filter = new Filter();

                // A null catalog name goes into the filter as an empty string; the schema name is
                // passed as it is.
                filter.setCatalogName(this._catalogName == null ? "" : this._catalogName);
                filter.setSchemaName(this._schemaName);

                return filter;
        }

        Schema(MetadataInterface metadata, String catalogName, String schemaName, String schemaLabel)
        {
                this._metadata = metadata;

                this._catalogName = catalogName;

                this._schemaName = schemaName;

                this._schemaLabel = schemaLabel;
        }

        public String getName()
                throws OLAPException
        {
                return this._schemaName;
        }

        public String getLabel()
                throws OLAPException
        {
                return this._schemaLabel;
        }

        public CubeInterface[] getCubes()
                throws OLAPException
        {
                Filter filter = getFilter();

                return _getMetadata().getCubes(filter);
        }

        public MetadataInterface getMetadata()
                throws OLAPException
        {
                return this._metadata;
        }

        /**
         * getMetadata can return null, but this accessor throws IllegalStateException with a
         * resource message instead, so getCubes fails early when the schema has no metadata.
         */
        protected final MetadataInterface _getMetadata()
                throws IllegalStateException
        {
                if (this._metadata == null) {
                        throw new IllegalStateException(IQDataServicesResourceBundle.getStringResource("Metadata.isNull.txt"));
                }

                return this._metadata;
        }
}
