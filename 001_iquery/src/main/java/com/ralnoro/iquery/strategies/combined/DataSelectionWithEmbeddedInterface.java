package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.report.xml.XMLIntelligentQuery;

import org.w3c.dom.Element;

/**
 * A data selection that carries data embedded with it: the results of an earlier run, kept as an
 * XML query. A query can be answered from the embedded data (fastest) or by running the data
 * selection again (freshest).
 */
public interface DataSelectionWithEmbeddedInterface extends DataSelection
{
    /**
     * Sets the embedded data from its element, when the element holds valid embedded data.
     *
     * @param embeddedDataElement the element.
     */
    void setEmbeddedElement(Element embeddedDataElement);

    /**
     * Gets the element of the embedded data.
     *
     * @return the element.
     * @throws IllegalStateException when the embedded data is not valid.
     */
    Element getElement();

    /**
     * Sets the class name of the strategy that runs this data selection.
     *
     * @param className the strategy class name.
     */
    void setStrategyClassName(String className);

    /**
     * Gets the strategy that runs the data selection itself.
     *
     * @return the strategy class name.
     */
    String getFreshestStrategy();

    /**
     * Gets the strategy that answers from the embedded data.
     *
     * @return the strategy class name, null when the embedded data is not valid.
     */
    String getFastestStrategy();

    /**
     * Gets the XML query holding the embedded data.
     *
     * @return the XML query, may be null.
     */
    XMLIntelligentQuery getXMLIntelligentQuery();

    /**
     * Sets the XML query holding the embedded data; null makes the embedded data not valid.
     *
     * @param xmlIntelligentQuery the XML query.
     */
    void setXMLIntelligentQuery(XMLIntelligentQuery xmlIntelligentQuery);
}
