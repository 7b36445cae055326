/*
 * Wraps a repository cube and answers cube questions in two modes. When resolved, it fetches the
 * type, dimensions, measures and owning schema through remote calls on the wrapped cube and maps
 * the results to local resources with getReposObject(s). When unresolved, it answers from stored
 * lists and a stored schema. Those are filled while reading an external reference, or through
 * addUnresolvedChildResource and setUnresolvedParentResource, and every entry added along those
 * paths is linked back to this cube where its type allows. Access paths and search strings are
 * built from the owning schema, so its lookup must succeed first.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Cube specialized for OMA.
 * 
 */
public class OMACube extends OMAResourceImpl implements Cube {

	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped remote cube, set only by the full constructor. It stays null after the no-arg
	 * constructor, and isOLAPCubeBuilt then returns false.
	 */
	private com.ralnoro.metadata.remote.Cube _omrCube = null;

	/**
	 * The schema returned by getOwningOlapSchema while unresolved, set by setOwningOlapSchema or
	 * setUnresolvedParentResource.
	 */
	private OMAOlapSchema _owningOlapSchemaWhenUnresolved = null;

	/**
	 * Replaced wholesale when an external reference is read, and appended to by
	 * addUnresolvedChildResource. getDimensions hands out only a copy of it.
	 */
	private List /*<Dimension>*/ _unresolvedDimensionsWhenUnresolved = new ArrayList();

	/**
	 * Holds plain measures and, after readExternalReferenceV1, calculated measures as well.
	 */
	private List /*<Measure>*/ _unresolvedMeasuresWhenUnresolved = new ArrayList();

	/**
	 * Logs under OLAPConnectionInfoUtil's category, so cube-name lookup failures appear with the
	 * OLAP connection messages.
	 */
	private static final Logger _olapConnLogger = Logger.getLogger(OLAPConnectionInfoUtil.class);

	public OMACube() {
	}

	public OMACube(com.ralnoro.metadata.remote.Cube omrCube, SessionContextInterface session, MetadataServerInterface metadataServer)
			throws MetadataException {
		super(omrCube, session, metadataServer);

		_omrCube = omrCube;
	}

	protected String getDefinitionElementName() {
		return("ReposCube");
	}

	public String getCubeName() {
		return getLabel();
	}

	/**
	 * The cube counts as built only when the remote cube reports a non-empty cube name. For
	 * example, a name of "" or a RemoteException both give false, and the exception is logged
	 * rather than thrown.
	 */
	public boolean isOLAPCubeBuilt() {
		boolean returnValue = false;
		
		String cubeName = null;
		if(_omrCube != null) {
			try {
				cubeName = _omrCube.getCubeName();
			} catch (RemoteException e) {
				if(OMACube._olapConnLogger.isEnabledFor(Level.ERROR)) {
					OMACube._olapConnLogger.error(e.getLocalizedMessage(), e);
				}
			}
			if(cubeName != null && cubeName.length() > 0) {
				returnValue = true;
			}
		}
		return returnValue;
	}
	
	 public String getCubeType() throws MetadataException {
		unresolvedCheck();
		String cubeType = null;
		try {
			cubeType =_omrCube.getCubeType();
		} catch (RemoteException e) {
			error(e);
		}
		return cubeType;
	}

	public List<Dimension> getDimensions() throws MetadataException {
		List<Dimension> outDimensions = null;

		// In resolved mode, each call reads the dimensions from the repository again instead of
		// reusing the unresolved list.
		if(!this.isUnresolved()) {
			try {
				outDimensions = getReposObjects(_omrCube.getDimensions());
			} catch(MdException e) {
				error(e);
			} catch(RemoteException e) {
				error(e);
			}

			/*
			 * The dimensions read from the repository don't know their owning cube,
			 * so tell them here.
			 */
			Iterator itDim = outDimensions.iterator();
			// Links are reset on every call, because each repository read produces dimension
			// objects that carry no owning cube.
			while(itDim.hasNext()) {
				Dimension dim = (Dimension)itDim.next();
				((OMADimension)dim).setOwningCube(this);
			}
		} else {
			// The copy keeps callers from changing the stored list.
			outDimensions = new ArrayList(_unresolvedDimensionsWhenUnresolved);
		}

		return outDimensions;
	}

