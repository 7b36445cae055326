package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
 * Allowed values for storing the relation that exists between the subexpressions of a conditional expression: 
 * logical AND or logical OR.
 *
 * @see com.ralnoro.iquery.metadata.expr.ConditionalExpression
 *
 */
@SASScope("ALL")
@SubjectToChange
public class ConditionalRelationType extends AbstractEnumerationObject {
	/* members are constants, and registration is automated, so we keep them private to this class */
	private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

	/**
	 * The logical AND relation. 
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final ConditionalRelationType AND =
	new ConditionalRelationType("StringExpressionUtil.FormatRelationalType_AND.txt", "AND");
	/**
	 * The logical OR relation. 
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final ConditionalRelationType OR =
	new ConditionalRelationType("StringExpressionUtil.FormatRelationalType_OR.txt", "OR");


	/**
	 * Constructor is private because all instances are global.
	 * @param visualKey getDisplayString() will look up visualKey in a resource bundle
	 * @param persistentForm value used to represent this value in persistent storage 
	 */
	private ConditionalRelationType(String visualKey, String persistentForm) {
		// The persistent form is passed twice, so the same string such as "AND" serves both
		// persistent arguments of the superclass.
		super(visualKey, persistentForm, persistentForm);
	};

	/**
	 * Finds a ConditionalRelationType having the specified persistent form.
	 *
	 * @param persistentForm the persistent form of the instance to return
	 *
	 * @return the instance having the specified persistent form
	 */
	@SASScope 
	public static ConditionalRelationType fromPersistentForm(String persistentForm) {
		// Lookup scans only the registered instances, so a persistent form other than those of AND
		// and OR is not found among them.
		return (ConditionalRelationType)fromPersistentForm(persistentForm, ALL_DEFINED);
	}
	/**
	 * Consumes a ConditionalRelationType-valued attribute using the provided
	 * AttributesProvider.
	 * 
	 * @param attrsHolder holder of attributes
	 * @param attrName name of attribute
	 * @param defaultValue the value to use if the attribute isn't defined
	 * 
	 * @return the value of the attribute represented by attrName; defaultValue if
	 * no value for the attribute is defined.
	 */
	@SASScope
	public static ConditionalRelationType consumeValue(AttributesProvider attrsHolder, String attrName,  ConditionalRelationType defaultValue) {
		return (ConditionalRelationType)consumeValue(attrsHolder, attrName, ALL_DEFINED, defaultValue);
	}
	/**
	 * Finds the ConditionalRelationType having the specified persistent form.
	 * 
	 * @param attrName name of attribute
	 * @param persistentForm persistent form of attribute to find
	 * 
	 * @return the found ConditionalRelationType
	 */
	@SASScope 
	public static ConditionalRelationType
	fromPersistentFormV2(String attrName, String persistentForm) {
		return (ConditionalRelationType)fromPersistentFormV2(attrName, persistentForm, ALL_DEFINED);
	}
	/**
	 * Adds a defined instance to the static list of instances
	 */
	@SASScope
	protected void registerInstance() {
		// Grows the array by one per instance, keeping definition order, so AND precedes OR.
		// ALL_DEFINED must be initialised above AND and OR because static initialisers run in
		// textual order; otherwise a registration made while they are built would be lost when
		// ALL_DEFINED is later assigned.
		AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
		System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
		target[ALL_DEFINED.length] = this;
		ALL_DEFINED = target;
	};

	/** 
	 * Returns an enumeration of all instances of this type.
	 * 
	 * @return an enumeration of all instances of this type.
	 */
	@SASScope
	public static Enumeration enumeration() {
		// Enumerates the array as registered, in definition order.
		return new AEOEnumerator(ALL_DEFINED);
	}
	/**
	 * Enumerates all members of this class
	 * 
	 * @return an enumeration of all instances of this type.
	 */
	@SASScope
	public Enumeration enumerateSiblings() {
		return enumeration();
	}
}
