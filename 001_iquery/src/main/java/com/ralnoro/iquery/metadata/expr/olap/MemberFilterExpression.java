package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This expression checks whether a dimension item (a level or a hierarchy) is equal or not equal to one of a list of names of members.
 */
@SASScope ( "ALL" )
@SubjectToChange
public class MemberFilterExpression extends BaseFilterExpression
{
  /**
   * An event name that indicates that the list of selected members has changed.
   */
  @SASScope ( "ALL" )
  @SubjectToChange
  public static final String EVENT_MEMBER_NAMES_CHANGED = "Member names changed";
  
  /**
   * A <custt>List</custt> of expressions whose values will eventually be the names of members to be included in the results.
   */
  private List _memberNames = ListUtils.newList( 5 );
  
  /**
   * A boolean that indicates whether there are orphan members in group filter.
   */
  private boolean _areThereOrphans = false;
  
  /**
   * A boolean that indicates whether there orphans can be fixed in a group filter.
   */
  private boolean _orphansToBeFixed = true;
  
  /*
   * String that indicates the member level root
   */
  private String _memberLevelRoot = null;
  
  /**
   * List of member tuples describing the filter members
   */
  private List _memberTuples = new ArrayList();
  
  /**
   * boolean indiciting whether it is a Group By
   */
  private boolean _isByGroup = false;
  
  /**
   * The class logger.
   */
  private static final Logger _logger = Logger.getLogger( MemberFilterExpression.class );

  /**
   * Sets the names of the members from which to choose.
   * @param memberNames A <custt>List</custt> of names of members from which to choose.
   */
  @SASScope ( "ALL" )
  @SubjectToChange
  public void setMemberNames( List memberNames )
  {
    // The one-argument form passes no data item, so no member tuples are built and any failure is
    // only logged at debug level.
    try
    {
      setMemberNames( memberNames, null );
    }
    catch( MetadataException me )
    {
      _logger.debug( "Metadata Exception was encountered during a call to setMemberName passing null for dataItem" );
    }
  }
  
  /**
   * Sets the names of the members from which to choose.
   * @param memberNames A <custt>List</custt> of names of members from which to choose.
   * @param dataItem The DataItem this filter is based on.
   * @throws MetadataException if the memberTupleList construction failed
   */
  @SASScope
  public void setMemberNames( List memberNames, DataItem dataItem ) throws MetadataException
  {
    // The caller's list is copied first so later changes to it cannot alter this filter's member
    // names.
    memberNames = getDefensiveCopy( memberNames );
    ensureProperArgumentTypes( memberNames, VALID_TYPES_ANY_EXPRESSION );
    
    // Listening moves from the old member expressions to the new ones before the list content is
    // swapped, so change events keep coming from the current members only.
    moveListeningTo( _memberNames, memberNames );
    
    _memberNames.clear();
    _memberNames.addAll( memberNames );
    
    // Without a data item there is no business model to query, so the existing tuple list is left
    // as it was.
    if(dataItem != null)
    {
      buildMemberTuples( _memberNames, dataItem );
    }
    
    // The event fires even when tuple building is skipped, but not when building throws.
    fireChangeEvent( EVENT_MEMBER_NAMES_CHANGED );
  }
  
  
  private void setFilterTupleList( List memberTuples )
  {
    _memberTuples = memberTuples;
  }
  
  @SASScope
  public List getFilterTupleList( )
  {
    return _memberTuples;
  }
  
