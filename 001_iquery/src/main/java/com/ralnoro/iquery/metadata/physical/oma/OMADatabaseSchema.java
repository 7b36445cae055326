/*
 * Wraps a repository database schema. It reads the DBMS name remotely and finds its parent: the
 * first package that uses the schema, kept only if that package is a SAS library. That parent is
 * the resource container for search strings. getSearchString nests this schema's name in the
 * parent's used-by clause, and getUsedBySearchString prepends the association from a using type,
 * so a child's search chains through this schema to the library.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.DatabaseSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.RelationalSchema;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Physical L1 Container specialized for use in OMA.
 */
public class OMADatabaseSchema extends OMARelationalSchema implements DatabaseSchema {
	
	private static final long serialVersionUID = 1L;
	
	private com.ralnoro.metadata.remote.DatabaseSchema _omrSchema = null;

	public OMADatabaseSchema() {
	}
	
	public OMADatabaseSchema(com.ralnoro.metadata.remote.DatabaseSchema omrDatabaseSchema, 
			SessionContextInterface session,
			MetadataServerInterface metadataServer) throws MetadataException {
		super(omrDatabaseSchema,
				session,
				metadataServer);
		
		// Kept with the narrower database-schema type so the remote calls below can use it
		// directly.
		_omrSchema = omrDatabaseSchema;
	}
	
	/**
	 * The DBMS name is the schema name reported by the remote schema object.
	 */
	public String getDbmsName() throws MetadataException {
		unresolvedCheck();
		String name = null;
		try {
			name = _omrSchema.getSchemaName();
		} catch (RemoteException e) {
			error(e);
		}
		return(name);
	}
	
	protected String getDefinitionElementName() {
		return("ReposDatabaseSchema");
	}
	
	protected Class getServerType() {
		return(OMASASWorkspaceServer.class);
	}
		
	public String getType() {
		return getMessage("Type.DatabaseSchema.txt");
	}
	
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.DatabaseSchema;
	}

	public PhysicalResource getParentResource() throws MetadataException {
		PhysicalResource returnValue = null;
		
		// An unresolved schema has no parent and returns null.
		if(!isUnresolved()) {
			try {
				List usedByPackages = AssociationListUtil.get(_omrSchema.getUsedByPackages(true));
				// Only the first used-by package is examined. If it is not a SASLibrary, or the
				// list is empty, the result is null.
				if(usedByPackages.size() > 0) {
					RelationalSchema assocMetadata = (RelationalSchema)usedByPackages.get(0);
					if(assocMetadata instanceof SASLibrary) {
						returnValue = (PhysicalResource)getReposObject(assocMetadata);
					}
				}
			} catch (MdException e) {
				// Failures here are thrown as MetadataException with no message of their own,
				// rather than passed to error().
				throw new MetadataException(null, e);
			} catch (RemoteException e) {
				throw new MetadataException(null, e);
			}
		}
		
		return(returnValue);
	}

	public OMAResourceImpl getResourceContainer() throws MetadataException {
		return(OMAResourceImpl)getParentResource();
	}

	public String getSearchString() throws MetadataException {
		StringBuffer search = new StringBuffer("*[@Name='");
		search.append(getLabel()).append("'][");
		OMAResourceImpl parent = this.getResourceContainer();
		ExternalResourceType ctype = this.getResourceType();
		search.append(parent.getUsedBySearchString(ctype)).append("]");
		return search.toString();
	}


	public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
		OMAResourceImpl parent = (OMAResourceImpl) getParentResource();
		ExternalResourceType type = this.getResourceType();
		String associationName = usingType.getAssociationToTypeName(type);
		StringBuffer search = new StringBuffer(associationName);
		search.append("/*[@Name='").append(getLabel()).append("']")
		.append("/").append(parent.getUsedBySearchString(type));
		return(search.toString());
	}

}
