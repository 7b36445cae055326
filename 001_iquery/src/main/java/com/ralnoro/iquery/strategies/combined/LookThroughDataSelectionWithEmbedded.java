package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionReadingContext;
import com.ralnoro.iquery.metadata.business.impl.LookThroughDataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.ReadingContextV2;
import com.ralnoro.iquery.strategies.sas.report.xml.XMLIntelligentQuery;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A look-through data selection that works with a dual set of
 * metadata - both the classic business metadata and embedded IQ metadata.
 * 
 * When serialized, the classic data selection and the embedded data (if it is
 * valid) are written under a common "LookThroughDataSelectionWithEmbedded"
 * element.
 */
public class LookThroughDataSelectionWithEmbedded extends LookThroughDataSelectionImpl implements
    DataSelectionWithEmbeddedInterface {

  /**
   * The embedded query object starts out non-null, so setID and write can reach it before any
   * embedded element has been read; setXMLIntelligentQuery is the only place that can make it
   * null.
   */
  XMLIntelligentQuery _xmlIntelligentQuery = new XMLIntelligentQuery();

  /**
   * Tracks whether the embedded data is valid; getElement, getFastestStrategy and write all check
   * it before using the embedded query.
   */
  CombinedDataSelectionState _combinedDataSelectionState;

  // default strategy class name, can be replaced via setStrategyClassName
  String _strategyClassName = "com.ralnoro.iquery.strategies.combined.DataSelectionEmbeddedStrategy";

  /**
   * {@inheritDoc}
   * 
   * @exclude
   */
  protected DataSelectionFactory getDataSelectionFactory() {
    // Overrides the factory so objects read through this class are built by the combined factory
    // and not the plain business factory.
    return CombinedDataSelectionFactory.getInstance();
  }

  public LookThroughDataSelectionWithEmbedded() {
    // Every constructor must create the state object, because the accessors dereference it without
    // a null check.
    _combinedDataSelectionState = new CombinedDataSelectionState(this);
  }

  /**
   * Constructor DataSelectionImpl
   * 
   * @param dataSelection
   * 
   * @exclude
   */
  public LookThroughDataSelectionWithEmbedded(DataSelectionImpl dataSelection) {
    super(dataSelection);
    _combinedDataSelectionState = new CombinedDataSelectionState(this);
  }

  /**
   * Constructor
   *
   * @param session
   *          The session which created this object.
   * @param service
   *          The metadata service from which this object was created.
   * @exclude
   * @intelligentquerydeprecated
   */
  public LookThroughDataSelectionWithEmbedded(SessionContextInterface session,
      IntelligentQueryMetadataServiceInterface service) {
    super(session, service);
    _combinedDataSelectionState = new CombinedDataSelectionState(this);
  }

  /**
   * Sets the embedded sub-element in this element and marks the embedded data
   * as valid, if the element is a valid embedded data element.
   *
   * @param dataSelectionElement
   *          XML Element to use when storing the embedded data
   */
  public void setEmbeddedElement(Element dataSelectionElement) {
    // An element that fails validation is ignored silently: neither the stored element nor the
    // valid/invalid state changes.
    if (CombinedDataSelectionFactory.isValidEmbeddedDataElement(dataSelectionElement)) {
      _xmlIntelligentQuery.setElement(dataSelectionElement);
      _combinedDataSelectionState.transitionToEmbeddedValid();
    }
  }

  /**
   * Gets the embedded sub-element in this element.
   *
   * @return Embedded XML data element
   * @throws IllegalStateException
   *           if the embedded data is not valid
   */
  public Element getElement() {
    // Throws IllegalStateException when no valid embedded element has been set, rather than
    // returning a stale or default element.
    ensureEmbeddedValid();
    return _xmlIntelligentQuery.getElement();
  }

  /**
   * Returns the name of the class that should be used to retrieve data.
   *
   * @return A fully qualified class name for data retrieval.
   */
  public String retrieveStrategyClassName() {
    return _strategyClassName;
  }
  
  /**
   *  Sets the strategy to use.
   *
   *  @param className The name of the strategy to use.
   */
  public void setStrategyClassName(String className) {
    _strategyClassName = className;
  }

  /**
   *  
   *  Returns the freshest strategy, the one in this object.
   *  
   *  @return The freshest strategy name.
   */
  public String getFreshestStrategy() {
    // Deliberately bypasses this class's override, so it returns the inherited strategy name and
    // not the embedded-data strategy held here.
    return super.retrieveStrategyClassName();
  }
  
  /**
   *  Returns the fastest strategy (embedded data if valid.)
   * 
   *  @return The fastest strategy name.
   */
  public String getFastestStrategy() {
    // Returns null when the embedded data is not valid, so callers must check for null before
    // using the result.
    if (this._combinedDataSelectionState.isEmbeddedValid()) {
      return this._xmlIntelligentQuery.retrieveStrategyClassName();
    } else {
      return null;
    }
  }

  
  /**
   * {@inheritDoc}
   * 
   * @intelligentquerydeprecated
   */
  public void setID(String newID) throws MetadataException {
    super.setID(newID);

    // The null check is needed because setXMLIntelligentQuery accepts null.
    if (_xmlIntelligentQuery != null) {
      _xmlIntelligentQuery.setID(newID);
    }
  }

  public XMLIntelligentQuery getXMLIntelligentQuery() {
    return _xmlIntelligentQuery;
  }

  public void setXMLIntelligentQuery(XMLIntelligentQuery xmlIntelligentQuery) {
    // Passing null moves the state to invalid, so write then skips the embedded part; passing any
    // non-null object marks it valid without validating it.
    _xmlIntelligentQuery = xmlIntelligentQuery;
    if (_xmlIntelligentQuery != null) {
      _combinedDataSelectionState.transitionToEmbeddedValid();
    } else {
      _combinedDataSelectionState.transitionToEmbeddedInvalid();
    }
  }

  /**
   * Read in a new DataSelection.
   *
   * @param dataSelectionElement
   *          The XML Element to deserialize as the DataSelection.
   * @param embeddedDataElement
   *          The XML Element to deserialize as the EmbeddedData.
   * @param reuseBusinessModels
   *          Business models to reuse.
   * @exclude
   */
  public void read(Element dataSelectionElement, Element embeddedDataElement, HashMap reuseBusinessModels) throws MetadataException {
    // The context carries the embedded element, and readDefinitionV1 picks it up from the context
    // during readV1.
    DataSelectionReadingContext drc = new DataSelectionReadingContext(this, embeddedDataElement, reuseBusinessModels);

    readV1(dataSelectionElement, drc);
  }

  /**
   * Read in a new DataSelection.
   *
   * @param dsElement
   *          The XML Element to deserialize as the DataSelection.
   * @param reuseBusinessModels
   *          Business models to reuse.
   * @intelligentquerydeprecated
   * @exclude
   */
  public void read(Element dsElement, Map reuseBusinessModels) throws MetadataException {
    // Copies the caller's map so that reading never changes it; a null map becomes an empty one.
    HashMap map = null;
    if (reuseBusinessModels != null) {
      map = new HashMap(reuseBusinessModels);
    }
    else {
      map = new HashMap();
    }

    read(dsElement, (Element) null, map);
  }

  public static LookThroughDataSelectionWithEmbedded readInNewLookThroughDataSelectionWithEmbedded(SessionContextInterface sessionContext, IntelligentQueryMetadataServiceInterface metadataService, Element dataSelectionElement, Element embeddedDataElement, Map reuseBusinessModels) throws MetadataException {
    LookThroughDataSelectionWithEmbedded dsInstance = new LookThroughDataSelectionWithEmbedded(sessionContext, metadataService);
    // The "ver" attribute decides between the V2 and V1 reading paths.
    ModelVersion version = dsInstance.getModelVersionAttr(dataSelectionElement, "ver");
    boolean v2XML = dsInstance.checkModelVersion(version);
    
    if (v2XML) {
        ReadingContextV2 readingContext = new ReadingContextV2(dsInstance, embeddedDataElement);
        readingContext.setModelsToReuse(reuseBusinessModels);
        dsInstance.readV2(dataSelectionElement, readingContext);
    } else {
        // Since this is the initial creation of the instance, we cannot use the
        // readDataSelection(Element) in this class as it assumes an existing instance
        DataSelectionReadingContext readingContext = new DataSelectionReadingContext(dsInstance, embeddedDataElement, reuseBusinessModels);
    
        dsInstance.readV1(dataSelectionElement, readingContext);
    }

    return dsInstance;
  }

  protected void readDefinitionV1(Element thisElement, ReadingContext iqrc) throws MetadataException {
      super.readDefinitionV1(thisElement, iqrc);
      // Assumes every V1 read supplies a DataSelectionReadingContext; any other ReadingContext
      // fails this cast with a ClassCastException.
      Element embeddedDataElement = ((DataSelectionReadingContext)iqrc).getEmbeddedDataElement();
      if (embeddedDataElement != null) {
          // Reading the embedded element, set the internal element and proceed.
          setEmbeddedElement(embeddedDataElement);
          // Runs after the base class has read the definition, so the ID copied to the embedded
          // query is the one just read.
          String dataSelectionID = this.getID();
          _xmlIntelligentQuery.setID(dataSelectionID);
      }
  }

  protected void readV2(Element dataSelectionElement, ReadingContextV2 drc) throws MetadataException {
    super.readV2(dataSelectionElement, drc);
    Element embeddedDataElement = drc.getEmbeddedDataElement();
    if (embeddedDataElement != null) {
      // Reading the embedded element, set the internal element and proceed.
      setEmbeddedElement(embeddedDataElement);

      // Keeps the embedded query's ID in step with the data selection's ID, as setID also does.
      String dataSelectionID = this.getID();
      _xmlIntelligentQuery.setID(dataSelectionID);
    }
  }

  /**
   * The outermost element name for this class.
   * 
   * @return String element name to use when serializing back to XML.
   */
  protected String getReferredToElementName() {
    // Must match the wrapper tag created in write and the tag recognised by
    // CloneDataSelectionFactory.readDataSelection.
    return "LookThroughDataSelectionWithEmbedded";
  }

  /**
   * Serializes this Entity into XML
   *
   * @param parentElement
   *          The element to append to.
   * @return The XML Element describing this class.
   */
  public Element write(Element parentElement) throws MetadataException {
    // The classic selection and the embedded data are both written as children of this wrapper
    // element, in that order.
    Element dualElement = newSubelement(parentElement, "LookThroughDataSelectionWithEmbedded");

    super.write(dualElement);

    // Skips the embedded data when it is not valid, so reading the result back produces no
    // embedded element.
    if (_xmlIntelligentQuery != null && _combinedDataSelectionState.isEmbeddedValid()) {
      _xmlIntelligentQuery.write(dualElement);
    }

    return dualElement;
  }

  /**
   * {@inheritDoc}
   * 
   * @intelligentquerydeprecated
   */
  public List<Reason> getReasonsNotValid() {
    List<Reason> reasons = super.getReasonsNotValid();

    StructureOfData dataType = getInputStructure();
    // Only OLAP and relational inputs get extra checks; any other structure returns the inherited
    // reasons unchanged.
    if (dataType.isOLAP()) {
      addOLAPReasons(reasons);
    }
    else if (dataType.isRelational()) {
      addRelationalReasons(reasons);
    }

    return reasons;
  }

  private void addOLAPReasons(List reasonsList) {
  }

  private void addRelationalReasons(List reasonsList) {
  }

  private void ensureEmbeddedValid() {
    if (!_combinedDataSelectionState.isEmbeddedValid()) {
      throw new IllegalStateException(IQDataServicesResourceBundle
          .getStringResource("LookThroughDataSelection.ensureEmbeddedValid.isInvalid.txt"));
    }  
  }
}
