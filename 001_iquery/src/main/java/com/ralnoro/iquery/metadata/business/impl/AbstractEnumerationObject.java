package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableToStringInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * Abstract base class for objects that are to be enumerated.
 *
 */
public abstract class AbstractEnumerationObject implements LocalizableToStringInterface {
	/** This instance value is used in {@link #toString()} as well as in its localized variants. */
	private String _visualKey;
	/**
	 * This instance value is used for persisting the metadata (version 1 form).
	 */
	private String _persistentForm;
	/**
	 * This instance value is used for persisting the metadata (version 2 form).
	 */
	private String _v2PersistentForm;

	private static final Logger _logger = Logger.getLogger(AbstractEnumerationObject.class);

	/**
	 * Protected constructor, defines values for the {@link #_visualKey}, {@link #_persistentForm} and
	 * {@link #_v2PersistentForm} instance fields and registers the instance. <p>
	 * <p>Note that <code>v2PersistentForm</code> must not contain any spaces; if it does then a <code>RuntimeException</code> will result.</p>
	 *
	 * @param visualKey   resource key used by {@link #toString(Locale)} to look up the display text
	 * @param persistentForm the version 1 persisted value.
	 * @param v2PersistentForm the version 2 persisted value.
	 */
	protected AbstractEnumerationObject(String visualKey, String persistentForm, String v2PersistentForm) {
		_visualKey = visualKey;
		// A null v2PersistentForm fails here with a NullPointerException, so getV2PersistentForm's
		// fallback to the version 1 value is never reached for instances built through this
		// constructor.
		if (v2PersistentForm.indexOf(' ') != -1) {
			// Spaces are not allowed in the persistent form.
			MessageFormatter msg = getMessageFormatter(
					"AbstractEnumerationObject.InvalidSpacesInPersistentForm.fmt.txt", // NOI18N
					new Object[] { visualKey, v2PersistentForm });

			RuntimeException e = new IQueryServicesRuntimeException(msg);
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(msg.toString(), e);
			}
			throw e;
		}
		// The fields are assigned only after the space check, and registration comes last, so a
		// rejected instance is never registered.
		_persistentForm = persistentForm;
		_v2PersistentForm = v2PersistentForm;
		// This runs during construction and calls the abstract enumerateSiblings and
		// registerInstance, so subclass fields those methods use must already be set, for example
		// static arrays or maps, not instance fields.
		addEnumerationInstance(v2PersistentForm);
	}
	
	/** Returns the version 1 persisted value. */
	public String getPersistentForm() {
		return _persistentForm;
	}
	
	/** Returns the version 2 persisted value, falling back to the version 1 value if none is set. */
	public String getV2PersistentForm() {
		return _v2PersistentForm != null ? _v2PersistentForm : _persistentForm;
	}

	/**
	 * Finds the enumeration object whose {@link #getPersistentForm()} equals <code>persistentForm</code>.
	 * If none matches, a warning is logged and null is returned.
	 *
	 * @param       persistentForm version 1 persisted VALUE, not attribute tag.
	 * @param allDefinedObjects all defined objects of the enumeration.
	 * @return matching enumeration value, or null if <code>persistentForm</code> is null or not matched
	 */
	protected static AbstractEnumerationObject fromPersistentForm(
			String persistentForm,
			AbstractEnumerationObject[] allDefinedObjects) {
		
		AbstractEnumerationObject out = null;
		if (persistentForm != null) {
			int size = allDefinedObjects.length;
			// The out == null condition stops at the first match, so if two entries share a
			// version 1 form, the earlier one in the array wins.
			for (int i = 0; i < size && out == null; i++) {
				AbstractEnumerationObject obj = allDefinedObjects[i];
				if (persistentForm.equals(obj.getPersistentForm())) {
					out = obj;
				}
			}
			// Unlike fromPersistentFormV2, an unmatched value is only logged here; the
			// NumberFormatException is built for the log entry and never thrown, so callers get
			// null.
			if (out == null) {
				MessageFormatter validValues = validValues(1, allDefinedObjects);
				MessageFormatter msg = getMessageFormatter(
						"AbstractEnumerationObject.InvalidPersistentV1Value.fmt.txt", // NOI18N
						new Object[] { persistentForm, validValues });
				
				RuntimeException e = new NumberFormatException(msg.toString());
				if (_logger.isEnabledFor(Level.WARN)) {
					_logger.warn(e.toString(), e);
				}
			}
		}
		return out;
	}
	
	/**
	 * Finds the enumeration object whose {@link #getV2PersistentForm()} equals <code>persistentForm</code>.
	 * If none matches, a <code>NumberFormatException</code> is thrown.
	 *
	 * @param       attrName       name of the attribute, used in the error message.
	 * @param       persistentForm Persisted VALUE, not attribute tag.
	 * @param allDefinedObjects all defined objects of the enumeration.
	 * @return matching enumeration value, or null if <code>persistentForm</code> is null
	 */
	protected static AbstractEnumerationObject fromPersistentFormV2(
			String attrName,
			String persistentForm,
			AbstractEnumerationObject[] allDefinedObjects ) {
		AbstractEnumerationObject out = null;
		if (persistentForm != null) {
			int size = allDefinedObjects.length;
			for (int i = 0; i < size && out == null; i++) {
				AbstractEnumerationObject obj = allDefinedObjects[i];
				if (persistentForm.equals(obj.getV2PersistentForm())) {
					out = obj;
				}
			}
			// An unmatched value is thrown, not returned as null, so null from this method means
			// only that persistentForm was null.
			if (out == null) {
				MessageFormatter validValues = validValues(2, allDefinedObjects);
				MessageFormatter msg = getMessageFormatter(
						"AbstractEnumerationObject.InvalidPersistentV2Value.fmt.txt", // NOI18N
						new Object[] { persistentForm, attrName, validValues});
				
				RuntimeException e = new NumberFormatException(msg.toString());
				if (_logger.isEnabledFor(Level.WARN)) {
					_logger.warn(e.toString(), e);
				}
				throw e;
			}
		}
		return out;
	}
	
	/** Returns the valid values from the <code>allDefinedObjects</code> array for the given <code>version</code>. */
	static MessageFormatter validValues(
			int version,
			AbstractEnumerationObject[] allDefinedObjects ) {
		List values = new ArrayList();
		for (int i = 0; i < allDefinedObjects.length; i++) {
			AbstractEnumerationObject obj = allDefinedObjects[i];
			Object value = null;
			// Any version other than 1 or 2 lists the objects themselves, so the message shows
			// their toString text.
			if (version == 1) {
				value = obj.getPersistentForm();
			} else if (version == 2) {
				value = obj.getV2PersistentForm();
			} else {
				value = obj;
			}
			values.add(value);
		}
		MessageFormatter formatter = new ArrayMessageFormatter(1, values.toArray(), 3);
		return formatter;
	}
	
	
	/**
	 *
	 * @param       attrsProvider  - provides the attributes of the persisted metadata.
	 * @param       attrName       - the name of the attribute
	 * @param allDefinedObjects - all defined objects of the enumeration.
	 * @param       defaultValue   - used in case the attribute is not found
	 * @return the enumeration, or the <code>defaultValue</code> in case the attribute is not
	 *         found; null if the attribute value is empty
	 * @see #fromPersistentFormV2(String, String, AbstractEnumerationObject[])
	 */
	protected static AbstractEnumerationObject consumeValue(
	                                                       AttributesProvider attrsProvider,
	                                                       String attrName,
	                                                       AbstractEnumerationObject[] allDefinedObjects,
	                                                       AbstractEnumerationObject defaultValue ) {
		AbstractEnumerationObject out = null;
		String persistentForm = attrsProvider.consumeAttr(attrName);
		// An absent attribute gives the default, but a present empty attribute gives null, so ""
		// and missing are different on read.
		if (persistentForm == null) {
			out = defaultValue;
		} else if (persistentForm.length() == 0) {
			// let this result in null
		} else {
			out = fromPersistentFormV2(
				attrName,
				persistentForm,
				allDefinedObjects);
		}
		return out;
	}
	/** Simply forwards to {@link #toString(Locale)} */
	public String toString() {
		return toString((Locale) null);
	}

	/**
	 * Looks up the localized value for {@link #_visualKey} in the given locale. A <code>null</code>
	 * <code>locale</code> is converted to the default locale. If the resource is missing, a warning is
	 * logged and {@link #_visualKey} itself is returned.
	 *
	 * @param       locale - the locale to use, or null for the default locale.
	 * @return a String
	 */
	public String toString(Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String value = null;
		try {
			value = getMessage(_visualKey, locale);
		} catch (MissingResourceException e) {
			String msg = getMessage("AbstractEnumerationObject.MissingResource.fmt.txt", // NOI18N
					new Object[] { getClass().getName(), _visualKey, locale });
			if (_logger.isEnabledFor(Level.WARN)) {
				_logger.warn(msg.toString(), e);
			}

			value = _visualKey;
		}
		return value;
	}
	/**
	 * Must be usable while the subclass constructor is still running, because
	 * addEnumerationInstance calls it from the base constructor.
	 */
	public abstract Enumeration enumerateSiblings();

	/**
	 * Must be implemented by the derived class to insert itself into its instance map.
	 */
	protected abstract void registerInstance();

	/**
	 * From current instance's object set that can be reached through method
	 * {@link #enumerateSiblings()}, checks that no other enum object has the same value as
	 * <code>persistentForm</code>. If it doesn't find any then calls {@link #registerInstance()}, so derived classes put
	 * themselves into their instance map. Otherwise an <code>IllegalStateException</code> is thrown.
	 *
	 * @param persistentForm the key compared against {@link #getV2PersistentForm()} of the siblings.
	 */
	protected void addEnumerationInstance(String persistentForm) {
		Enumeration enumer = enumerateSiblings();
		while (enumer.hasMoreElements()) {
			AbstractEnumerationObject obj = (AbstractEnumerationObject) enumer.nextElement();
			// Duplicates are checked against the sibling's v2 form, which falls back to its
			// version 1 form, so a new v2 key can clash with an older instance's v1 value.
			if (persistentForm.equals(obj.getV2PersistentForm())) { // Same key?
				// The identity check lets registration repeat for an object that already appears
				// among its own siblings.
				if (this != obj) { // Different object?
					MessageFormatter msg = getMessageFormatter(
							"AbstractEnumerationObject.ErrorEnumAlreadyDefined.fmt.txt",// NOI18N
							new Object[] { 
									persistentForm,
									getClass().getName() 
							}); 
					RuntimeException e = new IllegalStateException(
							msg.toString());
					if (_logger.isEnabledFor(Level.WARN)) {
						_logger.warn(msg.toString(), e);
					}
					throw (e);
				}
			}
		}
		registerInstance();
	}

	/**
	 * An enumerator of array elements.
	 */
	protected static class AEOEnumerator implements Enumeration {
		/**
		 * Makes enumerator sitting on <code>all</code>.
		 *
		 * @param all the elements to enumerate
		 */
		public AEOEnumerator(AbstractEnumerationObject[] all) {
			_all = all;
		}

		/** The elements to enumerate. */
		private AbstractEnumerationObject[] _all = null;

		/** Traverses {@link #_all} in forward enumeration direction. */
		private int i = 0;

		public Object nextElement() {
			Object element = null;
			// A null array acts as empty: hasMoreElements returns false and nextElement throws
			// NoSuchElementException.
			if (_all != null && i < _all.length) {
				element = _all[i++];
			} else {
				throw new NoSuchElementException();
			}

			return element;
		}

		public boolean hasMoreElements() {
			return !(_all == null || !(i < (_all.length)));
		}
	}

	/**
	 * Looks up the enumeration value by calling the static <code>fromPersistentFormV2(String, String)</code>
	 * method of <code>enumClass</code>.
	 *
	 * @param attrName name of the attribute
	 * @param persistentForm the persisted value
	 * @param enumClass the enumeration class
	 *
	 * @return the matching enumeration value
	 */
	protected static AbstractEnumerationObject fromPersistentForm(
			String attrName,
			String persistentForm,
			Class  enumClass) {
		AbstractEnumerationObject out = null;
		try {
			/*
			 * The params to lookup need to be of exactly type String, otherwise, the declared public method fromPersistentFormV2(String, String) wont
			 * be found.
			 */
			Method method = enumClass.getMethod(
					"fromPersistentFormV2", //NOI18N
					attrName.getClass(),
					persistentForm.getClass());
			// The class object passed as the target is ignored for a static method.
			out = (AbstractEnumerationObject) method.invoke(
					enumClass,
					new Object[] {
							attrName, 
							persistentForm
					});

		} catch (RuntimeException e) {
			/*
			 * Just throw whatever runtime exceptions we might get. E.g: If the input value is not an actual enumeration, then this exception
			 * results.
			 */
			throw e;
		} catch (Exception cause) {
			// Wrap every non-RuntimeException as an IllegalStateException
			MessageFormatter msg = getMessageFormatter(
					"AbstractEnumerationObject.ErrorUnpersistingEnumAttribute.fmt.txt", //NOI18N
					new Object[] {
							attrName, 
							enumClass.getName() 
					});
			RuntimeException e = new IllegalStateException(
					msg.toString());
			
			// initCause keeps the reflective failure, such as a missing method or access error, as
			// the cause of the IllegalStateException.
			e.initCause(cause);
			if (_logger.isEnabledFor(Level.WARN)) {
				_logger.warn(msg.toString(), e);
			}
			throw e;
		}
		return out;
	}
	
	/**
	 * Parses comma-separated list of enumerations from the this attribute's value.
	 * 
	 * @param attrsProvider  - provides the attributes of the persisted metadata.
	 * @param attrName - name of the attribute whose entire value will be consumed
	 * @param enumClass - the class that contains the <code>fromPersistentFormV2()</code> static method.
	 * @return the list of enumeration values, or null if the attribute is not present
	 */
	public static List consumeCommaList(
			AttributesProvider attrsProvider,
			String attrName,
			Class enumClass) {
		List out = null;
		String attrValue = attrsProvider.consumeAttr(attrName);
		if (attrValue != null) {
			out = new ArrayList();
			// 'attrValue' is a string that contains comma-separated list of enum persistent forms.
			// Need to parse, for each one obtain the enum value and add it to the output list 'out'.
			StringTokenizer st = new StringTokenizer(attrValue, ","); //NOI18N
			while (st.hasMoreTokens()) {
				String actionString = st.nextToken();
				Object enumValue = fromPersistentForm( attrName, actionString, enumClass);
				// Null results are dropped, so the list can be shorter than the number of tokens.
				if (enumValue == null) {
					// skip adding it
				} else {
					out.add(enumValue);
				}
			}
		}
		return out;
	}
	
	/**
	 * Returns an array of enums sorted in ascending order by
	 * {@link AbstractEnumerationObject#getV2PersistentForm()}, using {@link String#compareTo(String)}.
	 * Null elements sort first.
	 * @param enums              List of enums to be sorted
	 * @return sorted array of enums
	 */
	public static AbstractEnumerationObject [] sortByPersistedForm( List enums ) {
		AbstractEnumerationObject[] enumsToSort = (AbstractEnumerationObject[]) enums.toArray(new AbstractEnumerationObject[enums.size()]);
		Arrays.sort( enumsToSort, 
		             new Comparator () {
				public int compare(Object o1, Object o2) {
					// From Comparator.compare(): 
					// Compares its two arguments for order. Returns a negative integer, zero, or a positive integer as the first argument 
					// is less than, equal to, or greater than the second. 
					int result = 0;
					if (o1 == null) {
						if (o2 == null) {
							result = 0; // both null, so compare equal
						} else {
							result = -1; // o1 null, o2 non-null; o1 is less that o2
						}
					} else if (o2 == null) {
						result = +1; // o1 non-null, o2 null
					} else {
						// both non-null, compare by persistent form
						String o1string = ((AbstractEnumerationObject) o1).getV2PersistentForm();
						String o2string = ((AbstractEnumerationObject) o2).getV2PersistentForm();
						// The v2 form falls back to v1; if both are null, compareTo throws
						// NullPointerException.
						result = o1string.compareTo(o2string);
					}
					return result;
				}
				public boolean equals( Object obj ) {
					boolean result = this == obj;
					return result; 
				}
             });		
		return enumsToSort;
	}
	
	/**
	 * Retrieves an International message
	 *
	 * @param   key
	 *
	 * @return  String
	 */
	protected static String getMessage(String key, Locale locale) {
		return IQMetadataResourceBundle.getStringResource(key, locale);
	}

	/**
	 * Retrieves an International message
	 *
	 * @param   key
	 * @param   arguments
	 *
	 * @return  String
	 */
	protected static String getMessage(String key, Object[] arguments) {
		return IQMetadataResourceBundle.getMessageString(key, arguments);
	}

	/**
	 * Retrieves an International message formatting object.
	 *
	 * @param   key
	 *
	 * @return  MessageFormatter
	 */
	protected static MessageFormatter getMessageFormatter(String key) {
		return IQMetadataResourceBundle.getMessageFormatter(key);
	}

	/**
	 * Retrieves an International message formatting object.
	 *
	 * @param   key
	 * @param   arguments
	 *
	 * @return  MessageFormatter
	 */
	protected static MessageFormatter getMessageFormatter(String key, Object[] arguments) {
		return IQMetadataResourceBundle.getMessageFormatter(key, arguments);
	}
}
