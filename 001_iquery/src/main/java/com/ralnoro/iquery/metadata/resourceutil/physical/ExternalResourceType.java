package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.DatabaseSchema;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.metadata.remote.CMetadata;

import java.rmi.RemoteException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * The kinds of physical (external) resources an information map uses, from the servers down to
 * the columns and the items of cubes. Each kind knows the metadata type of its repository
 * objects, which kinds can hold it (its parents), the association that leads from it to a parent
 * in metadata searches, and how to make an unresolved resource of its kind. The kinds are ordered
 * parents first, which is the order in which resources are resolved and replaced.
 */
public class ExternalResourceType extends AbstractEnumerationObject implements Comparable<ExternalResourceType> {

    private static final Logger _logger = Logger.getLogger(ExternalResourceType.class);

    /**
     * Must stay declared before the constants below: static initializers run in text order, so each
     * constant's registration sees this empty array rather than null.
     */
    private static ExternalResourceType[] ALL_DEFINED = new ExternalResourceType[0];

    /** A SAS workspace server (its server context in metadata). */
    public static final ExternalResourceType WorkspaceServer = new ExternalResourceType("WorkspaceServer", "ServerContext", "SASWorkspaceServer");
    /** A SAS OLAP server (its server context in metadata). */
    public static final ExternalResourceType OLAPServer = new ExternalResourceType("OLAPServer", "ServerContext", "SASOLAPServer");
    /** A SAS library. */
    public static final ExternalResourceType Library = new ExternalResourceType("Library", "SASLibrary", "Library");
    /** A schema of a database management system, used by a SAS library. */
    public static final ExternalResourceType DatabaseSchema = new ExternalResourceType("DatabaseSchema", "DatabaseSchema", "DatabaseSchema");
    /** Any other relational schema. */
    public static final ExternalResourceType RelationalSchema = new ExternalResourceType("RelationalSchema", "RelationalSchema", "RelationalSchema");
    /** An OLAP schema. */
    public static final ExternalResourceType OLAPSchema = new ExternalResourceType("OLAPSchema", "OLAPSchema", "OLAPSchema");
    /** A physical table. */
    public static final ExternalResourceType Table = new ExternalResourceType("Table", "PhysicalTable", "Table");
    /** A column of a table. */
    public static final ExternalResourceType Column = new ExternalResourceType("Column", "Column", "Column");
    /** An OLAP cube. */
    public static final ExternalResourceType Cube = new ExternalResourceType("Cube", "Cube", "Cube");
    /** A dimension of a cube. */
    public static final ExternalResourceType Dimension = new ExternalResourceType("Dimension", "Dimension", "Dimension");
    /** A hierarchy of a dimension. */
    public static final ExternalResourceType Hierarchy = new ExternalResourceType("Hierarchy", "Hierarchy", "Hierarchy");
    /** A level of a dimension. */
    public static final ExternalResourceType Level = new ExternalResourceType("Level", "Level", "Level");
    /** A level qualified by the hierarchy it is used in. */
    public static final ExternalResourceType QualifiedLevel = new ExternalResourceType("QualifiedLevel", "Level", "QualifiedLevel");
    /** A measure of a cube. */
    public static final ExternalResourceType Measure = new ExternalResourceType("Measure", "Measure", "Measure");
    /** A calculated measure of a cube. */
    public static final ExternalResourceType CalculatedMeasure = new ExternalResourceType("CalculatedMeasure", "CalculatedMeasure", "CalculatedMeasure");
    /** A named set of a hierarchy. */
    public static final ExternalResourceType NamedSet = new ExternalResourceType("NamedSet", "NamedSet", "NamedSet");
    /** A calculated member of a hierarchy. */
    public static final ExternalResourceType CalculatedMember = new ExternalResourceType("CalculatedMember", "CalculatedMember", "CalculatedMember");
    /** A stored process run by a server; it is no object of the metadata model itself. */
    public static final ExternalResourceType StoredProcess = new ExternalResourceType("StoredProcess", null, "StoredProcess");

