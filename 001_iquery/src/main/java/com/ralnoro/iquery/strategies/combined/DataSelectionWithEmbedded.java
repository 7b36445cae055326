package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionReadingContext;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.ReadingContextV2;
import com.ralnoro.iquery.strategies.sas.report.xml.XMLIntelligentQuery;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A Data Selection that allows an Intelligent Query (XMLIntelligentQuery) to be embedded
 * into a relational or OLAP Data Selection.  Results can be retrieved either from the
 * embedded XML Intelligent Query or through the Data Selection's own retrieval strategy.
 **/
public class DataSelectionWithEmbedded extends DataSelectionImpl implements DataSelectionWithEmbeddedInterface {

    /**
     * Tracks whether the embedded data is usable. This gates getFastestStrategy, getElement and
     * whether write outputs the embedded part.
     */
    private CombinedDataSelectionState _combinedDataSelectionState;

    //XMLIntelligentQuery
    XMLIntelligentQuery _xmlIntelligentQuery = new XMLIntelligentQuery();;

    /**
     * The default strategy name points at the combining strategy. getFreshestStrategy returns the
     * superclass strategy, so the two stay separate.
     */
    String _strategyClassName = "com.ralnoro.iquery.strategies.combined.DataSelectionEmbeddedStrategy";

    public DataSelectionWithEmbedded() {
        _combinedDataSelectionState = new CombinedDataSelectionState(this);
    }

    public DataSelectionWithEmbedded(AbstractBusinessModel baseModel) {
        super(baseModel);
        _combinedDataSelectionState = new CombinedDataSelectionState(this);
    }

    protected DataSelectionFactory getDataSelectionFactory() {
        return CombinedDataSelectionFactory.getInstance();
    }

    public DataSelectionWithEmbedded(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service) {
        super(session, service);
        _combinedDataSelectionState = new CombinedDataSelectionState(this);
    }

    public DataSelectionWithEmbedded(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, Locale dataLocale) {
        super(session, service, dataLocale);
        _combinedDataSelectionState = new CombinedDataSelectionState(this);
    }


    /*  Sets the embedded data element if it is a valid EmbeddedOLAPDataReadROM or EmbeddedData element.
     *
     */
    public void setEmbeddedElement(Element embeddedDataElement) {
        // An invalid or null element is ignored silently: the state is left as it was and no
        // exception is raised.
        if (CombinedDataSelectionFactory.isValidEmbeddedDataElement(embeddedDataElement)) {
            _xmlIntelligentQuery.setElement(embeddedDataElement);
            _combinedDataSelectionState.transitionToEmbeddedValid();
        }
    }

    public Element getElement() {
        this.ensureEmbeddedValid();
        return _xmlIntelligentQuery.getElement();
    }

    public String retrieveStrategyClassName() {
        return _strategyClassName;
    }

    public void setStrategyClassName(String className) {
        _strategyClassName = className;
    }

    public String getFreshestStrategy() {
        return super.retrieveStrategyClassName();
    }

    public String getFastestStrategy() {
        String fastestStrategy;
        // A null return here tells DataSelectionEmbeddedStrategy that no embedded query can be
        // used.
        if (_combinedDataSelectionState.isEmbeddedValid() == true ) {
            fastestStrategy = _xmlIntelligentQuery.retrieveStrategyClassName();
        } else {
            fastestStrategy = null;
        }
        return fastestStrategy;
    }

    /**
     * Keeps the embedded query's ID the same as the selection's, because results are looked up by
     * this ID.
     */
    public void setID(String id) throws MetadataException {
        super.setID(id);
        if (_xmlIntelligentQuery != null ) {
            _xmlIntelligentQuery.setID(id);
        }
    }

    public XMLIntelligentQuery getXMLIntelligentQuery() {
        return this._xmlIntelligentQuery;
    }

    public void setXMLIntelligentQuery(XMLIntelligentQuery xmlIntelligentQuery ) {
        this._xmlIntelligentQuery = xmlIntelligentQuery;
        // Passing null marks the embedded data invalid. A non-null query is marked valid without
        // checking its contents.
        if (_xmlIntelligentQuery != null) {
            _combinedDataSelectionState.transitionToEmbeddedValid();
        } else {
            _combinedDataSelectionState.transitionToEmbeddedInvalid();
        }
    }

    /**
     * Initializes this object from a DataSelection with embedded data.  This method will
     * attempt to read the embeddedDataElement to construct the embedded data.  If it is null
     * or not valid, no embedded data is used.
     * @param dataSelectionElement The root of the DataSelection.
     * @param embeddedDataElement The embedded data to read
     * @param reuseBusinessModels The map to keep track of all the items read to avoid duplicates
     * @throws MetadataException
     */
    public void read(Element dataSelectionElement, Element embeddedDataElement, HashMap reuseBusinessModels )  throws MetadataException {

        DataSelectionReadingContext readingContext = new DataSelectionReadingContext(this, embeddedDataElement, reuseBusinessModels);

        this.readV1(dataSelectionElement, readingContext);
    }

