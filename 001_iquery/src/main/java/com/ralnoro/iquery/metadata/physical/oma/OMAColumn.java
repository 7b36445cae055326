/*
 * Adapts a remote repository column to the Column interface, answering most queries by calling the
 * wrapped remote column and sending RemoteException or MdException to error(). A column can also
 * be unresolved: its SAS name, SAS type and owning table are then held in local fields, filled by
 * setExternalReferenceInfo, setUnresolvedProperties, setOwningTable or readExternalReferenceV1.
 * getSasName, getSasType, getOwningTable and getLabel fall back to those fields, while the DBMS,
 * length, format and key getters call unresolvedCheck first. SAS name and type are cached in
 * transient fields on first read. getKeys(Class) picks keys by the requested class, and the
 * isXxxKey tests only check that the picked list is not empty.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.IndexKey;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.PrimaryKey;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.TableRelationshipKey;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;

/**
 * An implementation of {@link Column} based on the OMA.
 * 
 */
public class OMAColumn extends OMAResourceImpl implements Column {

    /**
     * serialVersionUID for serialization compatibility
     */
    private static final long serialVersionUID = 1L;

    /**
     * OMR reference to physical column
     */
    private com.ralnoro.metadata.remote.Column _omrColumn;

    /**
     * Owning table used while this column is unresolved
     */
    private OMATable _owningTableWhenUnresolved = null;

    /**
     * OK to be stale, non serializable
     */
    private transient String _colSasName = null;

    /**
     * OK to be stale, non serializable
     */
    private transient String _colSasType = null;

    /** Type of the column at the time it became unresolved */
    private String _sasColumnTypeWhenUnresolved;

    /** Name of the column at the time it became unresolved */
    private String _sasColumnNameWhenUnresolved;

    /**
     * Constructs an instance
     */
    public OMAColumn() {
    }

    /**
     * Constructs an instance
     * 
     * @param omrColumn
     *            the omr column
     * @param session
     *            the session
     * @param metadataServer
     *            the metadataServer
     * @throws MetadataException
     *             if unable to communicate with the metadata server
     */
    public OMAColumn( com.ralnoro.metadata.remote.Column omrColumn, SessionContextInterface session, MetadataServerInterface metadataServer ) throws MetadataException {
        super( omrColumn, session, metadataServer );
        // Every resolved getter reads through this reference; the no-argument constructor leaves
        // it null, so only the unresolved paths avoid it on such an instance.
        _omrColumn = omrColumn;
    }

    /**
     * Returns the name of the element used when persisting this column.
     */
    @Override
    protected String getDefinitionElementName() {
        // Element name used when this column is written out as a definition.
        return "ReposColumn";
    }

    /**
     * Returns the expression type, which is used by the reader when an
     * unresolved item is referenced.
     * 
     * @return the expression type
     */
    public int getExpressionType() {
        // Maps the SAS type to an expression code: "C" gives 3, "N" gives 2, and anything else,
        // including null or a lowercase "n", leaves 0. For example, after
        // setExternalReferenceInfo("AGE", true) the type is "N", so this returns 2.
        int outExprType = 0; // undecided
        try {
            // getSasType works while unresolved, so this method answers for unresolved columns as
            // well.
            String sasType = getSasType();
            if ( sasType != null ) {
                if ( sasType.equals( "C" ) ) {
                    outExprType = 3; // character
                } else if ( sasType.equals( "N" ) ) {
                    outExprType = 2; // numeric
                }
            }
        } catch ( MetadataException me ) {
            // Swallow the exception. This way, expression type is "undecided"
            // and the caller of getExpressionType cannot detect the error
            if ( _logger.isDebugEnabled() ) {
                // The failure is only logged at debug level; the method still returns 0, so
                // callers cannot tell an error from an unknown type.
                _logger.debug( me.getMessage() );
            }
        }
        return outExprType;
    }

