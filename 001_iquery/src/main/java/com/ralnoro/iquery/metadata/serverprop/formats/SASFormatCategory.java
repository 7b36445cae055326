package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.LocalizableToStringInterface;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The class used to represent SAS Format Categories.
 */
@SASScope("ALL")
@SubjectToChange
public abstract class SASFormatCategory implements LocalizableNamedObjectInterface,
        LocalizableToStringInterface
{
    /**
     * The collection of the known SASFormatCategory objects, keyed by type name.
     */
    private static final Map _allCategories = new HashMap();
   
    /**
     * The known format category type names.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String CHARACTER_FORMAT = "CharacterFormat";
    @SASScope("ALL")
    @SubjectToChange
    public static final String NUMERIC_FORMAT = "NumericFormat";
    @SASScope("ALL")
    @SubjectToChange
    public static final String DATE_TIME_FORMAT = "DateTimeFormat";
    @SASScope("ALL")
    @SubjectToChange
    public static final String CURRENCY_CONVERSION_FORMAT = "CurrencyConversionFormat";
    @SASScope("ALL")
    @SubjectToChange
    public static final String USER_DEFINED_FORMAT = "UserDefinedFormat";
    
    /**
     * The known SASFormatCategories.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final SASFormatCategory CHARACTER_CATEGORY;
    @SASScope("ALL")
    @SubjectToChange
    public static final SASFormatCategory NUMERIC_CATEGORY;
    @SASScope("ALL")
    @SubjectToChange
    public static final SASFormatCategory DATE_TIME_CATEGORY;
    @SASScope("ALL")
    @SubjectToChange
    public static final SASFormatCategory CURRENCY_CONVERSION_CATEGORY;
    @SASScope("ALL")
    @SubjectToChange
    public static final SASFormatCategory USER_DEFINED_CATEGORY;
    /**
     * The five built-in categories are registered here, so getCategory and getAllCategories see
     * them once the class is loaded.
     */
    static
    {
        // Note: this section must come after the _allCategories declaration, otherwise
        // you get NullPointerExceptions when trying to create any of the
        // SASFormatCategorys.
        CHARACTER_CATEGORY = newCategory(CHARACTER_FORMAT, 
                IQMetadataResourceBundle.getMessageFormatter("SASFormatCategory.Character.Label.txt"), 
                IQMetadataResourceBundle.getMessageFormatter("SASFormatCategory.Character.Description.txt"));
        NUMERIC_CATEGORY = newCategory(NUMERIC_FORMAT, 
                IQMetadataResourceBundle.getMessageFormatter("SASFormatCategory.Numeric.Label.txt"), 
                IQMetadataResourceBundle.getMessageFormatter("SASFormatCategory.Numeric.Description.txt"));
        DATE_TIME_CATEGORY = newCategory(DATE_TIME_FORMAT, 
                IQMetadataResourceBundle.getMessageFormatter("SASFormatCategory.DateTime.Label.txt"), 
                IQMetadataResourceBundle.getMessageFormatter("SASFormatCategory.DateTime.Description.txt"));
        CURRENCY_CONVERSION_CATEGORY = newCategory(CURRENCY_CONVERSION_FORMAT,
                IQMetadataResourceBundle.getMessageFormatter("SASFormatCategory.Currency.Label.txt"), 
                IQMetadataResourceBundle.getMessageFormatter("SASFormatCategory.Currency.Description.txt"));
        USER_DEFINED_CATEGORY = newCategory(USER_DEFINED_FORMAT,
                IQMetadataResourceBundle.getMessageFormatter("SASFormatCategory.UserDefined.Label.txt"), 
                IQMetadataResourceBundle.getMessageFormatter("SASFormatCategory.UserDefined.Description.txt"));        
    }
    
    /**
     * Static method to create a new SASFormatCategory.
     * @param typeName The type name for the category.
     * @param labelsFormatter A MessageFormatter for the label.
     * @param descriptionsFormatter A MessageFormatter for the description.
     * @return SASFormatCategory
     * @throws InvalidParameterException If there is already a SASFormatCategory defined with the same typeName as the
     * new category.
     */
    @SASScope()
    public static final SASFormatCategory newCategory(String typeName, MessageFormatter labelsFormatter, MessageFormatter descriptionsFormatter) throws InvalidParameterException
    {
        // Type names are unique; registering a name a second time throws instead of replacing the
        // existing category, which keeps the public constants the only instances for their names.
        if (getCategory(typeName) != null)
        {
            String message = IQMetadataResourceBundle.getMessageString("SASFormatCateogry.Error.DuplicateTypeName.fmt.txt", 
                    new Object[] { typeName });
            throw new InvalidParameterException(message);
        }
        
        // Every category, built-in or added later, is a SASFormatCategoryImpl and is kept in
        // _allCategories for the life of the class.
        SASFormatCategory value = new SASFormatCategoryImpl(typeName, labelsFormatter, descriptionsFormatter);
        _allCategories.put(typeName, value);
        return value;
    }
    
    /**
     * @return SASFormatCategory[] all categories defined in this class.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final SASFormatCategory[] getAllCategories()
    {
        // The order of the returned array follows HashMap iteration, not declaration order, and
        // callers should not depend on it; the array is new on each call.
        Collection categories = _allCategories.values();
        return (SASFormatCategory[])categories.toArray(new SASFormatCategory[categories.size()]);
    }

    /**
     * @return String the name associated for this type.
     */
    @SASScope()
    public abstract String getTypeName();

    
    /**
     * Returns the category associated with the specified name; null if
     * no category of the specified name exists.
     * @param typeName String the type name for the category to retrieve.
     * @return SASFormatCategory or null if not defined.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static SASFormatCategory getCategory(String typeName)
    {
        // Returns null for an unknown name; a null name is also accepted because HashMap allows
        // null keys.
        SASFormatCategory rval = (SASFormatCategory)_allCategories.get(typeName);
        return rval;
    }
    
    /**
     * <code>SASFormatCategoryImpl</code> is the implementation of this class.
     */
    @SASScope()
    static class SASFormatCategoryImpl extends SASFormatCategory
    {
        /* The category name. */
        private String _typeName;
        /* MessageFormatter objects for supporting getting Labels and Descriptions. */
        private MessageFormatter _labelsFormatter;
        private MessageFormatter _descsFormatter;

        /**
         * Construct a SASFormatCategoryImpl.
         * @param typeName The internal type name for this SASFormatCategory.
         * @param labelsFormatter == localized labels as described by a MessageFormatter object.
         * @param descsFormatter == localized description as described by a MessageFormatter object.
         */
        SASFormatCategoryImpl(String typeName, MessageFormatter labelsFormatter, MessageFormatter descsFormatter)
        {
            _typeName = typeName;
            _labelsFormatter = labelsFormatter;
            _descsFormatter = descsFormatter;
        }
        
        /* (non-Javadoc)
         * @see com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory#getTypeName()
         */
        @Override
        public String getTypeName()
        {
            return _typeName;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            // Plain toString shows the label in the default locale, not the type name, unless no
            // label formatter is set.
            return toString(null);
        }

        /* (non-Javadoc)
         * @see com.ralnoro.util.LocalizableToStringInterface#toString(java.util.Locale)
         */
        public String toString(Locale locale)
        {
            return getLabel(locale);
        }

        /* (non-Javadoc)
         * @see com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface#getLabel()
         */
        public String getLabel()
        {
            return getLabel(null);
        }

        /* (non-Javadoc)
         * @see com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface#getLabel(java.util.Locale)
         */
        public String getLabel(Locale locale)
        {
            // Falls back to the type name when there is no label formatter, so a category made
            // with a null formatter still has a readable label.
            String label = getTypeName();
            
            if (_labelsFormatter != null)
            {
                // A null locale means the JVM default locale at call time, not at construction.
                if (locale == null)
                    locale = Locale.getDefault();
                label = _labelsFormatter.getMessage(locale);
            }
            
            return label;
        }

        /* (non-Javadoc)
         * @see com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface#getDescription()
         */
        public String getDescription()
        {
            return getDescription(null);
        }

        /* (non-Javadoc)
         * @see com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface#getDescription(java.util.Locale)
         */
        public String getDescription(Locale locale)
        {
            // Same fallback as getLabel: the type name is returned when there is no description
            // formatter.
            String label = getTypeName();
            
            if (_descsFormatter != null)
            {
                if (locale == null)
                    locale = Locale.getDefault();
                label = _descsFormatter.getMessage(locale);
            }
            
            return label;
        }

        /* (non-Javadoc)
         * @see com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface#getLabels()
         */
        public LocalizableString getLabels()
        {
            // Only single localized strings through getLabel and getDescription are supported; the
            // LocalizableString forms are rejected.
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface#getDescriptions()
         */
        public LocalizableString getDescriptions()
        {
            throw new UnsupportedOperationException();
        }
    }
}
