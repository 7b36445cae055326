package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager;
import com.ralnoro.iquery.metadata.resourceutil.ReferenceToBasicResourceMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is the glue between the basic business resources (LocatablePhysicalResources) and
 * Physical Realtion Resource Objects.
 */
public class OriginatingPhysicalResourceToBasicMapping implements
    ReferenceToBasicResourceMapping {
  /**
   * May be null; the constructor still runs the mapping and traversal with it, and
   * getMainBasicResource then returns null.
   */
  private PhysicalResource _mainResourceObject = null;

  /**
   * Ordered from the outermost ancestor that is not top-level down to the main resource, with no
   * duplicates.
   */
  private LinkedList _objects = null;

  /**
   * Contains the methods that determine certain global properties
   * of these business objects and their relationships to each other.
   */
  private PhysicalResourceObjectRelationshipUtility _modelRelationships = null;

  /** Encapsulates the 1-1 mapping between a business resource and a physical resource.*/
  private PhysicalResourceToBasicResourceMapping _omaToBasicResourceMapping = null;

  /** Object that instantiates this class.*/
  private ModelResourceToBasicResourcelMappingManager _mappingMgr = null;

  /** Indicates if the global replacement option is in effect */
  boolean _useGlobalReplacement = false;

  /** Contains the relationsips between the different types of basic resources. */
  BasicResourceRelationshipUtility _basicResourceRelationships = null;

  /** Used to determine what conversions between basic resources are supported. */
  BasicResourceReplacementMapping _replacementResourceToResourceMappings = null;

  /** The Mediator handles the complexities of having to replace one object with another. */
  List _mediatorList = null;

  /** Writes debugging information to logging subsystem. */
  private Logger _logger = null;

  /**
   * Single ctor that identifies the business object and associated relationships contained
   * within the business object that need to be processed.  Only objects that are used by
   * query are of interest. In order to reduce the entire business object model down to only
   * those objects that are important requires a unidirectional tree traversal.  In this case
   * it is the parent node traversal.
   *
   * @param mainResourceObject The business object that is the root for the relationships
   * @param modelRelationships Object that contains the relationship tree traversal logic.
   * @param mappingMgr         Object that instantiated this object.
   * @param loRelationUtility  Used to determine the relationship between the basic resources.
   * @param loToLoMapping      Used to determine the types of replacements supported.
   * @param useGlobalReplacement Indicates if the global replacement option is in effect.
   * @param logger             Writes debugging information to logging subsystem.
   */
  public OriginatingPhysicalResourceToBasicMapping(PhysicalResource mainResourceObject,
      PhysicalResourceObjectRelationshipUtility modelRelationships,
      ModelResourceToBasicResourcelMappingManager mappingMgr,
      BasicResourceRelationshipUtility loRelationUtility,
      BasicResourceReplacementMapping loToLoMapping,
      boolean useGlobalReplacement,
      Logger logger) throws MetadataException
  {
    _mainResourceObject = mainResourceObject;
    _modelRelationships = modelRelationships;
    _mappingMgr = mappingMgr;
    _useGlobalReplacement = useGlobalReplacement;
    _omaToBasicResourceMapping = new PhysicalResourceToBasicResourceMapping();
    _basicResourceRelationships = loRelationUtility;
    _replacementResourceToResourceMappings = loToLoMapping;
    // Must exist before the main resource is added and before the traversal, since both write to
    // it.
    _objects = new LinkedList();
    _logger = logger;
    if (_mainResourceObject != null)
    {
      _objects.add(_mainResourceObject);
    }
    // The main resource is mapped before its ancestors so its basic resource is registered first
    // with the manager.
    geBasicResourceMapping(_mainResourceObject);
    addRelationshipObjects(_mainResourceObject);
  }

  /**
   * This recursive methods moves up the relationship tree based on the passed in business object
   * being considered.  The tree is traversed until the starting business object is reached.
   * At that point we traverse down the tree by adding the business object to the head of the list.
   *
   * @param resourceObject Current business object.
   */
  private void addRelationshipObjects(PhysicalResource resourceObject) throws MetadataException
  {
    // With global replacement on, no ancestors are collected and only the main resource stays in
    // the list.
    if (!_useGlobalReplacement)
    {
      if (_modelRelationships.hasParent(resourceObject))
      {
        PhysicalResource parent = _modelRelationships.getParent(resourceObject);
        if (parent != null)
        {
          // Top-level objects such as servers, OLAP schemas and cubes end the climb and are never
          // added to the list.
          if (!_modelRelationships.isTopLevelObject(parent))
          {
            // Each parent goes to the head before recursing, so a grandparent found later lands
            // ahead of it and the list reads ancestor first.
            _objects.addFirst(parent);
            geBasicResourceMapping(parent);
            addRelationshipObjects(parent);
          }
        }
      }
      // Covers the case where the constructor skipped adding a null main resource; a resource
      // already in the list is not added twice.
      if (!_objects.contains(resourceObject)) {_objects.addFirst(resourceObject);}
    }
  }

  /**
   * Creates a One-To-One mapping between OMA resources and their associated LO resources.
   *
   * @param resourceObject Current resource object.
   */
  private void geBasicResourceMapping(PhysicalResource resourceObject) throws MetadataException
  {
    BasicResource basicResource = _mappingMgr.getMappedBasicResource(resourceObject);
    if (basicResource != null)
    {
      _omaToBasicResourceMapping.addMapping(basicResource, resourceObject);
      // Registers this mapping once for every resource that has a basic resource, so the manager
      // may receive the same object several times.
      _mappingMgr.addMapping(this);
    }
  }

  /**
   * Returns the OMAObject that was in effect when this object was created.  The referenceObject and
   * mainReferenceObject are identical when the mapping of the basic object to the OMA object was
   * established on the actual OMAObject.
   * @return The main OMAObject.
   */
  public Object getMainReferenceObject() {return _mainResourceObject;}

  /**
   * Returns the list of OMAObjects associated with this object in order of the relationship.
   * That is, the parent is first followed by the child.
   *
   * @return The list of OMAObjects.
   */
  public List getReferenceObjects()
  {
    return Collections.unmodifiableList(_objects);
  }

  /**
   * Returns the associated LocatablePhysicalResource for the identified OMAObject.
   *
   * @param omaResource The OMAObject being identified.
   * @return The associated LocatablePhysicalResource
   */
  public BasicResource getBasicResource(PhysicalResource omaResource)
  {
    BasicResource returnObject = null;
    // Only resources collected by this mapping are answered; any other resource yields null even
    // if a mapping exists elsewhere.
    if (_objects.contains(omaResource))
    {
      returnObject = (BasicResource)_omaToBasicResourceMapping.getSourceObject(omaResource);
    }
    return(returnObject);
  }

  /**
   * Returns a list of the basic resources mapped to the OMAObjects associated with this object.
   *
   * @return A list of LocatablePhysicalResources.
   */
  public List getBasicResources()
  {
    List returnList = new ArrayList();
    Iterator iter = _objects.iterator();
    while (iter.hasNext())
    {
      PhysicalResource omaObject = (PhysicalResource)iter.next();
      // Resources without a mapped basic resource add a null entry, so the list size always equals
      // the number of collected objects.
      BasicResource basicResource = (BasicResource)_omaToBasicResourceMapping.getSourceObject(omaObject);
      returnList.add(basicResource);
    }
    return(returnList);
  }

  /**
   * Returns the associated OMAObject for the identified LocatablePhysicalResource.
   *
   * @param basicResource The LocatablePhysicalResource being identified.
   * @return The associated OMAObject.
   */
  public Object getReferenceObject(BasicResource basicResource)
  {
    PhysicalResource returnValue = (PhysicalResource)_omaToBasicResourceMapping.getTargetObject(basicResource);
    return(returnValue);
  }

  /**
   * Returns the associated LocatablePhysicalResource for the main OMAObject..
   *
   * @return The main LocatablePhysicalResource.
   */
  public BasicResource getMainBasicResource()
  {
    // A null or non-physical main object falls through the Object overload and returns null.
    return(getBasicResource(getMainReferenceObject()));
  }

  /**
   * Returns the associated LocatablePhysicalResource for the identified reference object.
   *
   * @param referenceObject The identified reference object.
   * @return The associated LocatablePhysicalResource.
   */
  public BasicResource getBasicResource(Object referenceObject)
  {
    BasicResource returnValue = null;
    if (referenceObject instanceof PhysicalResource)
    {
      returnValue = getBasicResource((PhysicalResource)referenceObject);
    }
    return(returnValue);
  }

  /**
   * Returns the mediator that will be capable of instantiating the appropriate
   * object in environment where it is active. The best mediator object is
   * retrieved.
   * 
   * @return The Mediator for the OMAObjects.
   */
  public ReplacementMediator getMediator()
  {
    // The list is built lazily once and then reused; later changes to the mappings are not
    // reflected.
    if (_mediatorList == null) {populateMediatorList();}
    int numOfMediators = _mediatorList.size();
    // The last entry is the most restrictive type after sorting; an empty list yields null.
    return((numOfMediators == 0) ? null : (ReplacementMediator)_mediatorList.get(numOfMediators - 1));
  }

  /**
   * Returns the list of mediators (ReplacementMediator) from top level to the 
   * mediator with the most restrictive type.
   * 
   * @return The list of mediators for the OMAObjects.
   */
  public List getMediatorList()
  {
    if (_mediatorList == null) {populateMediatorList();}
    // The live list is returned, so callers can alter the cached mediators.
    return(_mediatorList);
  }

  /**
   * Populates the mediator list once the type list has been constructed.
   *
   */
  private void populateMediatorList()
  {
    _mediatorList = new ArrayList();
    List basicResources = getBasicResources();
    // Sorting by type puts the least restrictive type first, so each mediator can become the
    // parent of the next one.
    Collections.sort(basicResources, _basicResourceRelationships.getTypeComparator());
    int numOfbrs = basicResources.size();
    // Leaves an empty cached list, so getMediator returns null from then on.
    if (numOfbrs == 0) {return;}
    BasicResource last = (BasicResource)basicResources.get(numOfbrs - 1);
    // The originating type is the type of the most restrictive resource, and every mediator in the
    // chain receives it.
    ExternalResourceType originatingType = ExternalResourceType.getType((PhysicalResource)getReferenceObject(last));
    BasicResourceReplacementMediator lastMediator = null;
    for (int index = 0; index < numOfbrs; index++)
    {
      BasicResource lo = (BasicResource)basicResources.get(index);
      PhysicalResource pResource = (PhysicalResource)getReferenceObject(lo);
      ExternalResourceType type = ExternalResourceType.getType(pResource);
      BasicResourceReplacementMediator mediator = BasicResourceReplacementMediator.getInstance(originatingType, lo, _basicResourceRelationships, _replacementResourceToResourceMappings, type, _mappingMgr, _logger);
      _mediatorList.add(mediator);
      if (lastMediator != null)
      {
        // Chains the mediators in sorted order: each one is the only child of the one before it.
        lastMediator.addChildMediator(mediator);
      }
      lastMediator = mediator;
    }
  }
}