  @SASScope
  protected void buildMemberTuples( List memberNames, DataItem dataItem ) throws MetadataException
  {
    // Tuples are never built for a group-by filter; getMemberNames(true) sets this flag.
    if ( _isByGroup != true )
    {
      buildMemberTuples( memberNames, dataItem.getBusinessModel() );
    }
  }
  /**
   *  Get filter member info as a list of tuples and store it in _memberTuples
   * @param memberNames A <custt>List</custt> of names of members from which to choose.
   * @param model Business Model
   * @throws MetadataException if building the result set for the members fails
   */
  @SuppressWarnings("unchecked")
  @SASScope
  protected void buildMemberTuples( List memberNames, BusinessModel model ) throws MetadataException
  {
    //Only build member tuple list when the expression is an EQUAL to and doesn't contain prompts
    if ( isNegated() != true && getResources( Prompt.class, 65535 ).size() <= 0 )
    {
      // Filled by buildResultSet and then handed to getFilterTupleList, so both calls see the same
      // trimmed member strings.
      List memberTrimStrings = new ArrayList();
      try 
      {
        OLAPDataSet olapDataSet = null;
        OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
        
        try
        {
          // Build dataSet according to filterMembers.
          olapDataSet = MDXGenerationUtil.buildResultSet( memberNames, model, memberTrimStrings );
        
          // A null data set means nothing to compute; the previous tuple list, root and orphan
          // flag stay unchanged.
          if ( olapDataSet == null )
          {
            // It possible to get user selected a "All" or delete all members at the design time.
            // So it possible that the dataset is null, in this case do no computing.
            MDXGenerationUtil.applyDebugStatement("No olapdataSet was constructed for building a filter tuple list. This is reasonable because the memberFilter could be all prompts." + memberNames, this.getClass() );
            return;
          }
            
          // The ancestor and orphan state are read from the same utility right after this call, so
          // the three results must be taken together in this order.
          List returnList = olapServerUtil.getFilterTupleList( olapDataSet, memberTrimStrings, false );
          
          _memberLevelRoot = olapServerUtil.getFilterTupleAncestor();
          
          _areThereOrphans = olapServerUtil.isFilterMemberNamesOrphaned();
          
          setFilterTupleList( returnList );
        }
        finally 
        {
          // The data set is closed whether or not tuple building succeeded; a failure to close
          // surfaces as the OLAPException caught below.
          if ( olapDataSet != null )
          {
            olapDataSet.close();
          }
        } 
      }
      catch ( GenerationException ge )
      {
        // The generation failure is wrapped with a localized message so callers only deal with
        // MetadataException.
        Object[ ] msgArgs = {ge.getLocalizedMessage(),
            IQMetadataResourceBundle.getStringResource( "MemberFitlerExpressionGenerationExcp.txt" )};
        ArrayMessageFormatter formatter = new ArrayMessageFormatter(2, msgArgs);
        MetadataException e = new MetadataException( formatter, ge );
        throw e;
      }
      catch ( OLAPException e )
      {
        //If close fails here, there is something wrong with the connection.  As there is no need for local connections by the time
        //we are here aside from the close, just swallow this exception.
        _logger.debug( "Error while closing the OlapDataSet, just continue: " +  e.getLocalizedMessage(), e );
      }
    }
    else
    {
      _logger.debug( "No member tuples are built, this is only built if there is EQ expression, it does not contain prompts" );
    }
  }
  
  /**
   * Gets the member parent that's the filter is based on
   * @return A String representing the name of the parent from the fully qualified filter
   */
  @SASScope ( "ALL" )
  @SubjectToChange
  public String getMemberLevelRoot()
  {
    return _memberLevelRoot;
  }
  
  
  /** 
   * Discloses whether to fix the orphan members in this filter or not.
   * @return <code>true</code> if this filter contains orphan members that should be fixed.
   */
  @SASScope
  public boolean isOrphanMembersInFilterFixed()
  {
    return _orphansToBeFixed;
  }
  
  /**
   * Discloses whether this filter contains orphan members.
   * @return <code>true</code> if this filter contains orphan members.
   */
  @SASScope ( "ALL" )
  @SubjectToChange
  public boolean containsOrphans()
  {
    return _areThereOrphans;
  }
  
  /**
   * Indicates whether or not the filter by group should include the orphan members.
   * @param orphansToBeFixed A <code>boolean</code> indicating whether to fix orphan members.
   */
  @SASScope
  public void fixOrphanMembers( boolean orphansToBeFixed )
  {
    _orphansToBeFixed = orphansToBeFixed;
  }
  
  /**
   * Gets the names of the members from which to choose that is used for group by purpose.
   * @param isByGroup whether the filter is used for a group by
   * @return A <custt>List</custt> of names of members from which to choose.
   */
   @SASScope
   public List getMemberNames ( boolean isByGroup )
   {
     // This call has a side effect: it sets the group-by flag that later governs tuple building,
     // writing and reading.
     _isByGroup = isByGroup;
     //the below method will deal with group fix or not and also takes isByGroup as a class level flag
     if(isByGroup)
     {
       return ListUtils.newList( _memberNames );
     }
     else
     {
       return getMemberNames();
     }
   }
   
