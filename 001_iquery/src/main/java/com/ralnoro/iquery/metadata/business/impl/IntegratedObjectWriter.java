package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.prompt.OMRPromptDefinitionInterface;
import com.ralnoro.services.information.metadata.prompt.PromptsPersistUtil;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes prompts, prompt groups, localizable strings and entities
 * under new subelements of the model XML.
 * 
 */
class IntegratedObjectWriter extends IQModelImplUtilities
{
	static final String XML_LANG_ATTR_TAG = "xml:lang";
	private final static Logger _logger = Logger.getLogger(IntegratedObjectWriter.class);
	private static IntegratedObjectWriter _singletonInstance =
										new IntegratedObjectWriter ();
	final static String	PRIVATE_PROMPT_NAME_PREFIX = "Private Prompt. ID in XML: ";
	// Used as "options" parameter for write() API
	private static Map /*<String, Object>*/ promptWritingOptions,
												PROMPTGROUP_WRITING_OPTIONS;
	static {
		promptWritingOptions = new HashMap<String, Object>(4);
		promptWritingOptions.put ( "PROMPT_VALUES_XML_WRITE_ALL_DEFINITIONS",
				null);
		promptWritingOptions.put ( "removeUnreferencedPersistenceIDs", null);
		// Both option maps are wrapped unmodifiable once built, so the shared writer instance can
		// hand them to every write without any caller changing them.
		promptWritingOptions = Collections.unmodifiableMap (promptWritingOptions);

		PROMPTGROUP_WRITING_OPTIONS = new HashMap<String, Object>(4);
		// The group options start as a copy of the prompt options and add only the
		// refs-not-definitions key, so prompt groups write references to their prompts instead of
		// full definitions.
		PROMPTGROUP_WRITING_OPTIONS.putAll(promptWritingOptions);
		PROMPTGROUP_WRITING_OPTIONS.put ( "PROMPT_GROUP_XML_WRITE_REFS_NOT_DEFINITIONS",
				null);
		PROMPTGROUP_WRITING_OPTIONS = Collections.unmodifiableMap (PROMPTGROUP_WRITING_OPTIONS);
	}

	private IntegratedObjectWriter ()
	{
	}

	public static IntegratedObjectWriter getInstance ()
	{
		return _singletonInstance;
	}

	/**
	 * Writes obj under a new subelement of parentNode; a null obj writes nothing. Prompt
	 * definitions are routed to writePrompt, where an OMR target takes a different path.
	 */
	void writeUnderNewSubelement (PersistenceInterface obj, Node parentNode,
			WritingContext writingContext,
			String newSubelementName)
		throws MetadataException
	{
		if (obj != null) {
			// Prompt definitions are handled separately
			if (obj instanceof PromptDefinitionInterface) {
				writePrompt ( (PromptDefinitionInterface)obj, parentNode,
						writingContext, newSubelementName);
			}
			else {
				Element newSubelement = newSubelement(parentNode, newSubelementName);

				Map writingOptions;
				if (obj instanceof PromptGroupInterface)
					writingOptions = PROMPTGROUP_WRITING_OPTIONS;
				else
					writingOptions = promptWritingOptions;
				// Prompt groups get the refs-not-definitions options and every other persistable
				// object gets the plain prompt options.
				PromptsWritingContext promptWritingContext = writingContext.getReusedPromptsWritingContext (writingOptions);

				try {
					obj.write(newSubelement, promptWritingContext);
				} catch (BackingStoreException e) {
					// The BackingStoreException becomes the cause of a MetadataException that has
					// no message of its own.
					throw new MetadataException(null, e); // Wrapping an unVerbose BackingStoreException
				}
			}
		}
	}

	/**
	 * Writes, under parentNode, a &lt;newSubelementName&gt;
	 * element
	 * Omit the element if obj is null.
	 */
	private void writePrompt (  PromptDefinitionInterface obj, Node parentNode,
			WritingContext writingContext, String newSubelementName)
		throws MetadataException
	{
		// No-op when obj is null
		if (obj != null) {
			Element newSubelement = newSubelement(parentNode, newSubelementName);

			// Two cases --
			// First, OMR, write a 'ref' attribute
			if (writingContext.isWriteOperationToOMR ()) {
				// When writing to OMR the prompt is stored in the repository, and the XML carries
				// only a reference to it.
				writePromptAsPrivateObject (obj, newSubelement, writingContext);
			}
			// Second, write the prompt itself into the XML.
			else {
				// The context is reused here, while the OMR path asks for a new one.
				PromptsWritingContext promptWritingContext = writingContext.getReusedPromptsWritingContext (promptWritingOptions);

				try {
					obj.write (newSubelement, promptWritingContext);
				} catch (BackingStoreException e) {
					throw new MetadataException(null, e); // Wrapping an unVerbose BackingStoreException
				}
			}
		}
	}

