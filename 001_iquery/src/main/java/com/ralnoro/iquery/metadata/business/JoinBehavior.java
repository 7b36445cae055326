package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
	Define a Join's behavior with regard to which tables
	are joined.
*/
@SASScope
public class JoinBehavior extends AbstractEnumerationObject {
	// Must be initialized before the constants below, which register themselves into it.
	private static AbstractEnumerationObject[] ALL_DEFINED = {};
	/**
		Join the tables that the uses are specifying 
		together in the ideograph.
	*/
	public static final JoinBehavior MATCHING = new JoinBehavior("JoinBehavior.Matching.txt", "MATCHING");
	/**
		Join against every available dataobject.
	*/
	public static final JoinBehavior ALL = new JoinBehavior("JoinBehavior.All.txt", "ALL");
	/**
	 * The persistent value is passed twice, for both the persistent form and the identifier.
	 */
	private JoinBehavior(String stringValue, String persistentValue) {
		super(stringValue, persistentValue, persistentValue);
	}
	/**
        from enumerated String to JoinBehavior
        object. If no mapping exists, returns null
        @param enumeratedString the String used to identify the
        desired JoinBehavior object
        @return the JoinBehavior object identified by the 
        specified String, or <tt>null</tt> if not found
    */
    public static JoinBehavior fromPersistentForm(String enumeratedString) {
        // Looks up only the constants registered so far in ALL_DEFINED; an unknown string gives
        // null.
        return (JoinBehavior)AbstractEnumerationObject.fromPersistentForm(enumeratedString, ALL_DEFINED);
    }
    /**
        from enumerated String to JoinBehavior
        object. If no mapping exists, returns null
       	@param attrsHolder loads the attrivute from this object
        @param enumAttribute the attribute name to load
        @param defaultValue the default value to load if the attribute can't be found
        @return the specified value, or the default value
    */
    public static JoinBehavior consumeValue(AttributesProvider attrsHolder, String enumAttribute, JoinBehavior defaultValue) {
        // Reads the attribute from attrsHolder and falls back to defaultValue when it cannot be
        // resolved.
        return (JoinBehavior)consumeValue(attrsHolder, enumAttribute, ALL_DEFINED, defaultValue);
    }
    /**
        from enumerated String to 
        JoinBehavior object.  If the mapping is invalid, returns null.
        <b>This version takes versioning into account.  For
        a given version, any out-of-range
        enumerated value defaults to the first enumerated
        item.</b>
        @param enumAttribute the attribute name
        @param enumeratedString the String used to identify the
        desired JoinBehavior object
        @return the JoinBehavior object identified by the 
        specified String, or the first value in the range
        if the value is not found, or if the value is null (default)
    */
    public static JoinBehavior fromPersistentFormV2(String enumAttribute, String enumeratedString) {
        // Out-of-range or null strings resolve to the first registered constant, MATCHING.
        return (JoinBehavior)fromPersistentFormV2(enumAttribute, enumeratedString, ALL_DEFINED);
    }
	/**
	 * Adds this constant to ALL_DEFINED by building a new array one slot longer, keeping creation
	 * order; MATCHING is at index 0 and ALL at index 1.
	 */
	@Override
	protected void registerInstance() {
		// A new array, not growth in place, so enumerators already handed out keep their old
		// snapshot.
		AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
		System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
		target[ALL_DEFINED.length] = this;
		ALL_DEFINED = target;
	}
    /**
        @return an Enumeration of all of the JoinBehavior
        objects
    */
    public static Enumeration enumeration() {
        // Enumerates the array as it stands now, so it lists constants in creation order.
        return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
    }
    /**
        @see #enumeration
    */
    @Override
    public Enumeration enumerateSiblings() {
        // Siblings are every JoinBehavior constant, this one included.
        return enumeration();
    }

	
}
