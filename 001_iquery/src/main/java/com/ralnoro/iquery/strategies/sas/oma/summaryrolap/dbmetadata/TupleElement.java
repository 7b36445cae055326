/*
 * Holds the data for one member position in a tuple: its name and label, unique level name,
 * drill-down and continuation flags, child count, property map, coordinate range, level depth,
 * span, type, and a link back to its tuple with its position there. The constructor fills in
 * defaults: an empty name, coordinates of -1, span and span depth of 1, and UNSPECIFIED type.
 * Tuple sets the parent link and, through the package-private setTupleElementIndex, the position.
 * writeExternal and readExternal exchange a version byte followed by every field in one fixed
 * order, with the type carried as its string form and mapped back to one of four TupleElementType
 * constants.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class TupleElement 
		implements TupleElementInterface, Externalizable
{
	private static final long	serialVersionUID = 1L;

	/**
	 * Display text; when null, getLabel falls back to name.
	 */
	private String label;
	/**
	 * The constructor keeps this non-null by turning a null argument into an empty string.
	 */
	private String name;    
	private String levelName;
	private boolean isDrilledDown;
    private boolean sameParent;                 // Are siblings continued. The last sibling is not continued                   
    private int childCount;
    private Map<String, String> properties;
	/**
	 * Both coordinates start at -1; Tuple.setElements copies them from a replaced element onto its
	 * replacement.
	 */
	private int minimumCoordinate;
	private int maximumCoordinate;
    private int levelDepth;
    private boolean isContextual;
    /**
     * Set by Tuple when the element is added or placed in a tuple.
     */
    private TupleInterface parentTuple;
    /**
     * Position in the parent tuple's list, rewritten by Tuple after each insertion or replacement.
     */
    private int elementIndex;           
    /**
     * Span and span depth both start at 1.
     */
    private int span;
    private int spanDepth;
    /**
     * Starts as UNSPECIFIED and must stay non-null for writeExternal, which calls toString on it.
     */
    private TupleElementType type;
	
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setLabel(String)
	 */
	public void setLabel( String label )
		throws OLAPException
	{
		this.label = label;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getLabel()
	 */
	public String getLabel() throws OLAPException
	{
		// With label null and name East, this returns East; a label set to an empty string is
		// returned as is, not replaced by the name.
		return ( label == null ? name : label );
	}
	
	public void setName( String name ) throws OLAPException
	{
		this.name = name;
	}
		
	public String getName()  
	{
		return name;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getUniqueLevelName()
	 */
	public String getUniqueLevelName() throws OLAPException
	{
		return levelName;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setUniqueLevelName(String)
	 */
	public void setUniqueLevelName( String uniqueLevelName )
		throws OLAPException
	{
		this.levelName = uniqueLevelName;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setDrilledDown(boolean)
	 */
	public void setDrilledDown( boolean isDrilledDown )
		throws OLAPException
	{
		this.isDrilledDown = isDrilledDown;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#isDrilledDown()
	 */
	public boolean isDrilledDown()  throws OLAPException
	{
		return isDrilledDown;	
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setContinued(boolean)
	 */
	public void setContinued( boolean isContinued )
		throws OLAPException
	{
		// The interface's continued flag is stored in sameParent.
		this.sameParent = isContinued;
	}
		
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#isContinued()
	 */
	public boolean isContinued() throws OLAPException
	{
		return sameParent;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setChildCount(int)
	 */
	public void setChildCount( int childCount )
		throws OLAPException
	{
		this.childCount = childCount;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getChildCount()
	 */
	public int getChildCount() throws OLAPException
	{
		return childCount;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setProperties(java.util.Map)
	 */
	public void setProperties( Map<String, String> properties )
		throws OLAPException
	{
		this.properties = properties;
	}
		
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getProperties()
	 */
	public Map<String, String> getProperties() throws OLAPException
	{
		return properties;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getSpan()
	 */
	public int getSpan()
		throws OLAPException
	{
		return span;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setSpan(int)
	 */
	public void setSpan( int span )
		throws OLAPException
	{
		this.span = span;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setMinimumCoordinate(int)
	 */
	public void setMinimumCoordinate( int minimumCoordinate )
		throws OLAPException
	{
		this.minimumCoordinate = minimumCoordinate;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getMinimumCoordinate()
	 */
	public int getMinimumCoordinate() throws OLAPException
	{
		return minimumCoordinate;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setMaximumCoordinate(int)
	 */
	public void setMaximumCoordinate( int maximumCoordinate )
		throws OLAPException
	{
		this.maximumCoordinate = maximumCoordinate;
	}
		
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getMaximumCoordinate()
	 */
	public int getMaximumCoordinate() throws OLAPException
	{
		return maximumCoordinate;
	}
		
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getTuple()
	 */
	public TupleInterface getTuple() throws OLAPException
	{        
        return parentTuple;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setTuple(TupleInterface)
	 */
	public void setTuple( TupleInterface tuple ) 
		throws OLAPException
	{
		this.parentTuple = tuple;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getTupleElementIndex()
	 */
	public int getTupleElementIndex() throws OLAPException
	{
		return elementIndex;
	}
	
	/**
	 * Package-private, so only code in this package, such as Tuple, sets the position.
	 */
	void setTupleElementIndex( int index )
		throws OLAPException
	{
		this.elementIndex = index;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getLevelDepth()
	 */
	public int getLevelDepth() throws OLAPException
	{
		return levelDepth;		
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setLevelDepth(int)
	 */
	public void setLevelDepth( int levelDepth )
		throws OLAPException
	{
		this.levelDepth = levelDepth;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#isContextual()
	 */
	public boolean isContextual() throws OLAPException
	{
		return isContextual;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#setContextual(boolean)
	 */
	public void setContextual( boolean isContextual )
		throws OLAPException
	{
		this.isContextual = isContextual;
	}
	
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getFormat()
	 */
	public String getFormat() throws OLAPException
	{
		// No format is available; always null.
		return null;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getSpanDepth()
	 */
	public int getSpanDepth() throws OLAPException
	{
		return spanDepth;
	}
	
	/**
	 * Sets the span depth for this tuple element.
	 * @param depth
	 */
	public void setSpanDepth(int depth)
	{
		spanDepth = depth;
	}
		 
	/**
	 * Public no-argument constructor, which object streams use to create the instance before
	 * readExternal; it gives an empty name.
	 */
	public TupleElement()
	{
		this( "" );
	}
	
	public TupleElement( String elementName )
	{
        this.name = ( elementName != null ? elementName : "" );
		// Coordinates start at -1 until they are set.
		this.minimumCoordinate = -1;
		this.maximumCoordinate = -1;
		this.span = 1;
		this.spanDepth = 1;
		this.type = TupleElementType.UNSPECIFIED;
	}
	
	public String toString()
	{
		try{
			// Returns the label, or the name when no label is set.
			return getLabel();
		}
		catch(OLAPException oe)
		{
			// Falls back to Object.toString if getLabel throws.
			return super.toString();
		}
	}
	
	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		//write the version number
		out.writeByte(1);
		
		//write object state
		out.writeUTF(label != null ? label : (name != null ? name : ""));
		out.writeUTF(name);
		// A null level name is written as an empty string, so after reading, getUniqueLevelName
		// returns an empty string instead of null.
		out.writeUTF(levelName != null ? levelName : "");
		out.writeBoolean(isDrilledDown);
		out.writeBoolean(sameParent);
		out.writeInt(childCount);
		// Written as an object, so null is allowed, but a non-null map must be serializable.
		out.writeObject(properties);
		out.writeInt(minimumCoordinate);
		out.writeInt(maximumCoordinate);
		out.writeInt(levelDepth);
		out.writeBoolean(isContextual);
		// Writing the parent tuple also writes its element list, which includes this element;
		// object streams write an object that was already written as a reference to it.
		out.writeObject(parentTuple);
		out.writeInt(elementIndex);
		out.writeInt(span);
		out.writeInt(spanDepth);
		// The type goes out as its string form.
		out.writeUTF(type.toString());
	}
	
	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		//read the version number
		//the version number is stored so if future readers want to read and convert
		//old forms, they can
		@SuppressWarnings("unused")
		byte fileVersion= in.readByte();
		
		//read object state
		label= in.readUTF();
		name= in.readUTF();
		levelName= in.readUTF();
		isDrilledDown= in.readBoolean();
		sameParent= in.readBoolean();
		childCount = in.readInt();
		properties= (Map) in.readObject();
		minimumCoordinate = in.readInt();
		maximumCoordinate = in.readInt();
		levelDepth = in.readInt();
		isContextual = in.readBoolean();
		parentTuple=(TupleInterface)in.readObject();
		elementIndex = in.readInt();
		span = in.readInt();
		spanDepth = in.readInt();
		String typeString = in.readUTF();
		// The type string is matched against the string form of each known constant in turn; any
		// other value ends the read with an IOException carrying the unknown string.
		if( typeString.equals(TupleElementType.MEASURE.toString()) )
		{
			type = TupleElementType.MEASURE;
		}
		else if( typeString.equals(TupleElementType.SUBTOTAL.toString()) )
		{
			type = TupleElementType.SUBTOTAL;
		}
		else if( typeString.equals(TupleElementType.TOTAL.toString()) )
		{
			type = TupleElementType.TOTAL;
		}
		else if( typeString.equals(TupleElementType.UNSPECIFIED.toString()) )
		{
			type = TupleElementType.UNSPECIFIED;
		}
		else
			throw new IOException( IQDataServicesResourceBundle.getMessageString( "TupleElement.readExternal.UnknownType.fmt.txt", new String[]{typeString} ) ); //$NON-NLS-1$
	}

	/**
	 * @see com.ralnoro.storage.olap.TupleElementInterface#getType()
	 */
	public TupleElementType getType() throws OLAPException
	{
		return type;
	}

	/**
	 * Sets the type of this tuple element.
	 * @param newType
	 */
	public void setType(TupleElementType newType)
	{
		type = newType;
	}
	
}
