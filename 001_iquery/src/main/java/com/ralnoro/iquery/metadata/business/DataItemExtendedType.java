package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
 * Each instance of DataItemExtendedType is an enumeration object corresponding to one of the
 * possible extended data item types.

 */
@SASScope
public class DataItemExtendedType extends AbstractEnumerationObject {

    /**
     * Must stay above NONE, CURRENCY and HTML. Static fields initialize in textual order, so the
     * array has to exist before those constants are constructed and register. Placed below them,
     * this initializer would reset the array to empty.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

    /**
     * This extended data item type indicates that extended properties have not been specified.
     **/
    public static final DataItemExtendedType NONE = new DataItemExtendedType("DataItemExtendedType.None.txt", "None");

    /**
     * This extended data item type indicates that the data item is specifically intended to contain
     * a currency value.
     **/
    public static final DataItemExtendedType CURRENCY = new DataItemExtendedType("DataItemExtendedType.Currency.txt", "Currency");

    /**
     * This extended data item type indicates that the data item is specifically intended to contain
     * HTML text.
     **/
    public static final DataItemExtendedType HTML = new DataItemExtendedType("DataItemExtendedType.HTML.txt", "HTML");

    private DataItemExtendedType(String visualKey, String persistentForm) {
        // Each extended type uses the same string for its V1 and V2 persistent forms. For example,
        // "Currency" resolves CURRENCY in both formats.
        super(visualKey, persistentForm, persistentForm);
    }

    public static DataItemExtendedType fromPersistentForm(String persistentForm) {
        // Looks only among NONE, CURRENCY and HTML. Returns null when no value matches.
        return (DataItemExtendedType) fromPersistentForm(persistentForm, ALL_DEFINED);
    }

    public static DataItemExtendedType consumeValue(AttributesProvider attrsProvider,
                                                    String attrName,
                                                    DataItemExtendedType defaultValue) {
        return (DataItemExtendedType) consumeValue(attrsProvider, attrName, ALL_DEFINED, defaultValue);
    }

    public static DataItemExtendedType fromPersistentFormV2(String attrName, String persistentForm) {
        return (DataItemExtendedType)fromPersistentFormV2(attrName, persistentForm, ALL_DEFINED);
    }

    @Override
    protected void registerInstance() {
        // Grows the registry by copying into a new array one slot longer. Registration order is
        // NONE, CURRENCY, HTML.
        AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
        target[ALL_DEFINED.length] = this;
        ALL_DEFINED = target;
    }

    public static Enumeration enumeration() {
        // Enumerates the array current at the call, in registration order.
        return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
    }

    @Override
    public Enumeration enumerateSiblings() {
        return enumeration();
    }

}