    /**
     * Returns a string for this data type. see
     * com.ralnoro.iquery.metadata.physical.Column
     * 
     * @param javaSqlDataType
     *            the data type
     * @return a string for this type
     */
    public static String dataTypeToString( int javaSqlDataType ) {
        // Tests the code against each java.sql.Types constant in turn; any code not listed, such
        // as Types.BOOLEAN, falls through to "OTHER".
        String out = "OTHER"; // default
        
        if ( javaSqlDataType == Types.ARRAY ) {
            out = "ARRAY";
        } else if ( javaSqlDataType == Types.BIGINT ) {
            out = "BIGINT";
        } else if ( javaSqlDataType == Types.BINARY ) {
            out = "BINARY";
        } else if ( javaSqlDataType == Types.BIT ) {
            out = "BIT";
        } else if ( javaSqlDataType == Types.BLOB ) {
            out = "BLOB";
        } else if ( javaSqlDataType == Types.CHAR ) {
            out = "CHAR";
        } else if ( javaSqlDataType == Types.CLOB ) {
            out = "CLOB";
        } else if ( javaSqlDataType == Types.DATE ) {
            out = "DATE";
        } else if ( javaSqlDataType == Types.DECIMAL ) {
            out = "DECIMAL";
        } else if ( javaSqlDataType == Types.DISTINCT ) {
            out = "DISTINCT";
        } else if ( javaSqlDataType == Types.DOUBLE ) {
            out = "DOUBLE";
        } else if ( javaSqlDataType == Types.FLOAT ) {
            out = "FLOAT";
        } else if ( javaSqlDataType == Types.INTEGER ) {
            out = "INTEGER";
        } else if ( javaSqlDataType == Types.JAVA_OBJECT ) {
            out = "JAVA_OBJECT";
        } else if ( javaSqlDataType == Types.LONGVARBINARY ) {
            out = "LONGVARBINARY";
        } else if ( javaSqlDataType == Types.LONGVARCHAR ) {
            out = "LONGVARCHAR";
        } else if ( javaSqlDataType == Types.NULL ) {
            out = "NULL";
        } else if ( javaSqlDataType == Types.NUMERIC ) {
            out = "NUMERIC";
        } else if ( javaSqlDataType == Types.OTHER ) {
            out = "OTHER";
        } else if ( javaSqlDataType == Types.REAL ) {
            out = "REAL";
        } else if ( javaSqlDataType == Types.REF ) {
            out = "REF";
        } else if ( javaSqlDataType == Types.SMALLINT ) {
            out = "SMALLINT";
        } else if ( javaSqlDataType == Types.STRUCT ) {
            out = "STRUCT";
        } else if ( javaSqlDataType == Types.TIME ) {
            out = "TIME";
        } else if ( javaSqlDataType == Types.TIMESTAMP ) {
            out = "TIMESTAMP";
        } else if ( javaSqlDataType == Types.TINYINT ) {
            out = "TINYINT";
        } else if ( javaSqlDataType == Types.VARBINARY ) {
            out = "VARBINARY";
        } else if ( javaSqlDataType == Types.VARCHAR ) {
            out = "VARCHAR";
        }

        return out;
    }

