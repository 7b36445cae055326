/*
 * Keeps an ordered list of tuple elements on an axis, and keeps each element's back-link and
 * position in step with that list. Insertions go through addElement, which places the element,
 * points it at this tuple and then renumbers every element with calculateTupleElementIndex.
 * setElements replaces a run of elements in place, carrying over their coordinate ranges before
 * renumbering. Reads go through getElement and getElements, which check bounds against the list
 * size. The tuple's own ordinal starts at -1 and is assigned through setTupleIndex, and
 * writeExternal and readExternal save and restore the ordinal and the element list, but not the
 * axis.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.util.StringUtils;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class Tuple 
		implements TupleInterface, Externalizable
{
	private static final long	serialVersionUID = 1L;
	
	/**
	 * Ordinal of this tuple, -1 from construction until setTupleIndex is called.
	 */
	private int _tupleIndex;
    /**
     * Element list in tuple order; every entry must be a TupleElement, since
     * calculateTupleElementIndex casts each one.
     */
    private ArrayList<TupleElementInterface> _tupleElements;
    private AxisInterface _axis;
	
	/**
	 * @see com.ralnoro.storage.olap.TupleInterface#getTupleIndex()
	 */
	public int getTupleIndex() throws OLAPException {
		return _tupleIndex;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleInterface#getElement(int)
	 */
	public TupleElementInterface getElement( int tupleDepth )
		throws OLAPException
	{
		// Valid depths run from 0 to size minus one, so on a three-element tuple a depth of 3 is
		// rejected.
		if( tupleDepth < 0 || tupleDepth >= getTupleDepth() )
			throw new OLAPException( new GenerationException( IQDataServicesResourceBundle.getMessageFormatter("Tuple.invalidIndex.txt") ) );

		return _tupleElements.get( tupleDepth );
	}

	/**
	 * @see com.ralnoro.storage.olap.TupleInterface#getElements(int, int)
	 */
	public TupleElementInterface[] getElements(
		int startIndex,
		int count )
		throws OLAPException
	{
		int elementCount = getTupleDepth();
		// A count of -1 means through the last element; with depth 4, start 1 and count 2 give end
		// 3, so elements 1 and 2 are returned.
		int endIndex = ( count == -1 ? elementCount : startIndex + count ); 
		
		// startIndex may equal the depth, which yields an empty array rather than an error, for
		// example start 4 with count -1 on a depth-4 tuple.
		if( startIndex < 0 || startIndex > elementCount ||
			endIndex < 0   || endIndex > elementCount )
			throw new OLAPException( new GenerationException( IQDataServicesResourceBundle.getMessageFormatter("Tuple.invalidIndex.txt") ) );
		
		List values = (List) _tupleElements.subList( startIndex, endIndex );
		
		// The sub-list view is copied into a new array, so later insertions or replacements in the
		// tuple do not change which elements the returned array holds.
		return (TupleElementInterface[]) values.toArray( new TupleElementInterface[0] );
	}

	/**
	 * @see com.ralnoro.storage.olap.TupleInterface#addElement(TupleElementInterface)
	 */
	public void addElement( TupleElementInterface newElement )
		throws OLAPException
	{
		// Passing -1 appends at the end.
		addElement( -1, newElement );
	}
		
	/**
	 * @see com.ralnoro.storage.olap.TupleInterface#addElement(int, TupleElementInterface)
	 */
	public void addElement(
		int position,
		TupleElementInterface newElement )
		throws OLAPException
	{
		// The append marker is turned into the current depth before the range check, so -1 never
		// reaches the list.
		if( position == -1 )
			position = getTupleDepth();
		
		// A position equal to the depth is allowed and appends.
		if( position > getTupleDepth() || position < 0 )
			throw new OLAPException( new GenerationException( IQDataServicesResourceBundle.getMessageFormatter("Tuple.invalidIndex.txt") ) );
		
		// newElement must be a TupleElement because of the casts below. Inserting shifts later
		// elements up, so their stored indices go stale until the renumbering: inserting at 0 into
		// a two-element tuple moves the old elements to 1 and 2.
		_tupleElements.add( position, newElement );
		((TupleElement)newElement).setTupleElementIndex( position );
		((TupleElement)newElement).setTuple( this );
		calculateTupleElementIndex();
	}

	/**
	 * @see com.ralnoro.storage.olap.TupleInterface#setElements(int, int, TupleElementInterface[])
	 */
	public void setElements(
		int startIndex,
		int endIndex,
		TupleElementInterface[] tupleElements )
		throws OLAPException
	{
		// startIndex must name an existing element and endIndex may not pass the depth; the loop
		// then writes one slot per array entry, starting at startIndex.
		if( tupleElements == null     ||
			startIndex < 0            ||
			startIndex >= getTupleDepth() ||
			endIndex < startIndex     ||
			endIndex > getTupleDepth() )
		{
			throw new OLAPException( new GenerationException( IQDataServicesResourceBundle.getMessageFormatter("Tuple.invalidIndex.txt") ) );
		}
		
		// Each array entry replaces the element at the matching position from startIndex on, and
		// takes over that element's minimum and maximum coordinates so the axis range stays
		// unchanged.
		for( int index = startIndex, tupleIndex = 0; tupleIndex < tupleElements.length; index++, tupleIndex++ )
		{
			// Need to make sure that tupleElements doesn't contain any nulls!!!
			tupleElements[tupleIndex].setMinimumCoordinate( _tupleElements.get( index ).getMinimumCoordinate() );
			tupleElements[tupleIndex].setMaximumCoordinate( _tupleElements.get( index ).getMaximumCoordinate() );
			_tupleElements.set( index, tupleElements[tupleIndex] );
			
			// Only TupleElement instances get their parent link set here.
			if( tupleElements[tupleIndex] instanceof TupleElement )
				((TupleElement) tupleElements[tupleIndex]).setTuple( this );
		}
		
		// Renumbering is needed because replacements arrive with whatever index they held before.
		calculateTupleElementIndex();
	}
			
	/**
	 * In the case where the elements have been replaced or added to the tuple, the
	 * index value for each element may become invalid.  This private method is used
	 * to recalculate the index values.
	 * 
	 * @throws OLAPException
	 */
	private void calculateTupleElementIndex()
		throws OLAPException
	{
		int cnt = _tupleElements.size();
		// Each element takes its list position, so with three elements the indices become
		// 0, 1, 2 in list order.
		for (int i = 0;i<cnt;i++)
		{
			Object object = _tupleElements.get(i);
			// Throws ClassCastException for any element that is not a TupleElement.
			TupleElement tupleElement = (TupleElement)object;
			tupleElement.setTupleElementIndex(i);
		}
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleInterface#getAxis()
	 */
	public AxisInterface getAxis()
		throws OLAPException
	{
		return _axis;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleInterface#setAxis(AxisInterface)
	 */
	public void setAxis(
		AxisInterface axis )
		throws OLAPException
	{
		// The field is replaced only when Util.unequal reports that the new axis differs from the
		// current one.
		if( Util.unequal( axis, _axis ) )
			_axis = axis;
	}
	
	/**
	 * @see com.ralnoro.storage.olap.TupleInterface#getTupleDepth()
	 */
	public int getTupleDepth()
		throws OLAPException
	{
		return _tupleElements.size();
	}
	
	/**
	 * Package-private, so the ordinal can be assigned only from inside this package.
	 */
	void setTupleIndex( int tupleOrdinal )
		throws OLAPException
	{
		_tupleIndex = tupleOrdinal;
	}
	
	public Tuple() throws OLAPException
	{
		// Starts with no elements.
		this( null );
	}

	public Tuple( TupleElementInterface[] tupleElements )
		throws OLAPException 
	{
		super();
		
		// Initial capacity of three; the list grows as needed.
		_tupleElements = new ArrayList( 3 );
		
		if( tupleElements != null )
		{
			for (int i = 0; i < tupleElements.length; i++) 
			{
				// Each element goes through addElement, so it is appended, linked to this tuple
				// and numbered.
				addElement( tupleElements[i] );
			}
		}
		// Set after the elements are added, so the ordinal stays -1 until setTupleIndex is called.
		_tupleIndex = -1;
	}
	
	public String toString()
	{
		String elementsString;
		try{
			// Start 0 with count -1 covers the whole list, including the empty case, so the catch
			// only guards the declared exception.
			elementsString = StringUtils.toString(getElements( 0, -1 ));
		}
		catch(OLAPException oe)
		{
			elementsString = "N/A"; //$NON-NLS-1$
		}
		
		return "(Tuple "+elementsString+")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		//write the version number
		out.writeByte(1);
		
		//write object state
		out.writeInt(_tupleIndex);
		
		// The axis is not written, so a tuple read back has a null axis until setAxis is called.
		out.writeObject(_tupleElements);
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
		_tupleIndex= in.readInt();
		// Replaces the empty list made by the no-arg constructor, which object streams call before
		// readExternal; the version byte above is read but not checked.
		_tupleElements = (ArrayList) in.readObject();
	}
}
