/*
 * Builds a fraction-of-total MDX calculation for one data item, along with the named sets that
 * calculation divides by. The constructor reads the denominator type of the item's
 * FractionOfTotalExpression. When the query lacks rows or columns, it falls back to the one axis
 * present. It then records an axis tag, a total wrapper and a role, and writes the division into
 * the supplied MDXVariable. Afterwards, setFractionalSet turns the caller's row and column set
 * clauses into SET definitions using the same labels, and getFractionalSet hands them back. The
 * role field is shared by label building, and each getSelectLabel(Role) call overwrites it.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.expr;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;

import java.util.Iterator;
import java.util.List;

/**
 * Builds the MDX expression for a data item defined by a FractionOfTotalExpression.
 * The numerator is divided either by an AxisTotal/AxisSubTotal over the row or column
 * set ("[&ROW]"/"[&COL]"), or, for the grand total, by the crossjoin of both axis totals.
 * The named sets themselves are produced by setFractionalSet.
 */
public class FractionTotalExpression 
{    
    private DataItem                       _numeratorDataItem = null;
    private DataSelection                  _model;
    /**
     * Holds " AxisTotal(" or " AxisSubTotal(" with its opening parenthesis; the generated text
     * supplies the closing one.
     */
    private String                         _axisWrapper = null;	
    private OLAPValues                     _olapValues;
    private List                           _resultItems;
    /**
     * One of ROW_AXIS, COLUMN_AXIS or GRAND_AXIS, set once by the constructor.
     */
    private String                         _axisApplied;
    /**
     * Decides the label only for the grand axis; getSelectLabel(Role) overwrites it.
     */
    private Role							_role;

    private String							_fractionalExpression;	
    private String                         _fractionalNumerator =  "";
    private boolean                        _isNumeratorOrphaned = false;
    /**
     * Raw set clauses until setFractionalSet replaces them with SET definitions.
     */
    private String                         _rowString = "";
    private String                         _colString = "";
    
    /**
     * Built once in generateMDXExpression and reused by setFractionalSet for single-axis sets.
     */
    private String _setWrapperLabel = ""; 
    
    protected static final String COLUMNAXIS = "COLUMN_AXIS"; //$NON-NLS-1$
    protected static final String ROWAXIS = "ROW_AXIS"; //$NON-NLS-1$
    protected static final String GRANDAXIS= "GRAND_AXIS"; //$NON-NLS-1$
    protected static final String AXISTOTAL = " AxisTotal("; //$NON-NLS-1$
    protected static final String AXISSUBTOTAL = " AxisSubTotal("; //$NON-NLS-1$

    public FractionTotalExpression(DataSelection model, OLAPValues olapValues, MDXVariable expressionVar, DataItem dataItemForDemo, 
    										boolean noCols, boolean noRows) throws GenerationException
    {
        // Kept so isOrphanNumerator can search the result items for the numerator.
        _resultItems = model.getResultItems();
        setOLAPValue(olapValues);
        _model = model;
      
        ExpressionInterface expr = dataItemForDemo.getExpression();
        if (expr instanceof FractionOfTotalExpression)
        {
          FractionOfTotalExpression expression = (FractionOfTotalExpression) expr; 
          int denominatorType = expression.getDenominatorType();
          _numeratorDataItem = expression.getNumerator();   
          
          // the denominator type selects the axis and the total wrapper
          if (denominatorType == 3)
          {
        	  _axisApplied = ROWAXIS;
        	  _axisWrapper = AXISTOTAL;
        	  _role = Role.ROW;
          } else if (denominatorType == 2)
          {
          	  _axisApplied = COLUMNAXIS;
          	  _axisWrapper = AXISTOTAL;
          	  _role = Role.COLUMN;
          } else if (denominatorType == 5)
          {
        	  _axisWrapper = AXISSUBTOTAL; 
        	  _axisApplied = ROWAXIS;
        	  _role = Role.ROW;
          } else if (denominatorType == 4)
          {
        	  _axisWrapper = AXISSUBTOTAL; 
        	  _axisApplied = COLUMNAXIS;
        	  _role = Role.COLUMN;
          } else if (denominatorType == 0) {
        	  if (noRows)
        	  {
        		  _axisApplied = COLUMNAXIS;
        		  _role = Role.ROW;
        		  
        	  } else if (noCols)
        	  {
        		  _axisApplied = ROWAXIS;
        		  _role = Role.COLUMN;
        	  } else // has both rows and columns!
        	  {
        		  DataItem denominator = expression.getDenominator();
        		  try {
					Role dataItemForDemoRole =  _model.getResultItemRole(denominator);
					if (dataItemForDemoRole.equals(Role.COLUMN))
					{
						_axisApplied = COLUMNAXIS;  
					} else
					{
						_axisApplied = ROWAXIS; 
					}
					_role = dataItemForDemoRole;
					
        		  } catch (MetadataException e) {
					// A failed role lookup is rethrown as a GenerationException carrying the
					// expression text and a resource message.
					Object[] args = new Object [2];
					args[0] = expr.toString();
					args[1] = IQDataServicesResourceBundle.getStringResource("MDXGenerationNotSubTotalFractionOfTotalExpression.txt"); //$NON-NLS-1$
					ArrayMessageFormatter mf = new ArrayMessageFormatter (2, args);
					throw new GenerationException (mf, e);
				  } 
        	  }
        	  _axisWrapper = AXISSUBTOTAL; 
        	  
          } else if (denominatorType == 1)
          {
        	  // Type 1 divides by grand totals across both axes, collapsing to the single present
        	  // axis when rows or columns are missing.
        	  _axisApplied = GRANDAXIS;
          	  _role = Role.COLUMN;
        	  
        	  if (noRows)
        	  {
        		  _axisApplied = COLUMNAXIS;
        		  _role = Role.ROW;
        		  
        	  } else if (noCols)
        	  {
        		  _axisApplied = ROWAXIS;
        		  _role = Role.COLUMN;
        	  }
        	  _axisWrapper = AXISTOTAL;  
          } else {
          	  // Any unrecognised type is handled exactly like type 1.
          	  _axisApplied = GRANDAXIS;
          	  _role = Role.COLUMN;
          	  
        	  if (noRows)
        	  {
        		  _axisApplied = COLUMNAXIS;
        		  _role = Role.ROW;
        		  
        	  } else if (noCols)
        	  {
        		  _axisApplied = ROWAXIS;
        		  _role = Role.COLUMN;
        	  }
        	  _axisWrapper = AXISTOTAL;        	  
          };

          generateMDXExpression(expressionVar, model);
          // The phrase is read back from the variable after generation, so it is whatever
          // MDXVariable derives from the expression just set.
          _fractionalExpression = expressionVar.getMDXPhrase();
          return;
        }
        else
        {
          // Any other expression kind is rejected with the expression text in the message.
          Object[] args = { expr.toString() };
          
          GenerationException ge = new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationNotFractionOfTotalExpression.fmt.txt", args)); //$NON-NLS-1$
          
          throw ge;
        }
    }


