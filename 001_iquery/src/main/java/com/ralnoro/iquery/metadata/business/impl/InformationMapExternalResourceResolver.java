package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Resolves the external resources of an information map read from version 1 XML: binds the
 * imported repository resources (tables, columns, cubes ..., then stored processes and other
 * content) and the objects of other models to those found, and records them in the reading
 * context.
 */
public class InformationMapExternalResourceResolver extends AbstractExternalResourceResolver {

    /**
     * @param readingContext the context of the read, which holds the imported definitions
     */
    public InformationMapExternalResourceResolver(ReadingContext readingContext) {
        super(readingContext);
    }

    /**
     * Binds every imported resource the map refers to.
     * @throws MetadataException if the resources cannot be bound
     */
    public void bindExternalResources() throws MetadataException {
        try {
            // The steps run in this order. A failure in the first step is wrapped in a
            // MetadataException with no message, and the other two steps do not run.
            bindOMAResources();
        } catch (RemoteException e) {
            throw new MetadataException(null, e);
        } catch (ServiceException e) {
            throw new MetadataException(null, e);
        } catch (MdException e) {
            throw new MetadataException(null, e);
        }
        // Exceptions from these two steps are not caught here.
        bindJFSResources();
        bindToExternalBusinessModelObjects();
    }
}
