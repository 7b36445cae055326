/*
 * Holds an OLAP data set, or a preset XML element, as a result set of type 3. When setElement has
 * supplied an element, write deep-copies that element's children into the parent's document.
 * Otherwise it serializes the data set through EmbeddedOLAPDataWriteROM, passing along the result
 * set date. Both paths end with super.write. Metadata is built on first request and cached in
 * _iqRsmd.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.execution2.AbstractResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.IQOlapResultSetMetaData;
import com.ralnoro.iquery.execution2.IQResultSetMetaData;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmbeddedOLAPDataResultSet extends AbstractResultSet   {
    
    private Element _element;
    private OLAPDataSetInterface _resultSet;
    /**
     * Cached after the first successful build, so the business query used then decides all later
     * results.
     */
    private IQOlapResultSetMetaData _iqRsmd;

    public Object getResultSet() throws ExecutionException {
        return _resultSet;
    }

    public void setResultSet(OLAPDataSetInterface resultSet) {
        _resultSet = resultSet;
    }

    public void setElement(Element element) {
        _element = element;
    }

    /**
     * importNode makes a deep copy owned by the target document, because a node from another
     * Document cannot be appended directly. Only ExecutionException is rewrapped; runtime
     * exceptions pass through unchanged.
     */
    public void write(Element parentElement) throws ExecutionException {
        try {

            EmbeddedOLAPDataWriteROM data = null;

            if (_element == null) {
                data = new EmbeddedOLAPDataWriteROM(_resultSet);
                data.setResultSetDate(getResultSetDate());
                data.write(parentElement);
            }
            else { // element not null so it was set
                Document document = parentElement.getOwnerDocument();
                NodeList nodeList = _element.getChildNodes();
                for(int nodeNumber = 0; nodeNumber < nodeList.getLength(); nodeNumber++) {
                    Node node = nodeList.item(nodeNumber);
                    Node importNode = document.importNode(node, true);
                    parentElement.appendChild(importNode);
                }
            }

        } catch (ExecutionException e) {
            throw new ExecutionException(e, "Exception while writing OLAP data as Embedded XML.");
        }
        super.write(parentElement);
    }
    
    public Element getElement() {
        return _element;
    }
    public int getType() throws ExecutionException {
        return 3;    
    }

    /**
     * Metadata is built only when the data set also supplies a BusinessQuery. Otherwise this
     * returns null and tries again on the next call.
     */
    public IQResultSetMetaData getIQMetaData() throws ExecutionException {
    	if (_iqRsmd == null) {
    		Object underlyingObject = getResultSet();
    		if (underlyingObject instanceof BusinessQueryProviderInterface) {
    			BusinessQuery businessQuery = ((BusinessQueryProviderInterface)underlyingObject).getBusinessQuery();
    			_iqRsmd = new IQOlapResultSetMetaData(_resultSet, businessQuery);
    		}
    	}
    	return _iqRsmd;
    }

    /**
     * A non-null argument takes precedence. A null argument falls back to the data set's own
     * BusinessQuery when it supplies one, and otherwise stays null. Once cached, later arguments
     * are ignored.
     */
    public IQResultSetMetaData getIQMetaData(BusinessQuery businessQuery) throws ExecutionException {
    	if (_iqRsmd == null) {
    		Object underlyingObject = getResultSet();
    		if ((underlyingObject instanceof BusinessQueryProviderInterface) && (businessQuery == null)) {
    			businessQuery = ((BusinessQueryProviderInterface)underlyingObject).getBusinessQuery();
    		}
    		_iqRsmd = new IQOlapResultSetMetaData(_resultSet, businessQuery);
    	}
    	return _iqRsmd;
    }

}
