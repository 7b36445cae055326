/*
 * Wraps a remote repository measure behind the Measure interface, reading its label, description,
 * unique name, SAS format and statistic from the wrapped remote object. The owning cube is the
 * first cube the remote measure lists when resolved, or the cube stored through setOwningCube or
 * setUnresolvedParentResource while unresolved. That cube is also the measure's resource container
 * and parent. The owning dimension is available only when resolved, so getDimensionName falls back
 * to the type string for unresolved measures. The unique name also serves as the measure unique
 * name and the hierarchy all-member name.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class OMAMeasure extends OMAResourceImpl implements Measure {
	private static final long serialVersionUID = 1L;
	/**
	 * Remote measure backing every resolved lookup; it stays null after the no-arg constructor, so
	 * methods that read it call unresolvedCheck first.
	 */
	private com.ralnoro.metadata.remote.Measure omrMeasure = null;
	/**
	 * Returned by getOwningCube only while the measure is unresolved.
	 */
	private OMACube owningCubeWhenUnresolved = null;

	public OMAMeasure() {
	}

	public OMAMeasure(	com.ralnoro.metadata.remote.Measure omrMeasure,
						SessionContextInterface session,
	                    MetadataServerInterface metadataServer) throws MetadataException 	{
		super( omrMeasure, session, metadataServer ) ;
		this.omrMeasure = omrMeasure;
	}
	
	@Override
	protected String getDefinitionElementName() {
		return "ReposMeasure";
	}	

	@Override
	public String getRelationshipNameFromKnownConstrainer() {
		return "Measures";
	}
	
	public String getMeasureName() throws MetadataException 	{
		return getLabel();
	}

	public String getMeasureCaption() throws MetadataException 	{
		return getDescription();
	}

	/**
	 * Maps the remote statistic, compared ignoring case, to an integer code. For example, "avg"
	 * gives 5 and "Sum" gives 1. An unlisted statistic keeps the default 9, and so does a failed
	 * remote call if error returns.
	 */
	public int getAggregator() throws MetadataException {
		unresolvedCheck();
		int type = 9;
		try {
			String s = omrMeasure.getStatistic();
			if ( s.equalsIgnoreCase("SUM") ) {
				type = 1;
			} else if ( s.equalsIgnoreCase("AVG") ) {
				type = 5;
			} else if ( s.equalsIgnoreCase("N") ) {
				type = 2;
			} else if ( s.equalsIgnoreCase("MIN") ) {
				type = 3;
			} else if ( s.equalsIgnoreCase("MAX") ) {
				type = 4;
			} else if ( s.equalsIgnoreCase("VAR") ) {
				type = 6;
			} else if ( s.equalsIgnoreCase("STD") ) {
				type = 7;
			} else if ( s.equalsIgnoreCase("CALCULATED") ) {
				type = 8;	
			}

		}
		catch ( RemoteException e ) {
			error( e );
		}
		return type;
	}

	public Cube getOwningCube() throws MetadataException 	{
		OMACube outCube = owningCubeWhenUnresolved;
		
		// When resolved, the first cube the remote measure lists is mapped to its OMACube; a
		// measure listing no cubes gets null. When unresolved, the stored cube is returned.
		if ( isUnresolved() == false ) {
			try
			{
				// The remote collection is copied into a list so its first element can be taken by
				// index.
				List cubes = new ArrayList( omrMeasure.getCubes() );
				
				if ( cubes.size() > 0 ) {
					// this will get the resolved cube
					com.ralnoro.metadata.remote.Cube omrCube = (com.ralnoro.metadata.remote.Cube) cubes.get(0);
					outCube = (OMACube) getReposObject( omrCube );
				}
				else {
					// apparently this measure is an orphan
					outCube = null;
				}
			}
			catch ( MdException e ) {
				error( e );
			}
			catch ( RemoteException e ) {
				error( e );
			}
		}
		
		return outCube;
	}

		public int getExpressionType() 	{
			return ExpressionUtil.getExprType( 2 );
		}

		public ExternalResourceType getResourceType() {
			return ExternalResourceType.Measure;
		}
		
		public String getDimensionName() throws MetadataException {
			// Don't access the owning dimension while unresolved
			if (isUnresolved()) {
				//just return the string representation, as we don't have anything more meaningful to return at the moment...
				_logger.debug("Measure " + getLabel() + " is unresolved so we returned the Type string");
				return getType();
			} else {
				Dimension dim = getOwningDimension();
				return dim.getLabel();
			}
		}
	    
	    public boolean isInMeasureDimension() throws MetadataException {
		    // A measure always reports itself as being in the measure dimension, with no remote
		    // call.
		    return true;
	    }
	    
	public Dimension getOwningDimension() throws MetadataException 	{
		// Unlike getOwningCube, this has no unresolved fallback; the remote measure must be
		// present.
		unresolvedCheck();
		OMADimension outDimension = null;
		try
		{
			com.ralnoro.metadata.remote.Dimension omrDimension = omrMeasure.getOwningDimension();
			outDimension = (OMADimension) getReposObject( omrDimension );
		}
		catch( MdException e ) {
			error( e );
		}
		catch ( RemoteException e ) {
			error( e );
		}
		return outDimension;
	}

		/* (non-Javadoc)
		 * @see com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl#getResourceContainer()
		 */
		public OMAResourceImpl getResourceContainer() throws MetadataException {
			// The container is the owning cube, which is null for a resolved measure that lists no
			// cubes.
			return (OMAResourceImpl) getOwningCube();
		}

		public String getCubeName() throws MetadataException {
			Cube owningCube = getOwningCube();
			// Needs an owning cube; for a measure that lists no cubes, getOwningCube returns null.
			return owningCube.getLabel();
		}
		
		public String getUniqueName() throws MetadataException {
			unresolvedCheck();
			String uniqueName = null;
			try {
				uniqueName = omrMeasure.getUniqueName();
			}
			catch ( RemoteException e ) {
				error( e );
			}
			return uniqueName;
		}
		
		public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
			// Measures have no hierarchy all member, so the plain unique name is returned.
			return getUniqueName();
		}

		public String getMeasureUniqueName() throws MetadataException {
			return getUniqueName();
		}
		
		public String getSasFormat() throws MetadataException {
			unresolvedCheck();
			String format = null;
			try {
				format = omrMeasure.getSASFormat();
			}
			catch ( RemoteException e ) {
				error( e );
			}
			return format;
		}
		
		public void setOwningCube(OMACube inputOwningCube) {
			// This value is read only while the measure is unresolved; once resolved, the remote
			// cube list is used.
			this.owningCubeWhenUnresolved = inputOwningCube;
		}

		public String getType() {
			return getMessage("Type.Measure.txt");
		}
		
		/*
		* @see com.ralnoro.iquery.metadata.physical.PhysicalResource#getChildResources(ExternalResourceType type)
		*/
		public List getChildResources(ExternalResourceType type) throws MetadataException {
			return null;
		}
		
		/*
		* @see com.ralnoro.iquery.metadata.physical.PhysicalResource#getParentResource()
		*/
		public PhysicalResource getParentResource() throws MetadataException {
			// The parent is the same owning cube that getResourceContainer returns.
			return getOwningCube();
		}
		
		/*
		* @see com.ralnoro.iquery.metadata.physical.PhysicalResource#addUnresolvedChildResource(PhysicalResource childResource)
		*/
		public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
		}
		
		/*
		* @see com.ralnoro.iquery.metadata.physical.PhysicalResource#setUnresolvedParentResource(PhysicalResource parentResource)
		*/
		public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
			// Only an OMACube parent is stored; null and any other type are ignored.
			if(parentResource != null) {
				if(parentResource instanceof OMACube) {
					setOwningCube((OMACube)parentResource);
				}
			}
		}		
		
	
	}