    public void setOLAPValue(OLAPValues value)
    {
    	_olapValues = value;
    }
    
    /**
     * Maps the axis tag to "COL" or "ROW". For the grand axis the current _role decides, and a
     * role other than ROW or COLUMN yields "", so the label becomes "[&]".
     */
    private String _toLabelPart()
    {
    	String retVal = "";
    	if (getaxisApplied().equalsIgnoreCase(COLUMNAXIS)) //COLUMN_AXIS
    	{
    		retVal = "COL";
    	} else if (getaxisApplied().equalsIgnoreCase(ROWAXIS)) //ROW_AXIS
    	{
    		retVal = "ROW";
    	} else if (getaxisApplied().equalsIgnoreCase(GRANDAXIS)) //GRAND_AXIS
    	{
    		if (_role.equals(Role.ROW))
    		{
    		  retVal = "ROW";
    		} else if (_role.equals(Role.COLUMN))
    		{
    		  retVal = "COL";
    		}
    	}  
    	return retVal;
    }
    
    private void generateMDXExpression(MDXVariable expressionVar, DataSelection model) throws GenerationException
    {
      
	   // For the grand axis, _role is COLUMN at this point, so the stored label is "[&COL]"; the
	   // other axes give "[&ROW]" or "[&COL]" directly.
	   _setWrapperLabel = "[&"+_toLabelPart()+"]";
	   
 	   // True when the numerator equals one of the model's result items.
 	   _isNumeratorOrphaned = isOrphanNumerator(_numeratorDataItem);
	   
 	  StringBuilder temp = new StringBuilder();
 	  
 	 String label = MDXGenerationUtil.buildCoreExpression(_numeratorDataItem, _olapValues);
	   // With core expression X this yields "X / Crossjoin( AxisTotal([&ROW],X),
	   // AxisTotal([&COL])).item(0)". The two getSelectLabel calls leave _role as COLUMN.
	   if (getaxisApplied().equalsIgnoreCase(GRANDAXIS)) //GRAND_AXIS
       {
		   temp.append(label).append(" / ").append("Crossjoin(").append(_axisWrapper).append(getSelectLabel(Role.ROW)).append(",") //$NON-NLS-1$   
		   						.append(label).append("),").append(_axisWrapper).append(getSelectLabel(Role.COLUMN)).append("))").append(".").append("item(0)"); //$NON-NLS-1
	   } else
	   {
		   // For a row total with core expression X this yields "X /  AxisTotal([&ROW],X )". The
		   // doubled space comes from the wrapper constant.
		   temp.append(label).append(" / ").append(_axisWrapper).append(getSelectLabel()).append(",").
		   append(label).append(" )"); //$NON-NLS-1
	   }
	   expressionVar.setMDXExpression(temp.toString());
    }

