/*
 * Turns flattened lists of external resources into a tree and writes that tree as nested
 * external-reference XML elements. The tree lives in an identity-keyed map from each resource to
 * its list of RelatedObjectList groups, each group named by a relationship; a null value marks a
 * leaf. A separate list holds the root objects. One of the two initialize methods must run before
 * any writing or query, because only they create the map and the root list. Writing walks each
 * root depth-first and tracks written objects by identity, so each is emitted once. Column groups
 * under OMATable or InMemoryTable are handed to `OMATable.writeReposColumns`.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class StructuredExternalResources extends IQModelImplUtilities {
    //StructuredExternalResources inflates the original set of
    //external resources from previously flattened information into a
    //set of rooted object relationships (which are written out to XML).
    //

    //This method's responsibility is to validate and internalize
    //the needed external resources and relationships in preparation
    //for writing.
    //
    void initializeWithUsedResources(
        FlattenedExternalResources rawResources,
        IdentityHashMap unresolvedExternalRepositoryResourceConstraints
                                            ) throws MetadataException {
        // Both structures are recreated on every call, so re-initializing drops anything built
        // earlier.
        _orderedStructureReflectedInXML = new IdentityHashMap();
        _topLevelResources = new IdentityList();
        
        initMetadataReposResources(
            rawResources,
            unresolvedExternalRepositoryResourceConstraints
                                        );

        initModelItemResources(rawResources);
        
        initModelResources(rawResources);
    
        // Validation runs last because it inspects the roots added by the repository step and the
        // model step.
        validateResourceUsage();
    }

    void initializeWithUnresolvedResources(
        List topLevelUnresolvedExternalResources
                                            ) {
        _orderedStructureReflectedInXML = new IdentityHashMap();
        // Here the roots are taken as given. Each root then records its own links to other
        // unresolved resources in the shared map.
        _topLevelResources =
            new IdentityList(topLevelUnresolvedExternalResources);

        for (int i = 0, size = topLevelUnresolvedExternalResources.size();
            i < size;
            i++
        ) {
            AbstractBase topLevelResource =
                (AbstractBase)topLevelUnresolvedExternalResources.get(i);

            topLevelResource.recursivelyNoteRelationshipsWithOtherUnresolvedResources(
                                        _orderedStructureReflectedInXML
                                                                );
        }
    }

    /**
     * The model's parent, not the model itself, later serves as the default container for
     * model-item resources.
     */
    StructuredExternalResources(AbstractModel externalResourcesForThisModel) {
        _model = externalResourcesForThisModel;
    }

    private void initMetadataReposResources(
            FlattenedExternalResources flattenedExternalResources,
            IdentityHashMap resourceLocationConstraints
                                        ) throws MetadataException {
        IdentityList reposResources =
            flattenedExternalResources.getMetadataRepositoryResources();
            
        // The extra capacity leaves room for constrainers appended to the list while it is being
        // walked.
        IdentityList objsAlreadyProcessed =
            new IdentityList(reposResources.size() + 20);
        
        // The size is re-read on each pass because constrainers are appended to this same list
        // below. Those constrainers are then visited too, so chains of constraints get nested; the
        // processed list stops any object from being handled twice.
        for (int i = 0; i < reposResources.size(); i++) {
            AbstractModelRepositoryResource reposResource =
                (AbstractModelRepositoryResource)reposResources.get(i);

            if (objsAlreadyProcessed.contains(reposResource)) continue;
            
            objsAlreadyProcessed.add(reposResource);

            ResourceConstraint constrainedLocation =
                getConstraint(
                    reposResource,
                    resourceLocationConstraints
                             );

            // A constrained resource is not a root. It is filed under its constrainer, inside the
            // group named by the relationship.
            if (constrainedLocation != null) {
                //make sure we add the constraining resource,
                //and also add a mapping to that resource which
                //relates that resource to its constrained object in
                //the form of a relationship name.
                
                AbstractModelItem constrainer =
                    constrainedLocation.getConstrainer();
                    
                reposResources.add(constrainer);
                
                List listOfRols =
                    (List)_orderedStructureReflectedInXML.get(
                        constrainer
                                                             );
                
                if (listOfRols == null) {
                    listOfRols = new ArrayList();
                    _orderedStructureReflectedInXML.put(
                        constrainer,
                        listOfRols
                                                       );
                }
                
                String relationshipName =
                    constrainedLocation.getRelationshipName();
                
                RelatedObjectList rolToUse = null;
                
                // A matching group is reused. A new group is added only when none matches, so each
                // relationship name appears at most once per constrainer.
                for (int j = 0; j < listOfRols.size(); j++) {
                    RelatedObjectList rol =
                        (RelatedObjectList)listOfRols.get(j);
                    
                    if (rol.getRelationshipName().equals(relationshipName)) {
                        rolToUse = rol;
                    }
                }
                if (rolToUse == null) {
                    rolToUse =
                        new RelatedObjectList(relationshipName);
                    
                    listOfRols.add(rolToUse);
                }
                
                AbstractModelItem constrainee =
                    constrainedLocation.getConstrainee();

                // The constrainee is added before the next `getConstraint` call, because that call
                // may overwrite the shared constraint object.
                rolToUse.add(constrainee);
            }
            else {
                _topLevelResources.add(reposResource);
            }
            // This registers the resource even when it has no children. The `containsKey` check
            // keeps any group list it already received while acting as a constrainer.
            if (!_orderedStructureReflectedInXML.containsKey(reposResource)) {
                _orderedStructureReflectedInXML.put(
                                                reposResource,
                                                null
                                                   );
            }
        }
    }
    
    /**
     * This single instance is reused for every fallback constraint, which avoids one allocation
     * per lookup.
     */
    private ResourceConstraint _singleConstraint =
        new ResourceConstraint();
    
    // Caution, the object which is returned by this function
    // is shared and valid only until another call to
    // getConstraint.
    private ResourceConstraint getConstraint(
            AbstractModelRepositoryResource reposResource,
            IdentityHashMap resourceLocationConstraints
                                    ) throws MetadataException {
        // An explicit constraint supplied by the caller wins. The resource's own constrainer is
        // consulted only when the map has no entry.
        ResourceConstraint location =
            (ResourceConstraint)resourceLocationConstraints
                .get( reposResource );

        if (location == null) {
            // Check if a constraining resource exists prior to looking
            // up a relationship name (only available via that resource).
            //
            AbstractModelRepositoryResource constrainer =
                reposResource.getConstrainingResource();

            // The method returns null when there is no caller constraint, or no constrainer, or no
            // relationship name known on the resource. A null result makes the caller treat the
            // resource as a root.
            if (constrainer != null) {
                String relationshipName =
                    reposResource.getRelationshipNameFromKnownConstrainer();

                // Only the relationship name known on the resource
                // itself is used for the constraint.
                //

                if (relationshipName != null) {
                    _singleConstraint
                        .setConstrainee( reposResource );
                    
                    _singleConstraint
                        .setConstrainer( constrainer );
                        
                    _singleConstraint
                        .setRelationshipName( relationshipName );
                    
                    location = _singleConstraint;
                }
            }
        }
        return location;
    }

    private void initModelItemResources(
        FlattenedExternalResources flattenedExternalResources )
                                                throws MetadataException {
        IdentityList flattenedModelItemResources =
            flattenedExternalResources.getModelItemResources();
        
        // By default each item is filed under the parent model in the "ReferencedItems" group. If
        // that parent is null, the item is only registered as a key, with no parent group.
        AbstractModel baseModel = _model.getParent();
        
        // The size is re-read on each pass because owning tables are appended below. Those tables
        // are visited later and land under the base model's "ReferencedItems" group.
        for (int i = 0; i < flattenedModelItemResources.size(); i++) {
            AbstractModelItem modelItem =
                (AbstractModelItem)flattenedModelItemResources.get(i);

            AbstractBase constrainer = baseModel;
            String constrainedRelationshipName = "ReferencedItems";
        
            if (!_orderedStructureReflectedInXML.containsKey(
                    modelItem)) 
            {
                _orderedStructureReflectedInXML.put(modelItem, null);
            }
            
            // qualified columns are written under their owning table
            if (modelItem instanceof QualifiedColumn) {
                QualifiedColumn qc = (QualifiedColumn)modelItem;
                
                DataSourceTable dst =
                    (DataSourceTable)qc.getOwningTable();

                // The table is appended once per column it owns. Writing still emits it only once,
                // because of the already-written check.
                flattenedModelItemResources.add(dst);
                
                constrainer = (AbstractBase)dst;
                
                constrainedRelationshipName = "Columns";
            }

            if (constrainer != null) {
                List listOfROLs =
                    (List)_orderedStructureReflectedInXML.get(
                        constrainer
                                                                 );
                
                if (listOfROLs == null) {
                    listOfROLs = new ArrayList();
                    
                    _orderedStructureReflectedInXML.put(
                        constrainer,
                        listOfROLs
                                                       );
                }
                
                RelatedObjectList rolToUse = null;
                
                // The loop stops at the first group with a matching name, since names are unique
                // per container.
                for (int j = 0; j < listOfROLs.size(); j++) {
                    RelatedObjectList rol =
                        (RelatedObjectList)listOfROLs.get(j);
                    
                    if (rol.getRelationshipName()
                        .equals(constrainedRelationshipName)) 
                    {
                        rolToUse = rol;
                        break;
                    }
                }
                if (rolToUse == null) {
                    rolToUse =
                        new RelatedObjectList(constrainedRelationshipName);
                    
                    listOfROLs.add(rolToUse);
                }
                rolToUse.add(modelItem);
            }
        }
    }
    
    /**
     * Every model resource becomes a root and starts as a leaf unless it already has groups.
     */
    private void initModelResources(
        FlattenedExternalResources flattenedExternalResources) {
        IdentityList flattenedModelResources =
            flattenedExternalResources.getModelResources();

        int size = flattenedModelResources.size();

        for (int i = 0; i < size; i++) {
            AbstractModel model =
                (AbstractModel)flattenedModelResources.get(i);

            if (!_orderedStructureReflectedInXML.containsKey(
                    model)) 
            {
                _orderedStructureReflectedInXML.put(
                                    model, 
                                    null);
            }
            _topLevelResources.add(model);
        }
    }

    //Top-level resources may be models or software servers only,
    //and at most one external model may be referenced.
    private void validateResourceUsage() throws MetadataException {
        // Model IDs are collected only to count and report them after the loop.
        List modelIDs = new ArrayList();
    
        for (int i = 0, size = _topLevelResources.size();
            i < size;
            i++) 
        {
            Object obj = _topLevelResources.get(i);
            
            if (obj instanceof AbstractModel) {
                AbstractModel model = (AbstractModel)obj;
                modelIDs.add(model.getID());
            }
            else if ((obj instanceof AbstractModelRepositoryResource) &&
                     !(obj instanceof OMASoftwareServer)) {
                AbstractModelRepositoryResource amrr =
                    (AbstractModelRepositoryResource)obj;
            
                MessageFormatter mf =
                    getMessageFormatter(
"StructuredExternalResources.ObjectDoesNotHaveProperParentageToBeWritten.fmt.txt",
                                new Object[] {
                                    amrr.getIdentityString() });

                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(mf.toString());
                }

                throw new MetadataException(mf);
            }
        }
        // Two or more model roots fail here, and the message lists all of their IDs.
        if (modelIDs.size() > 1) {
            throw new MetadataException(
                getMessageFormatter(
"StructuredExternalResources.CannotReferenceMoreThanOneExternalModel.fmt.txt",
                                new Object[] {
                                  new ArrayMessageFormatter(1,
                                    modelIDs.toArray()) }));
        }
    }

    int topLevelResourceCount() {
        return _topLevelResources.size();
    }

    void writeDirectlyUnderElement(
            Element parentElement,
            WritingContext writingContext) throws MetadataException {
        // One already-written list is shared across all roots. An object reachable from several
        // roots is therefore written only under the first one that reaches it.
        IdentityList writtenAlready = new IdentityList();
        
        for (int i = 0, size = _topLevelResources.size();
            i < size;
            i++)
        {
            AbstractBase topLevelExternalObject =
                (AbstractBase)_topLevelResources.get(i);
            
            writeExternalReferenceAndRelatedObjects(
                        parentElement,
                        topLevelExternalObject,
                        _orderedStructureReflectedInXML,
                        writtenAlready,
                        writingContext);
        }
    }

    private void writeExternalReferenceAndRelatedObjects(
            Node parentNode,
            AbstractBase objToWrite,
            IdentityHashMap externalReferencesToRelatedObjects,
            IdentityList writtenAlready,
            WritingContext writingContext) throws MetadataException {
        // This guard ends recursion on shared objects and on cycles in the relationship graph.
        if (writtenAlready.contains(objToWrite)) return;

        Element xrefElement =
            objToWrite.writeExternalReferenceUnder(
                            parentNode,
                            writingContext);

        // The object is marked right after its own element is created and before its children. A
        // child that links back to it then stops instead of recursing.
        writtenAlready.add(objToWrite);

        //determine if this object contains references to external objects
        //
        List listOfRelatedObjectLists =
            (List)externalReferencesToRelatedObjects.get(
                                                objToWrite);
        
        // A null entry, or an object missing from the map, has no groups, so only its reference
        // element is written.
        if (listOfRelatedObjectLists != null) {
            for (int i = 0;
                i < listOfRelatedObjectLists.size();
                i++)
            {
                RelatedObjectList rol =
                    (RelatedObjectList)listOfRelatedObjectLists.get(i);
                
                if (rol != null) {
                    String relationshipName = rol.getRelationshipName();
                    List contents = rol.getObjects();
                    
                    // The generic nested write is used unless the object is an OMATable or
                    // InMemoryTable and the group is "Columns". For example, a DataSourceTable's
                    // "Columns" still nests here, while an OMATable's "Columns" goes to
                    // `writeReposColumns` instead.
                    if (!((objToWrite instanceof OMATable) ||
                        (objToWrite instanceof InMemoryTable)) ||
                        !relationshipName.equals("Columns")) 
                    {
                        Element relationshipElement =
                            newSubelement(xrefElement, relationshipName);
                            
                        for (int j = 0; j < contents.size(); j++) {
                            AbstractModelItem subItem =
                                (AbstractModelItem)contents.get(j);
                        
                            writeExternalReferenceAndRelatedObjects(
                                relationshipElement,
                                subItem,
                                externalReferencesToRelatedObjects,
                                writtenAlready,
                                writingContext);
                        }
                    }
                    else {
                        OMATable.writeReposColumns(
                            xrefElement,
                            contents,
                            writingContext);
                    }
                }
            }
        }
    }
            
    /**
     * Returns only the root objects that are models, keeping root order.
     */
    List getModelResources() {
        List out = _topLevelResources.toList();
        filterListInPlace(out, AbstractModel.class);
        return out;
    }
    
    /**
     * Draws on every key in the map, not just the roots, so nested repository resources are
     * included. IdentityHashMap keys have no defined order.
     */
    List getMetadataRepositoryResources() {
        List out = new ArrayList(_orderedStructureReflectedInXML.keySet());
        filterListInPlace(out, AbstractModelRepositoryResource.class);
        return out;
    }

    /**
     * Returns the model's "ReferencedItems" group, with the columns of each DataSourceTable in it
     * appended. The result is empty when the model has no such group.
     */
    List getModelItemResources(AbstractModel modelResource)
                                                    throws MetadataException {
        List out = null;

        List listOfROLS =
            (List)_orderedStructureReflectedInXML.get(modelResource);
        
        // The `out == null` test ends the search at the first "ReferencedItems" group.
        for (int j = 0; listOfROLS != null && j < listOfROLS.size() && out == null; j++) {
            RelatedObjectList rol = (RelatedObjectList)listOfROLS.get(j);
            
            if (rol.getRelationshipName().equals("ReferencedItems")) {
                out = rol.getObjects();
            }
        }
        
        if (out == null) out = new ArrayList();
        
        // because this column list is owned by its table,
        // add all qualified columns we see

        List allUnresolvedQualifiedColumns = new ArrayList();
        
        // Columns are gathered into a separate list and added after the loop, so this loop only
        // visits the original items.
        for (int i = 0; i < out.size(); i++) {
            AbstractModelItem item = (AbstractModelItem)out.get(i);
            
            if (item instanceof DataSourceTable) {
                List unresolvedCols =
                    ((DataSourceTable)item).getColumns();
                    
                allUnresolvedQualifiedColumns.addAll(unresolvedCols);
            }
        }
        
        if (allUnresolvedQualifiedColumns.size() > 0) {
            out.addAll(allUnresolvedQualifiedColumns);
        }
    
        return out;
    }

    //_orderedStructureReflectedInXML controls the ordering to write out
    //external resources.
    //
    private IdentityList _topLevelResources;
    /**
     * Maps each resource, by identity, to a list of RelatedObjectList groups, or to null for a
     * leaf.
     */
    private IdentityHashMap _orderedStructureReflectedInXML;

    /**
     * Set once by the constructor and read only to find the parent model that contains model
     * items.
     */
    private AbstractModel _model;

    /**
     * Used to log rejected top-level resources at ERROR level before the exception is thrown.
     */
    private static final Logger _logger =
         Logger.getLogger(StructuredExternalResources.class);
}
