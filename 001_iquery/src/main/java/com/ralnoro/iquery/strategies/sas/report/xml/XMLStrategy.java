/*
 * Builds a result set from data embedded in an XML element carried by the query itself.
 * retrieveResultSet expects an XMLIntelligentQuery, rejects it if it reports any validity reasons,
 * and then takes the OLAP path or the relational path according to the query's input structure.
 * The OLAP path parses the element into a cube-backed result set and stores it on the query for
 * reuse. The relational path wraps EmbeddedData in an XMLResultSet. createInstructions returns an
 * instruction object whose execute does nothing; its getResult calls retrieveResultSet, and its
 * getText exports the query as XML.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.InstructionInterface;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.util.ChainedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The XMLStrategy creates a Strategy for embedded data
 * to create a resultset based on the XML passed in. 
 *  
 */
public class XMLStrategy extends IQModelImplUtilities implements StrategyInterface, InstructionInterface {

	/**
	 * Used only to log the SQLException raised when the relational result set is built.
	 */
	private static final Logger _logger = Logger.getLogger(XMLStrategy.class);

	/**
	 * Retrieves the ResultSet.
	 * 
	 * @see com.ralnoro.iquery.dataretrieval.StrategyInterface#retrieveResultSet(com.ralnoro.iquery.metadata.business.BusinessQuery, com.ralnoro.iquery.dataretrieval.RetrievalPolicy)
	 */
	public ResultSetInterface retrieveResultSet(BusinessQuery bq, RetrievalPolicy retrievalPolicy) throws DataRetrievalException {

		ResultSetInterface returnResultSetInterface = null;

		// Any BusinessQuery that is not an XMLIntelligentQuery fails here with a
		// ClassCastException.
		XMLIntelligentQuery xmlIQI = (XMLIntelligentQuery)bq;

		List<Reason> reasons = xmlIQI.getReasonsNotValid();
		// Any validity reason stops retrieval before any data is read. The reasons are formatted
		// into the message and also attached to the exception.
		if(!reasons.isEmpty()){
			MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter("XMLStrategy.retrieveResultSet.IsValid.txt");
			MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, reasons, false);
			DataRetrievalException dse = new DataRetrievalException(reasonListFormatter, reasons);
			throw dse;
		}

