package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.strategies.combined.CombinedDataSelectionFactory;
import com.ralnoro.iquery.strategies.combined.DataSelectionWithEmbedded;
import com.ralnoro.iquery.strategies.combined.LookThroughDataSelectionWithEmbedded;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper class for creating DataSelection clones.
 *
 */

public class CloneDataSelectionFactory {

    /**
     * Every clone ID gets this tag between the source ID and the counter.
     */
    private static final String CLONE_DATASELECTION_PREFIX = "CLONE_ROLAP";

    /**
     * The static counter is shared across all callers and has no synchronisation, so every clone
     * in the JVM gets the next number.
     */
    private static int cloneID = 1;

    /**
     * Creates a clone of a DataSelection.
     * 
     * @param dataSelection
     * @return
     * @throws GenerationException 
     */
    public static DataSelection createCloneDataSelection(DataSelection dataSelection) 
    	throws GenerationException {
		// Putting the existing models in this map lets the clone reuse them instead of loading new
		// ones; only DataSelectionImpl sources add models.
		HashMap reuseModels = new HashMap();
		// Reuse classic business model...
		if (dataSelection instanceof DataSelectionImpl) {
		    BusinessModel busModel = dataSelection.getBusinessModel();
		    reuseModels.put(busModel.getReferenceInfo(), busModel);
	
		    // And base business model...
		    BusinessModel baseModel = busModel.getBaseModel();
		    if (baseModel != null) {
			reuseModels.put(baseModel.getReferenceInfo(), baseModel);
		    }
		}
		
		DataSelection clonedDataSelection = null;
		
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new GenerationException(getMessageFormatter("CloneDataSelectionFactory.createCloneDataSelection.ParserConfigurationException.txt"),
					e);
		}
		Document doc = docBuilder.newDocument();
		// A temporary parent used only to hold the serialized form; the clone is read back from
		// its child element.
		Element dummyParentElement = doc.createElement("ThisShouldNotShowUpInAReport");
		