  /**
   * Gets the names of the members from which to choose.
   * @return A <custt>List</custt> of names of members from which to choose.
   */
  @SASScope ( "ALL" )
  @SubjectToChange
  public List getMemberNames()
  {
    // Tuples are built lazily here only for a non-negated, prompt-free filter that has members but
    // no tuples yet, such as one read without a MemberInfoSnapshot.
    if ( isNegated() != true && getResources( Prompt.class, 65535 ).size() == 0 
        && _memberNames.size() > 0 && _memberTuples.size() == 0 )
    {
      //When getMemberNames in OLAP it's also necessary to initialize the memberlist info unless the related object has been read while reading in the model.
      try
      {
        fixMemberTuples();
      }
      catch ( MetadataException e )
      {
        // A failure here is logged, not thrown, so the names are still returned with an empty
        // tuple list.
        if ( _logger.isEnabledFor( Level.ERROR ))
        {
          _logger.error( e.getLocalizedMessage(), e );
        }
      }
    }
    else
    {
      _logger.debug( "No MemberTuple created because expression is either defined as NOT EQ or memberName are prompts" );
    }
    // A new list is returned so callers cannot change the member names directly.
    return ListUtils.newList( _memberNames );
  }
  
  /** 
   * Builds the member tuple list from the current member names and the compared data item.
   * @throws MetadataException if building filter tupleList fails
   */
  @SASScope
  protected void fixMemberTuples( ) throws MetadataException
  {
    // The cast assumes the compared item is a DataItem; any other type fails with
    // ClassCastException.
    buildMemberTuples( _memberNames, (DataItem) getWhatToCompare() );
  }
  
  @Override
  @SASScope
  public void replaceResource( BusinessModelResource resourceToReplace, BusinessModelResource replacement, BusinessModel model) throws MetadataException
  {
    replaceResource( resourceToReplace, replacement, model, true );
  }
  
  @Override
  @SASScope
  public void replaceResource( BusinessModelResource resourceToReplace, BusinessModelResource replacement, BusinessModel model, boolean recursive ) throws MetadataException
  {
    super.replaceResource( resourceToReplace, replacement, model, recursive );
    // Every replacement, recursive or not, tells listeners the definition changed.
    fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
  }
  
  @Override
  @SASScope
  public Object clone() throws CloneNotSupportedException
  {
      MemberFilterExpression clone = (MemberFilterExpression)super.clone();
      List newMemberNamesList = Utils.cloneExpressionList( _memberNames, false );
      // The clone first gets a fresh list so it does not share the list held by the original
      // through super.clone(); setMemberNames then fills it and listens to the cloned expressions.
      clone._memberNames = ListUtils.newList( 5 );
      clone.setMemberNames( newMemberNamesList );
      return clone;
  }

  @Override
  @SASScope
  public String toString()
  {
    return "(" + Utils.toString( getWhatToCompare() ) + (isNegated() ? " NOT IN (" : " IN (") + Utils.toString( _memberNames ) + "))";
  }
  
  @SuppressWarnings("unchecked")
  @Override
  @SASScope
  protected void accumulateReasonsItemItselfIsUnusable( List reasons )
  {
    super.accumulateReasonsItemItselfIsUnusable( reasons );

    // A null entry is reported before an empty list, so a list holding only null gets the
    // null-subexpression reason.
    if ( _memberNames == null || _memberNames.contains( null ) )
    {
      reasons.add( new Reason(this, 2, 32, "Expression.ReferencesNullSubexpression.txt", new String[0] ) );
    }
    else if ( _memberNames.size() == 0 )
    {
      reasons.add( new Reason(this, 2, 56, "MemberFilterExpression.HasEmptyMemberNameList.txt", new String[0] ) );
    }
  }
    