    /**
     * Returns the java.sql.Types constant.
     * 
     * @param stringFormOfJavaSqlDataType
     *            the string form
     * @return the java.sql.Types constant.
     */
    public static int dataTypeFromString( String stringFormOfJavaSqlDataType ) {
        // Inverse of dataTypeToString: an exact, case-sensitive match, so "varchar" gives
        // Types.OTHER. A null argument throws NullPointerException, because equals is called on
        // it. For each listed type, dataTypeFromString(dataTypeToString(t)) returns t again.
        int out = Types.OTHER; // default

        if ( stringFormOfJavaSqlDataType.equals( "ARRAY" ) ) {
            out = Types.ARRAY;
        } else if ( stringFormOfJavaSqlDataType.equals( "BIGINT" ) ) {
            out = Types.BIGINT;
        } else if ( stringFormOfJavaSqlDataType.equals( "BINARY" ) ) {
            out = Types.BINARY;
        } else if ( stringFormOfJavaSqlDataType.equals( "BIT" ) ) {
            out = Types.BIT;
        } else if ( stringFormOfJavaSqlDataType.equals( "BLOB" ) ) {
            out = Types.BLOB;
        } else if ( stringFormOfJavaSqlDataType.equals( "CHAR" ) ) {
            out = Types.CHAR;
        } else if ( stringFormOfJavaSqlDataType.equals( "CLOB" ) ) {
            out = Types.CLOB;
        } else if ( stringFormOfJavaSqlDataType.equals( "DATE" ) ) {
            out = Types.DATE;
        } else if ( stringFormOfJavaSqlDataType.equals( "DECIMAL" ) ) {
            out = Types.DECIMAL;
        } else if ( stringFormOfJavaSqlDataType.equals( "DISTINCT" ) ) {
            out = Types.DISTINCT;
        } else if ( stringFormOfJavaSqlDataType.equals( "DOUBLE" ) ) {
            out = Types.DOUBLE;
        } else if ( stringFormOfJavaSqlDataType.equals( "FLOAT" ) ) {
            out = Types.FLOAT;
        } else if ( stringFormOfJavaSqlDataType.equals( "INTEGER" ) ) {
            out = Types.INTEGER;
        } else if ( stringFormOfJavaSqlDataType.equals( "JAVA_OBJECT" ) ) {
            out = Types.JAVA_OBJECT;
        } else if ( stringFormOfJavaSqlDataType.equals( "LONGVARBINARY" ) ) {
            out = Types.LONGVARBINARY;
        } else if ( stringFormOfJavaSqlDataType.equals( "LONGVARCHAR" ) ) {
            out = Types.LONGVARCHAR;
        } else if ( stringFormOfJavaSqlDataType.equals( "NULL" ) ) {
            out = Types.NULL;
        } else if ( stringFormOfJavaSqlDataType.equals( "NUMERIC" ) ) {
            out = Types.NUMERIC;
        } else if ( stringFormOfJavaSqlDataType.equals( "OTHER" ) ) {
            out = Types.OTHER;
        } else if ( stringFormOfJavaSqlDataType.equals( "REAL" ) ) {
            out = Types.REAL;
        } else if ( stringFormOfJavaSqlDataType.equals( "REF" ) ) {
            out = Types.REF;
        } else if ( stringFormOfJavaSqlDataType.equals( "SMALLINT" ) ) {
            out = Types.SMALLINT;
        } else if ( stringFormOfJavaSqlDataType.equals( "STRUCT" ) ) {
            out = Types.STRUCT;
        } else if ( stringFormOfJavaSqlDataType.equals( "TIME" ) ) {
            out = Types.TIME;
        } else if ( stringFormOfJavaSqlDataType.equals( "TIMESTAMP" ) ) {
            out = Types.TIMESTAMP;
        } else if ( stringFormOfJavaSqlDataType.equals( "TINYINT" ) ) {
            out = Types.TINYINT;
        } else if ( stringFormOfJavaSqlDataType.equals( "VARBINARY" ) ) {
            out = Types.VARBINARY;
        } else if ( stringFormOfJavaSqlDataType.equals( "VARCHAR" ) ) {
            out = Types.VARCHAR;
        }

        return out;
    }

