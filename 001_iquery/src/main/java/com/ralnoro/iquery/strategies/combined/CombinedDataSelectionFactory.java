/*
 * Builds data selections that can carry embedded query data: new ones from a session and metadata
 * service, ones based on a business model, look-through selections over an existing selection, and
 * ones read back from XML. Each static entry point forwards to the matching instance method on one
 * shared instance. Reading picks the reader from the element's tag name. Plain tags are read with
 * no embedded data. The "WithEmbedded" wrapper tags are first split into their inner selection
 * element and an EmbeddedData child, and both are passed to the reader.
 */
package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.LookThroughDataSelectionImpl;
import com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData;
import com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedOLAPDataReadROM;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CombinedDataSelectionFactory extends DataSelectionFactory {
    /**
     * Created eagerly when the class loads; getInstance and every static method in this class use
     * this single object.
     */
    private static CombinedDataSelectionFactory _instance = new CombinedDataSelectionFactory();

    public static DataSelectionFactory getInstance() {
        return _instance;
    }

    public static DataSelection newDataSelection(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service) {
        return getInstance().newDataSelectionNonStatic(session, service);
    }

    public DataSelection newDataSelectionNonStatic(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service) {
        DataSelectionImpl ds = new DataSelectionWithEmbedded(session, service);
        return ds;
    }

    public static DataSelection newDataSelection(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, Locale dataLocale) {
        return getInstance().newDataSelectionNonStatic(session, service, dataLocale);
    }

    public DataSelection newDataSelectionNonStatic(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, Locale dataLocale) {
        DataSelectionImpl dataSelection = new DataSelectionWithEmbedded(session, service, dataLocale);
        return dataSelection;
    }

    public static DataSelection newDataSelection(BusinessModel businessModel) {
        return getInstance().newDataSelectionNonStatic(businessModel);
    }


    /**
     * Only an AbstractBusinessModel can seed a DataSelectionWithEmbedded. A null model and a model
     * of any other type both raise IllegalArgumentException with the same null-model message.
     */
    public DataSelection newDataSelectionNonStatic(BusinessModel businessModel) {
        DataSelectionImpl ds = null;
        if (businessModel == null) {
            MessageFormatter msg =  IQDataServicesResourceBundle.getMessageFormatter("CombinedDataSelectionFactory.ErrorNullBaseBusinessModel.txt");
            throw new IllegalArgumentException(msg.toString());
        }
        if (businessModel instanceof AbstractBusinessModel) {
            ds = new DataSelectionWithEmbedded((AbstractBusinessModel)businessModel);
            return ds;
        }
        MessageFormatter msg =  IQDataServicesResourceBundle.getMessageFormatter("CombinedDataSelectionFactory.ErrorNullBaseBusinessModel.txt");
        throw new IllegalArgumentException(msg.toString());
    }

    public static LookThroughDataSelection newLookThroughDataSelection(DataSelection parentDataSelection) {
        return getInstance().newLookThroughDataSelectionNonStatic(parentDataSelection);
    }


    /**
     * A null parent, or a parent that is not a DataSelectionImpl, raises IllegalArgumentException;
     * the two cases use different messages.
     */
    public LookThroughDataSelection newLookThroughDataSelectionNonStatic(DataSelection parentDataSelection) {
        LookThroughDataSelectionImpl ds = null;
        if (parentDataSelection == null) {
            MessageFormatter msg =  IQDataServicesResourceBundle.getMessageFormatter("CombinedDataSelectionFactory.ErrorNullBaseDataSelection.txt");
            throw new IllegalArgumentException(msg.toString());
        }
        // This check must come before the DataSelectionImpl check. DataSelectionWithEmbedded
        // extends DataSelectionImpl, so reversing the order would give embedded-capable parents a
        // plain LookThroughDataSelectionImpl.
        if (parentDataSelection instanceof DataSelectionWithEmbedded) {
            ds = new LookThroughDataSelectionWithEmbedded((DataSelectionWithEmbedded) parentDataSelection);
        } else if (parentDataSelection instanceof DataSelectionImpl){
            ds = new LookThroughDataSelectionImpl((DataSelectionImpl)parentDataSelection);
        } else {
            MessageFormatter msg =  IQDataServicesResourceBundle.getMessageFormatter("CombinedDataSelectionFactory.ErrorNotDataSelectionImpl.txt");
            throw new IllegalArgumentException(msg.toString());
        }
        return ds;
    }

    public static DataSelection readDataSelection(Element dataSelectionElement, Map reuseBusinessModels, IntelligentQueryMetadataServiceInterface metadataService, SessionContextInterface session)  throws MetadataException {
        return getInstance().readDataSelectionNonStatic(dataSelectionElement, reuseBusinessModels, metadataService, session);
    }

    /**
     * Four tags are accepted: DataSelection, DataSelectionWithEmbedded, LookThroughDataSelection
     * and LookThroughDataSelectionWithEmbedded. Any other tag raises MetadataException naming the
     * tag, and a null element raises IllegalArgumentException.
     */
    public DataSelection readDataSelectionNonStatic(Element modelElement, Map reuseBusinessModels, IntelligentQueryMetadataServiceInterface metadataService, SessionContextInterface session) throws MetadataException {
        if (modelElement == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }
        String elementName = modelElement.getTagName();
        DataSelectionImpl ds = null;
        if (elementName.equals("DataSelection")) {
            // A bare DataSelection element still produces a DataSelectionWithEmbedded, read with a
            // null embedded element, so every result of this method is of an embedded-capable
            // type.
            ds = DataSelectionWithEmbedded.readInNewDataSelectionWithEmbedded(session, metadataService, modelElement, (Element)null, reuseBusinessModels);
        } else if (elementName.equals("DataSelectionWithEmbedded")) {
            // If a child is missing, getFirstSubelementNamed returns null and that null is passed
            // straight to the reader. A missing EmbeddedData child means the selection has no
            // embedded data.
            Element dsElement = getFirstSubelementNamed(modelElement, "DataSelection");
            Element embeddedDataElement = getFirstSubelementNamed(modelElement, "EmbeddedData");
            ds = DataSelectionWithEmbedded.readInNewDataSelectionWithEmbedded(session, metadataService, dsElement, embeddedDataElement, reuseBusinessModels);
        } else if (elementName.equals("LookThroughDataSelection")) {
            ds = LookThroughDataSelectionWithEmbedded.readInNewLookThroughDataSelectionWithEmbedded(session, metadataService, modelElement, (Element)null, reuseBusinessModels);
        } else if (elementName.equals("LookThroughDataSelectionWithEmbedded")) {
            Element ltdsElement = getFirstSubelementNamed(modelElement, "LookThroughDataSelection");
            Element embeddedDataElement = getFirstSubelementNamed(modelElement, "EmbeddedData");
            ds = LookThroughDataSelectionWithEmbedded.readInNewLookThroughDataSelectionWithEmbedded(session, metadataService, ltdsElement, embeddedDataElement, reuseBusinessModels);
        } else {
            throw new MetadataException( IQDataServicesResourceBundle.getMessageFormatter("CombinedDataSelectionFactory.readDataSelectionNonStatic.invalidElement.fmt.txt", new Object[]{elementName}));
        }
        return ds;
    }

    /**
     * Walks the child elements in document order and keeps the first one whose tag equals the
     * given name exactly (case-sensitive). Returns null when no child matches; for example,
     * children [A, B, A] with name "A" return the first A.
     */
    protected static Element getFirstSubelementNamed(Node node, String kidElementTagName) throws MetadataException {
        Element outElement = null;
        List kids = getSubelements(node);
        // The loop condition stops the scan as soon as a match is found, which is what keeps the
        // first match rather than the last.
        for(int i=0; i < kids.size() && outElement == null; i++) {
            Element kidElement = (Element)kids.get(i);
            if (kidElement.getTagName().equals(kidElementTagName)) {
                outElement = kidElement;
            }
        }
        return outElement;
    }

    // true if the element is valid embedded data for either EmbeddedOLAPDataReadROM or EmbeddedData
    static boolean isValidEmbeddedDataElement(Element embeddedDataElement) {
        boolean isEmbeddedValid = false;
        // The OLAP form is tested first, and the EmbeddedData test runs only if the OLAP test
        // fails; passing either test makes the element valid.
        if (EmbeddedOLAPDataReadROM.isValidEmbeddedDataElement(embeddedDataElement)) {
            isEmbeddedValid = true;
        } else if ( EmbeddedData.isValidEmbeddedDataElement(embeddedDataElement)) {
            isEmbeddedValid = true;
        }
        return isEmbeddedValid;
    }
}
