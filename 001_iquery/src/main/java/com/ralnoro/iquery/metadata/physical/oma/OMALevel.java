/*
 * Wraps a remote repository level behind the Level interface, reading its label, description,
 * unique name and cardinality from the wrapped remote object. To get members, it walks from the
 * owning dimension to the cube, then to the OlapSchema and its metadata, and builds an
 * OlapServerCube. It then scans that cube's dimensions, hierarchies and levels for the first level
 * whose unique name matches this one. The owning dimension comes from the remote level when
 * resolved, and from a field set through setOwningDimension or setUnresolvedParentResource while
 * unresolved. loadData derives the hierarchy all-member name from the level's first hierarchy.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerCube;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerDimension;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerHierarchy;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerLevel;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class OMALevel extends OMAResourceImpl implements Level {
	private static final long serialVersionUID = 1L;
	/**
	 * Remote level backing every resolved lookup; it stays null after the no-arg constructor, so
	 * methods that read it call unresolvedCheck first.
	 */
	private com.ralnoro.metadata.remote.Level omrLevel = null;
    /**
     * Returned by getOwningDimension only while this level is unresolved; it may be null if no
     * parent dimension was ever set.
     */
    private OMADimension owningDimensionWhenUnresolved = null;
    /**
     * Filled by loadData with the first hierarchy's all member, or with a name built from that
     * hierarchy's name when the remote value is null or empty.
     */
    private String hierAllMember = null;
	private String uniqueNameOfHierAllMember = null;
	private boolean isDataLoaded = false;
    
    private static final Logger _logger = Logger.getLogger(OMALevel.class);
    /**
     * This package logger only decides whether the debug block in getMembers runs; the messages
     * themselves go to _logger.
     */
    private static final Logger _OMALogger = Logger.getLogger("com.ralnoro.iquery.metadata.physical.oma");

    public OMALevel(){
    }
    
	public OMALevel(
			com.ralnoro.metadata.remote.Level omrLevel,
			SessionContextInterface session,
			MetadataServerInterface metadataServer) throws MetadataException 	{
		// The remote level goes to the superclass and is also kept in omrLevel for the typed calls
		// below.
		super( omrLevel, session, metadataServer );
		this.omrLevel = omrLevel;
	}
	
	@Override
	protected String getDefinitionElementName() {
		// Levels supply no definition element name here, so any caller gets
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public String getLevelName() throws MetadataException 	{
		return getLabel();
	}

	public String getLevelCaption() throws MetadataException 	{
		return getDescription();
	}

	public List getMembers() throws MetadataException {
		unresolvedCheck();
		List members = null;
		Dimension dim = getOwningDimension();
		MetadataInterface metadata = null;
		if(dim != null) {
			//get the Metadata of the owning OlapSchema
			Cube owningCube = dim.getOwningCube();
			if(owningCube != null) {
				        
				OlapSchema olapSchema = owningCube.getOwningOlapSchema();
				// A missing schema or connection ends the call with the no-credentials message,
				// formatted with the cube name.
				if(olapSchema == null) {
					Object[] msgArgs2 = { getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt") };
					ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					throw new MetadataException(msF.toString());
				}
				Connection conn = ((OMAOlapSchema)olapSchema).getConnection();
				if(conn == null) {
					Object[] msgArgs2 = { getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt") };
					ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					throw new MetadataException(msF.toString());
				}
				if ( !(olapSchema instanceof OMAOlapSchema) ) {
					Object[] msgArgs2 = { getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt") };
					ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					throw new MetadataException(msF.toString());                  
				}
								
				metadata = ((OMAOlapSchema)olapSchema).getMetadata();
			}
			// This is also reached when the dimension has no owning cube, because metadata is then
			// still null; that case uses the no-connection message.
			if(metadata == null) {
				Object[] msgArgs2 = { getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnection.txt") };
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				throw new MetadataException(msF.toString());
			}
			//create an ODM Cube;
			OlapServerCube cube = new OlapServerCube(metadata,getCubeName());
			if ( _OMALogger.isDebugEnabled() ) {
				//Log the details of the cube  
				String[] msgArgs1 = { getCubeName() };
				_logger.debug( IQMetadataResourceBundle.getMessageString("LevelImplGetMembers.fmt.txt", msgArgs1) );                
				String[] msgArgs2 = { cube.getCubeName() };
				_logger.debug( IQMetadataResourceBundle.getMessageString("LevelImplGetCube.fmt.txt", msgArgs2) );
				String[] msgArgs3 = { cube.getLabel() };
				_logger.debug( IQMetadataResourceBundle.getMessageString("LevelImplGetCubeLabel.fmt.txt", msgArgs3) );
			}
			List dimensions = cube.getDimensions();
			OlapServerDimension dimension;
			OlapServerHierarchy hierarchy;
			OlapServerLevel level;
			Iterator it = dimensions.iterator();
			// The flag stops all three loops at the first match, so only the first level whose
			// unique name equals this one ignoring case is used; for example "[time].[year]"
			// matches "[Time].[Year]".
			boolean found = false;
			while((it.hasNext()) && (!found)) {
				dimension = (OlapServerDimension) it.next();
				List hierarchies = dimension.getHierarchies();
				//iterate through Hierarchies to find the Hierarchy
				Iterator ith = hierarchies.iterator();
				while( (ith.hasNext()) && (!found) ) {
					hierarchy = (OlapServerHierarchy) ith.next();
					List levels = hierarchy.getLevels();
					Iterator itl = levels.iterator();
					while ( (itl.hasNext()) && (!found) ) {
						level = (OlapServerLevel) itl.next();
						if (this.getUniqueName().equalsIgnoreCase(level.getLevelUniqueName())) {
							// Before its members are read, the matched server level is given this
							// level's owning dimension and the hierarchy's owning hierarchy.
							level.setOwningDimension(this.getOwningDimension());
							level.setOwningHierarchy(hierarchy.getOwningHierarchy());
							members = level.getMembers();
							found = true;
						}
					}
				}
			}
		} else {
			// Without an owning dimension, nothing is looked up; the error is logged and the
			// empty-list fallback below applies.
			if(_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
				_logger.error(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoDimension.txt"));
		}
		// When no level matched, or the match returned null, an empty ArrayList is returned, so
		// callers never receive null here.
		if(members == null){
			if(_logger.isEnabledFor(org.apache.log4j.Level.ERROR))
					_logger.error(IQMetadataResourceBundle.getStringResource("HierarchyImplErrorInMember.txt"));
			members = new ArrayList();
		}
		return members;
	}

	public int getLevelNumber() throws MetadataException 	{
		unresolvedCheck();
		int levelNumber = 0;
		try {
			// The level number is taken from the remote level's cardinality; if the call fails and
			// error returns, the default 0 is returned.
			levelNumber = omrLevel.getCardinality();
		}
		catch (RemoteException e ) {
			error( e );
		}
		return levelNumber;
	}

    public int getExpressionType() 	{
        // Levels pass code 1 to ExpressionUtil, while OMAMeasure passes 2.
        return ExpressionUtil.getExprType( 1 );
    }

    public String getDimensionName() throws MetadataException {
		Dimension dim = getOwningDimension();
		// Requires an owning dimension; while unresolved that is the field set by
		// setOwningDimension.
		return dim.getLabel();
	}
    
    public boolean isInMeasureDimension() throws MetadataException {
        int dimType = getOwningDimension().getDimensionType();
	    // The level counts as being in the measure dimension only when its dimension reports type
	    // 1.
	    return ( dimType == 1 );
    }

	public Dimension getOwningDimension() throws MetadataException 	{
		OMADimension outDimension = owningDimensionWhenUnresolved;
		
		// When resolved, the remote owning dimension is mapped to its OMADimension through
		// getReposObject. When unresolved, the stored field is used.
		if ( !isUnresolved() ) {
			try
			{
				com.ralnoro.metadata.remote.Dimension omrDimension = omrLevel.getOwningDimension();
				outDimension = (OMADimension) getReposObject( omrDimension );
			}
			catch( MdException e ) {
				error( e );
				
			}
			catch ( RemoteException e ) {
				error( e );
				
			}
		}
		
		return outDimension;
	}

	public String getCubeName() throws MetadataException 	{
		Dimension dim = getOwningDimension();
		// Needs both an owning dimension and that dimension's owning cube; the label of the cube
		// is returned.
		Cube cube = dim.getOwningCube();
		return cube.getLabel();
	}
	
	public String getUniqueName() throws MetadataException {
		unresolvedCheck();
		String uniqueName = null;
		try {
			uniqueName = omrLevel.getUniqueName();
		}
		catch ( RemoteException e ) {
			error( e );
		}
		return uniqueName;
	}
	
	public String getLevelUniqueName() throws MetadataException {
		return getUniqueName();
	}	
	
	public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
		// The all-member name is produced by loadData whenever isDataLoaded is not true.
		if ( isDataLoaded != true ) {
			loadData();
		}
		return uniqueNameOfHierAllMember;
	}	
	
	public String getSasFormat() throws MetadataException {
		return null;
	}
	
	public void setOwningDimension(OMADimension inputOwningDimension) {
		// This value is read only while the level is unresolved; once resolved, the remote owning
		// dimension is used instead.
		this.owningDimensionWhenUnresolved = inputOwningDimension;
	}

	//private methods
	private void loadData() throws MetadataException {
		// Precondition: the remote level reports at least one hierarchy, because only the first
		// one, at index 0, is used.
		if ( isDataLoaded != true ) {
			unresolvedCheck();			
			try {
				List listHiers = new ArrayList( omrLevel.getHierarchies() );
				com.ralnoro.metadata.remote.Hierarchy omrHier = (com.ralnoro.metadata.remote.Hierarchy) listHiers.get(0);
				hierAllMember = omrHier.getAllMember(); // all member
				// An all member that is null or empty is built from the hierarchy name and its
				// AllMemberCaption property, or "All " and the hierarchy name without one. For
				// hierarchy "Time" with caption "All Time" the result is "[Time].[All Time]".
				if (hierAllMember == null || hierAllMember.equalsIgnoreCase("")) {
					StringBuffer nameBuffer = new StringBuffer();
					nameBuffer.append("[");
					nameBuffer.append(omrHier.getName());
					nameBuffer.append("].[");
					String AllMemberCaption = null;
					try {
						List<Object> properties = AssociationListUtil.get( omrHier.getProperties() ); 
						boolean found = false;						
						int size = properties.size();
						// The scan stops at the first property named AllMemberCaption, compared
						// ignoring case, and takes its default value as the caption.
						for (int i = 0; i < size & !found; i++){
							com.ralnoro.metadata.remote.Property propertyO = (com.ralnoro.metadata.remote.Property )properties.get(i) ;
							if (propertyO.getPropertyName().equalsIgnoreCase("AllMemberCaption")) {
								AllMemberCaption = propertyO.getDefaultValue();
								found = true;							
							}					        
						}
					} catch (java.rmi.RemoteException ee) {
						// If reading properties fails and error returns, the caption stays null
						// and the "All <hierarchy>" fallback is used.
						error( ee );
					} catch (com.ralnoro.metadata.remote.MdException e) {
						error( e );
					}					
					nameBuffer.append(AllMemberCaption != null ? AllMemberCaption : "All " + omrHier.getName());
					nameBuffer.append("]");
					hierAllMember = nameBuffer.toString();
				}
				// Both fields end up holding the same string; the unique-name field is what
				// getUniqueNameWithHierarchyAllMember returns.
				uniqueNameOfHierAllMember = hierAllMember;
			}
			catch (MdException e) {
				error( e );
			}
			catch (RemoteException e) {
				error( e );
			}
		}		
	}
	
	public String getType() {
		return getMessage("Type.Level.txt");
	}

	public ExternalResourceType getResourceType() {
		return ExternalResourceType.Level;
	}

	/*
	* @see com.ralnoro.iquery.metadata.physical.PhysicalResource#getChildResources(ExternalResourceType type)
	*/
	public List getChildResources(ExternalResourceType type) throws MetadataException {
		// Levels report no child resources and return null, not an empty list.
		return null;
	}
	
	/*
	* @see com.ralnoro.iquery.metadata.physical.PhysicalResource#getParentResource()
	*/
	public PhysicalResource getParentResource() throws MetadataException {
		// The parent is whatever container the superclass resolves for this resource.
		return getResourceContainer();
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
		// Only an OMADimension parent is stored; null and any other type are ignored.
		if(parentResource != null) {
			if(parentResource instanceof OMADimension) {
				setOwningDimension((OMADimension)parentResource);
			}
		}
	}

}