	public OlapSchema getOwningOlapSchema() throws MetadataException {

		// Starts from the stored schema, which is what unresolved callers get. A resolved cube
		// overwrites it with the repository's associated schema.
		OMAOlapSchema outOlapSchema = _owningOlapSchemaWhenUnresolved;

		if(!this.isUnresolved()) {
			try {
				OLAPSchema omrOLAPSchema = _omrCube.getAssociatedOLAPSchema();
				outOlapSchema = (OMAOlapSchema) getReposObject(omrOLAPSchema);
			} catch(MdException e) {
				error(e);
			} catch(RemoteException e) {
				error(e);
			}
		}

		return(outOlapSchema);
	}

	public OMAResourceImpl getResourceContainer() throws MetadataException {
		// The owning schema serves as the container that getSearchString queries for its used-by
		// clause.
		return((OMAResourceImpl)getOwningOlapSchema());
	}

	public String getRelationshipNameFromKnownConstrainer() {
		return("Cubes");
	}

	public List /*<Measure>*/ getMeasures() throws MetadataException {
		List /*<Measure>*/ outMeasures = null;

		// Unlike getDimensions, resolved measures are returned without setting their owning cube.
		if(!this.isUnresolved()) {	
			try {

				List /*<Measure>*/ omrMeasures = _omrCube.getMeasures();
				outMeasures = getReposObjects(omrMeasures);

			} catch(MdException e) {
				error(e);
			} catch(RemoteException e) {
				error(e);
			}
		} else {
			outMeasures = ListUtils.newList(_unresolvedMeasuresWhenUnresolved); 
		}

		return outMeasures;
	}

	/**
	 * The superclass consumes its own items first. The lookup keys "Dimensions" and "Measures"
	 * match the names used in addRelationshipsToUnresolvedResources.
	 */
	public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
		super.consumeExternalReferenceRelatedItems(rilsHolder);

		_unresolvedDimensionsWhenUnresolved = rilsHolder.consumeObjects("Dimensions", OMADimension.class);
		setDimensionToCubeLinks();

