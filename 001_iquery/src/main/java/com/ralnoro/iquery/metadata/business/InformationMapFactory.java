package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
    A class used directly by a developer to 
    access information maps.
*/
@SASScope("ALL")
@SubjectToChange
public class InformationMapFactory extends IQModelImplUtilities {

    /**
     * Logger for this factory's own API tracing.
     */
    final private static Logger _logger = Logger.getLogger(InformationMapFactory.class);
    /**
     * Logger for the business package; the path lookup checks its level but writes through
     * _logger, so both loggers' levels affect that output.
     */
    final private static Logger _mdLogger = Logger.getLogger("com.ralnoro.iquery.metadata.business");
    /**
     * Built eagerly while the class loads, so getInstance needs no locking and always returns this
     * same object.
     */
    private static InformationMapFactory instance = new InformationMapFactory();

    /**
     * Singleton; use getInstance().
     */
    private InformationMapFactory() {
    }

    /**
     * Returns the one shared factory; the private constructor stops any other instance from being
     * made.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static InformationMapFactory getInstance() {
        return instance;
    }
    /**
     * Read a new Information Map from the given XML element.
     * @param session the session used to resolve the map's resources
     * @param metadataService the metadata service to use
     * @param inMapXML the XML element to read the map from
     * @param optionalStorageName not used when reading the map
     * @return the Information Map read from the XML element
     */
    @SASScope
    public InformationMap newInformationMap(SessionContextInterface session, IntelligentQueryMetadataServiceInterface metadataService, Element inMapXML, String optionalStorageName) throws MetadataException {
        // A fresh, empty HashMap is passed as the read session map, so nothing carries over
        // between reads; optionalStorageName is never used.
        InformationMapImpl outImpl = InformationMapImpl.readInNewMap(inMapXML, new HashMap(), metadataService, session);
        return outImpl;
    }
    /**
     * Create a new Information Map using the default locale.
     * 
     * @param session Metadata interchange protocol session that 
     *  specifies the metadata server to use for this map.
     * @return a new, empty InformationMap object.
     */
    @SASScope
    public InformationMap newInformationMap(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service) throws MetadataException {
        // Uses the JVM default locale; for a fixed locale call the three-argument overload.
        return newInformationMap(session, service, Locale.getDefault());
    }

    /**
     * Create a new Information Map, which is generally is only present
     * as an empty object prior to storage.
     * @param session Metadata interchange protocol session that 
     *  specifies the metadata server to use for this map.
     * @param locale The locale to use to resolve names and properties of the
     *  model as a whole.
     * @return a new, empty InformationMap object.
     */
    @SASScope
    public InformationMap newInformationMap(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, Locale locale) throws MetadataException {
        // Arguments are checked in the order session, service, locale, so when several are null
        // the message reports the first one.
        if (session == null) {
            String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSession.txt");
            throw new IllegalArgumentException(errorMsg);
        }
        if (service == null) {
            String errorMsg = IQMetadataResourceBundle.getStringResource("InformationMapFactory.NullArgService.txt");
            throw new IllegalArgumentException(errorMsg);
        }
        if (locale == null) {
            String errorMsg = IQMetadataResourceBundle.getStringResource("InformationMap.NullLocale.txt");
            throw new IllegalArgumentException(errorMsg);
        }
        // Guarded so Utils.toString is only called when debug output is on.
        if (_logger.isDebugEnabled()) {
            _logger.debug(">> newInformationMap(session): " + Utils.toString(session));
        }

        // Logged at info level on every call, whatever the debug setting.
        _logger.info("API: newInformationMap(session)");
        InformationMap outMap = InformationMapImpl.newInformationMap(service, session, locale);

        if (_logger.isDebugEnabled()) {
            _logger.debug("<< newInformationMap: " + Utils.toString(outMap));
        }
        return outMap;
    }
    /**
     * Retrieve an Information Map that resides in the given repository
     * at the given path.
     * @param session Metadata interchange protocol session that 
     *  specifies the metadata server to use for this map.
     * @param pathToMap The path of a brief information map, per 
     *  metadata API conventions under {@link MetadataInterface}
     * @return the Information Map at the given path, or null if no
     *  metadata object was found there.
     */
    @SASScope("ALL")
    @SubjectToChange
    public InformationMap newInformationMap(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, PathUrl pathToMap) throws MetadataException {
        // The check is on _mdLogger but the message goes to _logger, so it appears only when both
        // allow info level.
        if (_mdLogger.isInfoEnabled()) {
            _logger.info("API: newInformationMap(session, pathToMap)");
        }
        InformationMap outMap = null;
        // A null result means nothing exists at the path; the method then returns null instead of
        // throwing.
        MetadataInterface metadataObject = service.getMetadataInterface(session, pathToMap);

        if (metadataObject != null) {

            // Something found at the path that is not a BriefInformationMap is an error, reported
            // with the absolute path.
            if (!(metadataObject instanceof BriefInformationMap)) {
                String[] args = {pathToMap.getAbsolutePath()};
                MessageFormatter errorMsg = getMessageFormatter("IntelligentQueryMetadataService.InvalidPathUrl.fmt.txt", args);
                throw new MetadataException(errorMsg);
            } else {
                BriefInformationMap briefMap = (BriefInformationMap) metadataObject;
                // Hands off to the BriefInformationMap overload, which checks its arguments again.
                outMap = newInformationMap(session, service, briefMap);
            }
        }
        if (_mdLogger.isDebugEnabled()) {
            _logger.debug("<< newInformationMap: " + Utils.toString(outMap));
        }
        return outMap;
    }
    /**
     * Retrieve an Information Map that represents the details of the
     * brief, open metadata representation.
     * @param session Metadata interchange protocol session that 
     *  specifies the metadata server to use for this map. This session
     *  should match your service's connection, else you will receive errors. 
     * @param briefMap The brief information map to read.
     * @return the Information Map read for the given brief map.
     * @exception IllegalArgumentException You must specify a session, service and
     *  BriefInformationMap when calling this method.
     */
    @SASScope("ALL")
    @SubjectToChange
    public InformationMap newInformationMap(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, BriefInformationMap briefMap) throws MetadataException {
		// Passes null settings and keeps only the map, dropping the data source table changes from
		// the Results.
		return newInformationMap(session, service, briefMap, null).getMap();
    }

