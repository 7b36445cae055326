/*
 * Builds MDX DRILLTHROUGH statements for a selected OLAP cell, runs them on the cube's server
 * connection and returns the detail rows as a flattened JDBC ResultSet. The main path is
 * getDetailData, then getQuery, then getMemberElementMap, which turns the business query's result
 * items, their filter steps and any total or subtotal members of the selection into one member
 * list per dimension. getQuery cross-joins those lists, and applyAxisFilter may wrap the set in a
 * Filter or a Top/Bottom ranking taken from the first such row or column axis filter.
 * getFlatResultSet executes the text on an IMDXServer or ISession connection, while
 * isShowDetailValid uses two system properties to decide whether drilling from a total cell is
 * allowed.
 */
package com.ralnoro.iquery.dataretrieval.convenience.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.storage.flattened.sasmdx.FlattenResultSet;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Generates and runs drill-through (show detail) MDX queries for OLAP data sets
 * that are backed by a business query.
 */
@SASScope("ALL") @SubjectToChange public class ShowDetail {

	// This is where we print logging
	private static final Logger _logger = Logger.getLogger(ShowDetail.class);
	/**
	 * Logger under the BusinessQueryOLAPUtil category; getHierarchyExpression checks whether it is
	 * enabled for errors before reporting a null hierarchy name.
	 */
	private static final Logger _bqOLAPLogger = Logger.getLogger(BusinessQueryOLAPUtil.class);
	/**
	 * Most error logging below is guarded by isEnabledFor(ERROR_LEVEL), so message text is only
	 * built when error output is on.
	 */
	private static final Level ERROR_LEVEL = Level.ERROR;
	
	/**
	 * Format codes 0 to 5 are the only values the five-argument getDetailData accepts; each is
	 * passed unchanged to the FlattenResultSet constructor in getFlatResultSet.
	 */
	public static final int FORMAT_RAW = 0;
    public static final int FORMAT_FORMATTED = 1;
    public static final int FORMAT_RAWANDFORMATTED = 2;
	public static final int FORMAT_RAWNOEMPTY = 3;
	public static final int FORMAT_FORMATTEDNOEMPTY = 4;
    public static final int FORMAT_RAWANDFORMATTEDNOEMPTY = 5;

    /**
     * Prepended to both system property names below, giving for example
     * SASQueryServices.ShowDetailAlwaysOnTotalCell.
     */
    private static final String DESIRED_PREFIX = "SASQueryServices.";
    
    /**
     * System property; when set to a value starting with Y or T, show detail stays valid
     * on a total cell regardless of axis filters.
     */
    @SASScope public static final String PROPERTY_ACTIVATE_SHOWDETAIL_ALWAYS_ON_TOTAL_CELL =
        DESIRED_PREFIX + "ShowDetailAlwaysOnTotalCell";
    /**
     * System property; when set to a value starting with Y or T, show detail on a total cell
     * is only valid if the business query has no row or column axis filters.
     */
    @SASScope public static final String PROPERTY_ACTIVATE_SHOWDETAIL_SELECTIVE_ON_TOTAL_CELL =
        DESIRED_PREFIX + "ShowDetailSelectiveOnTotalCell";
    
    /**
     * Returns the drill-through set text, possibly wrapped by one axis filter. Steps are only
     * looked at when isTotalSelected reports a total or subtotal, which needs VISUAL_VALUES total
     * mode. A grand total together with any row or column step gives the set unchanged. Otherwise
     * the first data-based or rank filter among the row steps, or failing that among the column
     * steps, is translated and returned at once, so no further filters are applied. Filters on
     * calculated or time-expression measures, and any GenerationException, leave the set
     * unchanged.
     */
    private static String applyAxisFilter(TupleElementInterface[] tupleElements, BusinessQuery businessQuery,
        StringBuilder query, MetadataInterface metaI) {
        try {   
            // Axis filters are only spread onto the query when one of the tuple elements
            // we are drilling through on is a total or subtotal.
            if (isTotalSelected(tupleElements, businessQuery)) {
                // Both iterators are created before the grand-total test so that it can ask
                // whether either axis has any step at all.
                Iterator<StepInterface> rowAxisFilter = businessQuery.getSteps(Role.ROW).iterator();
                Iterator<StepInterface> colAxisFilter = businessQuery.getSteps(Role.COLUMN).iterator();
                // Any step counts here, not only filters: a grand-total cell in a query with a
                // single row step of any kind is drilled without filtering.
                if (isGrandTotalSelected(tupleElements) && (rowAxisFilter.hasNext() || colAxisFilter.hasNext())) {
                    return query.toString();
                } else {
                    // Find the row/column filter first
                    while (rowAxisFilter.hasNext()) {
                        Object step = rowAxisFilter.next();
                        // Steps that are neither data-based nor rank filters are skipped, and the
                        // loop moves on to the next row step.
                        if (step instanceof BusinessQueryDataBasedFilter) {
                            // Filters on calculated or time expression measures are not applied.
                            if (hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(((BusinessQueryDataBasedFilter)step)
                                .getLeftExpression())) {
                                return query.toString();
                            }
                            // Returning here means that a second row filter, and every column
                            // filter, is not applied to the drill-through set.
                            return getDataBaseMDXExpression((DataSelection)businessQuery, query.toString(),
                                (BusinessQueryDataBasedFilter)step, metaI);
                        } else if (step instanceof BusinessQueryRankFilter) {
                            if (hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(((BusinessQueryRankFilter)step)
                                .getRankQualifiers())) {
                                return query.toString();
                            }
                            return getRankMDXExpression(query.toString(), (BusinessQueryRankFilter)step, metaI,
                                tupleElements);
                        }
                    }
                    // Column steps are reached only when no row step was a data-based or rank
                    // filter.
                    while (colAxisFilter.hasNext()) {
                        Object step = colAxisFilter.next();
                        if (step instanceof BusinessQueryDataBasedFilter) {
                            if (hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(((BusinessQueryDataBasedFilter)step)
                                .getLeftExpression())) {
                                return query.toString();
                            }
                            return getDataBaseMDXExpression((DataSelection)businessQuery, query.toString(),
                                (BusinessQueryDataBasedFilter)step, metaI);
                        } else if (step instanceof BusinessQueryRankFilter) {
                            if (hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(((BusinessQueryRankFilter)step)
                                .getRankQualifiers())) {
                                return query.toString();
                            }
                            return getRankMDXExpression(query.toString(), (BusinessQueryRankFilter)step, metaI,
                                tupleElements);
                        }
                    }
                }
            }
        } catch (GenerationException e) {
            // The failure is logged and absorbed, and the caller still gets the unfiltered set
            // from the return below.
            if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(e.getLocalizedMessage(), e);
            }
        }
                
