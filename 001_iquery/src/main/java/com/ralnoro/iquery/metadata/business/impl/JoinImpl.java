/*
 * Models a join between a left and a right data source table in a business model, with a join
 * condition, the join type in use, the set of allowed join types, a relationship type, a
 * cardinality and an integer cost. Every setter, and replaceResource, first calls changeableCheck.
 * The setters then fire a change event. writeDefinition saves the join as attributes plus the
 * related-object subelements "LeftDataSource", "RightDataSource" and "JoinCondition". Those are
 * read back either by readDefinitionV1 from a DOM element or by consumeAttributes followed by
 * consumeRelatedObjects. Missing parts are reported as Reason entries, and the three object
 * references are listed and swapped through the reference-walking hooks.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinRelationshipType;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class JoinImpl
    extends AbstractBusinessModelObject
    implements Join, CopyFromInterface
{
    /**
     * Defaults passed to the writer and to the readers for absent attributes; they differ from the
     * in-memory field defaults below, for example UNKNOWN cardinality and NONE join type.
     */
    private static final JoinRelationshipType NOXML_RELATIONSHIP_TYPE = JoinRelationshipType.ALLOWED;
    private static final int NOXML_COST = 50;
    private static final Cardinality NOXML_CARDINALITY = Cardinality.ONE_TO_MANY;
    private static final JoinType NOXML_JOINTYPE = JoinType.INNER;
    private DataSourceTable _leftDataSource;
    private DataSourceTable _rightDataSource;
    private JoinRelationshipType _relationshipType = JoinRelationshipType.ALLOWED;
    private int _cost = 50;
    private Cardinality _cardinality = Cardinality.UNKNOWN;
    private JoinType _joinType = JoinType.NONE;
    /**
     * Each join starts with its own clone of the shared ALL_JOIN_TYPES list, so adding to or
     * removing from one join's list leaves the constant and other joins untouched.
     */
    private JoinTypeList _allowedJoinTypes = (JoinTypeList)JoinTypeList.ALL_JOIN_TYPES.clone();
    private ConditionalExpression _joinCondition = null;
    private static final Logger _logger = Logger.getLogger(JoinImpl.class);
    
    JoinImpl(AbstractBusinessModel businessModel)
        throws MetadataException
    {
        super(businessModel);
    }
    
    public JoinImpl()
    {
        super();
    }
    
    protected String getDefaultIDPrefix()
    {
        return "JOIN_";
    }
    
    public void replaceResource(
            BusinessModelResource oldResource,
            BusinessModelResource newResource,
            BusinessModel model)
        throws MetadataException
    {
        // Delegates with recursive set to true.
        replaceResource(oldResource, newResource, model, true);
    }
    
    public void replaceResource(
            BusinessModelResource oldResource,
            BusinessModelResource newResource,
            BusinessModel model,
            boolean recursive)
        throws MetadataException
    {
        // Each of the three references is passed through Utils.replaceResource and reassigned with
        // its result. Unlike the setters, this path fires no change event.
        changeableCheck();
        _leftDataSource = (DataSourceTable)Utils.replaceResource(
                _leftDataSource, oldResource, newResource, model, recursive);
        _rightDataSource = (DataSourceTable)Utils.replaceResource(
                _rightDataSource, oldResource, newResource, model, recursive);
        _joinCondition = (ConditionalExpression)Utils.replaceResource(
                _joinCondition, oldResource, newResource, model, recursive);
    }
    
    public Object clone()
        throws CloneNotSupportedException
    {
        // super.clone copies field references. The allowed-types list and the condition are then
        // cloned so the copy can be edited independently, while both data source tables stay
        // shared with the original.
        JoinImpl newJoin = (JoinImpl)super.clone();
        if ( _allowedJoinTypes != null )
            newJoin._allowedJoinTypes = (JoinTypeList)_allowedJoinTypes.clone();
        if ( _joinCondition != null )
            newJoin._joinCondition = (ConditionalExpression)_joinCondition.clone();
        return newJoin;
    }
    
    public DataSourceTable getLeftDataSource()
    {
        return _leftDataSource;
    }
    
    public void setLeftDataSource(DataSourceTable leftDataSource)
    {
        // Same pattern in every setter: reject the change first if the object is not changeable,
        // then assign, then notify listeners.
        changeableCheck();
        _leftDataSource = leftDataSource;
        fireChangeEvent("A property associated with the object has changed");
    }
    
    public DataSourceTable getRightDataSource()
    {
        return _rightDataSource;
    }
    
    public void setRightDataSource(DataSourceTable rightDataSource)
    {
        changeableCheck();
        _rightDataSource = rightDataSource;
        fireChangeEvent("A property associated with the object has changed");
    }
    
    public JoinRelationshipType getRelationshipType()
    {
        return _relationshipType;
    }
    
    public void setRelationshipType(JoinRelationshipType relationshipType)
    {
        changeableCheck();
        _relationshipType = relationshipType;
        fireChangeEvent("A property associated with the object has changed");
    }
    
    public int getCost()
    {
        return _cost;
    }
    
    public void setCost(int cost)
    {
        changeableCheck();
        _cost = cost;
        fireChangeEvent("A property associated with the object has changed");
    }
    
    public Cardinality getCardinality()
    {
        return _cardinality;
    }
    
    public void setCardinality(Cardinality cardinality)
    {
        changeableCheck();
        _cardinality = cardinality;
        fireChangeEvent("A property associated with the object has changed");
    }
    
    public JoinType getType()
    {
        return _joinType;
    }
    
    public void setType(JoinType joinType)
    {
        changeableCheck();
        _joinType = joinType;
        fireChangeEvent("A property associated with the object has changed");
    }
    
    public JoinTypeList getAllowedTypes()
    {
        return _allowedJoinTypes;
    }
    
    public void setAllowedTypes(JoinTypeList allowedJoinTypes)
    {
        changeableCheck();
        _allowedJoinTypes = allowedJoinTypes;
        fireChangeEvent("A property associated with the object has changed");
    }
    
    public ConditionalExpression getJoinCondition()
    {
        return _joinCondition;
    }
    
    public void setJoinCondition(ConditionalExpression expression)
    {
        changeableCheck();
        _joinCondition = expression;
        fireChangeEvent("A property associated with the object has changed");
    }
    
    protected void readDefinitionV1(
            Element thisElement,
            ReadingContext readingContext)
        throws MetadataException
    {
        super.readDefinitionV1(thisElement, readingContext);
        // Attributes are converted from their persistent string forms. The cost falls back to
        // NOXML_COST when the attribute is absent.
        _joinType = JoinType.fromPersistentForm(getAttr(thisElement, "joinType"));
        _relationshipType = JoinRelationshipType.fromPersistentForm(getAttr(thisElement, "relationshipType"));
        _cost = getIntAttr(thisElement, "cost", NOXML_COST);
        _cardinality = Cardinality.fromPersistentForm(getAttr(thisElement, "card"));
        String allowedJoinTypesAttr = getAttr(thisElement, "allowJoinTypes");
        JoinTypeList joinTypeList = new JoinTypeList();
        // A limit of 0 drops trailing empty strings, so "a,b," yields two entries. Unlike
        // consumeAttributes, the attribute string is split without a null check.
        String[] allowedJoinTypes = allowedJoinTypesAttr.split(",", 0);
        for (int index = 0; index < allowedJoinTypes.length; index++)
        {
            String joinType = allowedJoinTypes[index];
        	JoinType allowedJoinType = JoinType.fromPersistentForm(joinType);
        	// Unrecognised entries are skipped rather than failing the read, so a value whose
        	// second entry is unknown produces a one-element list. The message is only built when
        	// debug logging is on.
        	if (allowedJoinType != null)
        	{	
        		joinTypeList.add(allowedJoinType);
        	}
        	else
        	{
        		if (_logger.isDebugEnabled())
        		{
            		String[] msgArgs = {joinType};
            		String msg = IQMetadataResourceBundle.getMessageString("JoinImplInvalidJoinType.fmt.txt", msgArgs);
            		_logger.error(msg);
        		}
        	}
        }	
        _allowedJoinTypes = joinTypeList;
        // The v1 format stores the condition under "JoinCond", not the "JoinCondition" name used
        // by writeDefinition and consumeRelatedObjects.
        _joinCondition = (ConditionalExpression)v1_readItemUnderSubelement(
                thisElement, readingContext, "JoinCond", new Class[] { ConditionalExpression.class });
        _leftDataSource = (DataSourceTable)v1_readItemUnderSubelement(
                    thisElement, readingContext, "LeftDataSource",
                    new Class[] { DataSourceTable.class});
        // Falls back to the lower-case element name when the capitalised one yields nothing. The
        // right data source below uses the same two-step lookup.
        if (_leftDataSource == null)
            _leftDataSource = (DataSourceTable)v1_readItemUnderSubelement(
                        thisElement, readingContext, "leftDataSource",
                        new Class[] { DataSourceTable.class});
        _rightDataSource = (DataSourceTable)v1_readItemUnderSubelement(
                    thisElement, readingContext, "RightDataSource",
                    new Class[] { DataSourceTable.class});
        if (_rightDataSource == null)
            _rightDataSource = (DataSourceTable)v1_readItemUnderSubelement(
                        thisElement, readingContext, "rightDataSource",
                        new Class[] { DataSourceTable.class});
    }
    
    protected void writeDefinition(
            Element thisElement,
            WritingContext writingContext)
        throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        // Each call passes the same NOXML default that consumeAttributes falls back to, so writer
        // and reader stay consistent only if both use these constants.
        setEnumAttr(thisElement, "joinType", _joinType, NOXML_JOINTYPE);
        setEnumAttr(thisElement, "relationshipType", _relationshipType, NOXML_RELATIONSHIP_TYPE);
        setIntAttr(thisElement, "cost", _cost, NOXML_COST);
        setEnumAttr(thisElement, "card", _cardinality, NOXML_CARDINALITY);
        StringBuffer attrValue = new StringBuffer();
        // Joins the persistent forms with commas and no trailing separator: three types give
        // "a,b,c", and an empty list gives "". The readers reverse this with split(",").
        for (Iterator itJoinTypes = _allowedJoinTypes.iterator(); itJoinTypes.hasNext();)
        {
            JoinType jType = (JoinType)itJoinTypes.next();
            attrValue.append(jType.getPersistentForm());
            if ( itJoinTypes.hasNext() )
                attrValue.append(',');
        }
        setAttr(thisElement, "allowJoinTypes", attrValue.toString());
        // These subelement names are the keys consumeRelatedObjects looks up, so they must change
        // together.
        writeRelatedObject(_leftDataSource, thisElement, writingContext, "LeftDataSource");
        writeRelatedObject(_rightDataSource, thisElement, writingContext, "RightDataSource");
        writeRelatedObject(_joinCondition, thisElement, writingContext, "JoinCondition");
    }

    public void consumeAttributes(AttributesProvider attrsProvider)
        throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        // Each value falls back to its NOXML constant when the attribute is absent.
        _joinType = JoinType.consumeValue(attrsProvider, "joinType", NOXML_JOINTYPE);
        _relationshipType = JoinRelationshipType.consumeValue(attrsProvider, "relationshipType", NOXML_RELATIONSHIP_TYPE);
        _cost = attrsProvider.consumeIntAttr("cost", NOXML_COST);
        _cardinality = Cardinality.consumeValue(attrsProvider, "card", NOXML_CARDINALITY);
        String allowedJoinTypesAttr = attrsProvider.consumeAttr("allowJoinTypes");
        JoinTypeList joinTypeList = new JoinTypeList();
        // A missing allowJoinTypes attribute leaves the list empty rather than keeping the
        // ALL_JOIN_TYPES default from field initialisation.
        if (allowedJoinTypesAttr != null)
        {	
        	String[] allowedJoinTypes = allowedJoinTypesAttr.split(",", 0);
        	for (int index = 0; index < allowedJoinTypes.length; index++)
        	{	
        		String joinType = allowedJoinTypes[index];
        		JoinType allowedJoinType = JoinType.fromPersistentForm(joinType);
        		if (allowedJoinType != null)
        		{
        			joinTypeList.add(allowedJoinType);
        		}
        		else
        		{
        			if (_logger.isDebugEnabled())
        			{
        				String[] msgArgs = {joinType};
        				String msg = IQMetadataResourceBundle.getMessageString("JoinImplInvalidJoinType.fmt.txt", msgArgs);
        				_logger.error(msg);
        			}
        		}
        	}	
        }	
        _allowedJoinTypes = joinTypeList;
    }
    
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
        throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // Runs after consumeAttributes in the SAX path. The keys match the subelement names
        // written by writeDefinition.
        _leftDataSource = (DataSourceTable)riHolder.consumeObject("LeftDataSource");
        _rightDataSource = (DataSourceTable)riHolder.consumeObject("RightDataSource");
        _joinCondition = (ConditionalExpression)riHolder.consumeObject("JoinCondition");
    }
    
    protected String getDefinitionElementName()
    {
        return "Join";
    }
    
    protected void accumulateReasonsItemItselfIsUnusable(List reasons)
    {
        // Each missing piece adds its own Reason with a distinct code, so a join lacking both data
        // sources and a condition yields three entries in addition to those added by the
        // superclass.
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if ( _leftDataSource == null )
            reasons.add(new Reason(this, 2,
                    44, "JoinImpl.NoLeftDataSourceDefinedForJoin.fmt.txt",
                    new String[] { getIdentityString() }));
        if ( _rightDataSource == null )
            reasons.add(new Reason(this, 2,
                    45, "JoinImpl.NoRightDataSourceDefinedForJoin.fmt.txt",
                    new String[] { getIdentityString() }));
        if ( _relationshipType == null )
            reasons.add(new Reason(this, 2,
                    46, "JoinImpl.JoinRelationshipTypeNotSet.fmt.txt",
                    new String[] { getIdentityString() }));
        if ( _cardinality == null )
            reasons.add(new Reason(this, 2,
                    47, "JoinImpl.JoinCardinalityNotSet.fmt.txt",
                    new String[] { getIdentityString() }));
        if ( _joinType == null )
            reasons.add(new Reason(this, 2,
                    48, "JoinImpl.JoinTypeNotSet.fmt.txt",
                    new String[] { getIdentityString() }));
        if ( _joinCondition == null )
            reasons.add(new Reason(this, 2,
                    49, "JoinImpl.JoinConditionNotSet.fmt.txt",
                    new String[] { getIdentityString() }));
    }
    
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        // Adds all three references even when they are null. replaceDirectReferences below must
        // cover the same fields.
        intoList.add(_joinCondition);
        intoList.add(_leftDataSource);
        intoList.add(_rightDataSource);
    }
    
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        // Each field is reassigned from replace, so any field equal to oldObject takes newObject
        // and the others keep their current values.
        _joinCondition = (ConditionalExpression)replace(_joinCondition, oldObject, newObject);
        _leftDataSource = (DataSourceTable)replace(_leftDataSource, oldObject, newObject);
        _rightDataSource = (DataSourceTable)replace(_rightDataSource, oldObject, newObject);
    }

	public void copyFrom(Object obj) throws MetadataException {
		// All copying is done by the inherited _copyFrom.
		_copyFrom(obj);
	}
   
}