    static {
        // the kinds that can hold each kind, with the association that leads to them
        Library.addParent(WorkspaceServer, "DeployedComponents");
        // Library is its own parent, so isSuitableParentType(Library, Library) is true.
        Library.addParent(Library, "UsedByPackages");
        DatabaseSchema.addParent(Library, "UsedByPackages");
        RelationalSchema.addParent(Library, "UsedByPackages");
        OLAPSchema.addParent(OLAPServer, "DeployedComponents");
        Table.addParent(Library, "TablePackage");
        Table.addParent(DatabaseSchema, "TablePackage");
        Table.addParent(RelationalSchema, "TablePackage");
        Column.addParent(Table, "Table");
        Cube.addParent(OLAPSchema, "AssociatedOLAPSchema");
        Dimension.addParent(Cube, "Cubes");
        Hierarchy.addParent(Dimension, "OwningDimension");
        // Level has two parents, so a level can be reached from its dimension or from a hierarchy.
        Level.addParent(Dimension, "Dimension");
        Level.addParent(Hierarchy, "Hierarchies");
        QualifiedLevel.addParent(Hierarchy, "Hierarchies");
        Measure.addParent(Cube, "Cubes");
        CalculatedMeasure.addParent(Cube, "Cubes");
        NamedSet.addParent(Hierarchy, "AssociatedHierarchies");
        CalculatedMember.addParent(Hierarchy, "OwningHierarchy");
        // StoredProcess has two server parents; getAssociationToTypeName gives "ComputeLocations"
        // for either.
        StoredProcess.addParent(WorkspaceServer, "ComputeLocations");
        StoredProcess.addParent(OLAPServer, "ComputeLocations");
    }

    /** The position of this kind in the resolution order. */
    private final int _rank;

    /** The metadata type of the repository objects of this kind, null if none. */
    private final String _omrType;

    /** The type shown to users when there is no metadata type. */
    private final String _publicType;

    /** The kinds that can hold this kind. */
    private ExternalResourceType[] _parents = new ExternalResourceType[0];

    /** The association names that lead to each parent, in the order of _parents. */
    private String[] _associationsToParents = new String[0];

    /**
     * Each kind gets the text key ExternalResourceType.<name>.txt, for example
     * ExternalResourceType.Table.txt.
     */
    private ExternalResourceType(String name, String omrType, String publicType) {
        super("ExternalResourceType." + name + ".txt", name, name);
        // ALL_DEFINED grows by one for each kind built, so ranks rise by one in declaration order;
        // compareTo relies only on that order, not on where the ranks start.
        _rank = ALL_DEFINED.length - 1;
        _omrType = omrType;
        _publicType = publicType;
    }

    /**
     * Keeps _parents and _associationsToParents the same length and aligned by index. It is called
     * only from the static block, so both arrays are fixed once the class is initialized.
     */
    private void addParent(ExternalResourceType parent, String associationName) {
        int size = _parents.length;
        ExternalResourceType[] parents = new ExternalResourceType[size + 1];
        String[] associations = new String[size + 1];
        System.arraycopy(_parents, 0, parents, 0, size);
        System.arraycopy(_associationsToParents, 0, associations, 0, size);
        parents[size] = parent;
        associations[size] = associationName;
        _parents = parents;
        _associationsToParents = associations;
    }