  @Override
  @SASScope
  protected void accumulateReasonsPromptsAreUnusable( List reasons )
  {
    super.accumulateReasonsPromptsAreUnusable( reasons );
    
    if( _memberNames != null && !_memberNames.isEmpty() )
    {
      Iterator cmpListIt = _memberNames.iterator();
      while( cmpListIt.hasNext() )
      {
        Object comparisonObj = cmpListIt.next();
        if( comparisonObj instanceof Prompt )
        {
          Prompt iqPrompt = (Prompt) comparisonObj;
          // Only a prompt of expression type 3 that is not a range prompt is accepted; every other
          // prompt in the list is reported as unusable.
          if( ( !ExpressionUtil.isRangePrompt( iqPrompt ) && iqPrompt.getExpressionType() == 3 ))
          {
            // a single select prompt is fine.
          }
          else
          {
            Reason reason = new Reason( this, 8, 225, 
                "Expression.InvalidMultiSelectOlapMemberPrompt.fmt.txt", new Object [ ] { this, iqPrompt });
            reasons.add( reason );    
          }
        }
      }
    }
  }
  // ----- 
  // Methods for defining/ consuming documents 
  // -----
  
  @Override
  @SASScope
  protected String getDefinitionElementName()
  {
    return "MemberFilterExpr";
  }
  
  @Override
  @SASScope
  protected void writeDefinition( Element thisElement, WritingContext writingContext ) throws MetadataException
  {
    super.writeDefinition( thisElement, writingContext );
    writeRelatedObjects( _memberNames, thisElement, writingContext, "MemberNames" );
    
    //don't write out any of the rest of the stuff if it's by group
    if ( _isByGroup == true )
    {
      return;
    }
    
    // Tuples and orphan flags are written only when a root is known, because they come from the
    // same tuple build.
    if ( _memberLevelRoot != null )
    {
      writeRelatedObjects( _memberTuples, thisElement, writingContext, "MemberInfoSnapshot" );
      setBooleanAttr( thisElement, "isOrphansFixed", _orphansToBeFixed, true );
      setBooleanAttr( thisElement, "isOrphan", _areThereOrphans, false );
    }
    
    setAttr( thisElement, "memberLevelRoot", _memberLevelRoot );
  }
  
  @SuppressWarnings("unchecked")
  @Override
  @SASScope
  public void consumeRelatedObjects( RelatedObjectListsHolder riHolder ) throws SAXException
  {
    super.consumeRelatedObjects(riHolder);
    // The group-by check below relies on the flag already set on this instance, since the flag
    // itself is never written out.
    _memberNames = riHolder.consumeObjects( "MemberNames", ExpressionInterface.class );
    
    //Don't read the member layer information in if it's by group
    if ( _isByGroup == true )
    {
      return;
    }
    
    _memberTuples = riHolder.consumeObjects( "MemberInfoSnapshot", MemberTuple.class );
    
  }
  
  @Override
  @SASScope
  public void consumeAttributes( AttributesProvider attrsProvider ) throws SAXException
  {
      super.consumeAttributes( attrsProvider );
      //Don't read the member layer information in if it's by group
      if ( _isByGroup == true )
      {
        return;
      }
      _orphansToBeFixed = attrsProvider.consumeBooleanAttr("isOrphansFixed", true );
      _memberLevelRoot = attrsProvider.consumeAttr( "memberLevelRoot" );
      _areThereOrphans = attrsProvider.consumeBooleanAttr( "isOrphan", false );
  }

  @Override
  @SASScope
  protected void readDefinitionV1( Element element, ReadingContext context ) throws MetadataException
  {
    super.readDefinitionV1( element, context );
    _memberNames = v1_readItemListUnderSubelement( element, context, "MemberNamesList", VALID_TYPES_ANY_EXPRESSION );
  }
  
  @SuppressWarnings("unchecked")
  @Override
  @SASScope
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition( List intoList )
  {
    super.accumulateDirectlyReferencedItemsInDownwardDefinition( intoList );
    if ( _memberNames != null)
    {
      intoList.addAll( _memberNames );
    }
  }
  
  @Override
  @SASScope
  protected void replaceDirectReferences( Object oldObject, Object newObject )
  {
      super.replaceDirectReferences( oldObject, newObject );
  }
  
