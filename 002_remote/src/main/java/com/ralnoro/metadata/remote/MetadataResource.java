package com.ralnoro.metadata.remote;

import com.ralnoro.codepolicy.SASScope;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * The message texts of the metadata model classes. Each instance reads the
 * resource bundle <code>MetadataResource</code> of the package of the class it
 * is created for (for <code>MdModelUtil</code>,
 * <code>com/ralnoro/metadata/remote/MetadataResource.properties</code>), whose
 * keys start with the simple name of the class that uses them.
 */
@SASScope
public class MetadataResource {

    /** The simple name of the bundle in the package of the using class. */
    public static final String BUNDLE_NAME = "MetadataResource";

    /** Our logger. */
    private static final Logger _logger = Logger.getLogger(MetadataResource.class);

    /** The bundle, or null if the package of the using class has none. */
    private final ResourceBundle resources;

    /** The full name of the bundle that was looked for. */
    private final String bundleName;

    /**
     * Creates the resource reader for a class.
     *
     * @param owner
     *            the class whose package holds the bundle
     */
    public MetadataResource(Class owner) {
        // getPackage can be null; the bundle is then looked up unqualified.
        String pkg = owner.getPackage() != null ? owner.getPackage().getName() : "";
        bundleName = pkg.length() > 0 ? pkg + "." + BUNDLE_NAME : BUNDLE_NAME;
        ResourceBundle found = null;
        try {
            // Classes of the bootstrap loader have a null class loader, so the system loader is
            // used instead.
            found = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(),
                    owner.getClassLoader() != null ? owner.getClassLoader()
                            : ClassLoader.getSystemClassLoader());
        } catch (MissingResourceException e) {
            // A missing bundle is not fatal: resources stays null and getString returns each key
            // unchanged.
            _logger.warn("No message bundle " + bundleName + " for " + owner.getName());
        }
        resources = found;
    }

    /**
     * Returns the text of a message key. A key that the bundle does not hold
     * is returned as it is, so that a message is never lost.
     *
     * @param key
     *            the message key
     * @return the text of the key, or the key itself if it has no text
     */
    public String getString(String key) {
        if (resources != null) {
            try {
                return resources.getString(key);
            } catch (MissingResourceException e) {
                // Logged on every lookup of the key, and the key is returned as its text.
                _logger.warn("Message key " + key + " missing from " + bundleName);
            }
        }
        return key;
    }
}