		// The OLAP flag on the query's input structure selects the branch; every other structure
		// goes to the relational path.
		if (xmlIQI.getInputStructure().isOLAP()) {
			returnResultSetInterface = createOLAPResultSetInterface(xmlIQI);
		} else {
			returnResultSetInterface = createRelationalResultSetInterface(xmlIQI);
		}
		return returnResultSetInterface;
	}

	private ResultSetInterface createOLAPResultSetInterface(XMLIntelligentQuery xmlIQI) throws DataRetrievalException {

		ResultSetInterface returnResultSetInterface = null;

		// A result set stored on the query by an earlier call is returned as is, so repeated calls
		// do not parse the element again.
		if(xmlIQI.getEmbeddedOLAPData() != null){
			returnResultSetInterface = xmlIQI.getEmbeddedOLAPData();
		}else {
			// With no stored result set and no element, there is nothing to parse.
			if(xmlIQI.getElement() == null){
				throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("XMLStrategy.createOLAPResultSetInterface.OLAPDataSetInterface.txt"));
			}

			Element embeddedDataElement = xmlIQI.getElement();

			EmbeddedOLAPDataReadROM embeddedOLAPDataReadROM = null;
			try{
				embeddedOLAPDataReadROM = new EmbeddedOLAPDataReadROM(embeddedDataElement);
			} catch(ExecutionException e){
				throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("XMLStrategy.createOLAPResultSetInterface.EmbeddedOLAPDataReadROM.txt"));
			}

			OLAPDataSetInterface  returnOLAPDataSetInterface = embeddedOLAPDataReadROM.getOLAPDataSet();

			//turn olap cube into resultset
			EmbeddedOLAPDataResultSet embeddedOLAPDataResultSet = new EmbeddedOLAPDataResultSet();

			// The result set is stored on the query before it is filled. Because the query holds
			// this same object, the setters below still apply to what it stores.
			xmlIQI.setEmbeddedOLAPData(embeddedOLAPDataResultSet);

			embeddedOLAPDataResultSet.setResultSet(returnOLAPDataSetInterface);

			// The date comes from the parsed element, not from the cube.
			embeddedOLAPDataResultSet.setResultSetDate(embeddedOLAPDataReadROM.getResultSetDate());

			embeddedOLAPDataResultSet.setElement(embeddedDataElement);

            returnResultSetInterface = embeddedOLAPDataResultSet;	

		}
		return returnResultSetInterface;
	}

	private ResultSetInterface createRelationalResultSetInterface(XMLIntelligentQuery xmlIQI) throws DataRetrievalException {

		EmbeddedData embeddedData = null;

		// Existing EmbeddedData is reused only when the query reports that it was created. Unlike
		// the OLAP path, nothing here stores the new result on the query.
		if(xmlIQI.isEmbeddedDataCreated()) {
			embeddedData = xmlIQI.getEmbeddedData();
		} else {
			if(xmlIQI.getElement() == null){
				throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("XMLStrategy.createRelationalResultSetInterface.DataRetrievalException.txt"));
			}
			embeddedData = new EmbeddedData(xmlIQI.getElement());
		}

		ResultSet resultSet;
		try {
			resultSet = new XMLResultSet(embeddedData);

		} catch (SQLException e) {
			// When no root cause is found, the SQLException itself is logged as the cause.
			Throwable t = ChainedException.getRootException(e);
			if (t == null) {
				t = e;
			}
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(e.getMessage(), t);
			}
			// The original SQLException, not the root cause, becomes the cause of the thrown
			// exception.
			throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("XMLStrategy.createRelationalResultSetInterface.SQLException.txt"));
		}

		EmbeddedDataResultSet embeddedDataResultSet = new EmbeddedDataResultSet();

		embeddedDataResultSet.setResultSet(resultSet);

		// The date is read from EmbeddedData, matching how the OLAP path takes it from its reader.
		embeddedDataResultSet.setResultSetDate(embeddedData.getResultSetDate());

		return embeddedDataResultSet;
	}

	/**
	 *  method to check if embedded OLAP data has been added to the embedded document 
	 * 
	 * @param embeddedDataElement - the embedded data
	 * @return boolean - true if exists
	 */
	static boolean isOLAPEmbedded(final Element embeddedDataElement) {
		// Detection is left entirely to the OLAP reader's own element check.
		return EmbeddedOLAPDataReadROM.isValidEmbeddedDataElement(embeddedDataElement);
	}
	
	public String getPhysicalQuery(BusinessQuery businessQuery) throws IntelligentQueryException {
		// Embedded data runs no physical query, so a fixed label is returned.
		return "Embedded Data";
	}
	
	public String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy) throws IntelligentQueryException {
		String returnValue = null;
		
		XMLIntelligentQuery xmlIQI = (XMLIntelligentQuery)businessQuery;
        // Finding the structure performs a full retrieval, including the validity check and
        // possibly a parse. The null policy is accepted because retrieveResultSet never reads it.
        ResultSetInterface resultSet = retrieveResultSet(xmlIQI, null);
        // Any result other than EmbeddedDataResultSet is reported as MultiDimensional.
        if (resultSet instanceof EmbeddedDataResultSet) {
            returnValue = "Tabular";
        } else { // instanceof EmbeddedOLAPDataResultSet
            returnValue = "MultiDimensional";
        }
		
		return returnValue;
	}

	/**
	 *  Export the instructions as XML. Note that at this point we export the query specifications as
	 *  they will be used by the Report Writer and not the Metadata Query specifications, export as
	 *  is not really meaningful
	 *
	 * @param bq the data selection, an XMLIntelligentQuery
	 * @param entity unused
	 * @return An instance of ExecutionInstructionInterface that contains the instructions
	 */
	public ExecutionInstructionInterface createInstructions(final DataSelection bq,final EntityInterface entity) throws DataRetrievalException {

		// The cast happens when createInstructions is called, so a wrong selection type fails here
		// rather than in getResult or getText.
		final XMLIntelligentQuery xmlIQI = (XMLIntelligentQuery)bq;

		return new ExecutionInstructionInterface() {

			// The context, id and locale are only stored and returned; neither getResult nor
			// getText reads them.
			ExecutionContext _context = null;
			String  _id = null;
			Locale _effectiveComputationLocale=null;

			public Locale getEffectiveComputationLocale(){
				return _effectiveComputationLocale;
			}

			public void setEffectiveComputationLocale(Locale effectiveComputationLocale){
				_effectiveComputationLocale=effectiveComputationLocale;
			}

			/**
			 *  Set the ExecutionContext.
			 *
			 * @param context the ExecutionContext
			 */
			public void setExecutionContext(ExecutionContext context) {
				_context = context;
			}

			/**
			 *  Get the ExecutionContext.
			 *
			 * @return ExecutionContext
			 */
			public ExecutionContext getExecutionContext() {
				return _context;
			}

			/**
			 *  Get the id for these instructions.
			 *
			 * @return the id
			 */
			public String getID()
			{
				return _id;
			}
			/**
			 *  Set the ID for these instructions.
			 */
			public void setID(String id)
			{
				_id = id;
			}

			/**
			 *  Execute the instructions.
			 *
			 * @exception ExecutionException
			 */
			public void execute() throws ExecutionException
			{
				//do nothing
			}

			/**
			 *  Get a ResultSetInterface that contains the result of the execution
			 *
			 * @return ResultSetInterface containing the result
			 */
			public ResultSetInterface getResult()
			{
				// Each call retrieves again. On the OLAP path, the result stored on the query
				// makes repeated calls return the same object.
				try{
					// DataRetrievalException is checked and getResult declares no exceptions, so
					// it is rethrown unchecked.
					return retrieveResultSet(bq, null);
				}catch(DataRetrievalException e){
					// this is an application error
					throw new IllegalStateException(e);
				}
			}

			@Override
			public String toString()
			{
				// A failure in getText surfaces as an IllegalStateException, so converting the
				// instruction to a string can throw.
				try {
					return getText();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			public String getText() throws GenerationException, MetadataException {

				// The new document's element serves only as a parent for write; the element that
				// write returns is what gets exported.
				Element bogusParent=XMLStrategy.newDocumentWithElementName("Embedded_Data");
				Element element = xmlIQI.write(bogusParent);
				StringBuffer buf = new StringBuffer();
				// The XML declaration is added as plain text ahead of the pretty-printed element.
				buf.append("<?xml version='1.0' encoding='UTF-8'?>");
				buf.append('\n');
				buf.append(XMLStrategy.toPrettyString(element, 3));
				String exportedXml = buf.toString();

				return exportedXml;

			}


		};
		}

}