    /**
     * Gets the table associated with this column
     * 
     * @return Returns the table associated with this column
     * @throws MetadataException
     *             if unable to communicate with the metadata server
     */
    public Table getOwningTable() throws MetadataException {
        if ( _logger.isDebugEnabled() && IQSystemProperties.isVerboseLoggingEnabled() ) {
            _logger.debug( ">> getOwningTable" );
        }
        // Starts with the table recorded for the unresolved case; a resolved column replaces it
        // with the wrapper of its remote table.
        OMATable outTable = _owningTableWhenUnresolved;
        try {
            if ( !isUnresolved() ) {
                CMetadata omrTable = _omrColumn.getTable();
                // getReposObject turns the remote table into its wrapper, and the cast requires
                // that wrapper to be an OMATable.
                outTable = (OMATable) getReposObject( omrTable );
            }
        } catch ( MdException e ) {
            // Both remote failure types go through the shared error() handler.
            error( e );
        } catch ( RemoteException e ) {
            error( e );
        }
        if ( _logger.isDebugEnabled() && IQSystemProperties.isVerboseLoggingEnabled() ) {
            _logger.debug( "<< getOwningTable returning: " + Utils.toString( outTable ) );
        }
        return outTable;
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl#getResourceContainer()
     */
    @Override
    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // The value is either the recorded OMATable or one cast to OMATable in getOwningTable, and
        // it may be null when no table was recorded.
        return (OMAResourceImpl) getOwningTable();
    }

    /**
     * Returns the relationship name to go from a known constrainer to items of
     * this type.
     * 
     * @return the relationship name
     */
    @Override
    public String getRelationshipNameFromKnownConstrainer() {
        // Relationship name used to reach columns from a known constrainer.
        return "Columns";
    }

