package com.ralnoro.iquery.dataservices;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.util.RBBase;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

@SASScope
public class IQDataServicesResourceBundle extends RBBase {


	/** Logger */
    private static final Logger _logger = Logger.getLogger("IQDataServicesResourceBundle" + ".class");

	@SASScope
	public static MessageFormatter getMessageFormatter(String resourceName, Object[] args)
	{
		// All static formatters read from the shared default bundle, not from any subclass
		// instance.
		return new RBMessageFormatter(defaultBundle, resourceName, args);
	}

	@SASScope	
	public static MessageFormatter getMessageFormatter(String resourceName)
	{
		return getMessageFormatter(resourceName, null);
	}

	@SASScope
	public static MessageFormatter getMessageFormatter(ExpressionInterface expr)
	{
		// The pattern "{0}" acts as the resource name here, with the expression as its only
		// argument.
		return getMessageFormatter("{0}", new Object[] { expr });
	}

    // Define the default bundle as our own resource.
    private static IQDataServicesResourceBundle defaultBundle = new IQDataServicesResourceBundle();

    // Define the String to use as a default in the case that we can't find the "real"
    // resource to avoid NullPointerExceptions.
    private static final String EMPTY_STR = "";

    // Used for the default bundle; subclasses may also use it.
	@SASScope
        protected IQDataServicesResourceBundle() {}

    // This is for sub-classes which are actually new bundles.  These need to be accessed
    // as instances using the translation methods, as are properties files.
	@SASScope
    public IQDataServicesResourceBundle(String source) {
        super(source);
    }
	
	@SASScope
	public IQDataServicesResourceBundle(String source,Locale locale) {
		super(source);
		// Loads resources for the given locale at construction time, unlike the one-argument
		// constructor.
		_getResources(locale);
	}

    // These are the public static versions of the setters for this bundle.  The idea here is
    // that for this bundle you just want access to things without instances, and for certain
    // utility methods, it is easier to invoke it here and call the generic RBBase resource
    // bundle methods for required functionalities.
    //
    
    /**
     * Returns String resource from properties file, rather than bundle.
     *
     * @param classKey key to a class of messages
     * @param subKey key to a particular message for a class
     */
	@SASScope
    public static String getStringResource(String classKey, String subKey)
    {
        // The lookup key is the two keys joined with nothing between, e.g. "Foo." and "Bar" give
        // "Foo.Bar".
        String result = defaultBundle._getStringResource(classKey + subKey);
        // If the string resource is not found, then the result will be null.
        // Set that to an empty string for simplicity.
        if (result == null)
            result = EMPTY_STR;
        return result;
    }


    /**
     * Returns a String resource from a properties file, rather than the instance bundle.
     * @param key key to a particular message for a class
     */
	@SASScope
    public static String getStringResource(String key)
    {
        String result = defaultBundle._getStringResource(key);
        // If the string resource is not found, then the result will be null.
        // Set that to an empty string for simplicity.
        if (result == null)
            result = EMPTY_STR;
        return result;
    }


    /**
     * Returns an int resource from a properties file, rather than the instance bundle.
     * @param key key to a particular message for a class properties bundle
     */
	@SASScope
    public static int getIntResource(String key)
    {
        return getIntResource(key,0);
    }

    /**
     * Returns an int resource from a properties bundle, rather than an instance bundle.
     * @param key key to a particular message for a class properties bundle
     * @param notFoundReturnValue if resource not found (intended for getIntResource only)
     */
	@SASScope
    public static int getIntResource(String key, int notFoundReturnValue)
    {
        int result;
        try
        {
            String strValue = getStringResource(key);
            // A missing key yields an empty string, which Integer.parseInt rejects, so the
            // caller's default is returned.
            result = Integer.parseInt(strValue);
        }
        catch (MissingResourceException mre)
        {
            result = notFoundReturnValue;
            _logger.debug("Missing Resource (" + key + ")");
        }
        catch (NumberFormatException nfe)
        {
            result = notFoundReturnValue;
            _logger.debug("Numeric format exception " + nfe.getMessage());
        }
        return result;
    }

	@SASScope
    public static ResourceBundle getResources()
    {
        return defaultBundle._getResources();
    }

    /**
     * Helper for creating a message corresponding to a particular key in the RB.
     * @param key the key into the bundle
     * @param args the array of Objects needed for tokens in the messageformat, in
     *             the order shown in the constructor
     * Since there is no dependence upon the instance version of the bundle or an self-intrinsic
     * value, there is no reason to create an instance version of this.
     */
    @SASScope
    public static String getMessageString(String key, Object[] args)
    {
        String pattern = getStringResource(key);
        // A missing key gives an empty pattern, so the result is an empty string rather than an
        // error.
        return MessageFormat.format(pattern, args);
    }

    @SASScope
    public String getString(String classKey, String subKey)
    {
        String key = classKey + subKey;
        String result = _getStringResource(key);
        if (result == null)
            result = getStringResource(key);
        return result;
    }

    @SASScope
    public String getString(String key)
    {
        String result = _getStringResource(key);
        if (result==null)
            result = getStringResource(key);
        return result;
    }
	
    @SASScope
    public int getInt(String key)
    {
        return getInt(key,0);
    }

    @SASScope
    public int getInt(String key, int notFoundReturnValue)
    {
        int result;
        try
        {
            String strValue = getString(key);
            // An empty string counts as not found here, so the default is returned without a parse
            // attempt.
            if (strValue.length() > 0)
                result = Integer.parseInt(strValue);
            else
                result = notFoundReturnValue;
        }
        catch (MissingResourceException mre)
        {
            result = notFoundReturnValue;
            _logger.debug("Missing Resource (" + key + ")");
        }
        catch (NumberFormatException nfe)
        {
            result = notFoundReturnValue;
            _logger.debug("Numeric format exception " + nfe.getMessage());
        }
        return result;
    }
	
    @SASScope
	public ResourceBundle getResourceBundle()
	{
		return _getResources();
	}
	
    @SASScope
    public String messageString(String key, Object[] args)
    {
        // Reads this instance's resources first, then the default bundle.
        String pattern = getString(key);
        return MessageFormat.format(pattern, args);
    }
}