  public String getaxisApplied()
  {
    return _axisApplied;
  }


  /**
   * Returns "" until setFractionalSet has run. For the grand axis, ROW returns the column string
   * and any other role returns the row string. An unknown axis tag gives "".
   */
  public String getFractionalSet(Role role)
  {
	  if (getaxisApplied().equalsIgnoreCase(ROWAXIS))  // ROW_AXIS - take the row Clause 
	  {
		  return _rowString;
	  } else if (getaxisApplied().equalsIgnoreCase(COLUMNAXIS)) // COLUMN_AXIS     
	  {
		  return _colString;
	  } else if (getaxisApplied().equalsIgnoreCase(GRANDAXIS)) // GRAND_AXIS
	  {
         if (role.equals(Role.ROW))  
           {
        	  return _colString;
           } else
        	 
           {
        	  return _rowString; 
           }
	  } else return "";
  }
  
  public String getFractionTotalExpression()   
  {
	  
    return _fractionalExpression;
  }
  
  /**
   * Linear scan by equals that stops at the first match; an empty result list gives false.
   */
  private boolean isOrphanNumerator(DataItem orphanNumerator )
  {
	  Iterator items = _resultItems.iterator();
	  boolean found = false;
       while (items.hasNext())
       {
    	   
		  DataItem resultItemCheck = (DataItem) items.next();
		  if (resultItemCheck.equals(orphanNumerator))
		  {
			  found = true; 
        	  break;
		  }
       }
       return found;
  }
  
  public String getOrphanedNumerator()
  {
	  return _fractionalNumerator;
  }
  
  public boolean isNumeratorOrphaned() 
  {
	  return  _isNumeratorOrphaned;
  }

  
  public String getSelectLabel()
  {
	  return _setWrapperLabel;
  }
  
  /**
   * Side effect: stores the role, which later grand-axis labels also use.
   */
  public String getSelectLabel(Role role)
  {
	  _role = role;
	   String label = "[&"+_toLabelPart()+"]";
	   return label;
  }
  
  /**
   * Totals count as off only when the model reports "TOTAL_NONE" for that role.
   */
  public boolean isTotalsOn(Role role)
  {
	  boolean turnedOn = true;
	  String typeTotalSelections = _model.getTotalType(role);
	  if (typeTotalSelections.equals("TOTAL_NONE")) //$NON-NLS-1$ 
	  {
		  turnedOn = false;
      }
	  return turnedOn;
  }
  
  /**
   * Must run after the constructor, because it depends on the axis tag and the stored label.
   * Values for an axis that is not wrapped are kept exactly as passed.
   */
  public void setFractionalSet(String innerRowSet, String innerColSet)
  {
	  StringBuilder temp = new StringBuilder();
	  _rowString = innerRowSet;
	  _colString = innerColSet;

     // A row clause is wrapped even when empty, e.g. " SET [&ROW] AS ''".
     if (getaxisApplied().equalsIgnoreCase(ROWAXIS)) //ROW_AXIS
     {
    	 		String clause = _rowString;
    	 		temp.append(" SET ").append(_setWrapperLabel).append(" AS '"). //$NON-NLS-1$
    	 				append(clause).append("'");
    	 		_rowString = temp.toString();
     } else if (getaxisApplied().equalsIgnoreCase(COLUMNAXIS)) //COLUMN_AXIS
     {
	    	String clause = _colString;
	
			// A column clause is wrapped only when non-empty, so an empty one stays "".
			if (clause.length() > 0 )
			{
				temp.append(" SET ").append(_setWrapperLabel).append(" AS '"). //$NON-NLS-1$
						append(clause).append("'");
				_colString = temp.toString();
			}
     }
	if (getaxisApplied().equalsIgnoreCase(GRANDAXIS)) //GRAND_AXIS
	{
		if (innerRowSet.length() > 0)
		{
			String clause = _rowString;
			if (clause.length() > 0)
			{
				temp.append(" SET ").append(getSelectLabel(Role.ROW)).append(" AS '").  //$NON-NLS-1$
				append(clause).append("'");
				_rowString = temp.toString();
			}
			// Clears the buffer so the column definition does not start with the row text.
			temp.delete(0, temp.length());
		}
		if (innerColSet.length() > 0)
		{
			String clause = _colString;
			if (clause.length() > 0)
			{
				// The column definition begins on a new line, e.g. NEWLINE + "SET [&COL] AS
				// '<clause>'", with no leading space before SET.
				temp.append(MDXGenerationUtil.NEWLINE).append("SET ").append(getSelectLabel(Role.COLUMN)).append(" AS '").
						append(clause).append("'");
				_colString = temp.toString();
			}
		}
	}
		
  }
  
}
