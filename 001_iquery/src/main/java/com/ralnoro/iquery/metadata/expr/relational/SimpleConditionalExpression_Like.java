/*
 * Models a LIKE condition that tests one expression against a pattern expression, with optional
 * escape, match-many and match-one characters. The expression setters move change-listening from
 * the old subexpression to the new one and fire a named event, while the character setters fire
 * only when the value really changes. The object is written as a "LikeExpr" element with
 * "LeftExpr"/"RightExpr" related objects and three character attributes, and is read back by
 * consumeRelatedObjects plus consumeAttributes or by readDefinitionV1. Validation reports null
 * subexpressions, clashes among the three special characters after defaults are applied, and
 * unsuitable prompts on either side.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SASScope("ALL")
@SubjectToChange
public class SimpleConditionalExpression_Like extends RelationalConditionalExpression implements BusinessModelResourceReferencer {

	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare expression changed";
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_LIKE_PATTERN_CHANGED = "Pattern expression changed";
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_ESCAPE_CHAR_CHANGED = "Escape character changed";
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_MATCH_MANY_CHAR_CHANGED = "Match many character changed";
	@SASScope("ALL")
	@SubjectToChange
	public static final String EVENT_MATCH_ONE_CHAR_CHANGED = "Match one character changed";

	/**
	 * Left-hand side of the LIKE, persisted under "LeftExpr"; a null value makes the item unusable
	 * during validation.
	 */
	private ExpressionInterface _whatToCompare;
	/**
	 * Pattern side of the LIKE, persisted under "RightExpr"; a null value is likewise reported as
	 * unusable.
	 */
	private ExpressionInterface _patternExpression;
	/**
	 * A null character here and in the two fields below means unset; validation then substitutes
	 * the standard default for that role.
	 */
	private Character _escape;
	private Character _matchMany;
	private Character _matchOne;

	/**
	 * Simply sets value.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setWhatToCompare(ExpressionInterface expr){
		if (expr instanceof ConditionalExpression){
		}
		
		// moveListeningTo must run before the assignment because it needs the previous value to
		// detach from.
		moveListeningTo(_whatToCompare, expr);
		_whatToCompare = expr;
		fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
	}

	@SASScope("ALL")
	@SubjectToChange
	public ExpressionInterface getWhatToCompare(){
		return _whatToCompare;
	}

	
	/**
	 * Simply sets value.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setPatternExpression(ExpressionInterface expr){
		if (expr instanceof ConditionalExpression){
		}
		
		moveListeningTo(_patternExpression, expr);
		_patternExpression = expr;
		fireChangeEvent(EVENT_LIKE_PATTERN_CHANGED);
	}

	@SASScope("ALL")
	@SubjectToChange
	public ExpressionInterface getPatternExpression(){
		return _patternExpression;
	}

	
	/**
	 * Simply sets value.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setEscapeCharacter(Character escape){
		// Because of the same() check, setting an equal value fires no event, unlike the
		// expression setters, which always fire.
		if (same(_escape, escape) == false){
			_escape = escape;
			fireChangeEvent(EVENT_ESCAPE_CHAR_CHANGED);
		}
	}

	@SASScope("ALL")
	@SubjectToChange
	public Character getEscapeCharacter(){
		return _escape;
	}

	
	/**
	 * Simply sets value.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setMatchManyCharacter(Character matchMany){
		if (same(_matchMany, matchMany) == false){
			_matchMany = matchMany;
			fireChangeEvent(EVENT_MATCH_MANY_CHAR_CHANGED);
		}
	}
	
	@SASScope("ALL")
	@SubjectToChange
	public Character getMatchManyCharacter(){
		return _matchMany;
	}

	
	/**
	 * Simply sets value.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public void setMatchOneCharacter(Character matchOne){
		if (same(_matchOne, matchOne) == false){
			_matchOne = matchOne;
			fireChangeEvent(EVENT_MATCH_ONE_CHAR_CHANGED);
		}
	}

	@SASScope("ALL")
	@SubjectToChange
	public Character getMatchOneCharacter(){
		return _matchOne;
	}

	
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
		throws MetadataException
	{
		// Delegates with recursive set to true.
		replaceResource(oldResource, newResource, model, true);
	}
	
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive)
		throws MetadataException
	{
		// Fields are assigned directly rather than through the setters, so the per-field events
		// and listener moves do not happen here; a single definition-changed event is fired after
		// both sides are processed.
		_whatToCompare 		= singleReplaceResources(_whatToCompare, oldResource, newResource, model, recursive );
		_patternExpression 	= singleReplaceResources(_patternExpression, oldResource, newResource, model, recursive );
		fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
	}
	
	@SASScope
	public Object clone() throws CloneNotSupportedException {
		//call super
		SimpleConditionalExpression_Like clone = (SimpleConditionalExpression_Like) super.clone();

			//business model resources are shared, not cloned
			if ( !(_whatToCompare instanceof BusinessModelResource) && _whatToCompare != null){
				// After super.clone the copy still points at the same subexpression, so the setter
				// moves the copy's listening from that shared object to the new deep copy.
				com.ralnoro.iquery.metadata.expr.ExpressionInterface expr = (com.ralnoro.iquery.metadata.expr.ExpressionInterface) _whatToCompare.clone();
				clone.setWhatToCompare(expr);
			}
			
			if ( !(_patternExpression instanceof BusinessModelResource) && _patternExpression != null){
					com.ralnoro.iquery.metadata.expr.ExpressionInterface expr = (com.ralnoro.iquery.metadata.expr.ExpressionInterface) _patternExpression.clone();
					clone.setPatternExpression(expr);
			}
		
		return clone;
	}


	@SASScope
	public String toString() {

		try {
			// For example, if getText returns Name and 'A%' and the expression is negated, the
			// result is "(Name NOT LIKE 'A%')"; any MetadataException yields an empty string.
			return "(" + com.ralnoro.iquery.metadata.expr.StringExpressionUtil.getInstance().getText(_whatToCompare) 
					+ (isNegated() ? " NOT" : "") + " LIKE " 
					+ com.ralnoro.iquery.metadata.expr.StringExpressionUtil.getInstance().getText(_patternExpression) + ")";
		} catch (MetadataException e) {
			return "";
		}
	}
	
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(java.util.List reasons){
	    super.accumulateReasonsItemItselfIsUnusable(reasons);
	    // Each null side is reported under its own message key, so both may be reported at once.
	    nullSubexpressionNotAllowed(reasons, this._whatToCompare, "SimpleConditionalExpression_Like.HasNullWhatToCompare.txt");
	    nullSubexpressionNotAllowed(reasons, this._patternExpression, "SimpleConditionalExpression_Like.HasNullPattern.txt");
	    
	    
	    Character escapeChar = getEscapeCharacter();
	    Character matchManyChar = getMatchManyCharacter(); 
        Character matchOneChar = getMatchOneCharacter();
	    
	    // unset characters fall back to the standard LIKE defaults
	    char _escapeCh = escapeChar == null ? '\\' : escapeChar.charValue();
		// With nothing set, the defaults '%', '_' and '\\' are all distinct, so none of the clash
		// branches below fires.
		char _matchManyCh = matchManyChar == null ? '%' : matchManyChar.charValue();
		char _matchOneCh = matchOneChar == null ? '_' : matchOneChar.charValue();
		
		// Argument order (many, one, escape) is shared by all four message formats below.
		Object[] parms = {new Character(_matchManyCh), new Character(_matchOneCh), new Character(_escapeCh) };
		
		// check to make sure the characters are not duplicate.
		if (_matchManyCh == _matchOneCh && _matchManyCh == _escapeCh) {
			MessageFormatter message = IQMetadataResourceBundle.getMessageFormatter(
				"SimpleConditionalExpression_Like.duplicateManyOneEscapeChars.fmt.txt", parms );
			Reason reason = new Reason(this, 2, 224, message );
				reasons.add(reason);
		}
		else if ( _matchManyCh == _matchOneCh  ) {			
			MessageFormatter message = IQMetadataResourceBundle.getMessageFormatter(
					"SimpleConditionalExpression_Like.duplicateManyOneChars.fmt.txt", parms );
			Reason reason = new Reason(this, 2, 221, message );
			reasons.add(reason);
		}
		else if ( _escapeCh == _matchManyCh ) {
			// Reached only when match-many and match-one differ, so this is a clash of escape with
			// match-many alone.
			MessageFormatter message = IQMetadataResourceBundle.getMessageFormatter(
					"SimpleConditionalExpression_Like.duplicateManyEscapeChars.fmt.txt", parms );
			Reason reason = new Reason(this, 2, 222,message );
			reasons.add(reason);
		}
		else if ( _escapeCh == _matchOneCh ) {
			// Last possible pair: escape equal to match-one, with match-many different from both.
			MessageFormatter message = IQMetadataResourceBundle.getMessageFormatter(
					"SimpleConditionalExpression_Like.duplicateOneEscapeChars.fmt.txt", parms);
			Reason reason = new Reason(this, 2, 223, message );
			reasons.add(reason);
		}
	    
	}

	@SASScope
	protected void accumulateReasonsPromptsAreUnusable(List reasons) {
		// Both sides are checked independently, so each prompt can contribute its own reasons.
		validateForPrompt(_whatToCompare, reasons);
		validateForPrompt(_patternExpression, reasons);
	}
	
	/**
	 * Non-prompt expressions add nothing; a prompt can add up to two reasons, which share the same
	 * codes and differ only in message key.
	 */
	private void validateForPrompt(ExpressionInterface expression, List reasons){
		if (expression instanceof Prompt ){
			
			//only single selection prompts are supported
			if (!ExpressionUtil.isSingleSelectionPrompt((Prompt)expression)){
				Reason notSingleSelectionPrompt = new Reason(this,
									8,
									225, 
									"Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt",
									new Object[]{this, expression});
				reasons.add(notSingleSelectionPrompt);
			}
			
			// This check is independent of the one above, so a prompt can fail both.
			if ( expression.getExpressionType() != 3 ) {
				Reason notCharacter = new Reason(this,
								8,
								225,
								"Expression.OnlyCharacterPromptsAreSupported.fmt.txt",
								new Object[]{this, expression});
		
				reasons.add(notCharacter);
			}
		}
	}	

	@SASScope
	protected String getDefinitionElementName(){
		return "LikeExpr";
	}

	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext)
			throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		
		// These element names must match the keys used in consumeRelatedObjects and
		// readDefinitionV1.
		writeRelatedObject(_whatToCompare, thisElement, writingContext, "LeftExpr");
		writeRelatedObject(_patternExpression, thisElement, writingContext, "RightExpr");
		
		// The attribute names must match those read in consumeAttributes.
		setCharAttr(thisElement, "escape", _escape);
		setCharAttr(thisElement, "matchMany", _matchMany);
		setCharAttr(thisElement, "matchOne", _matchOne);
	}

	@SASScope
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		
		// Direct assignment: reading sets no listeners and fires no events.
		_whatToCompare = (ExpressionInterface)riHolder.consumeObject("LeftExpr");
		_patternExpression = (ExpressionInterface)riHolder.consumeObject("RightExpr");
	}

	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		
		// A null default keeps absent attributes unset, so validation falls back to the standard
		// characters.
		_escape = attrsProvider.consumeCharAttr("escape", null);
		_matchMany = attrsProvider.consumeCharAttr("matchMany", null);
		_matchOne = attrsProvider.consumeCharAttr("matchOne", null);
	}
	
	@SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		super.readDefinitionV1(thisElement, readingContext);

		// This format reads only the two subexpressions; the character fields are left as they
		// were.
		_whatToCompare = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "LeftExpr", VALID_TYPES_ANY_EXPRESSION);
		_patternExpression = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "RightExpr", VALID_TYPES_ANY_EXPRESSION);
	}
	
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			List intoList) {
		// Both sides are added even when null.
		intoList.add(_whatToCompare);
		intoList.add(_patternExpression);
	}

	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// Each side is replaced only if replace matches it; assignment bypasses the setters, so no
		// events fire.
		_whatToCompare = (ExpressionInterface) replace(_whatToCompare, oldObject, newObject);
		_patternExpression = (ExpressionInterface) replace(_patternExpression, oldObject, newObject);
	}

}