	/**
	 * Builds a repository smart object for the prompt, registers it with the writing context, and
	 * writes an AssociatedPromptUse element whose ref attribute holds the returned external
	 * identity. The AssociatedPromptUse element goes under the element passed in, not under the
	 * original parent.
	 */
	private void writePromptAsPrivateObject (
			PromptDefinitionInterface obj, Node parentNode,
			WritingContext writingContext)
		throws MetadataException
	{
		try {
			UserContextInterface user = writingContext.getModel().getSession().getUserContext();
			//-- Construct a smartObj for the prompt definition in the writing context's repository.
			PromptsWritingContext promptWritingContext = writingContext.newPromptsWritingContext (promptWritingOptions);
			OMRPromptDefinitionInterface privatePromptToUse =
						PromptsPersistUtil.newDefinitionSmartObject ( obj, user,
													writingContext.getRepository(), "",
													promptWritingContext);
			String	promptExternalIdentity =
				writingContext.addReferencedPrivatePrompt (privatePromptToUse);
			// Naming it with the prefix plus the identity ties the repository object to its ref in
			// the XML, for example "Private Prompt. ID in XML: " followed by that identity.
			privatePromptToUse.setName(PRIVATE_PROMPT_NAME_PREFIX
									+ promptExternalIdentity);
			// Then put the external identity into the attribute ref
			// of an AssociatedPromptUse element.
			Element associatedPromptElement = newSubelement(parentNode, "AssociatedPromptUse");
			setAttr (associatedPromptElement, "ref", promptExternalIdentity);
		}
		catch (RemoteException e) {
			throw new MetadataException (null, e);
		} catch (ServiceException e) {
			throw new MetadataException (null, e);
		}
	}

	/**
	 * 
	 * Write a localizable string under the new subelement named newSubelementName.
	 */
	void writeUnderNewSubelement (LocalizableString localizableString, Node parentNode,
			WritingContext writingContext, String newSubelementName)
		throws MetadataException
	{
		PersistenceInterface persistableForm = null;
		// A string that is already persistable is written as it is; any other string is first
		// copied into a persistable form.
		if (localizableString instanceof PersistenceInterface)
			persistableForm = (PersistenceInterface)localizableString;
		else {
			persistableForm =
				(PersistenceInterface)	copyToLocalizablePersistableString(localizableString);
		}
		writeUnderNewSubelement (persistableForm, parentNode, writingContext,
								newSubelementName);
	}

	/**
	 * Writes the content of a subelement &lt;newSubelementName&gt; under
	 * parentNode, only if entity is meaningful. Specifically, writes nothing,
	 * does not even touch parentNode, never writes an empty &lt;newSubelementName /&gt;,
	 * even if there is an entity object.
	 */
	void writeUnderNewSubelement ( EntityInterface entity, Node parentNode,
			WritingContext writingContext, String newSubelementName)
		throws MetadataException
	{
		// An entity without meaningful content leaves parentNode untouched, so no empty element is
		// ever written for it.
		if (IQModelImplUtilities.hasMeaningfulContent(entity)) {
			Element newSubelement = newSubelement(parentNode, newSubelementName);
			writeUnder(entity, newSubelement, writingContext);
		}
	}

	/**
	 * Write the content of an entity object under a subelement, but --
	 * if we detect the entity version later than what the current software
	 * supports, then -- throw a MetadataException, this forces the writing to fail.
	 */
	private void writeUnder (EntityInterface entity, Node parentNode, WritingContext writingContext)
		throws MetadataException
	{
		Map mapToPutVersionInto = new HashMap<String, String> (4, 0.9f);
		// The write fills the map with the entity's "version" entry when it has one; the version
		// is checked only after the entity has been written.
		EntityPersistenceUtility.write (entity, parentNode, true, mapToPutVersionInto);
		String entityVersionNumber = (String)mapToPutVersionInto.get( "version" );
		// Version can be null. Below it is only when versionNumber is not null that things get interesting.
		if (entityVersionNumber != null) {
			ModelVersion
				entityModelVersion = new ModelVersion( entityVersionNumber );
			ModelVersion
				softwareVersion = ModelVersion.THIS_SOFTWARE_VERSION;
			// If software support is later than or same as the entity version, can handle it.
			if (softwareVersion.laterThanOrSame(entityModelVersion)) {
				writingContext.adjustModelVersion (entityModelVersion);
			} else {
				// Bail out on finding the entity requiring un-supported version.
				MessageFormatter err =
					getMessageFormatter( "UnsupportedEntityVersion.fmt.txt",
																new String[] {entityVersionNumber});
				throw new MetadataException(err);
			}
		}
		else
			_logger.debug("Version information for an entity is not available");
	}
}