    public void read( Element dsElement , Map reuseBusinessModels ) throws MetadataException {
        HashMap map = null;
        if( reuseBusinessModels != null ) {
            // The caller's map is copied, so models added while reading do not leak back into it.
            map = new HashMap( reuseBusinessModels );
        } else {
            map = new HashMap();
        }

        read(dsElement, (Element)null, map );
    }

    public static DataSelectionWithEmbedded readInNewDataSelectionWithEmbedded( SessionContextInterface session, IntelligentQueryMetadataServiceInterface iqService, Element dataSelectionElement, Element embeddedDataElement, Map reuseModels ) throws MetadataException {

        DataSelectionWithEmbedded out = new DataSelectionWithEmbedded(session, iqService);


        // The "ver" attribute picks the V1 or V2 reading path, and each path has its own context
        // type for passing the embedded element on.
        ModelVersion version = getModelVersionAttr(dataSelectionElement, "ver");
        boolean v2XML = out.checkModelVersion(version);

        if (v2XML) {
            ReadingContextV2 readingContext = new ReadingContextV2(out, embeddedDataElement);
            readingContext.setModelsToReuse(reuseModels);
            out.readV2(dataSelectionElement, readingContext);

        } else {

            DataSelectionReadingContext readingContext = new DataSelectionReadingContext(out, embeddedDataElement, reuseModels);
            out.readV1(dataSelectionElement,  readingContext);
        }


        return out;
    }

    protected void readDefinitionV1(Element dataSelectionElement, ReadingContext readingContext) throws MetadataException {

        super.readDefinitionV1(dataSelectionElement, readingContext);

        Element embeddedDataElement = ( (DataSelectionReadingContext) readingContext).getEmbeddedDataElement();

        if (embeddedDataElement != null) {
            this.setEmbeddedElement(embeddedDataElement);
            // The ID is read only after super has finished reading, so the embedded query takes on
            // the ID that was just read.
            String dataSelectionID = this.getID();
            _xmlIntelligentQuery.setID(dataSelectionID);
        }

    }

    protected void readV2(Element dataSelectionElement, ReadingContextV2 readingContext) throws MetadataException {

        super.readV2(dataSelectionElement, readingContext);

        Element embeddedDataElement = readingContext.getEmbeddedDataElement();

        if (embeddedDataElement != null) {
            this.setEmbeddedElement(embeddedDataElement);
            String dataSelectionID = this.getID();
            _xmlIntelligentQuery.setID(dataSelectionID);
        }

    }

    private boolean shouldWriteDual() {
        boolean out = false;
        if (_xmlIntelligentQuery != null && _combinedDataSelectionState.isEmbeddedValid()) {
            out = true;
        }
        return out;
    }

    protected String getReferredToElementName() {
        return "DataSelectionWithEmbedded";
    }

    /**
     * Write to DataSelection node.
     * Adds data from the embedded element  if it exists.
     */
    public Element write(Element parentElement) throws MetadataException {

        // The wrapper element is always written, even when there is no valid embedded data, so the
        // output is read back through the DataSelectionWithEmbedded branch.
        Element dualElement = newSubelement(parentElement, "DataSelectionWithEmbedded");

        super.write(dualElement);

        if (_xmlIntelligentQuery != null && _combinedDataSelectionState.isEmbeddedValid() )  {
            _xmlIntelligentQuery.write(dualElement);
        }
        return dualElement;
    }

    /**
     * Get reasons why this data selection is not valid.  Adds relational or OLAP reasons depending on the data selection result type
     * @return List of reasons why the data selection is not valid
     */
    public List<Reason> getReasonsNotValid( ) {
        List<Reason> reasons = super.getReasonsNotValid();
        StructureOfData dataType = this.getInputStructure();
        if (dataType.isOLAP()) {
            addOLAPReasons(reasons);
        } else if (dataType.isRelational()) {
            addRelationalReasons(reasons);
        }
        return reasons;
    }

    // no additional OLAP reasons are added
    private void addOLAPReasons(List<Reason> reasonsList) {
    }

    // no additional relational reasons are added
    private void addRelationalReasons(List<Reason> reasonsList) {
    }


    private void ensureEmbeddedValid() {
        if (_combinedDataSelectionState.isEmbeddedValid() == false ) {
            throw new IllegalStateException(IQDataServicesResourceBundle.getStringResource("DataSelectionWithEmbedded.ensureEmbeddedValid.isInvalid.txt"));
        }
    }

}