    /**
     * Returns the unresolved column name, or the description if set, or else
     * the inherited label.
     */
    @Override
    public String getLabel() {
        // An unresolved column is labelled by its stored SAS name, which may be null. A resolved
        // one uses its description unless that is null or empty, and then the inherited label.
        String outLabel = null;
        if ( isUnresolved() ) {
            outLabel = _sasColumnNameWhenUnresolved;
        } else {
            outLabel = getDescription();
            if ( outLabel == null || outLabel.length() == 0 ) {
                outLabel = super.getLabel();
            }
        }
        return outLabel;
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.Column#getDbmsName()
     */
    public String getDbmsName() throws MetadataException {
        // Fails early for unresolved columns, because _omrColumn is not consulted in that state.
        unresolvedCheck();
        String name = null;
        try {
            name = _omrColumn.getColumnName();
        } catch ( RemoteException e ) {
            error( e );
        }
        return name;
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.Column#getDbmsType()
     */
    public int getDbmsType() throws MetadataException {
        // Returns 0 without checking the unresolved state or contacting the server.
        return 0;
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.Column#getDbmsLength()
     */
    public int getDbmsLength() throws MetadataException {
        // Same guard as getDbmsName; the length comes straight from the remote column.
        unresolvedCheck();
        int length = 0;
        try {
            length = _omrColumn.getColumnLength();
        } catch ( RemoteException e ) {
            error( e );
        }
        return length;
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.Column#getSasName()
     */
    public String getSasName() throws MetadataException {
        // A null cache means the value has not been loaded. A remote null is not remembered, so
        // the next call asks again. Once filled, the cache is not cleared by
        // setExternalReferenceInfo or setUnresolvedProperties. Being transient, it is rebuilt
        // after deserialization.
        if ( _colSasName == null ) {

            // Seeds the cache with the unresolved name, which is replaced by the remote name only
            // when the column is resolved.
            _colSasName = _sasColumnNameWhenUnresolved;

            try {
                if ( !isUnresolved() ) {
                    _colSasName = _omrColumn.getSASColumnName();
                }
            } catch ( RemoteException e ) {
                error( e );
            }
        }
        return _colSasName;
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.Column#getSasType()
     */
    public String getSasType() throws MetadataException {
        // Same lazy caching as getSasName, for the type; the value is expected to be "C" or "N"
        // for getExpressionType to decide.
        if ( _colSasType == null ) {

            _colSasType = _sasColumnTypeWhenUnresolved;

            try {
                if ( !isUnresolved() ) {
                    _colSasType = _omrColumn.getSASColumnType();
                }
            } catch ( RemoteException e ) {
                error( e );
            }
        }
        return _colSasType;
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.Column#getSasLength()
     */
    public int getSasLength() throws MetadataException {
        // Requires a resolved column, unlike getSasName and getSasType.
        unresolvedCheck();
        int length = 0;
        try {
            length = _omrColumn.getSASColumnLength();
        } catch ( RemoteException e ) {
            error( e );
        }
        return length;
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.Column#getSasFormat()
     */
    public String getSasFormat() throws MetadataException {
        // Requires a resolved column; the format string is returned as the server gives it.
        unresolvedCheck();
        String format = null;
        try {
            format = _omrColumn.getSASFormat();
        } catch ( RemoteException e ) {
            error( e );
        }
        return format;
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.Column#getKeys()
     */
    public List getKeys() throws MetadataException {
        // Equivalent to getKeys(Key.class), which returns the relationship keys followed by the
        // index keys.
        _logger.debug( ">> getKeys" );
        List results = ListUtils.newList();

        // OMA Column only knows how to return Key and its children...
        results = getKeys( Key.class );

        if ( _logger.isDebugEnabled() ) {
            _logger.debug( "<< getKeys returning: " + results );
        }
        return results;
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.Column#getKeys(java.lang.Class)
     */
    public List getKeys( @Nonnull Class c ) throws MetadataException {
        _logger.debug( ">> getKeys" );

        unresolvedCheck();

        // Rejects null and any class outside the Key hierarchy with a localized
        // IllegalArgumentException, even though the parameter is marked @Nonnull.
        if ( c == null || !Key.class.isAssignableFrom( c ) ) {
            String[] args = { "com.ralnoro.iquery.metadata.physical.Key" };
            String msgKey = "OMAColumn.illegalType.fmt.txt";
            String errorMsg = IQMetadataResourceBundle.getMessageString( msgKey, args );
            throw new IllegalArgumentException( errorMsg );
        }

        List results = ListUtils.newList();

        try {

            // The first branch whose type c is assignable to wins, so the order decides the result
            // for a class that is a subtype of several of the listed key types.
            if ( PrimaryKey.class.isAssignableFrom( c ) ) {

                // Fetches every key of the column from the server and keeps only the OMAPrimaryKey
                // wrappers; each filtering branch makes its own fetch.
                List keys = getReposObjects( _omrColumn.getKeys() );
                for ( Iterator it = keys.iterator(); it.hasNext(); ) {
                    Object object = it.next();
                    if ( object instanceof OMAPrimaryKey ) {
                        results.add( object );
                    }
                }

            } else if ( UniqueKey.class.isAssignableFrom( c ) ) {

                // Same fetch as the primary key branch, keeping only OMAUniqueKey wrappers.
                List keys = getReposObjects( _omrColumn.getKeys() );
                for ( Iterator it = keys.iterator(); it.hasNext(); ) {
                    Object object = it.next();
                    if ( object instanceof OMAUniqueKey ) {
                        results.add( object );
                    }
                }

            } else if ( ForeignKey.class.isAssignableFrom( c ) ) {

                // Same fetch again, keeping only OMAForeignKey wrappers.
                List keys = getReposObjects( _omrColumn.getKeys() );
                for ( Iterator it = keys.iterator(); it.hasNext(); ) {
                    Object object = it.next();
                    if ( object instanceof OMAForeignKey ) {
                        results.add( object );
                    }
                }

            } else if ( TableRelationshipKey.class.isAssignableFrom( c ) ) {

                // All relationship keys are added unfiltered.
                results.addAll( getReposObjects( _omrColumn.getKeys() ) );

            } else if ( IndexKey.class.isAssignableFrom( c ) ) {

                // Index keys come from the column's indexes rather than its keys: each index
                // contributes its own key, and the cast requires every wrapper to be an Index.
                List indexes = getReposObjects( _omrColumn.getIndexes() );
                for ( Iterator it = indexes.iterator(); it.hasNext(); ) {
                    Index index = (Index) it.next();
                    IndexKey indexKey = index.getKey();
                    results.add( indexKey );
                }

            } else if ( Key.class.isAssignableFrom( c ) ) {

                // Key is the collection of all keys for this column
                results.addAll( getKeys( TableRelationshipKey.class ) );
                // The two recursive calls each repeat the unresolved check and the remote fetch.
                // The result lists the relationship keys, then the index keys, without removing
                // duplicates.
                results.addAll( getKeys( IndexKey.class ) );

            } else {

                String[] args = { "com.ralnoro.iquery.metadata.physical.Key" };
                String msgKey = "OMAColumn.illegalType.fmt.txt";
                String errorMsg = IQMetadataResourceBundle.getMessageString( msgKey, args );
                throw new IllegalArgumentException( errorMsg );

            }

        } catch ( MdException e ) {
            // Remote failures go through error(); otherwise the keys gathered so far are returned.
            error( e );
        } catch ( RemoteException e ) {
            error( e );
        }

        if ( _logger.isDebugEnabled() ) {
            _logger.debug( "<< getKeys returning: " + results );
        }
        return results;
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl#writeExternalReference(org.w3c.dom.Element,
     *      com.ralnoro.iquery.metadata.business.impl.WritingContext)
     */
    @Override
    public void writeExternalReference( Element thisElement, WritingContext resources ) throws MetadataException {
        // Starts from the inherited reference, then replaces the name attribute with the SAS name
        // and type, which getSasName and getSasType supply even for an unresolved column.
        super.writeExternalReference( thisElement, resources );
        removeAttr( thisElement, "name" );
        setAttr( thisElement, "sasName", getSasName() );
        setAttr( thisElement, "sasType", getSasType() );
    }

    /**
     * @see com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl#readExternalReferenceV1(org.w3c.dom.Element,
     *      com.ralnoro.iquery.metadata.business.impl.ReadingContext)
     */
    @Override
    protected void readExternalReferenceV1( Element element, ReadingContext readingContext ) throws MetadataException {
        // Restores the unresolved name and type from the sasColumnName and sasColumnType
        // attributes, after the inherited fields are read.
        super.readExternalReferenceV1( element, readingContext );
        _sasColumnTypeWhenUnresolved = getAttr( element, "sasColumnType" );
        _sasColumnNameWhenUnresolved = getAttr( element, "sasColumnName" );
    }

    /**
     * Sets the table returned as owner while this column is unresolved.
     * 
     * @param inputOwningTable
     *            the owning table
     */
    public void setOwningTable( OMATable inputOwningTable ) {
        // Read by getOwningTable only while the column is unresolved.
        _owningTableWhenUnresolved = inputOwningTable;
    }

    /**
     * Records the SAS name and type of this column and marks it unresolved.
     * 
     * @param sasName
     *            the SAS column name
     * @param typeIsNumeric
     *            true for a numeric column, false for a character column
     */
    public void setExternalReferenceInfo( String sasName, boolean typeIsNumeric ) {
        // Records the values the fallback getters return once the column is unresolved; a true
        // flag stores "N" and a false flag stores "C".
        _sasColumnNameWhenUnresolved = sasName;
        _sasColumnTypeWhenUnresolved = typeIsNumeric ? "N" : "C";
        setUnresolved();
    }

    /**
     * Determine if this column is a unique key
     * 
     * @return boolean Returns true if this column is a unique key.
     */
    public boolean isUniqueKey() throws MetadataException {
        // Non-empty list of unique keys means true; like the other isXxx tests, it needs a
        // resolved column and makes a remote call.
        boolean returnValue = false;
        List keys = this.getKeys( UniqueKey.class );
        if ( keys.size() > 0 ) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Determine if this column is a primary key
     * 
     * @return boolean Returns true if this column is a primary key.
     */
    public boolean isPrimaryKey() throws MetadataException {
        // True when at least one primary key wrapper refers to this column.
        boolean returnValue = false;
        List keys = this.getKeys( PrimaryKey.class );
        if ( keys.size() > 0 ) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Determine if this column is a foreign key
     * 
     * @return boolean Returns true if this column is a foreign key.
     */
    public boolean isForeignKey() throws MetadataException {
        // True when at least one foreign key wrapper refers to this column.
        boolean returnValue = false;
        List keys = this.getKeys( ForeignKey.class );
        if ( keys.size() > 0 ) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * is this column is an index
     * 
     * @return boolean Returns true if this column is a index.
     */
    public boolean isIndex() throws MetadataException {
        // Uses index keys, so it is true when any index of the column has a key.
        boolean returnValue = false;
        List keys = this.getKeys( IndexKey.class );
        if ( keys.size() > 0 ) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Returns the type of this physical resource.
     * 
     * @return the resource type
     */
    @Override
    public String getType() {
        // Localized display name for the column resource type.
        return getMessage( "Type.Column.txt" );
    }

    @Override
    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Column;
    }

    @Override
    public boolean isPhysicallyEquivalent( PhysicalResource res ) throws MetadataException {
        // Two columns are equivalent when they are the same object, or when both are OMAColumn
        // instances whose SAS types and then SAS names both pass sameIgnoreCase. The type is
        // compared first, so the names are not read on a type mismatch. Any other resource type
        // gives false.
        boolean returnValue = false;
        // check on name and type for equivalency
        if ( this == res ) {
            returnValue = true;
        } else {
            if ( res instanceof OMAColumn ) {
                OMAColumn oColumn = (OMAColumn) res;
                // check on type
                if ( sameIgnoreCase( this.getSasType(), oColumn.getSasType() ) ) {
                    String tName = this.getSasName();
                    String oName = oColumn.getSasName();
                    // check on name
                    returnValue = sameIgnoreCase( tName, oName );

                }// else not same type
            }// else incompatible instance type can't be equivalent
        }
        return returnValue;
    }

    public List getChildResources( ExternalResourceType type ) throws MetadataException {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }

    public PhysicalResource getParentResource() throws MetadataException {
        // The parent is the owning table, which gives the recorded table when the column is
        // unresolved.
        PhysicalResource returnValue = this.getOwningTable();
        return returnValue;
    }

    public void addUnresolvedChildResource( PhysicalResource childResource ) throws MetadataException {
        // OMA does not implement this method
    }

    public void setUnresolvedParentResource( PhysicalResource parentResource ) throws MetadataException {
        // Null or non-OMATable parents are ignored without error.
        if ( parentResource != null ) {
            if ( parentResource instanceof OMATable ) {
                OMATable parent = (OMATable) parentResource;
                this.setOwningTable( parent );
            }
        }
    }

    @Override
    public void setUnresolvedProperties( PhysicalResource sourceResource ) throws MetadataException {
        // Copies the SAS type and name through the source's getters, so a source that is itself
        // unresolved passes on its stored values. Caches already filled on this column are not
        // updated.
        super.setUnresolvedProperties( sourceResource );
        if ( sourceResource != null ) {
            if ( sourceResource instanceof OMAColumn ) {
                OMAColumn sourceColumn = (OMAColumn) sourceResource;
                _sasColumnTypeWhenUnresolved = sourceColumn.getSasType();
                _sasColumnNameWhenUnresolved = sourceColumn.getSasName();
            }
        }
    }

    @Override
    public String getSearchString() throws MetadataException {

        // Builds a path such as *[@Name='AGE'][...], where the second predicate comes from the
        // owning table for the column resource type.
        StringBuffer search = new StringBuffer( "*[" );
        search.append( "@Name='" ).append( getSasName() ).append( "']" ).append( "[" );

        // Needs an owning table: a null container would make the next call fail with
        // NullPointerException.
        OMAResourceImpl parent = getResourceContainer();
        ExternalResourceType ctype = getResourceType();
        search.append( parent.getUsedBySearchString( ctype ) ).append( "]" );

        return search.toString();
    }

}