    @Override
    protected void registerInstance() {
        // The array is replaced by a copy one element longer; registration order is declaration
        // order, which is also the resolution order.
        ExternalResourceType[] target = new ExternalResourceType[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
        target[ALL_DEFINED.length] = this;
        ALL_DEFINED = target;
    }

    /**
     * Enumerates all the kinds, parents first.
     *
     * @return an enumerator over all kinds in resolution order
     */
    public static Enumeration enumeration() {
        return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
    }

    @Override
    public Enumeration enumerateSiblings() {
        return ExternalResourceType.enumeration();
    }

    /**
     * Returns the metadata type of the repository objects of this kind, such as "PhysicalTable",
     * or null for a kind that has none.
     *
     * @return the metadata type, or null
     */
    public String getOMRType() {
        return _omrType;
    }

    /**
     * Returns the type shown to users for this kind.
     *
     * @return the public type
     */
    public String getPublicType() {
        return _publicType;
    }

    /**
     * Returns the metadata type of the given resource: the type of its repository object when it
     * has one, else the metadata type of this kind, else its public type.
     *
     * @param resource a resource of this kind
     * @return the metadata type
     */
    public String getMetadataType(PhysicalResource resource) {
        String out = null;
        if (resource instanceof OMAResource) {
            // A repository object that cannot report its type is logged and treated like one with
            // no object.
            CMetadata omaObject = ((OMAResource) resource).getOMAObject();
            if (omaObject != null) {
                try {
                    out = omaObject.getCMetadataType();
                } catch (RemoteException e) {
                    _logger.warn(e.getMessage(), e);
                }
            }
        }
        // Fallback for non-repository resources or a failed lookup: StoredProcess, which has no
        // metadata type, gives "StoredProcess".
        if (out == null) {
            out = (_omrType != null) ? _omrType : _publicType;
        }
        return out;
    }

    /**
     * Returns the kind whose repository objects have the given metadata type; the first one in
     * resolution order when several kinds share the type.
     *
     * @param metadataType the metadata type, such as "SASLibrary"
     * @return the kind, or null if none has that metadata type
     */
    public static ExternalResourceType getExternalResourceTypeForMetadataType(String metadataType) {
        ExternalResourceType out = null;
        // The first match wins: "ServerContext" gives WorkspaceServer, never OLAPServer, and
        // "Level" gives Level, never QualifiedLevel. Case is ignored, and null gives null.
        for (int i = 0; i < ALL_DEFINED.length && out == null; i++) {
            if (ALL_DEFINED[i]._omrType != null && ALL_DEFINED[i]._omrType.equalsIgnoreCase(metadataType)) {
                out = ALL_DEFINED[i];
            }
        }
        return out;
    }

    /**
     * Returns the kind of the given resource, or null if it is of no known kind.
     *
     * @param resource the resource
     * @return its kind
     */
    public static ExternalResourceType getType(PhysicalResource resource) {
        ExternalResourceType out = null;
        // The first matching test wins. A resource that is both a QualifiedLevel and a Level maps
        // to QualifiedLevel, and an OMACalculatedMeasure that is also a Measure maps to
        // CalculatedMeasure. Moving a test changes which kind such a resource gets.
        if (resource instanceof OlapServer) {
            out = OLAPServer;
        } else if (resource instanceof RelationalServer) {
            out = WorkspaceServer;
        } else if (resource instanceof SASLibrary) {
            out = Library;
        } else if (resource instanceof DatabaseSchema) {
            out = DatabaseSchema;
        } else if (resource instanceof RelationalSchema) {
            out = RelationalSchema;
        } else if (resource instanceof OlapSchema) {
            out = OLAPSchema;
        } else if (resource instanceof Table) {
            out = Table;
        } else if (resource instanceof Column) {
            out = Column;
        } else if (resource instanceof Cube) {
            out = Cube;
        } else if (resource instanceof Dimension) {
            out = Dimension;
        } else if (resource instanceof Hierarchy) {
            out = Hierarchy;
        } else if (resource instanceof QualifiedLevel) {
            out = QualifiedLevel;
        } else if (resource instanceof Level) {
            out = Level;
        } else if (resource instanceof OMACalculatedMeasure) {
            out = CalculatedMeasure;
        } else if (resource instanceof Measure) {
            out = Measure;
        } else if (resource instanceof NamedSet) {
            out = NamedSet;
        } else if (resource instanceof CalculatedMember) {
            out = CalculatedMember;
        } else if (resource instanceof JFSResource) {
            out = StoredProcess;
        }
        // A null resource passes no instanceof test and gives null.
        return out;
    }

    /**
     * Returns the kind of the given repository resource, or null if it is of no known kind.
     *
     * @param resource the resource
     * @return its kind
     */
    public static ExternalResourceType getType(AbstractModelRepositoryResource resource) {
        // The cast throws ClassCastException for a resource that is not a PhysicalResource; a null
        // resource passes the cast and gives null.
        return getType((PhysicalResource) resource);
    }

    /**
     * Whether resources of the parent kind can hold resources of the child kind.
     *
     * @param childType the kind of the child
     * @param parentType the kind of the parent
     * @return true if the parent kind is one of the parents of the child kind
     */
    public static boolean isSuitableParentType(ExternalResourceType childType, ExternalResourceType parentType) {
        // A null child kind gives false; a null parent kind matches no parent and also gives
        // false.
        return childType != null && childType.indexOfParent(parentType) >= 0;
    }

    private int indexOfParent(ExternalResourceType parentType) {
        int out = -1;
        // Parents are compared by identity, as each kind is a single constant.
        for (int i = 0; i < _parents.length && out < 0; i++) {
            if (_parents[i] == parentType) {
                out = i;
            }
        }
        return out;
    }

    /**
     * Whether resources of this kind are held by resources of another kind.
     *
     * @return true if this kind has parent kinds
     */
    public boolean hasParentType() {
        return _parents.length > 0;
    }

    /**
     * Whether resources of this kind hold resources of another kind.
     *
     * @return true if some kind has this kind as a parent
     */
    public boolean hasChildType() {
        boolean out = false;
        for (int i = 0; i < ALL_DEFINED.length && !out; i++) {
            // Kinds with no child kind: Column, Level, QualifiedLevel, Measure, CalculatedMeasure,
            // NamedSet, CalculatedMember and StoredProcess.
            out = ALL_DEFINED[i].indexOfParent(this) >= 0;
        }
        return out;
    }

    /**
     * Returns the name of the metadata association that leads from a resource of this kind to a
     * resource of the given kind that holds it, for metadata searches. When the given kind holds
     * this kind only through a kind in between, the associations are chained with "/"; when it
     * cannot hold it at all, "*" stands for any association.
     *
     * @param type the kind of the holding resource
     * @return the association path
     */
    public String getAssociationToTypeName(ExternalResourceType type) {
        String out = null;
        // Column to Library has no direct parent, so the path goes through Table and gives
        // "Table/PhysicalTable/TablePackage". Cube to OLAPServer gives
        // "AssociatedOLAPSchema/OLAPSchema/DeployedComponents".
        int index = indexOfParent(type);
        if (index >= 0) {
            out = _associationsToParents[index];
        } else {
            // Only one kind in between is searched, and it must hold the target kind directly.
            // Column to WorkspaceServer therefore gives "*", because no server holds Table
            // directly.
            for (int i = 0; i < _parents.length && out == null; i++) {
                // The self-parent of Library is skipped here so the search never goes through the
                // same kind. Parents are tried in the order added, and the first that holds the
                // target gives the path.
                if (_parents[i] != this && _parents[i].indexOfParent(type) >= 0) {
                    // The middle segment is the intermediate kind's metadata type, or "*" for a
                    // kind without one.
                    out = _associationsToParents[i] + "/" + _parents[i].getOMRTypeOrWildcard() + "/"
                          + _parents[i].getAssociationToTypeName(type);
                }
            }
        }
        // No path at all, including for a null or unrelated kind, gives the wildcard "*".
        return (out == null) ? "*" : out;
    }

    private String getOMRTypeOrWildcard() {
        return (_omrType == null) ? "*" : _omrType;
    }

    /**
     * Makes a new unresolved resource of this kind, to be filled in by the caller.
     *
     * @return the unresolved resource
     */
    public PhysicalResource createUnresolvedPhysicalResource() {
        AbstractModelRepositoryResource out;
        if (this == WorkspaceServer) {
            out = new OMASASWorkspaceServer();
        } else if (this == OLAPServer) {
            out = new OMASASOlapServer();
        } else if (this == Library) {
            out = new OMASASLibrary();
        } else if (this == DatabaseSchema || this == RelationalSchema) {
            out = new OMADatabaseSchema();
        } else if (this == OLAPSchema) {
            out = new OMAOlapSchema();
        } else if (this == Table) {
            out = new OMATable();
        } else if (this == Column) {
            out = new OMAColumn();
        } else if (this == Cube) {
            out = new OMACube();
        } else if (this == Dimension) {
            out = new OMADimension();
        } else if (this == Hierarchy) {
            out = new OMAHierarchy();
        } else if (this == Level) {
            out = new OMALevel();
        } else if (this == QualifiedLevel) {
            out = new OMAQualifiedLevel();
        } else if (this == Measure) {
            out = new OMAMeasure();
        } else if (this == CalculatedMeasure) {
            out = new OMACalculatedMeasure();
        } else if (this == NamedSet) {
            out = new OMANamedSet();
        } else if (this == CalculatedMember) {
            out = new OMACalculatedMember();
        } else {
            out = new JFSStoredProcess();
        }
        out.setUnresolved();
        return out;
    }

    /**
     * Orders the kinds parents first: a kind comes before the kinds it can hold.
     */
    public int compareTo(ExternalResourceType other) {
        // Integer.compare cannot overflow the way subtracting ranks could; kinds declared earlier,
        // the parents, sort first.
        return Integer.compare(_rank, other._rank);
    }
}