		_unresolvedMeasuresWhenUnresolved = rilsHolder.consumeObjects("Measures", Measure.class);
		setMeasureToCubeLinks();
	}

	private void setDimensionToCubeLinks() {
		Iterator itDimensions = _unresolvedDimensionsWhenUnresolved.iterator();
		while(itDimensions.hasNext()) {
			OMADimension unresolvedDimension = (OMADimension) itDimensions.next();
			unresolvedDimension.setOwningCube(this);
		}
	}

	private void setMeasureToCubeLinks() {
		Iterator itMeasure = _unresolvedMeasuresWhenUnresolved.iterator();
		while(itMeasure.hasNext()) {
			Measure unresolvedMeasure = (Measure) itMeasure.next();

			// The lists are consumed as Measure, so entries that are not OMAMeasure stay in the
			// list but are not linked.
			if(unresolvedMeasure instanceof OMAMeasure) {
				((OMAMeasure) unresolvedMeasure).setOwningCube(this);
			}
		}
	}

	/**
	 * Registers both lists under the same relationship names that
	 * consumeExternalReferenceRelatedItems later reads back.
	 */
	protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
		noteRelationshipsWithOtherUnresolvedResources(mapping, "Dimensions", _unresolvedDimensionsWhenUnresolved);
		noteRelationshipsWithOtherUnresolvedResources(mapping, "Measures", _unresolvedMeasuresWhenUnresolved);
	}

	/**
	 * Reads the referenced dimensions, measures and calculated measures in the
	 * older format; calculated measures are kept in the measure list.
	 */
	protected void readExternalReferenceV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		super.readExternalReferenceV1(thisElement, readingContext);

		// Dimensions, measures and calculated measures are read from child elements named
		// ReposDimension, ReposMeasure and ReposCalculatedMeasure.
		_unresolvedDimensionsWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(thisElement, readingContext, "ReposDimension", new Class[] { OMADimension.class });
		Iterator /*<OMADimension>*/ itDimension = _unresolvedDimensionsWhenUnresolved.iterator();
		while(itDimension.hasNext()) {
			OMADimension unresolvedDimension = (OMADimension) itDimension.next();
			unresolvedDimension.setOwningCube(this);
		}

		_unresolvedMeasuresWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(thisElement, readingContext, "ReposMeasure", new Class[] { OMAMeasure.class });
		Iterator /*<OMAMeasure>*/ itMeasure = _unresolvedMeasuresWhenUnresolved.iterator();
		while(itMeasure.hasNext()) {
			OMAMeasure unresolvedMeasure = (OMAMeasure) itMeasure.next();
			unresolvedMeasure.setOwningCube(this);
		}

		// Calculated measures go into a local list and are appended after the plain measures.
		// getChildResources recovers them by filtering on OMACalculatedMeasure.
		List unresolvedCalculatedMeasuresWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(thisElement, readingContext, "ReposCalculatedMeasure", new Class[] { OMACalculatedMeasure.class });
		Iterator itCMeasure = unresolvedCalculatedMeasuresWhenUnresolved.iterator();
		while(itCMeasure.hasNext()) {
			OMACalculatedMeasure unresolvedCalculatedMeasure = (OMACalculatedMeasure) itCMeasure.next();	
			unresolvedCalculatedMeasure.setOwningCube(this);
			_unresolvedMeasuresWhenUnresolved.add(unresolvedCalculatedMeasure);
		}
	}

	public List /*<AccessPath>*/ getAccessPaths() throws MetadataException {
		unresolvedCheck();
		List /*<AccessPath>*/ outPaths = new ArrayList();

		// Each server of the owning schema yields one access path paired with that schema. With no
		// schema, the list is empty. Every server is cast to OMASASOlapServer.
		OMAOlapSchema schema = (OMAOlapSchema)this.getOwningOlapSchema();
		if(schema != null) {
			List servers = schema.getSoftwareServers();
			Iterator itServers = servers.iterator();
			while(itServers.hasNext()) {
				OMASASOlapServer server = (OMASASOlapServer)itServers.next();
				AccessPath accessPath = new AccessPathToOlapData(server, schema);
				outPaths.add(accessPath);
			}
		}

		return outPaths;
	}

	public void setOwningOlapSchema(OMAOlapSchema inputOwningOlapSchema) {
		_owningOlapSchemaWhenUnresolved = inputOwningOlapSchema;
	}

	public String getType() {
		return getMessage("Type.OLAPCube.txt");
	}

	/**
	 * Any type other than Dimension, Measure or CalculatedMeasure falls through to an empty list.
	 * The Measure case returns everything getMeasures gives, including calculated measures.
	 */
	public List getChildResources(ExternalResourceType type) throws MetadataException {
		List /*<PhysicalResource>*/ returnValue = null;

		if(type == ExternalResourceType.Dimension) {
			returnValue = new ArrayList /*<PhysicalResource>*/(getDimensions() );
		} else if(type == ExternalResourceType.Measure) {
			returnValue = new ArrayList /*<PhysicalResource>*/(getMeasures() );
		} else if(type == ExternalResourceType.CalculatedMeasure) {
			returnValue = new ArrayList /*<PhysicalResource>*/(getMeasures() );
			returnValue = filterList(returnValue, OMACalculatedMeasure.class);
		}

		return returnValue == null ? new ArrayList() : returnValue;
	}

	public PhysicalResource getParentResource() throws MetadataException {
		return getOwningOlapSchema();
	}

	public String getSearchString() throws MetadataException {
		StringBuffer search = new StringBuffer("*[@Name='");
		search.append(getLabel()).append("'][");
		OMAResourceImpl parent = this.getResourceContainer();
		ExternalResourceType ctype = this.getResourceType();
		search.append(parent.getUsedBySearchString(ctype)).append("]");
		return search.toString();
	}

	/**
	 * A null child or one of another type is ignored. Duplicates, judged by contains, are skipped,
	 * so a child is linked at most once per list.
	 */
	public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
		if(childResource != null) {
			if(childResource instanceof OMADimension) {
				if(!_unresolvedDimensionsWhenUnresolved.contains(childResource)) {
					_unresolvedDimensionsWhenUnresolved.add((OMADimension)childResource);
					((OMADimension)childResource).setOwningCube(this);
				}
			} else if(childResource instanceof OMAMeasure) {
				if(!_unresolvedMeasuresWhenUnresolved.contains(childResource)) {
					_unresolvedMeasuresWhenUnresolved.add((OMAMeasure)childResource);
					((OMAMeasure)childResource).setOwningCube(this);
				}
			}
		}
	}

	public void setUnresolvedParentResource(PhysicalResource parentResource)
	throws MetadataException {
		// Only an OMAOlapSchema is accepted as parent, and any other resource leaves the stored
		// schema unchanged.
		if(parentResource != null && parentResource instanceof OMAOlapSchema) {
			OMAOlapSchema schema = (OMAOlapSchema)parentResource;
			setOwningOlapSchema(schema);
		}
	}

	public ExternalResourceType getResourceType() {
		return(ExternalResourceType.Cube);
	}
}
