package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Resolves the external resources of a data selection read from version 1 XML: the objects of
 * the models it is based on that it refers to, and the repository resources (tables, columns,
 * stored processes ...) it refers to directly. Resolution against the repository is done only if
 * the reading context asks for it.
 */
public class DataSelectionExternalResourceResolver extends AbstractExternalResourceResolver {

    /**
     * @param readingContext the context of the read, which holds the imported definitions
     */
    public DataSelectionExternalResourceResolver(ReadingContext readingContext) {
        super(readingContext);
        // This reads the resolve flag from the context here, so every bind step below sees the
        // same setting.
        setDoResolve(readingContext.isDoResolveExternalResources());
    }

    /**
     * Binds every imported resource the data selection refers to.
     * @throws MetadataException if the resources cannot be bound
     */
    public void bindExternalResources() throws MetadataException {
        // Model objects are bound first, then repository resources, then file-system resources. A
        // failure in the repository step stops before the file-system step.
        bindToExternalBusinessModelObjects();
        try {
            bindOMAResources();
        } catch (RemoteException e) {
            // The three checked failures are each wrapped the same way: no message, with the
            // original kept as the cause.
            throw new MetadataException(null, e);
        } catch (ServiceException e) {
            throw new MetadataException(null, e);
        } catch (MdException e) {
            throw new MetadataException(null, e);
        }
        bindJFSResources();
    }
}