  @Override
  @SASScope
  protected void replaceDirectReferencesDuringResourceReplacement( Object oldObject, Object newObject )
  {
    super.replaceDirectReferencesDuringResourceReplacement( oldObject, newObject );
    
    // An unresolved physical replacement leaves the member names unchanged.
    if ( ( newObject instanceof PhysicalResource ) && ( (PhysicalResource)newObject ).isUnresolved() == true )
    {
      return;
    }
    
    if ( ( newObject instanceof OMAHierarchy ) || ( newObject instanceof OMADimension ) )
    {
      // A persistence-path replacement for a hierarchy or dimension leaves the member strings as
      // they are.
      if ( BusinessQueryOLAPUtil.isPersistencePath( oldObject, newObject ) )
      {
        return;
      }
      
      boolean continueWithReplace = getToLookBackReplace();
      if ( continueWithReplace != false )
      {
        continueWithReplace = BusinessQueryOLAPUtil.shouldReplaceStringInFilter( getWhatToCompare(), newObject );
      }
      
      if ( continueWithReplace == false )
      {
        return;
      }
    }
    
    int ct = 0;
    boolean memberNamesContainsPrompts = false;
    Iterator it = _memberNames.iterator();
    while ( it.hasNext() != false )
    {
      Object member = it.next();
      
      if ( member instanceof StringExpression )
      {
        StringExpression memExp = (StringExpression) member;
        try
        {
          String prevmem = memExp.getText();
          
          if ( newObject instanceof OMAHierarchy )
          {

            // Returning here also skips the tuple rebuild below, so earlier members may already be
            // rewritten while later ones are not.
            if ( ( (OMAHierarchy)newObject ).isUnresolved() )
            {
              //do not attempt to replace with a null value
              return;
            }
            
            BusinessQueryOLAPUtil.replaceHierarchyInString( memExp, newObject );
          }
          else if ( newObject instanceof OMADimension )
          {
            if ( ( (OMADimension)newObject ).isUnresolved() )
            {
              //do not attempt to replace with a null value
              return;
            }
        
            BusinessQueryOLAPUtil.replaceDimensionInString( memExp, newObject );
          }
          
          // Writes the rewritten expression back at the index of the current element; ct counts
          // every element, not only strings.
          _memberNames.set( ct, memExp );
          MDXGenerationUtil.applyDebugStatement("Element in the member list of this filter has been replaced from " + prevmem + " to "+memExp, this.getClass() );
        }
        catch ( MetadataException me )
        {
          if ( _logger.isEnabledFor( Level.ERROR ) )
          {
            Object [] msgArgs = {me.getLocalizedMessage(),
                      memExp.toString(),
                      IQMetadataResourceBundle.getStringResource( "MemberFilterExpressionMetadataExceptionFilter.txt" )};
            ArrayMessageFormatter formatter = new ArrayMessageFormatter( 2, msgArgs );
            _logger.error( formatter.toString() );
          }
        }
      }
      else if ( member instanceof Prompt )
      {
        memberNamesContainsPrompts = true;
      }
      
      // keep ct as the index of the current element
      ct++;
    }
    
    // Tuples are rebuilt after rewriting so the root and orphan flags match the new member
    // strings.
    Object expr = getWhatToCompare();
    if ( ( expr instanceof DataItem ) )
    {  
      //rebuild the member list
      try
      {
        buildMemberTuples( _memberNames, (DataItem) expr );
        MDXGenerationUtil.applyDebugStatement( "Replaced member list has been validated.", this.getClass() );
      }
      catch ( MetadataException me )
      {
        if ( _logger.isEnabledFor( Level.ERROR ))
        {
          _logger.error( me.getLocalizedMessage() );
          _logger.error( IQMetadataResourceBundle.getStringResource( "MemberFilterExpressionMetadataExcReplacement.txt" ) );
        }
      }
      
      //interrogate metadata info after replacement
      if ( _memberLevelRoot == null && !memberNamesContainsPrompts )
      {
        if ( _logger.isEnabledFor( Level.ERROR ))
        {
          _logger.error( IQMetadataResourceBundle.getStringResource( "TimeFilterExpressionNoFilter.txt" ) );
        }
      }
    }
  }

}
