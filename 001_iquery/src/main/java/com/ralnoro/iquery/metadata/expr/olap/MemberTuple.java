package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A class representing a member tuple is the logical representation of how the memberSet/tuple information is sent in XML.
 */
@SASScope
public class MemberTuple extends AbstractModelItem
{
  /*
   * The filter is set to be based on this member
   */
  private boolean _isFilterParent = false;
  
  /*
   * The filter is set to include all descendents
   */
  private boolean _includeAllDescendents = true;
  
  /*
   * a list of broken ancestors/parents in a string
   */
  private List _lostAncestors = new ArrayList();
  
  /*
   * This member has children
   */
  private boolean _hasChildren = false;
  
  /*
   * the actual string of the parent name
   */
  private String _parentName = "";
  
  /*
   * the continuation bit boolean
   */
  private boolean _sameParent = true;
  
  /*
   * the fully qualified name of the member
   */
  private String _name = "";
  
  
  /**
   * boolean indiciating whether this member should be included or the descendents underneath
   * @return boolean that indicates whether we should be showing all children underneath this member
   */
  public boolean isFilterParent()
  {
    // Written as the isParent attribute, default false.
    return _isFilterParent;
  }
  
  public void setFilterParent( boolean isFilterParent )
  {
    _isFilterParent = isFilterParent;
  }
  
  /**
   * Retrieves a boolean determining whether or not is orphaned
   * @return boolean that indicates whether it's an orphan
   */
  public boolean isOrphaned()
  {
    // A tuple counts as orphaned exactly when it has at least one missing ancestor.
    if ( _lostAncestors.isEmpty() )
    {
      return false;
    }
    return true;
  }
  
  /**
   * boolean indiciating whether this member have the descendents included or excluded
   * @return boolean that indicates whether we should be showing all children underneath this member
   */
  public boolean isIncludeAllDescendents()
  {
    // Defaults to true, matching the default used when the attribute is missing on read.
    return _includeAllDescendents;
  }
  
  public void setIncludeAllDescendents( boolean isToIncludeDescendents )
  {
    _includeAllDescendents = isToIncludeDescendents;
  }
  
  /**
   * boolean indiciating whether this member has children members
   * @return boolean indicating whether this member has children members underneath
   */
  public boolean hasChildren()
  {
    return _hasChildren;
  }
  
  public void setChildren( boolean hasChildren )
  {
    _hasChildren = hasChildren;
  }
  
  /**
   * Get the immediate parent name
   * @return String representing name of parent
   */
  public String getParentName()
  {
    return _parentName;
  }
  
  public void setParentName( String parentName )
  {
    _parentName = parentName;
  }
  
  /*
   * sets the fully qualified name of this member
   */
  public void setName( String name )
  {
    _name = name;
  }
  
  /*
   * returns the name of this tuple
   * @returns String that represents the fully qualified name of this member
   */
  public String getName( )
  {
    return _name;
  }
  
  /**
   * Get the orphaned Parents list
   * @return List My list of missing parents
   */
  public List getLostAncestors ( )
  {
    // The live list is returned, so changes by the caller change this tuple.
    return _lostAncestors;
  }
  
  public void setLostAncestors ( List lostAncestors )
  {
    // Adds to the current list rather than replacing it, so calling twice accumulates ancestors.
    _lostAncestors.addAll( lostAncestors );
  }
  
  /**
   * @return a String representation of this entire tuple
   */
  @Override
  public String toString()
  {
    return ("(MemberTuple" + Utils.toString( _name ) + " " + Utils.toString( _lostAncestors ) + " " + Utils.toString( _parentName ) + "))");
  }
  
  public void setContinued ( boolean isContinued )
  {
    _sameParent = isContinued;
  }
  
  /**
   * Get whether there are more children after the ancestors.
   * true meaning if continuation bit is not set inside the instance representing this tuple,
   * false meaning if it is set. If it's not set, that means is not belonging to the same parent with the previous tuple being processed.
   * The continuation bit is only set when they are belonging to the same parent.
   */
  public boolean isContinued( )
  {
    // True when this tuple shares the parent of the tuple processed before it; defaults to true
    // and is not written out.
    return _sameParent;
  }
  
  /**
     * Method to support the cloning of this object.
     */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
      // The missing-ancestor list is copied so the clone and the original do not share it.
      MemberTuple clone = (MemberTuple) super.clone();
      clone._includeAllDescendents = _includeAllDescendents;
      clone._isFilterParent = _isFilterParent;
      clone._lostAncestors = new ArrayList( _lostAncestors );
  
      return clone;
  }
  
  // Methods for consuming/defining attributes "normal" too.
  
  @Override
  protected void writeDefinition( Element thisElement, WritingContext writingContext ) throws MetadataException
  {
    super.writeDefinition( thisElement, writingContext );
    
    setBooleanAttr( thisElement, "isParent", _isFilterParent, false );
    setBooleanAttr( thisElement, "includeAllDescendents", _includeAllDescendents, true );
    // Only these three fields are persisted; the name, parent name, children flag and continuation
    // flag are not written here.
    setCommaSeparatedStringAttr( thisElement, "missingAncestors", _lostAncestors );
  }

  @Override
  public void consumeAttributes( AttributesProvider attrsProvider ) throws SAXException
  {
    super.consumeAttributes(attrsProvider);
    _includeAllDescendents = attrsProvider.consumeBooleanAttr( "includeAllDescendents", true );
    _isFilterParent = attrsProvider.consumeBooleanAttr( "isParent", false );
    // Reading replaces the list entirely, unlike setLostAncestors, which appends.
    _lostAncestors = attrsProvider.consumeCommaSeparatedStringAsList("missingAncestors" );
  }
  
  // Methods that aren't applicable to this implementation:
  
  /**
     * Disclose why this is unusable as an item.
     * It's not ever going to be an item in a report so it can never be unusable.
     */
  @Override
  protected void accumulateReasonsItemItselfIsUnusable( List reasons )
  {
  }
  
  @Override
  protected String getDefinitionElementName()
  {
    return "MemberTuple";
  }
  
  // Version 1 definitions are not supported
  @Override
  protected void readDefinitionV1( Element thisElement, ReadingContext context ) throws UnsupportedOperationException
  {
    // A tuple has no version 1 form, so any version 1 read fails here.
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition( List intoList )
  {
    return;
  }
  
  @Override
  protected void replaceDirectReferences( Object oldObject, Object newObject )
  {
    return; //no exprs here to do replacement
  }
  
}
