package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.IdentityHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The external resources a model refers to while it is written, gathered flat in the order they
 * are met: repository resources (tables, columns, cubes ...), items of other models, and other
 * models. What is external is decided against the model being written; the structured form puts
 * the resources in the nesting they are written in.
 */
class FlattenedExternalResources {

    private static final Logger _logger = Logger.getLogger(FlattenedExternalResources.class);

    private final AbstractModel _modelBeingWritten;
    private final AbstractModel _outermostModel;

    /**
     * There is one list per kind of external object, each kept in the order the objects are first
     * met.
     */
    private final IdentityList _metadataRepositoryResources = new IdentityList();
    private final IdentityList _modelItemResources = new IdentityList();
    private final IdentityList _modelResources = new IdentityList();

    /**
     * Makes an empty set of resources.
     * @param modelBeingWritten the model whose external resources are gathered
     * @param outermostModel the model the whole document is written for
     */
    FlattenedExternalResources(AbstractModel modelBeingWritten, AbstractModel outermostModel) {
        _modelBeingWritten = modelBeingWritten;
        _outermostModel = outermostModel;
    }

    /**
     * Records an object if it is external to the model being written.
     * @param base an object the model refers to
     * @return true if the object is external (and is now recorded), false if it belongs to the
     *  model being written
     * @throws MetadataException if the object cannot be classified
     */
    boolean add(AbstractBase base) throws MetadataException {
        // Externality is judged against the model being written, not the outermost model. An
        // object of the outermost model can therefore still be recorded here.
        boolean external = base.isLocatedExternalToGivenModel(_modelBeingWritten);
        if (external) {
            // The kinds are tested in this order, so an object matching more than one kind goes
            // into the first matching list.
            if (base instanceof AbstractModelRepositoryResource) {
                _metadataRepositoryResources.add(base);
            } else if (base instanceof AbstractModel) {
                _modelResources.add(base);
            } else if (base instanceof AbstractModelItem) {
                _modelItemResources.add(base);
            } else {
                // Any other kind of external object aborts the write. Objects that belong to the
                // model never reach this test.
                throw new MetadataException(unexpectedObjectMessage(base));
            }
            if (_logger.isDebugEnabled()) {
                // The outermost model is named only when it differs, that is, when a nested model
                // is written.
                _logger.debug("External resource of " + _modelBeingWritten.getIdentityString()
                    + (_outermostModel == _modelBeingWritten ? "" : " (inside " + _outermostModel.getIdentityString() + ")")
                    + ": " + base.getIdentityString());
            }
        }
        return external;
    }

    /** The message for an object of a kind that cannot be external. */
    private static com.ralnoro.iquery.util.impl.MessageFormatter unexpectedObjectMessage(AbstractBase base) {
        return com.ralnoro.iquery.metadata.IQMetadataResourceBundle.getMessageFormatter(
            "FlattenedExternalResources.UnexpectedExternalObject.fmt.txt",
            new Object[] { base.getClass().getName(), base.getIdentityString() });
    }

    /** @return the repository resources, in the order met; the list itself */
    IdentityList getMetadataRepositoryResources() {
        // This returns the live list, so changes made by a caller change this object.
        return _metadataRepositoryResources;
    }

    /** @return the repository resources, in the order met; a new list */
    List getMetadataRepositoryResourcesList() {
        // This returns a copy, unaffected by later changes to this object.
        return _metadataRepositoryResources.toList();
    }

    /** @return the items of other models, in the order met; the list itself */
    IdentityList getModelItemResources() {
        return _modelItemResources;
    }

    /** @return the other models, in the order met; the list itself */
    IdentityList getModelResources() {
        return _modelResources;
    }

    /**
     * @param resourceConstraints where repository resources must be written (resource to
     *  {@link ResourceConstraint})
     * @return the resources in the structure they are written in
     * @throws MetadataException if the structure cannot be built
     */
    StructuredExternalResources getStructuredForm(IdentityHashMap resourceConstraints) throws MetadataException {
        StructuredExternalResources out = new StructuredExternalResources(_modelBeingWritten);
        // The structure is built from the resources recorded at the time of the call.
        out.initializeWithUsedResources(this, resourceConstraints);
        return out;
    }
}