        // Reached when no total is selected, when the total mode is not VISUAL_VALUES, or when no
        // axis step is a supported filter type.
        return query.toString();
    }
    
	/**
	 * Resolves one filter operand to MDX text. A Measure gives its unique name. A DataItem must
	 * have measure structure and wrap either a Measure or a ResourceAwareStringExpression, and the
	 * latter is resolved through getCoreExpression. Any other shape, or a wrapped operand that
	 * cannot be resolved, throws GenerationException with a resource-bundle message. The result
	 * comes from the buffer's toString, so it is never null.
	 */
	private static String buildExpression(ExpressionInterface expression, MetadataInterface metaI)
			throws GenerationException {
		StringBuffer coreExpression = new StringBuffer();
		if (expression instanceof Measure) {
			String measure = getMeasureExpression((Measure) expression);
            coreExpression.append(measure);
		} else if (expression instanceof DataItem) {
			// to account for an expression that is just a wrapped data item.
			DataItem da = (DataItem) expression;
			// The parameter is reassigned to the wrapped expression, so the type tests below look
			// at the inner expression while the structure test uses the wrapper.
			expression = da.getExpression();
			StructureOfDataItem struct = da.getStructure();
			// Only measure-structured data items may be compared in a data-based filter;
			// dimension-structured items are refused here.
			if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
				throw new GenerationException(IQDataServicesResourceBundle
						.getStringResource("BusinessQueryDataBasedDataItemMustBeMeasure.txt"));
			}
			if (expression instanceof Measure) {
				String measure = getMeasureExpression((Measure) expression);
				// getMeasureExpression returns null when the unique name cannot be read, and that
				// case is reported here as a bad data item type.
				if (measure == null) {
					throw new GenerationException(IQDataServicesResourceBundle
							.getStringResource("BusinessQueryDataBasedBadTypeForDataItem.txt"));
				}
                coreExpression.append(measure);

			} else if (expression instanceof ResourceAwareStringExpression) {
				try {
					// getCoreExpression returns null when resource lookup fails, and that null is
					// turned into a GenerationException just below.
					String expressionString = getCoreExpression(expression,
							metaI, da.getStartingLevelName());
					if (expressionString == null) {
						throw new GenerationException(IQDataServicesResourceBundle
								.getStringResource("BusinessQueryDataBasedBadTypeForDataItem.txt"));
					}
					coreExpression.append(expressionString);
				} catch (MetadataException e) {
					// MetadataException is rethrown as GenerationException, so callers deal with a
					// single checked type.
					throw new GenerationException(e, e
							.getLocalizedMessage());
				}
			} else {
				throw new GenerationException(IQDataServicesResourceBundle
						.getStringResource("BusinessQueryDataBasedBadStringTypeForDataItem.txt"));
			}
		} else {
			// Only measures and data items are supported here.
			throw new GenerationException(IQDataServicesResourceBundle
					.getStringResource("BusinessQueryDataBasedBadTypeForDataItem.txt"));
		}
		return coreExpression.toString();
	}

	/**
	 * Converts a physical metadata expression into an MDX fragment. Dimensions, hierarchies and
	 * levels become a .MEMBERS set, while named sets, calculated members and measures give their
	 * unique names. For a ResourceAwareStringExpression the referenced resources are appended in
	 * list order with no separator, recursing into nested data items, and the loop stops after the
	 * first measure. Returns null, after logging, when metadata lookup fails, and an empty string
	 * for any other expression type.
	 */
	private static String getCoreExpression(ExpressionInterface expression,
			MetadataInterface metaI, String startingLevel) {
		StringBuffer coreExpression = new StringBuffer();
		try {
			// to account for an expression that is just a wrapped data item.
			if (expression instanceof DataItem) {
				// Unwraps one DataItem layer so that the type dispatch below sees the physical
				// resource inside it.
				expression = ((DataItem) expression).getExpression();
			}

			if (expression instanceof Dimension) {
				String dimension = getDimensionExpression((Dimension) expression);
				coreExpression.append(dimension);
            } else if (expression instanceof Hierarchy) {
                String hierarchy = getHierarchyExpression((Hierarchy) expression, startingLevel, metaI);
                coreExpression.append(hierarchy);
			} else if (expression instanceof OMANamedSet) {
				OMANamedSet namedSet = (OMANamedSet) expression;
				coreExpression.append(namedSet.getUniqueName());
			} else if (expression instanceof OMACalculatedMember) {
				OMACalculatedMember calcMem = (OMACalculatedMember) expression;
				coreExpression.append(calcMem.getUniqueName());
			} else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
				String level = getLevelExpression((com.ralnoro.iquery.metadata.physical.Level) expression);
				coreExpression.append(level);
			} else if (expression instanceof Measure) {
				String measure = getMeasureExpression((Measure) expression);
				coreExpression.append(measure);
			} else if (expression instanceof ResourceAwareStringExpression) {
				ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
				try {
				// Each resource referenced by the expression is appended in list order; for
				// example a level followed by a measure gives the two unique names run together.
				List resources = resourceExp
						.getResources(BusinessModelResource.class, 65535);
				for (int i = 0; i < resources.size(); i++) {
					BusinessModelResource bmaResource = (BusinessModelResource) resources.get(i);
					if (bmaResource instanceof DataItem) {
						DataItem di = (DataItem) bmaResource;
						// A nested data item is resolved recursively with its own starting level
						// rather than the one passed in.
						coreExpression.append(getCoreExpression(di, metaI, di
								.getStartingLevelName()));
					} else if (bmaResource instanceof Dimension) {
						Dimension physDimension = (Dimension) bmaResource;
						String dimName = physDimension.getUniqueName();
						coreExpression.append(dimName);
					} else if (bmaResource instanceof Hierarchy) {
						Hierarchy physHierarchy = (Hierarchy) bmaResource;
						String hierName = physHierarchy.getUniqueName();
						coreExpression.append(hierName);
					} else if (bmaResource instanceof OMANamedSet) {
						OMANamedSet namedSet = (OMANamedSet) bmaResource;
						coreExpression.append(namedSet.getUniqueName());
					} else if (bmaResource instanceof OMACalculatedMember) {
						OMACalculatedMember calcMem = (OMACalculatedMember) bmaResource;
						coreExpression.append(calcMem.getUniqueName());
					} else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
						com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
						coreExpression.append(physLevel.getUniqueName());
					} else if (bmaResource instanceof Measure) {
						Measure physMeasure = (Measure) bmaResource;
						coreExpression.append(physMeasure.getUniqueName());
						// only handle flat string case, don't mix with
						// others.
						break;
					}
				}
				} catch (MetadataException me) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						_logger.error(me.getLocalizedMessage(), me);
					}
					// Returning null rather than the partial buffer tells the caller that the
					// operand could not be resolved.
					return null;
				}
			}
			return coreExpression.toString();
		} catch (MetadataUnresolvedException mdue) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(mdue.getLocalizedMessage(), mdue);
            }
		} catch (MetadataException me) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(me.getLocalizedMessage(), me);
			}
		}
		return null;
	}

	/**
	 * Wraps currentExpression in Filter(set,(left op right)) built from a data-based filter step.
	 * The left side is one parenthesized operand or a parenthesized comma list of operands; the
	 * right side uses only the first value. Example: set S, left measure [Measures].[Sales], an
	 * operator whose text is >, and constant 100 give Filter(S,(([Measures].[Sales]) > 100)).
	 * Empty left or right lists and unsupported right-hand types throw GenerationException.
	 */
	private static String getDataBaseMDXExpression(DataSelection dataSelection,
			String currentExpression, BusinessQueryDataBasedFilter step,
			MetadataInterface metaI) throws GenerationException {
		try {
			StringBuffer MDXExpression = new StringBuffer();
			List memberNames = step.getLeftExpression();
			List memberValues = step.getRightExpression();

			// A little error checking first:

			// Left side must contain at least one item
			if (memberNames.size() == 0) {
				throw new GenerationException(IQDataServicesResourceBundle
						.getStringResource("DataBasedFilterNoLeft.txt"));
			}

			// right side must contain at least one item
			if (memberValues.size() == 0) {
				throw new GenerationException(IQDataServicesResourceBundle
						.getStringResource("DataBasedFilterNoRight.txt"));
			}

			// Now, the Filter command:
			MDXExpression.append("Filter(").append(currentExpression).append(
					",(");

			// Now the left side of the operator:
			if (memberNames.size() == 1) {
				// If there is only one member, just generate the command, not
				// (),

				Object _obj = memberNames.get(0);
				// Text operands are tested before the general ExpressionInterface case, so their
				// text is used verbatim rather than resolved through buildExpression.
				if (_obj instanceof StringExpression) {
					StringExpression memberName = (StringExpression) memberNames
							.get(0);
					MDXExpression.append(memberName.getText());
				} else if (_obj instanceof ExpressionInterface) {
					ExpressionInterface da = (ExpressionInterface) memberNames
							.get(0);
					String daCore = buildExpression(da, metaI);
					if (daCore == null) {
						return currentExpression;
					}
					MDXExpression.append("(").append(daCore).append(")");
				}
			} else { // More than one member; conform to (,) syntax:
                // Several left operands form a tuple such as ([Measures].[Sales],
                // [Measures].[Cost]); unlike the single-operand branch above, each operand is not
                // given its own parentheses.
                MDXExpression.append("(");
                for(Iterator iterator = memberNames.iterator(); iterator.hasNext();) {
                    Object _obj = iterator.next();
					// Left side is list of useage (StringExpression)
					if (_obj instanceof StringExpression) {
						StringExpression memberName = (StringExpression) _obj;
						MDXExpression.append(memberName.getText());
					} else if (_obj instanceof ExpressionInterface) {
						ExpressionInterface da = (ExpressionInterface) _obj;
						String daCore = buildExpression(da, metaI);
						if (daCore == null) {
							return currentExpression;
						}
						MDXExpression.append(daCore);
					}

					// The separator is written only between operands, so no trailing comma has to
					// be trimmed.
					if (iterator.hasNext()) {
						MDXExpression.append(", ");
					}
				}
                MDXExpression.append(")");
			}

			// Now, the comparison operator:
			MDXExpression.append(" ").append(step.getOperator().toString())
					.append(" ");

			// The right expression, which is actually a comparison value:
			ExpressionInterface value = (ExpressionInterface) memberValues
					.get(0);
			// Only the first right-hand value is consulted. A StringExpression is first checked
			// for a data item reference before its text is used as is.
			if (value instanceof StringExpression) {
				StringExpression s = (StringExpression) value;
				String eo = s.getText();
				// Only the first data item referenced by the right-hand text is used.
				List daList = value.getResources(DataItem.class, 0);
				// A right-hand string that references a data item uses that item's measure. A
				// non-measure item cannot be compared and throws GenerationException.
				if (daList.size() > 0) {
					DataItem da = (DataItem) daList.get(0);
					StructureOfDataItem st = da.getStructure();
					if (st == StructureOfDataItem.STRUCTURE_MEASURE) {
						String daCore = buildExpression(da, metaI);
						if (daCore == null) {
							return currentExpression;
						}
						MDXExpression.append("(").append(daCore).append(")");
					} else {
						throw new GenerationException(IQDataServicesResourceBundle
								.getStringResource("BusinessQueryDataBasedDataItemMustBeMeasure.txt"));
					}
				} else {
					// A right-hand string that references no data item is inserted verbatim as MDX
					// text.
					MDXExpression.append(eo);
				}
			} else if (value instanceof ConstantExpression) {
				// Constants are appended through the string conversion of their getValue() result.
				MDXExpression.append(((ConstantExpression) value).getValue());
			} else {
				// This is an expression we cannot support.
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger
							.error(IQDataServicesResourceBundle
									.getMessageString(
											"BusinessQueryDataBasedFilterBadLeftExpression.fmt.txt",
											new Object[] { value.getClass()
													.getName() }));
				}
				// The bare exception carries no message; the detail exists only in the log entry
				// written above.
				throw new GenerationException();
			}
			// And finally, close the () enclosing the Filter expression and
			// return the resulting MDX filter expression:
			MDXExpression.append("))");

			return MDXExpression.toString();
		} catch (MetadataException ex) {
			// Metadata failures during text or resource lookup are rethrown as
			// GenerationException, which applyAxisFilter logs and absorbs.
			throw new GenerationException(ex, ex.getMessage());
		}
	}

	/**
	 * Drills through on a cell given directly by member unique names and runs the statement in
	 * formatted mode. Example: cube Sales with identifiers [Geo].[East] and [Product].[Toys] gives
	 * DRILLTHROUGH SELECT FROM [Sales] WHERE ([Geo].[East], [Product].[Toys]). A missing cube name
	 * or an empty identifier array throws IllegalStateException. OLAP or metadata failures write
	 * the statement to debug output and are rethrown as IllegalStateException with the original
	 * cause attached.
	 */
	@SASScope public static ResultSet getDetailData(OLAPDataSetInterface model,
			String[] uniqueIdentifiers) {
		StringBuilder query = new StringBuilder();
		try {
			String cubeName = OLAPUtilities.getCubeNameFromOLAPModel(model);
			// Both values go into one log message, so either cause of the failure can be seen
			// there.
			if (cubeName == null || uniqueIdentifiers.length == 0) {
				Object[] msgArgs = new Object[2];
				msgArgs[0] = "CubeName == " + cubeName;
				msgArgs[1] = "UniqueIdentifier size == "
						+ uniqueIdentifiers.length;
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
						msgArgs);
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(msF.toString());
				}
				IllegalStateException ise = new IllegalStateException(
						IQDataServicesResourceBundle
								.getStringResource("ShowDetail.ShowDetailNullException.Message.txt"));
				throw ise;
			}
			
			query = new StringBuilder();
			if (uniqueIdentifiers.length > 0) {
				query.append("DRILLTHROUGH SELECT FROM ").append("["
						+ cubeName + "]").append(" WHERE (");
				// Identifiers are joined with a comma and a space, in the order given, to form the
				// WHERE tuple.
				for (int i = 0; i < uniqueIdentifiers.length; i++) {
					query.append(uniqueIdentifiers[i]);
					if (i < uniqueIdentifiers.length - 1) {
						query.append(", ");
					}
				}
				query.append(")");
			}
			
			return getFlatResultSet(
					model.getConnection(), query.toString(), 
					FORMAT_FORMATTED);

		} catch (OLAPException se) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(se.getLocalizedMessage(), se);
			}
			// The statement built so far is sent to debug output before the failure is rethrown.
			MDXGenerationUtil.applyDebugStatement(query.toString(), ShowDetail.class);
			IllegalStateException ise = new IllegalStateException(
					IQDataServicesResourceBundle
							.getStringResource("ShowDetail.ShowDetailException.Message.txt"), se);
			throw ise;
		} catch (MetadataException se) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(se.getLocalizedMessage(), se);
			}
			
			MDXGenerationUtil.applyDebugStatement(query.toString(), ShowDetail.class);
			IllegalStateException ise = new IllegalStateException(
					IQDataServicesResourceBundle
							.getStringResource("ShowDetail.ShowDetailException.Message.txt"),
					se);
			throw ise;
		}
	}

	/**
	 * Row-limited variant with formatted output; paging clauses are only added when both maxRow
	 * and firstRowSet are positive.
	 */
	@SASScope public static ResultSet getDetailData(OLAPDataSetInterface model,
	        TupleElementInterface[] tupleElements, int maxRow, int firstRowSet) {
	    return getDetailData(model, tupleElements, FORMAT_FORMATTED, maxRow, firstRowSet);
	}

    /**
     * Passing -1 for both limits makes getQuery produce the unpaged DRILLTHROUGH SELECT form.
     */
    public static ResultSet getDetailData(OLAPDataSetInterface model,
        TupleElementInterface[] tupleElements) {
        return getDetailData(model, tupleElements, FORMAT_FORMATTED, -1, -1);
	}
    
    /**
     * Same unpaged drill-through as the two-argument form, with a caller-chosen format code.
     */
    public static ResultSet getDetailData(OLAPDataSetInterface model,
    TupleElementInterface[] tupleElements, int formatType) {
    	return getDetailData(model, tupleElements, formatType, -1, -1);
	}
    
    /**
     * Validates the format code, builds the statement with getQuery and executes it through
     * getFlatResultSet. An OLAPException in this block is logged together with the query text and
     * becomes an IllegalStateException without the cause. IllegalStateException from getQuery or
     * from execution passes through unchanged.
     */
    @SASScope public static ResultSet getDetailData(OLAPDataSetInterface model,
    TupleElementInterface[] tupleElements, int formatType, int maxRows, int firstRowSet) {
        String query = "";

        // Only the six FORMAT_ constants are accepted; a value such as 6 or -1 throws
        // IllegalArgumentException before any query is built.
        if ((formatType != FORMAT_FORMATTED) && (formatType != FORMAT_FORMATTEDNOEMPTY) && 
        		(formatType != FORMAT_RAW) && (formatType != FORMAT_RAWANDFORMATTED) &&
        		(formatType != FORMAT_RAWANDFORMATTEDNOEMPTY) && (formatType != FORMAT_RAWNOEMPTY)) {
        	IllegalArgumentException ise = new IllegalArgumentException(
            IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailIllegalFormatArgument.Message.txt"));
        	throw ise;
        }
        
        try {
            query = getQuery(model, tupleElements, maxRows, firstRowSet);
            // The statement goes to debug output before execution, so it can be seen even when
            // execution fails.
            MDXGenerationUtil.applyDebugStatement(query.toString(), ShowDetail.class);
            Object connection = model.getConnection();

            return getFlatResultSet(connection, query, formatType);

        } catch (OLAPException se) {
            if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(se.getLocalizedMessage());
                // The query is logged separately because the exception thrown below does not carry
                // it.
                _logger.error(query);
            }

            IllegalStateException ise = new IllegalStateException(
                IQDataServicesResourceBundle
                    .getStringResource("ShowDetail.ShowDetailException.Message.txt"));
            throw ise;
        }
    }

	/**
	 * Picks the dimension's default hierarchy, matched by unique name ignoring case, or the first
	 * hierarchy when no default is named. If a default is named but none matches, the loop ends on
	 * the last hierarchy and that one is used. Returns the members of its top real level as
	 * level.MEMBERS, or an empty string when the dimension has no hierarchies or the hierarchy has
	 * no levels.
	 */
	private static String getDimensionExpression(Dimension dimension)
			throws MetadataException {
		StringBuilder buildExpression = new StringBuilder();
		String defaultHierarchyName = dimension.getDefaultHierarchy();
		List hierarchies = dimension.getHierarchies();
		Iterator iterator = hierarchies.iterator();
		Hierarchy hierarchy = null;
		while (iterator.hasNext()) {
			hierarchy = ((Hierarchy) iterator.next());
			String uniqueName = hierarchy.getHierarchyUniqueName();

			// Without a default hierarchy the first one is used.
			if ((defaultHierarchyName == null)
					|| (defaultHierarchyName.equalsIgnoreCase(uniqueName))) {
				break;
			}
		}

		if (hierarchy != null) {
			List levels = hierarchy.getLevels();
			if (levels.size() > 0) {
				com.ralnoro.iquery.metadata.physical.Level topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels
						.get(0);
				String levelName = topLevel.getLevelName();

				// The All level is detected by name prefix only. With levels All Geo, Region and
				// City the result is Region's unique name plus .MEMBERS; a hierarchy with a single
				// level keeps that level even if it is named All.
				if (levelName.startsWith("All") && levels.size() > 1) {
					// if the top level is an All level, then return the first
					// level under it
					topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels
							.get(1);
				}

				buildExpression.append(topLevel.getUniqueName()).append(".")
						.append("MEMBERS");
			}
		}
		return buildExpression.toString();
	}

	/**
	 * Takes the text before the first dot and strips the brackets, so [Geo].[Region] becomes Geo.
	 * A name with no dot makes substring throw StringIndexOutOfBoundsException.
	 */
	private static String getDimNameFromUniqueLevelName(String uniqueLevelName) {
		String key = uniqueLevelName
				.substring(0, uniqueLevelName.indexOf("."));
		key = key.replace('[', ' ');
		key = key.replace(']', ' ');
		key = key.trim();
		return key;
	}

    /**
     * Creates a FlattenResultSet on an IMDXServer or ISession connection, executes the statement,
     * and records the statement if the result set did not keep one. Any other connection type
     * throws IllegalStateException. A SQLException from execution is logged with the query and
     * wrapped in IllegalStateException with its message and cause.
     */
    private static FlattenResultSet getFlatResultSet(Object connection,
        String query, int formatType) {
        FlattenResultSet flatResultSet = null;

        try {
            // The two connection types need different constructors; the second argument is null in
            // both cases.
            if (connection instanceof IMDXServer) {
                flatResultSet = new FlattenResultSet((IMDXServer) connection, null, formatType);
            } else if (connection instanceof ISession) {
                flatResultSet = new FlattenResultSet((ISession) connection, null, formatType);
            } else {
                if (_logger.isEnabledFor(ERROR_LEVEL)) {
                    _logger.error(query);
                    _logger.error(connection.toString());
                }

                IllegalStateException ise = new IllegalStateException(
                    IQDataServicesResourceBundle.getStringResource(
                        "ShowDetail.ShowDetailNoConnectionException.Message.txt"));
                throw ise;
            }

            // Execution runs on the same object that is returned, so callers read the rows from it
            // directly.
            flatResultSet.executeQuery(query);

            // Set the query statement if it was left null.
            if (flatResultSet.getQueryStatement() == null) {
                flatResultSet.setQueryStatement(query);
            }

            return flatResultSet;
        } catch (SQLException ge) {
            if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(query);
                _logger.error(ge.getLocalizedMessage());
            }

            IllegalStateException ise = new IllegalStateException(ge
                    .getLocalizedMessage(), ge);
            
            throw ise;
        } 
    }

    /**
     * Asks the OLAPServerUtilities instance from getInstance for the hierarchy's member expression
     * from the given starting level, then appends .MEMBERS. The metadata interface is set on that
     * instance right before the lookup, so the lookup works against the metadata set by this call.
     * A null result is logged and throws MetadataException.
     */
    private static String getHierarchyExpression(Hierarchy hierarchy, String startingLevelName,
        MetadataInterface metaI) throws MetadataException {
        StringBuilder buildExpression = new StringBuilder();
        OLAPServerUtilities olapServerUtil =OLAPServerUtilities.getInstance();
        olapServerUtil.setMetadataInterace(metaI);
        
        String hierName = null;
        hierName =  olapServerUtil.getHierarchyExpression(hierarchy, startingLevelName);            
        if (hierName == null) {
            if (_bqOLAPLogger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(hierarchy.toString());
            }
            throw new MetadataException(getMessageFormatter(
                    "BusinessqueryOLAPNullHier.txt"));
        }
        
        buildExpression.append(hierName).append(".MEMBERS");
                
        return buildExpression.toString();
    }

	/**
	 * Gives the set of all members of one level, for example [Geo].[Region].MEMBERS.
	 */
	private static String getLevelExpression(com.ralnoro.iquery.metadata.physical.Level level)
			throws MetadataException {
		StringBuilder buildExpression = new StringBuilder();
		buildExpression.append(level.getLevelUniqueName()).append(".MEMBERS");
		return buildExpression.toString();
	}

	/**
	 * Returns the measure's unique name, or null after logging when it cannot be read; callers
	 * decide whether null is an error.
	 */
	private static String getMeasureExpression(Measure measure) {
		String measureName = null;
		try {
			measureName = measure.getUniqueName();
		} catch (MetadataException e) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(e.getLocalizedMessage(), e);
				_logger
						.error(IQDataServicesResourceBundle
								.getStringResource("MDXGenerationMeasureLevelNameException.txt"));
			}

			// eat the exception
			return null;
		}
		return measureName;
	}

	/**
	 * Builds the per-dimension member lists that getQuery cross-joins. A first pass over the
	 * result items records, per bracketed dimension key, a flat string expression, a hierarchy
	 * member set, or step MDX from StepManager, and notes hidden or background items. A second
	 * pass over the tuple elements of all axes adds, for each dimension used by a result item, the
	 * filter expression, the string expression or the member's own name, and then lets a non-empty
	 * total-member list replace that dimension's entry. OLAP, metadata and generation failures all
	 * become IllegalStateException.
	 */
	private static Map getMemberElementMap(OLAPDataSetInterface model,
			MetadataInterface olapMeta,
			TupleElementInterface[] tupleElementsForAllAxis,
			BusinessQuery businessQuery, String cubeName,
	        Map totalTupleMembers, TupleElementInterface[] selectedTupleElements) {
        // Insertion order fixes the CROSSJOIN nesting order in getQuery, so dimensions appear in
        // the order the second pass first meets them.
        Map elementMap = new LinkedHashMap(5);   
		// Holds bracketed keys such as [Geo]; it is tested against dimNameKey in the second pass.
		List hiddenDataItems = new ArrayList();
        try {		    
            // create a map of members
            Map possibleListOfFilterConditions = new HashMap();
            // These maps are keyed by the bracketed dimension name, for example [Geo], while
            // elementMap uses the bare name Geo; the second pass derives the bracketed form from a
            // level unique name to look them up.
            Map listOfDataLocators = new HashMap();
            Map listOfRASEValues = new HashMap();

            // Let's figure out which dimensions are used in the business query
            // If there are filters or axis filters, we should gather up
            // the information needed for them to build the appropriate
            // expressions.
            List dimensionsSelected = new ArrayList();
            // Each result item adds its dimension name; a later item in the same dimension
            // overwrites an earlier item's entries in the keyed maps.
            List resultItemsInBusinessQuery = businessQuery.getResultItems();
            Iterator iterItems = resultItemsInBusinessQuery.iterator();
            while (iterItems.hasNext()) {
                DataItem dataItem = (DataItem) iterItems.next();
                String dimensionName = BusinessQueryOLAPUtil.getDimensionName(
                        dataItem.getBusinessModel(), dataItem);
                String dimensionNameKey = "[" + dimensionName + "]";
                dimensionsSelected.add(dimensionName);              
                
                // For hidden or background items, the second pass puts the item's filter
                // expression in place of the member name from the cell.
                Role role = businessQuery.getResultItemRole(dataItem);
                if(role.equals(Role.HIDDEN) || role.equals(Role.BACKGROUND)) {
                    hiddenDataItems.add(dimensionNameKey);
                }
                
                ExpressionInterface exp = dataItem.getExpression();
                if (exp instanceof ResourceAwareStringExpression) {
                    ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) exp;
                    List resources = resourceExp.getResources(
                        BusinessModelResource.class, 65535);
                    // No referenced resources means the expression is plain MDX text, used as it
                    // is or wrapped by the item's steps.
                    if (resources.size() == 0) {
                        // Flat String Case:
                        String value = resourceExp.getText();

                        // if wrapped data item, need to generate filter expression around it.
                        List stepForDataItem = dataItem.getSteps();                        
                        if (stepForDataItem.size() > 0 && businessQuery instanceof DataSelection) {                            
                            StepManager stepManager = new StepManager(dataItem);
                            // StepManager wraps the text in the MDX generated for the item's
                            // steps; steps are only applied when the business query is a
                            // DataSelection.
                            value = stepManager.generateMDX((DataSelection) businessQuery, value);
                            if (_logger.isDebugEnabled()) {
                                _logger.debug("  Filter found in ShowDetail with RASE: " + value);
                            }
                        }
                        
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("  RASE in ShowDetail Found: " + value);
                        }
                        listOfRASEValues.put(dimensionNameKey, value);
                    } else {
                        
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("  RASE in ShowDetail Found: " + resourceExp.getText());
                        }
                        
                        // complex RASE
                        for (int i = 0; i < resources.size(); i++) {
                            BusinessModelResource bmaResource = (BusinessModelResource) resources.get(i);
                            if (bmaResource instanceof Hierarchy
                                || bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level
                                || bmaResource instanceof Dimension) {

                                String definitionOfExpression = " ";
                                if (bmaResource instanceof Hierarchy) {
                                    definitionOfExpression = getHierarchyExpression((Hierarchy) bmaResource,
                                        dataItem.getStartingLevelName(), model.getDatabaseMetadata());
                                } else if (bmaResource instanceof OMANamedSet) {
                                    OMANamedSet namedSet = (OMANamedSet) bmaResource;
                                    definitionOfExpression = namedSet.getUniqueName();
                                } else if (bmaResource instanceof OMACalculatedMember) {
                                    OMACalculatedMember calcMem = (OMACalculatedMember) bmaResource;
                                    definitionOfExpression = calcMem.getUniqueName();
                                } else if (bmaResource instanceof Dimension) {
                                    definitionOfExpression = getDimensionExpression((Dimension) bmaResource);
                                    i = resources.size();
                                } else {
                                    if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
                                        definitionOfExpression = 
                                            getLevelExpression((com.ralnoro.iquery.metadata.physical.Level) bmaResource);
                                    }
                                }

                                // if wrapped data item, need to generate filter expression around it.
                                List stepForDataItem = dataItem.getSteps();                                                
                                if (stepForDataItem.size() > 0 && businessQuery instanceof DataSelection) {
                                    StepManager stepManager = new StepManager(dataItem);
                                    // A definition left empty is not wrapped, so no filter entry
                                    // is recorded for this dimension.
                                    if (definitionOfExpression.length() > 0) {
                                        String valueOfStep = stepManager.generateMDX(
                                            (DataSelection) businessQuery, definitionOfExpression);
                                        possibleListOfFilterConditions.put(dimensionNameKey, valueOfStep);
                                        if (_logger.isDebugEnabled()) {
                                            _logger.debug("  Filter found in ShowDetail with RASE: " + valueOfStep);
                                        }
                                    }
                                } else {
                                    // Without steps the whole data item is rendered by
                                    // MDXGenerationUtil, not just the resource found in this
                                    // iteration.
                                    String value = MDXGenerationUtil.buildMDXOnFlyExpression(dataItem);
                                    listOfRASEValues.put(dimensionNameKey, value);
                                }
                            }
                        }
                    }
                } else if (exp instanceof Hierarchy) {
                    Hierarchy hierarchyOfDataItem = (Hierarchy) exp;
                    String hieraryExpression =
                        getHierarchyExpression(hierarchyOfDataItem, dataItem.getStartingLevelName(), olapMeta);
                    // Hierarchy items are recorded as data locators; in the second pass this stops
                    // total, subtotal and measure cells from adding string-expression members for
                    // that dimension.
                    listOfDataLocators.put(dimensionNameKey, hieraryExpression);

                    // If we have filter conditions we need to build a MDX
                    // expression.
                    if (dataItem.getSteps().size() > 0 && businessQuery instanceof DataSelection) {

                        // You can only Generate filter expressions for
                        // businessQueries
                        StepManager stepManager = new StepManager(dataItem);
                        String valueOfStep = stepManager.generateMDX((DataSelection) businessQuery,
                            hieraryExpression);
                        possibleListOfFilterConditions.put(dimensionNameKey, valueOfStep);
                        MDXGenerationUtil.applyDebugStatement("  Filter found in ShowDetail: " + valueOfStep,
                            ShowDetail.class);
                    }
                }
            }

            // Each tuple element from every axis is resolved to its dimension through the cube
            // metadata; elements whose dimension no result item uses are skipped.
            for (int index = 0; index < tupleElementsForAllAxis.length; index++) {                
                Filter filter = new Filter();
                filter.setCubeName(cubeName);
                String uniqueLevelName = tupleElementsForAllAxis[index].getUniqueLevelName();
                filter.setUniqueLevelName(uniqueLevelName);                
                List tupleL = null;
                // The Filter carries only the cube name and the level unique name needed for the
                // metadata level lookup.
                LevelInterface level = olapMeta.getLevel(filter);
                DimensionInterface dimension = level.getHierarchy().getDimension();
                String dimName = dimension.getName();

                // See which dimension we are dealing with
                // This allows us to make a distinction between dimensions that are selected and 
                // totals that we should not worry about. (The total would be from a dimension that is 
                // not on the business query.
                if (dimensionsSelected.contains(dimName)) {
                    String dimNameKey = "[" + dimName + "]";
                    String tupleName = tupleElementsForAllAxis[index].getName();
                    
                    // Total, subtotal and measure elements have no single member to drill on, so
                    // their dimension is constrained by its filter expression or flat string
                    // expression instead.
                    if ((tupleElementsForAllAxis[index].getType() == TupleElementType.TOTAL ||                        
                        tupleElementsForAllAxis[index].getType() == TupleElementType.SUBTOTAL) ||
                        tupleElementsForAllAxis[index].getType() == TupleElementType.MEASURE) {

                        // key is the bracketed dimension part of the level name, for example [Geo]
                        // from [Geo].[Region].
                        String key = uniqueLevelName.substring(0, uniqueLevelName.indexOf("."));
                        if (possibleListOfFilterConditions.containsKey(key)) {
                            if (elementMap.containsKey(dimName)) {
                                // When the dimension already has a list, the filter expression is
                                // not added again, so this path adds it at most once per
                                // dimension.
                                tupleL = (ArrayList) elementMap.get(dimName);
                            } else {
                                tupleL = new ArrayList();

                                // Filter expressions are MDX expressions and are ready to stuff as is.
                                tupleL.add(possibleListOfFilterConditions.get(key));
                            }
                            elementMap.put(dimName, tupleL);                            
                        } else if (!listOfDataLocators.containsKey(key)) {
                            if (elementMap.containsKey(dimName)) {
                                tupleL = (ArrayList) elementMap.get(dimName);
                            } else {
                                tupleL = new ArrayList();
                            }
                            if (listOfRASEValues.containsKey(key)) {                                
                                tupleL.add(listOfRASEValues.get(key));                                
                                elementMap.put(dimName, tupleL);
                            }
                        }                    
                    } else {
                        // If possibleListOfFilterConditions has a filter use this
                        // MDX string instead of the tuple value.
                        // The tuple value should already have the dimension name.
                        if (elementMap.containsKey(dimName)) {
                            tupleL = (ArrayList) elementMap.get(dimName);
                        } else {
                            tupleL = new ArrayList();
                        }
                        // Duplicate member names are skipped, so two tuple elements naming the
                        // same member give a single set entry.
                        if (!tupleL.contains(tupleName)) {
                            // The filter expression replaces the member name only for hidden or
                            // background items; a visible item keeps the exact member from the
                            // selected cell.
                            if (possibleListOfFilterConditions.containsKey(dimNameKey)) {
                                if (hiddenDataItems.contains(dimNameKey)) {
                                    Object obj = possibleListOfFilterConditions.get(dimNameKey);
                                    if(obj != null) {
                                        String filterValue = (String)obj;   
                                        tupleL.add(filterValue);
                                    } else {
                                        tupleL.add(tupleName);
                                    }                                            
                                } else {
                                    tupleL.add(tupleName);
                                }
                            } else {
                                tupleL.add(tupleName);
                            }
                        }
                        elementMap.put(dimName, tupleL);
                    }      
                    
                    // A non-empty total-member list for the dimension replaces whatever was
                    // gathered above with a fresh copy of those member names.
                    if(totalTupleMembers.containsKey(dimName)) {
                        List listOfTotalMembers = (List)totalTupleMembers.get(dimName);
                        if(!listOfTotalMembers.isEmpty()) {
                            Iterator iter = listOfTotalMembers.iterator();
                            List tupleMember = new ArrayList();
                            while(iter.hasNext()) {
                                String member = (String)iter.next();                                
                                tupleMember.add(member);
                            }
                            elementMap.put(dimName, tupleMember);
                        }                        
                    }
                }

                // Runs once per tuple element, so the debug output shows the map growing step by
                // step.
                MDXGenerationUtil.applyDebugStatement("  DimList: " + elementMap, ShowDetail.class);    
            }
            return elementMap;
        } catch (OLAPException oe) {
            if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(oe.getLocalizedMessage(), oe);
            }

            IllegalStateException ise = new IllegalStateException(
                    IQDataServicesResourceBundle.
                    getStringResource("ShowDetail.ShowDetailException.Message.txt"));
            throw ise;
        } catch (MetadataException oe) {
            if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(oe.getLocalizedMessage(), oe);
            }

            IllegalStateException ise = new IllegalStateException(IQDataServicesResourceBundle
                    .getStringResource("ShowDetail.ShowDetailException.Message.txt"));
            throw ise;
        } catch (GenerationException oe) {
            if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(oe.getLocalizedMessage(), oe);
            }

            IllegalStateException ise = new IllegalStateException(IQDataServicesResourceBundle
                    .getStringResource("ShowDetail.ShowDetailException.Message.txt"));
            throw ise;
        }
	}

	/**
	 * Looks up a formatted message from the metadata resource bundle; here it supplies the
	 * null-hierarchy error text.
	 */
	private static MessageFormatter getMessageFormatter(String key) {
		return IQMetadataResourceBundle.getMessageFormatter(key);
	}

    /**
     * Assembles the DRILLTHROUGH statement. It checks the cube name and that the model supplies a
     * business query, collects total and subtotal members from the selection, builds the
     * per-dimension member lists and nests them in CROSSJOINs. If that yields no dimensions it
     * retries with the broader total-member collection and throws IllegalStateException if the
     * result is still empty. The set then passes through applyAxisFilter and is placed ON COLUMNS
     * FROM [cube], with MAXROWS and FIRSTROWSET only when both limits are positive.
     */
    private static String getQuery(OLAPDataSetInterface model, TupleElementInterface[] selectedTupleElements,
        int maxRows, int firstRowSet) {

        StringBuilder query = new StringBuilder();

        try {
            StringBuilder temporaryQueryString = new StringBuilder();
            String cubeName = OLAPUtilities.getCubeNameFromOLAPModel(model);

            if (cubeName == null) {
                if (_logger.isEnabledFor(ERROR_LEVEL)) {
                    _logger.error(query.toString());
                }

                IllegalStateException ise = new IllegalStateException(
                    IQDataServicesResourceBundle
                        .getStringResource("ShowDetail.ShowDetailNullException.Message.txt"));
                throw ise;
            }
            
            // if it is not a BusinessQuery, no point of proceeding
            BusinessQuery businessQuery = null;
            // Only models that provide a business query can be drilled; any other model throws
            // IllegalStateException.
            if (model instanceof BusinessQueryProviderInterface) {
                businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
            } else {
                MDXGenerationUtil.applyDebugStatement(model.toString(), ShowDetail.class);
                IllegalStateException ise = new IllegalStateException(IQDataServicesResourceBundle
                        .getStringResource("ShowDetail.ShowDetailBadModelException.Message.txt"));
                throw ise;
            }
            
            MetadataInterface olapMeta = model.getDatabaseMetadata();
            AxisInterface[] axes = OLAPUtilities.getAxisDefinition(model);

            // Axis definitions are needed both to collect total members and to resolve the tuple
            // elements on all axes.
            if (axes == null) {
                IllegalStateException ise = new IllegalStateException("Axes is null for " + cubeName);
                throw ise;
            }
                        
            // Collect the total and subtotal members of the selected tuples, per dimension;
            // these replace the dimension's entries in the element map.
            Map totalTupleMembers = getTotalMembersInTuples(axes, selectedTupleElements);

            // get sub total members
            totalTupleMembers = getSubtotalElements(selectedTupleElements, totalTupleMembers);

            // The tuple elements for all axes come from OLAPUtilities given the selection;
            // getMemberElementMap walks these rather than only the selected elements.
            TupleElementInterface[] tupleElementForAllAxis = OLAPUtilities.getTupleElements(axes, selectedTupleElements,
                cubeName, olapMeta, businessQuery);
            // totalTupleMembers already holds the subtotal inside-members, because
            // getSubtotalElements replaced the matching dimension entries just above.
            Map elementMap = getMemberElementMap(model, olapMeta, tupleElementForAllAxis, 
                businessQuery, cubeName, totalTupleMembers, selectedTupleElements);

            // if it is still empty, go back to get ALL total members
            if (elementMap.size() == 0) {
                // The fallback collection also keeps totals at level depth 0, which the first
                // collection skips.
                Map totalAllTupleMembers = getAllTotalMembersInTuples(axes, selectedTupleElements);
                elementMap = getMemberElementMap(model, olapMeta, tupleElementForAllAxis, 
                    businessQuery, cubeName, totalAllTupleMembers, selectedTupleElements);

                // still nothing, so no query can be built
                if (elementMap.size() == 0) {
                    IllegalStateException ise = new IllegalStateException(
                        IQDataServicesResourceBundle.getStringResource(
                            "ShowDetail.ShowDetailNullException.Message.txt"));
                    throw ise;
                }
            }
            
            // Each dimension with at least one element opens CROSSJOIN( while two or more
            // dimensions remain, counting down as it goes, so the last dimension is a bare set.
            // Example with Geo holding [East], [West] and Product holding [Toys]:
            // CROSSJOIN({[East], [West]},{[Toys]}); three dimensions nest to the right as
            // CROSSJOIN({a},CROSSJOIN({b},{c})).
            int numberOfDimensions = elementMap.size();            
            Set dimensionNames = elementMap.keySet();
            Iterator iter = dimensionNames.iterator();            
            int countOfCrossjoins = 0;
            
            while (iter.hasNext()) {
                List elementList = (List) elementMap.get(iter.next());

                if ((numberOfDimensions >= 2) && (elementList.size() > 0)) {
                    temporaryQueryString.append("CROSSJOIN(").append("{");
                    countOfCrossjoins += 1;
                } else if (numberOfDimensions < 2) {
                    temporaryQueryString.append("{");
                }
                int count = 0;                
                numberOfDimensions = numberOfDimensions - 1;
                for (int i = 0; i < elementList.size(); i++) {
                    String elementString = (String) elementList.get(i);
                    // Empty strings are skipped, so they add no blank entries to the set.
                    if (elementString.length() > 0) {
                        temporaryQueryString.append(elementString).append(", ");
                        count++;
                    }
                }
                
                if(count > 0) {
                    // Removes the trailing comma and space left by the loop before the set is
                    // closed.
                    temporaryQueryString.setLength(temporaryQueryString.length() - 2);
                    temporaryQueryString.append("}");
                    query.append(temporaryQueryString.toString());
                    temporaryQueryString.setLength(0);
                    if (numberOfDimensions > 0) {
                        query.append(",");
                    }
                }                
            }

            // One closing parenthesis is added for each CROSSJOIN opened, completing the
            // right-nested form.
            for (int i = 0; i < countOfCrossjoins; i++) {
                query.append(")");
            }
                       
            StringBuilder lastQuery = new StringBuilder();
            // Paging needs both limits to be positive; the convenience overloads pass -1, which
            // selects the plain form.
            if (maxRows > 0 && firstRowSet > 0) {                    
                    // With maxRows 100 and firstRowSet 1 the statement begins DRILLTHROUGH MAXROWS
                    // 100 FIRSTROWSET 1 SELECT.
                    lastQuery.append("DRILLTHROUGH MAXROWS ").append(maxRows)
                    .append(" FIRSTROWSET ").append(firstRowSet).append(" SELECT ").append(applyAxisFilter(
                    selectedTupleElements, businessQuery, query, olapMeta)).append(" ON COLUMNS FROM ["
                    + cubeName + "]");
            } else {
                // Example: set CROSSJOIN({[East]},{[Toys]}) on cube Sales, with no axis filter
                // applied, gives DRILLTHROUGH SELECT CROSSJOIN({[East]},{[Toys]}) ON COLUMNS FROM
                // [Sales].
                lastQuery.append("DRILLTHROUGH SELECT ").append(applyAxisFilter(
                    selectedTupleElements, businessQuery, query, olapMeta)).append(" ON COLUMNS FROM ["
                    + cubeName + "]");
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("query===" + lastQuery);
            }
                
            return lastQuery.toString();
        } catch (OLAPException se) {
            if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(query.toString());
                _logger.error(se.getLocalizedMessage(), se);
            }
            IllegalStateException ise = new IllegalStateException(se.getLocalizedMessage());
            throw ise;
        } catch (MetadataException se) {
            if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(query.toString());
                _logger.error(se.getLocalizedMessage(), se);
            }
            IllegalStateException ise = new IllegalStateException(se.getLocalizedMessage());
            throw ise;
        }
    }

	/**
	 * Wraps currentExpression in a Top or Bottom Count, Percent or Sum call built from a rank
	 * filter step. Example: order Top, type Count, value 10 and one qualifier [Measures].[Sales]
	 * give TopCount({set}, 10, [Measures].[Sales]), with , TRUE added when ties are included.
	 * Several qualifiers are enclosed in parentheses. Include-ties with a type other than Count,
	 * or an unknown order or type, is logged and returns currentExpression unchanged; qualifiers
	 * that cannot be resolved are dropped.
	 */
	private static String getRankMDXExpression(String currentExpression,
			BusinessQueryRankFilter step, MetadataInterface metaI,
            TupleElementInterface[] tupleElements) {
		String MDXExpression;

		String includeTiesError = IQDataServicesResourceBundle
				.getStringResource("RankFilterIncludeTiesError.txt");
		String rankOrderError = IQDataServicesResourceBundle
				.getStringResource("RankFilterRankOrderError.txt");
		String rankTypeError = IQDataServicesResourceBundle
				.getStringResource("RankFilterRankTypeError.txt");

		// Ties are only supported for the Count rank type; otherwise return the
		// expression in the current context:
		if (step.isIncludeTies() && !step.getRankType().equalsIgnoreCase("Count")) {
			_logger.error(includeTiesError);
			return currentExpression;
		}

		// Generate the rank expression based on the rank order:
		StringBuffer MDXExpressionBuf = new StringBuffer();
        
		// Order and type are compared case-sensitively, so for example top or count reaches the
		// error branches and returns the unfiltered set, whereas the ties check above compares the
		// type ignoring case.
		if (step.getRankOrder().equals("Top")) {
			MDXExpressionBuf.append("Top");
		} else if (step.getRankOrder().equals("Bottom")) {
			MDXExpressionBuf.append("Bottom");
		} else {
			_logger.error(rankOrderError);
			return currentExpression;
		}

		// Now, the rank type:
		if (step.getRankType().equals("Count")) {
			MDXExpressionBuf.append("Count(");
		} else if (step.getRankType().equals("Percent")) {
			MDXExpressionBuf.append("Percent(");
		} else if (step.getRankType().equals("Sum")) {
			MDXExpressionBuf.append("Sum(");
		} else {
			_logger.error(rankTypeError);
			return currentExpression;
		}

		// Now the rank QAL, which is either empty, or a list of names.
		MDXExpressionBuf.append("{").append(currentExpression).append("}")
				.append(", ");
		List byNames = null;
		List byRankQualifier = step.getRankQualifiers();
		// A null qualifier list leaves byNames null, which selects the shorter form below with no
		// by-clause.
		if (byRankQualifier != null) {
			byNames = new ArrayList();
			for (int i = 0; i < byRankQualifier.size(); i++) {
				Object obj = byRankQualifier.get(i);
				if (obj instanceof StringExpression) {
					StringExpression s = (StringExpression) obj;
					String ss = null;
                    // A qualifier whose text cannot be read is dropped without logging.
                    try {
						ss = s.getText();
					} catch (MetadataException e) {
						// eat exception
					}
					if (ss != null) {
						byNames.add(ss);
					}
				} else if (obj instanceof ExpressionInterface) {

					ExpressionInterface da = (ExpressionInterface) obj;
					String daCore = null;
					try {
						daCore = buildExpression(da, metaI);
					} catch (GenerationException e) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							_logger.error(e.getLocalizedMessage(), e);
						}
						// eat exception
					}
					if (daCore != null) {
						byNames.add(daCore);
					}
				}
			}
		}

		// Generate syntax specific to user input
		MDXExpressionBuf.append(step.getValue());

		// If there is no by-names list, close the
		// expression and return it.
		if (byNames == null) {
			// Without qualifiers the result is, for example, TopCount({set}, 10), or
			// TopCount({set}, 10, TRUE) when ties are included.
			if (step.isIncludeTies()) {
				MDXExpressionBuf.append(", TRUE");
			}
			MDXExpressionBuf.append(")");
			MDXExpression = MDXExpressionBuf.toString();
			return MDXExpression;
		}

		// The by-names list is not null, so add them in - if there
		// is only one name in the list, just add it. If there is more than
		// one, enclose them in a set.
		if (byNames.size() == 1) {
			String itemByNames = (String) byNames.get(0);
			if (itemByNames != null) {
				MDXExpressionBuf.append(", ").append(itemByNames);
			}
		} else {
			// Names are joined with commas, and parentheses are added only when more than one name
			// was written; two names give , ([Measures].[Sales], [Measures].[Cost]). An empty list
			// adds nothing, not even the comma.
			StringBuffer RankNameBuf = new StringBuffer();
			int numOfRankNames = 0;
			for (int i = 0; i < byNames.size(); i++) {
				if (i == 0)
					MDXExpressionBuf.append(", ");
				String rankName = (String) byNames.get(i);
				if (rankName == null)
					i = byNames.size();
				else {
					if (i > 0)
						RankNameBuf.append(", ");
					RankNameBuf.append((String) byNames.get(i));
					numOfRankNames += 1;
				}
			}
			if (numOfRankNames > 1)
				MDXExpressionBuf.append("(");
			MDXExpressionBuf.append(RankNameBuf.toString());
			if (numOfRankNames > 1)
				MDXExpressionBuf.append(")");
		}

		// Finally, close up the expression with the optional tie flag.
		if (step.isIncludeTies())
			MDXExpressionBuf.append(", TRUE");

		MDXExpressionBuf.append(")");
	
        return MDXExpressionBuf.toString();
	}

    /**
     * For each non-contextual subtotal in the selection below the top level, walks the axis tuples
     * backwards from the element's maximum coordinate while the subtotal's member name repeats at
     * the same position. It collects the names of the innermost non-subtotal members that belong
     * to the same dimension, in reverse axis order. A non-empty collection replaces that
     * dimension's entry in totalMembers, which is changed in place and returned.
     */
    private static Map getSubtotalElements(TupleElementInterface[] selectedTuples, 
        Map totalMembers) throws OLAPException {        

        for(int aSingleTupleIndex=0; aSingleTupleIndex < selectedTuples.length; aSingleTupleIndex++) {
            // Looking for the sub total elements from the axis to get the name to see if it is in
            // the tuple from selections (if a sub total is used as a filter)                
            if(selectedTuples[aSingleTupleIndex].getType() == TupleElementType.SUBTOTAL &&
                    selectedTuples[aSingleTupleIndex].getLevelDepth() > 0 && 
                    selectedTuples[aSingleTupleIndex].isContextual() == false) {
                String dimName= getDimNameFromUniqueLevelName(selectedTuples[aSingleTupleIndex]
                    .getUniqueLevelName());                
                TupleInterface singleTupleFromSelection = selectedTuples[aSingleTupleIndex]
                    .getTuple();
                // Index of the innermost element of the selected tuple.
                int tupleDepthIndex = singleTupleFromSelection.getTupleDepth() - 1;
                
                // Tuples of the selection's axis; these are scanned backwards from maxCoord below.
                TupleInterface[] allMemberElementsOnAxisForTuple = singleTupleFromSelection.getAxis()
                .getTuples(-12, -18);

                // start from here and back check to see if same view
                int lastIndex = selectedTuples[aSingleTupleIndex].getTupleElementIndex();
                int maxCoord = selectedTuples[aSingleTupleIndex].getMaximumCoordinate();                    

                // Get the depth of tuple that contains elements; this will be the lowest level tuple information                    
                TupleElementInterface[] elems =  
                    singleTupleFromSelection.getElement(tupleDepthIndex).getTuple().getElements(0, -1);

                // A tuple with a single element has no inner members to collect, so nothing is
                // done for it.
                if(elems.length > 1) {
                    String subTotalElement = elems[lastIndex].getName();

                    if(allMemberElementsOnAxisForTuple.length > 1) {
                        // Walk back from maxCoord while the subtotal member repeats
                        List insideMembers = new ArrayList();
                        TupleElementInterface[] maxCoordTupleElements = allMemberElementsOnAxisForTuple[maxCoord].
                            getElements(0, -1);

                        int subTotalElementIndex = 0;
                        // Finds the subtotal member's position in the tuple at maxCoord by name,
                        // ignoring case; 0 is kept if no element matches.
                        for(int a=0; a < maxCoordTupleElements.length; a++) {
                            if(maxCoordTupleElements[a].getName().equalsIgnoreCase(subTotalElement)) {
                                subTotalElementIndex = a;
                                break;
                            }
                        }

                        // Tuples too shallow to have that position are passed over without ending
                        // the walk; the first deeper tuple with a different name there ends it.
                        for(int b = maxCoord; b >= 0; b--) {                        
                            if(allMemberElementsOnAxisForTuple[b].getTupleDepth() > subTotalElementIndex) {                                
                                String singleTupleElementName = allMemberElementsOnAxisForTuple[b].getElement(
                                    subTotalElementIndex).getName();
                                if(!singleTupleElementName.equalsIgnoreCase(subTotalElement)) {                                
                                    break;
                                } else {
                                    TupleElementInterface insideElements = 
                                        allMemberElementsOnAxisForTuple[b].getElement(
                                            allMemberElementsOnAxisForTuple[b].getTupleDepth() - 1);                                    
                                    // Nested subtotal rows are excluded, and only ordinary members
                                    // of the subtotal's own dimension are collected; duplicate
                                    // names are kept.
                                    if(insideElements.getType() != TupleElementType.SUBTOTAL) {
                                        String dimNameFromTuple = 
                                            getDimNameFromUniqueLevelName(insideElements.getUniqueLevelName());
                                        if(dimNameFromTuple.equals(dimName)) {
                                            insideMembers.add(insideElements.getName());                                           
                                        }
                                    }
                                }
                            }
                        }
                        if(!insideMembers.isEmpty()) {                        
                            totalMembers.put(dimName, insideMembers);
                        }
                    }                    
                }
            }
        }
        return totalMembers;
    }

    /**
     * Collects, per bare dimension name, the distinct names of total and subtotal elements below
     * level depth 0, found inside selected elements that are themselves totals or subtotals.
     * Selections whose axis number is -1 and contextual elements, at either the selection or the
     * element level, are skipped. Only elements in the same dimension as the selected element
     * count, compared ignoring case. An OLAPException stops the scan and returns what was gathered
     * so far.
     */
    private static Map getTotalMembersInTuples(AxisInterface[] axes, TupleElementInterface[] tupleSelected) {
        // A LinkedHashMap keeps dimensions in the order they are first found.
        Map totalTupleMembers = new LinkedHashMap();

        try {
            // Let's go into the tuples to find out which members are selected:
            for (int indexOfTupleSelected = 0; indexOfTupleSelected < tupleSelected.length; indexOfTupleSelected++) {
                String uniqueLevelName = tupleSelected[indexOfTupleSelected].getUniqueLevelName();
                String dimNameFromUniqueLevel = getDimNameFromUniqueLevelName(uniqueLevelName);

                // Get to the elements in the tuple:
                TupleInterface singleTuple = tupleSelected[indexOfTupleSelected].getTuple();
                if (singleTuple.getAxis().getAxisNumber() == -1 || 
                    (tupleSelected[indexOfTupleSelected].isContextual() == true)) {
                    continue;
                }
                
                if(tupleSelected[indexOfTupleSelected].getType() == TupleElementType.TOTAL ||
                tupleSelected[indexOfTupleSelected].getType() == TupleElementType.SUBTOTAL) {
                    TupleElementInterface[] elementsOfSingleTuple = singleTuple.getElements(0, -1);                    
                    for (int indexOfElements = 0; indexOfElements < elementsOfSingleTuple.length; indexOfElements++) {
                        String uniqueLevelNameEI = elementsOfSingleTuple[indexOfElements].getUniqueLevelName();
                        String dimNameFromTupleElement = getDimNameFromUniqueLevelName(uniqueLevelNameEI);
                        if (dimNameFromUniqueLevel.equalsIgnoreCase(dimNameFromTupleElement)) {
                            if(elementsOfSingleTuple[indexOfElements].isContextual() == true) {
                                continue;
                            }
                            if((elementsOfSingleTuple[indexOfElements].getLevelDepth() > 0) &&
                                (elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.TOTAL ||
                                elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.SUBTOTAL)) {

                                List membersOfTotalDimension = 
                                    (List) totalTupleMembers.get(dimNameFromTupleElement);
                                if (membersOfTotalDimension == null) {
                                    membersOfTotalDimension = new ArrayList();
                                }
                                String subTotalNAme = elementsOfSingleTuple[indexOfElements].getName();
                                // A name already listed is not added again, so each list holds
                                // distinct names in the order met.
                                if (!membersOfTotalDimension.contains(subTotalNAme)) {
                                    membersOfTotalDimension.add(subTotalNAme);
                                    totalTupleMembers.put(dimNameFromTupleElement, membersOfTotalDimension);
                                }
                            }
                        }
                    }
                }
            }
        } catch (OLAPException e) {
            if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(e.getLocalizedMessage(), e);
            }
        }
        return totalTupleMembers;
    }
    
    /**
     * Same scan as getTotalMembersInTuples but without the level-depth test, so totals at depth 0
     * are kept too; getQuery calls it only when the first element map comes out empty. The result
     * is a HashMap, so its dimension order is not defined.
     */
    private static Map getAllTotalMembersInTuples(AxisInterface[] axes, TupleElementInterface[] tupleSelected) {
        Map totalTupleMembers = new HashMap();

        try {
            // Let's go into the tuples to find out which members are selected:
            for (int indexOfTupleSelected = 0; indexOfTupleSelected < tupleSelected.length; indexOfTupleSelected++) {
                String uniqueLevelName = tupleSelected[indexOfTupleSelected].getUniqueLevelName();
                String dimNameFromUniqueLevel = getDimNameFromUniqueLevelName(uniqueLevelName);

                // Get to the elements in the tuple:
                TupleInterface singleTuple = tupleSelected[indexOfTupleSelected].getTuple();
                if (singleTuple.getAxis().getAxisNumber() == -1 || 
                    (tupleSelected[indexOfTupleSelected].isContextual() == true)) {
                    continue;
                }
                
                if(tupleSelected[indexOfTupleSelected].getType() == TupleElementType.TOTAL ||
                tupleSelected[indexOfTupleSelected].getType() == TupleElementType.SUBTOTAL) {
                    TupleElementInterface[] elementsOfSingleTuple = singleTuple.getElements(0, -1);                    
                    for (int indexOfElements = 0; indexOfElements < elementsOfSingleTuple.length; indexOfElements++) {
                        String uniqueLevelNameEI = elementsOfSingleTuple[indexOfElements].getUniqueLevelName();
                        String dimNameFromTupleElement = getDimNameFromUniqueLevelName(uniqueLevelNameEI);
                        if (dimNameFromUniqueLevel.equalsIgnoreCase(dimNameFromTupleElement)) {
                            if(elementsOfSingleTuple[indexOfElements].isContextual() == true) {
                                continue;
                            }
                            if(elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.TOTAL ||
                                elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.SUBTOTAL) {

                                List membersOfTotalDimension = 
                                    (List) totalTupleMembers.get(dimNameFromTupleElement);
                                if (membersOfTotalDimension == null) {
                                    membersOfTotalDimension = new ArrayList();
                                }
                                String subTotalNAme = elementsOfSingleTuple[indexOfElements].getName();
                                if (!membersOfTotalDimension.contains(subTotalNAme)) {
                                    membersOfTotalDimension.add(subTotalNAme);
                                    totalTupleMembers.put(dimNameFromTupleElement, membersOfTotalDimension);
                                }
                            }
                        }
                    }
                }
            }
        } catch (OLAPException e) {
            if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(e.getLocalizedMessage(), e);
            }
        }        
        return totalTupleMembers;
    }
    
    /**
     * Returns true as soon as an entry, or the expression wrapped by a DataItem entry, is a
     * TimeExpressionMeasure or a ResourceAwareStringExpression; applyAxisFilter then leaves the
     * set unfiltered. An empty list gives false.
     */
    private static boolean hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(List listOfMeasures) {
        boolean returnValue = false;
        Iterator objectIterator = listOfMeasures.iterator();

        while (objectIterator.hasNext()) {
            Object object = objectIterator.next();

            if (object instanceof TimeExpressionMeasure || object instanceof ResourceAwareStringExpression) {
                returnValue = true;
                break;
            } else if (object instanceof DataItem) {
                Object expression = ((DataItem) object).getExpression();

                if (expression instanceof TimeExpressionMeasure ||
                    expression instanceof ResourceAwareStringExpression) {
                    returnValue = true;
                    break;
                }
            }
        }

        return returnValue;
    }

    /**
     * Treats the selection as a grand total when its first and last elements are both totals, or
     * when the first is a total and the last is a subtotal whose own tuple starts with a total and
     * ends with a total or subtotal. An empty array throws ArrayIndexOutOfBoundsException; an
     * OLAPException is logged and gives false.
     */
    private static boolean isGrandTotalSelected(TupleElementInterface[] tupleElems) {
        boolean returnValue = false;
        try {
            TupleElementType firstType = tupleElems[0].getType();            
            TupleElementType lastType = tupleElems[tupleElems.length-1].getType();
            
            if(firstType == TupleElementType.TOTAL && lastType == TupleElementType.TOTAL) {
                returnValue = true;
            } else if(firstType == TupleElementType.TOTAL && lastType == TupleElementType.SUBTOTAL) {            
                TupleInterface tuplesOnLastTupleElement = tupleElems[tupleElems.length-1].getTuple();
                TupleElementInterface[] tuplesInStackOnLast = tuplesOnLastTupleElement.getElements(0, -1);
                TupleElementType firstTypeLastTuple = tuplesInStackOnLast[0].getType();
                TupleElementType lastTypeLastTuple = tuplesInStackOnLast[tuplesInStackOnLast.length-1].getType();
                if(firstTypeLastTuple == TupleElementType.TOTAL && 
                    (lastTypeLastTuple == TupleElementType.SUBTOTAL || lastTypeLastTuple == TupleElementType.TOTAL)) {
                    returnValue = true;
                }                
            }
        } catch (OLAPException e) {
            if (_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(e.getLocalizedMessage(), e);
            }
        }
        
        return returnValue;
    }
    
    /**
     * The property name is passed in, and isShowDetailValid passes the matching constant; values
     * such as yes, True or t enable it, while no, 1 or an unset property do not.
     */
    private static boolean isShowDetailAlwaysOnTotalCell(String showDetailAlwaysOnTotalCell) {
        boolean returnValue = false;

        // The system property is on when its value starts with Y or T.
        String value = System.getProperty(showDetailAlwaysOnTotalCell);

        if (value != null && (value.toUpperCase().startsWith("Y") || value.toUpperCase().startsWith("T"))) {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Same test as isShowDetailAlwaysOnTotalCell, applied to whichever property name is passed;
     * here that is the selective-mode property.
     */
    private static boolean isShowDetailSelectiveOnTotalCell(String showDetailSelectiveOnTotalCell) {
        boolean returnValue = false;
    
        // The system property is on when its value starts with Y or T.
        String value = System.getProperty(showDetailSelectiveOnTotalCell);

        if (value != null && (value.toUpperCase().startsWith("Y") || value.toUpperCase().startsWith("T"))) {
            returnValue = true;
        }

        return returnValue;
    }
    
    /**
     * Determines if a common action Show Detail can be invoked.
     *
     * @param model the OLAPDataSetInterface
     * @param tupleElements the tupleElements
     * @return boolean true if showDetail can be invoked, false if the model has no business query or a
     *         total is selected and the total-cell properties do not allow it.
     */
    @SASScope public static boolean isShowDetailValid(OLAPDataSetInterface model, TupleElementInterface[] tupleElements) {
        // Starts as valid. Only a model without a business query, or the total-cell rules below,
        // turn it off, so a non-total cell, or any cell when the total mode is not VISUAL_VALUES,
        // stays valid.
        boolean returnValue = true;
        BusinessQuery businessQuery = null;

        if (model instanceof BusinessQueryProviderInterface) {
            businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
        }

        if (businessQuery == null) {
            _logger.error("This is not a businessQuery. ");
            returnValue = false;
        } else if (isTotalSelected(tupleElements, businessQuery)) {
            // In selective mode, any row or column axis filter makes showDetail invalid.
            Iterator<StepInterface> rowAxisFilter = businessQuery.getSteps(Role.ROW).iterator();
            Iterator<StepInterface> colAxisFilter = businessQuery.getSteps(Role.COLUMN).iterator();

            // On a total cell: with the always property set, drilling is valid; with only the
            // selective property set, it is valid when the query has no row or column steps and
            // invalid otherwise; with neither set, it is invalid. Any step counts here, not only
            // filters.
            if (isShowDetailSelectiveOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_SELECTIVE_ON_TOTAL_CELL) &&
                !isShowDetailAlwaysOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_ALWAYS_ON_TOTAL_CELL) &&
                (rowAxisFilter.hasNext() || colAxisFilter.hasNext())) {
                returnValue = false;
            } else {
                // Without either property, showDetail on a total is disabled.
                if (isShowDetailAlwaysOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_ALWAYS_ON_TOTAL_CELL)) {
                    // we don't disable
                } else if (isShowDetailSelectiveOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_SELECTIVE_ON_TOTAL_CELL)) {
                    // we don't disable
                } else {
                    returnValue = false;
                }
            }
        }

        return returnValue;
    }

	/**
	 * True when any element of the selection is a total or subtotal, but only under VISUAL_VALUES
	 * total mode; for any other mode it returns false without looking at the elements. An element
	 * whose type lookup fails is logged and skipped, and the scan goes on.
	 */
	private static boolean isTotalSelected(TupleElementInterface[] tupleElems, BusinessQuery model) {
		boolean returnValue = false;

		// Only run this method if the total mode for this businessquery is
		// VISUAL_VALUES.
		if (model.getTotalMode().equals(BusinessQueryTotalModeType.VISUAL_VALUES)) {
			for (int index = 0; index < tupleElems.length; index++) {
				try {
					TupleElementType type = tupleElems[index].getType();
					if (type == TupleElementType.TOTAL) {
						returnValue = true;
						break;
					} else if (type == TupleElementType.SUBTOTAL) {
						returnValue = true;
						break;
					}
				} catch (OLAPException e) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
                        _logger.error(e.getLocalizedMessage(), e);
                    }
				}
			}
		}

		return returnValue;
	}
}
