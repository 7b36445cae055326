/*
 * Reads the "ver" attribute of the root element into a ModelVersion, then aborts the parse by
 * throwing a SAXException with an empty message so no more of the document is read. Callers must
 * catch that exception and then call getModelVersion, which returns null when the root has no ver
 * attribute.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.ModelVersion;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLV2VersionHandler extends DefaultHandler {
    private ModelVersion _versionRetrievedFromXML = null;
    private boolean _calledOnce = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attrs) throws SAXException {
        // A second call means the parser kept going after the abort.
        if (_calledOnce) {
            throw new SAXException("Could not retrieve model's version.  Incorrect flow."); // NLS-IGNORE
        }
        _calledOnce = true;
        String modelVersionAttrValue = attrs.getValue("ver"); //$NON-NLS-1$
        // modelVersionAttrValue is allowed to be null
        if (modelVersionAttrValue != null) {
            _versionRetrievedFromXML = new ModelVersion(modelVersionAttrValue);
        }
        // only the first element is needed, so stop parsing here
        throw new SAXException(""); //$NON-NLS-1$
    }

    public ModelVersion getModelVersion() {
        return _versionRetrievedFromXML;
    }
}