	@SASScope
	public Results newInformationMap(SessionContextInterface session,
							   IntelligentQueryMetadataServiceInterface service,
							   BriefInformationMap briefMap,
							   FactorySettings settings) throws MetadataException {
		// Any null session, brief map or service is rejected with one shared message; settings may
		// be null.
		if (session == null || briefMap == null || service == null) {
			MessageFormatter formatter = getMessageFormatter("IntelligentQueryMetadataService.NullArgSessionOrBriefMap.txt");
			throw new IllegalArgumentException(formatter.toString());
		} else {
			// The settings argument is not passed on here, so it has no effect on this read.
			return InformationMapImpl.readInNewMap(briefMap, service, session);
		}
	}

	@SASScope
	/**
	 * An interface defining new call settings that may affect the process of loading a model on the server.
	 */
	public interface FactorySettings {
		/**
		 * Keys that a settings object maps to boolean flags.
		 */
		public enum TYPE {ResolveExternalResources, LoadAllResourceAttributes, LoadExternalResourcesOnly}
	}
	
	/**
	 * The results of loading an Information Map.
	 */
	@SASScope
	public interface Results {
		public InformationMap getMap();
		public Collection getDataSourceTableMods();
	}
	
	/** Create a new settings object for defining the behavior of an
	 * InformationMapFactory newInformationMap() method.
	 * @return a new settings object
	 */
	@SASScope
	public FactorySettings newFactorySettings() {
		// Each call returns a new, independent settings object that starts with the defaults.
		return new Settings();
	}
	
	/**
	 * A basic implementation of a settings collection to direct model creation behavior.
	 */
	private class Settings implements FactorySettings {
		/**
		 * Holds exactly three entries, one per TYPE value, all filled in by the constructor.
		 */
		private HashMap<FactorySettings.TYPE, Boolean> settings = new HashMap<FactorySettings.TYPE, Boolean>(3);
		Settings() {
			// Defaults: resolve external resources is on; load external only and load all
			// attributes are off.
			settings.put(FactorySettings.TYPE.ResolveExternalResources, Boolean.TRUE);
			settings.put(FactorySettings.TYPE.LoadExternalResourcesOnly, Boolean.FALSE);
			settings.put(FactorySettings.TYPE.LoadAllResourceAttributes, Boolean.FALSE);
		}
		public void setValue(FactorySettings.TYPE setting, boolean value) {
			// The boolean is autoboxed; any TYPE key can be set.
			settings.put(setting, value);
		}
		public boolean getValue(FactorySettings.TYPE setting) {
			// Cannot hit a missing key, because the constructor fills in every TYPE value.
			return settings.get(setting).booleanValue();
		}
	}
    
}