		Element dataSelectionElement = null;
		try {
			dataSelectionElement = dataSelection.write(dummyParentElement);
		} catch (Exception e) {
			throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("CloneDataSelectionFactory.createCloneDataSelection.serialize.txt"));
		}
		
		try {
			clonedDataSelection = CloneDataSelectionFactory.readDataSelection(
					dataSelectionElement,
					dataSelection.getMetadataService(), 
					dataSelection.getSession(),
					reuseModels);
			// For example, a source ID "DS" gives "DS_CLONE_ROLAP_1" for the first clone and
			// "DS_CLONE_ROLAP_2" for the next.
			clonedDataSelection.setID(dataSelection.getID()
					+ "_" + CLONE_DATASELECTION_PREFIX 
					+ "_" + (cloneID++));
			return clonedDataSelection;
		} catch (Exception e) {
	    	throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("CloneDataSelectionFactory.createCloneDataSelection.DataSelectionCreationError.txt"));
		}
    }
	
	/**
	 * Create a data selection from the XML in the specified document and optionally reuse the models that
	 * are supplied.
	 *
	 * @param dataSelectionOrDualElement a dataSelectionElement, dualElement or 
	 * LookThroughDataSelectionWithEmbedded element.
	 * @param metadataService The IQ metadata service to use
	 * @param sessionContext The session context providing other services
	 * @param reuseBusinessModels A Map (possibly empty) of business models to reuse.
	 * @return DataSelection instance
	 * @intelligentquerydeprecated
	 */
	public static DataSelection readDataSelection(Element dataSelectionOrDualElement, IntelligentQueryMetadataServiceInterface metadataService, SessionContextInterface sessionContext, HashMap reuseBusinessModels) throws MetadataException {
	
	    DataSelection dataSelection = null;
	
	    if (dataSelectionOrDualElement == null) {
		throw new IllegalArgumentException(CloneDataSelectionFactory.getMessage("CloneDataSelectionFactory.readDataSelection.elementIsNull.txt"));
	    }
	
	    String elementName = dataSelectionOrDualElement.getTagName();
	
	    // Plain elements are read by the business factory. A bare EmbeddedData element is rejected
	    // because it lacks the classic selection it belongs to.
	    if (elementName.equals("DataSelection") || elementName.equals("LookThroughDataSelection")) {
		dataSelection = DataSelectionFactory.readDataSelection(dataSelectionOrDualElement, reuseBusinessModels, metadataService, sessionContext);
	    } else if (elementName.equals("EmbeddedData")) {
		throw new MetadataException(CloneDataSelectionFactory.getMessageFormatter("CloneDataSelectionFactory.readDataSelection.embeddedDataSelection.txt"));
	    } else if (elementName.equals("DualBusinessQuery") || elementName.equals("DataSelectionWithEmbedded") || elementName.equals("LookThroughDataSelectionWithEmbedded")) {
		// getElementsByTagName searches every descendant, so the first match at any depth is used.
		NodeList embeddedNodes = dataSelectionOrDualElement.getElementsByTagName("EmbeddedData");
		Element embeddedDataElement = null;
		if (embeddedNodes.getLength() > 0) {
		    embeddedDataElement = (Element)embeddedNodes.item(0);
		}
	
		NodeList lookthroughNodes = dataSelectionOrDualElement.getElementsByTagName("LookThroughDataSelection");
		// A LookThroughDataSelection child takes priority; otherwise a DataSelection child is
		// expected.
		if (lookthroughNodes.getLength() > 0) {
		    Element lookthroughElement = (Element)lookthroughNodes.item(0);
		    LookThroughDataSelectionWithEmbedded ltDS = LookThroughDataSelectionWithEmbedded.readInNewLookThroughDataSelectionWithEmbedded(sessionContext, metadataService, lookthroughElement, embeddedDataElement, reuseBusinessModels);
		    dataSelection = ltDS;
		} else {
		    NodeList dataselectionNodes = dataSelectionOrDualElement.getElementsByTagName("DataSelection");
		    // item(0) returns null when no DataSelection child exists, and that null is passed on
		    // to the reader.
		    Element dsElement = (Element)dataselectionNodes.item(0);
		    DataSelectionWithEmbedded ds = DataSelectionWithEmbedded.readInNewDataSelectionWithEmbedded(sessionContext, metadataService, dsElement, embeddedDataElement, reuseBusinessModels);
		    dataSelection = ds;
		}
	    } else {
		throw new MetadataException(CloneDataSelectionFactory.getMessageFormatter("CloneDataSelectionFactory.readDataSelection.invalidElement.fmt.txt", new Object[]{elementName}));
	    }
	
	    return dataSelection;
	}

	
	/**
	 * Copies the DataSelection together with its chain of parent
	 * DataSelections. The copy's label is prefixed with "Copy of ".
	 *  
	 * @param ds
	 * @return
	 * @throws MetadataException
	 */
	public static DataSelection copyBottomUp(DataSelection ds) throws MetadataException {
		return copyBottomUp(ds, null);
	}

	public static DataSelection copyBottomUp(DataSelection ds, BusinessModel stopAt) throws MetadataException {
		DataSelection copy = null;
		DataSelection parent = ds.getParentDataSelection();
		
		// Recursion ends at the root or at stopAt; ancestors are copied first so that each copy
		// can attach to its copied parent.
		if (parent == null || stopAt == parent) {
			BusinessModel parentModel = ds.getParentBusinessModel();
			copy = copy(ds, parentModel);
		} else {
			DataSelection copyOfParent = copyBottomUp(parent, stopAt);
			copy = copy(ds, copyOfParent);
		}
		// The prefix is added at every level of the recursion, so each copied ancestor is labelled
		// as well.
		copy.setLabel("Copy of " + copy.getLabel());
		return copy;
	}
	
	private static DataSelection copy(DataSelection toCopy, BusinessModel parent) throws MetadataException {
		Map<BusinessModelReferenceInfo,BusinessModel> reuseTheseBusinessModels = new HashMap<BusinessModelReferenceInfo,BusinessModel>();
		
		if (parent != null) {
			BusinessModelReferenceInfo reusedParentBusinessModelRefInfo = parent.getReferenceInfo();	
			reuseTheseBusinessModels.put(reusedParentBusinessModelRefInfo, parent);
		}
		
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = null;
	    try {
	    	builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new MetadataException(null, e);
		}
		Document doc = builder.newDocument();
		Element outElement = doc.createElement("bogus");
		// The placeholder root is attached to the document so the written element sits in a
		// complete tree before it is read back.
		doc.appendChild(outElement);
		
		Element dsElement = toCopy.write(outElement);
		
		DataSelectionFactory dsFactory = CombinedDataSelectionFactory.getInstance();
		DataSelection newDataSelection = dsFactory.readDataSelectionNonStatic(dsElement, reuseTheseBusinessModels,
				toCopy.getMetadataService(), toCopy.getSession());
		return newDataSelection;
	}

	/**
	 * Removes old clones: goes up to the root of the data selection's parent
	 * business model and disposes every descendant model whose ID starts with
	 * the ID of the data selection's business model.
	 */
	public static void removeOldClonesOfRelational(DataSelection dataSelection) {
		if (dataSelection == null)
			return;
		
		// go up to the root model
		BusinessModel parentBusinessModel = dataSelection.getParentBusinessModel();
		if (parentBusinessModel != null) {
			while(parentBusinessModel.getParentBusinessModel() != null) {
				parentBusinessModel = parentBusinessModel.getParentBusinessModel();
			}
			
			// Matches by ID prefix, so any model whose ID starts with the source model's ID is
			// disposed, not only clones.
			removeClonedChildren(parentBusinessModel, dataSelection.getBusinessModel().getID());
		}
	}

	private static void removeClonedChildren(BusinessModel parentBusinessModel,
    String id) {
    
	    List childrenList = parentBusinessModel.getChildren();
	    for (Iterator iter = childrenList.iterator(); iter.hasNext();) {
			BusinessModel childBusinessModel = (BusinessModel) iter.next();
			// Children are processed depth-first before their parent is disposed; disposing while
			// iterating assumes getChildren returns a list that tolerates this.
			removeClonedChildren(childBusinessModel, id);
			
			if (childBusinessModel.getID().startsWith(id)) {
				// Remove this guy
				childBusinessModel.dispose();
			}
	    }
    }

	/**
	 * Returns message correspanding to the key passed in parameter from the
	 * message file.
	 * 
	 * @param key
	 *          the key for which the corresponding message is searched for
	 * @return the mssage for the key specified
	 */
	protected static String getMessage(String key) {
		return IQMetadataResourceBundle.getStringResource(key);
	}

	/**
	 * Returns message correspanding to the key passed in parameter from the
	 * message file.
	 * 
	 * @param key
	 *          the key for which the corresponding message is searched for
	 * @param params
	 *          parameters to be substituted by MessageFormat
	 * @return the message for the key specified
	 */
	protected static String getMessage(String key, Object[] params) {
		return IQMetadataResourceBundle.getMessageString(key, params);
	}

	/**
	 * Returns message correspanding to the key passed in parameter from the
	 * message file.
	 * 
	 * @param key
	 *          the key for which the corresponding message is searched for
	 * @return MessageFormatter object for the key specified
	 */
	protected static MessageFormatter getMessageFormatter(String key) {
		return IQDataServicesResourceBundle.getMessageFormatter(key);
	}

	/**
	 * Returns message correspanding to the key passed in parameter from the
	 * message file.
	 * 
	 * @param key
	 *          the key for which the corresponding message is searched for
	 * @param params
	 *          parameters to be substituted by MessageFormat
	 * @return MessageFormatter object for the key specified
	 */
	protected static MessageFormatter getMessageFormatter(String key, Object[] params) {
		return IQDataServicesResourceBundle.getMessageFormatter(key, params);
	}
}
