package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.ModelVersion;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX 2 event handler that reads a model from its XML V2 format.
 */
public final class XMLV2ModelHandler extends DefaultHandler
{
	// names of the currently open elements, kept for log messages
	private UnsynchronizedStack _elementLocationStack = new UnsynchronizedStack();

	/**
	 * One holder per object whose definition is open, so the top is the holder of the innermost
	 * open object.
	 */
	private UnsynchronizedStack _relatedObjectHoldersStack = new UnsynchronizedStack();

	/**
	 * One list per open relationship element, so the top receives the objects read inside it.
	 */
	private UnsynchronizedStack _relatedObjectListsStack = new UnsynchronizedStack();

	/**
	 * True while inside an object or object-use element, so that the next
	 * starting element is a relationship element. Toggles with every start
	 * and end of a model element.
	 */
	private boolean _processingObjectOrObjectUseElement = false;

	/**
	 * The first non-relationship element is taken as the outermost model element.
	 */
	private boolean _hasOutermostModelElementBeenRead = false;

	private AbstractModel _outermostModel;

	/**
	 * Non-null while an object is consuming its attributes or its related
	 * objects.
	 */
	private AbstractBase _objectDoingConsumption = null;

	/**
	 * Whether the parser interns strings, which allows element names to be
	 * compared by identity.
	 */
	private boolean _parserIsInterningStrings = false;

	/**
	 * Set between the start and end of an ExternalResources relationship; objects read meanwhile
	 * are handled as external resources.
	 */
	private boolean _insideExternalResourcesElement = false;

	/**
	 * The reading context of the model currently being read; replaced by an
	 * inner context while an inner model is read.
	 */
	private ReadingContextV2 _currentModelReadingContext;

	// handler for foreign XML embedded in the model
	private ContentHandler _integratedObjectHandler;

	/**
	 * Decides when the foreign element has ended and control returns to this handler.
	 */
	private IntegratedObjectHandlerAdapter _integratedObjectHandlerAdapter;

	private AttributesProvider _attributesProvider;

	/** The class logger. */
	private static final Logger _logger = Logger.getLogger(XMLV2ModelHandler.class);

	/** A Logger used for emitting additional very verbose read flow details. */
	private static final Logger _perfRFDLogger = Logger
			.getLogger("com.ralnoro.iquery.metadata.persist.readflow.details");

	/**
	 * Creates a new <code>XMLV2ModelHandler</code> instance.
	 * 
	 * @param readingContext reading context for the model being loaded.
	 */
	public XMLV2ModelHandler(ReadingContextV2 readingContext)
	{
		_currentModelReadingContext = readingContext;
		// The provider has to be kept in step with the current reading context; pushModelContext
		// and popModelContext reset it.
		_attributesProvider = new AttributesProvider(readingContext, 20);
		_outermostModel = readingContext.getModelBeingRead();
	}

	private void pushModelContext(AbstractModel innerModel)
	{
		_currentModelReadingContext = _currentModelReadingContext.newInnerModelContext(innerModel);
		_attributesProvider.resetContext(_currentModelReadingContext);
	}

	private void popModelContext()
	{
		_currentModelReadingContext = _currentModelReadingContext.getOuterModelContext();
		_attributesProvider.resetContext(_currentModelReadingContext);
	}

	/**
	 * @param isInterningStrings whether the parser interns strings
	 */
	void setParserIsInterningStrings(boolean isInterningStrings)
	{
		this._parserIsInterningStrings = isInterningStrings;
		// The provider needs the same flag so it can compare attribute names the same way.
		this._attributesProvider.setParserIsInterningStrings(isInterningStrings);
	}

	/**
	 * The first event received is a call sent for the outermost XML element.
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
	 *      java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException
	{
		if (_perfRFDLogger.isDebugEnabled())
		{
			String attrsString = attrsDebugString(atts);
			ExtraLoggingContexts.debugLogReadFlowDetails(">> startElement(): qName=" + qName + //$NON-NLS-1$
					", uri=" + namespaceURI + ", localName=" + localName + //$NON-NLS-1$//$NON-NLS-2$
					", attributes=" + attrsString); //$NON-NLS-1$
		}

		/*
		 * Keep track of the location in the XML for log messages.
		 */
		_elementLocationStack.push(qName);

		if (_integratedObjectHandler == null)
		{
			if (_processingObjectOrObjectUseElement)
			{
				// "element relationshipName startElement"
				handleNewRelationshipElement(qName, atts);
			}
			else
			{
				// This must happen before the outermost, object and use handlers run, because each
				// of them consumes attributes from the provider.
				_attributesProvider.reinitializeForConsumptionOfAttributes(atts);
				if (!_hasOutermostModelElementBeenRead)
				{
					// Only the first non-relationship element is the outermost model. It is read
					// into the model given by the reading context and is not created from the
					// element name.
					handleOutermostModelElement();
					_hasOutermostModelElementBeenRead = true;
				}
				else
				{
					/*
					 * Object element occurrence.
					 */
					AbstractBase obj = null;
					// Any element whose name ends in "Use" is a reference to an object defined
					// elsewhere, not a new definition.
					boolean useElement = qName.endsWith("Use"); //$NON-NLS-1$
					if (useElement)
					{
						obj = handleNewObjectUseElement(qName);
					}
					else
					{
						obj = handleNewObjectElement(qName);
					}
					if (obj != null)
					{
						// add the object to the enclosing relationship
						RelatedObjectList referencedItems = (RelatedObjectList) _relatedObjectListsStack
								.peek();
						referencedItems.add(obj);
					}
					else
					{
						// have not recognized the object.
						// could be foreign XML - try that first
						boolean recognizedAsIntegratedObject = setupIntegratedObjectHandling(qName);

						if (!recognizedAsIntegratedObject)
						{
							// warn and read the element as an unrecognized one
							reportUnrecognizedXMLElementName(qName);
							// An unrecognized use element pushes no holder, matching endElement,
							// which does nothing for a use element.
							if (useElement)
							{
								handleUnrecognizedObjectUseElement(qName);
							}
							else
							{
								handleUnrecognizedObjectElement(qName);
							}
						}
					}
				}
			}
		}
		// This test is deliberately not an else of the one above: setupIntegratedObjectHandling
		// may have just set the handler, and the element that triggered it must also be passed to
		// that handler as its first event.
		if (_integratedObjectHandler != null)
		{
			ExtraLoggingContexts.debugLogReadFlowDetails("      passing startElement info onto an integrated object handler."); //$NON-NLS-1$
			_integratedObjectHandler.startElement(namespaceURI, localName, qName, atts);
		}
		else
		{
			// Outside foreign XML the flag alternates on every start and end, because model
			// elements nest as object, relationship, object and so on. An element whose start
			// hands control to an integrated handler therefore leaves the flag unchanged.
			_processingObjectOrObjectUseElement = !_processingObjectOrObjectUseElement;
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<< startElement"); //$NON-NLS-1$
	}

	/**
	 * Do the set up of receiving integrated handlers.
	 * 
	 * @param elementName
	 * @return True, if the element is handled as an integrated object. False,
	 *         otherwise.
	 * @throws SAXException Exception to be rethrown.
	 */
	private boolean setupIntegratedObjectHandling(String elementName) throws SAXException
	{
		IntegratedObjectHandlerAdapter adapter = IntegratedObjectHandlerAdapter.newAdapterForElement(
				elementName, _currentModelReadingContext);

		if (adapter != null)
		{
			RelatedObjectList relatedObjectsList = (RelatedObjectList) _relatedObjectListsStack
					.peek();

			relatedObjectsList.add(adapter);

			_integratedObjectHandler = adapter.getContentHandler();
			_integratedObjectHandlerAdapter = adapter;
		}
		return (adapter != null);
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if (_perfRFDLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogReadFlowDetails(">> endElement(): qName=" + qName + //$NON-NLS-1$
					", uri=" + namespaceURI + ", localName=" + localName); //$NON-NLS-1$//$NON-NLS-2$
		}

		if (_integratedObjectHandler != null)
		{
			ExtraLoggingContexts.debugLogReadFlowDetails("      passing endElement info onto foreign handler."); //$NON-NLS-1$
			_integratedObjectHandler.endElement(namespaceURI, localName, qName);
			// The adapter decides when its foreign element has ended; until then every end event,
			// including ones for nested foreign elements, goes to the foreign handler and the flag
			// is left unchanged.
			if (_integratedObjectHandlerAdapter.isDone())
			{
				ExtraLoggingContexts.debugLogReadFlowDetails(">>    end using foreign XML handler."); //$NON-NLS-1$
				_integratedObjectHandler = null;
				_integratedObjectHandlerAdapter = null;
			}
		}
		else
		{
			/*
			 * True when the element being ended is an object or object-use
			 * element, false for a relationship element.
			 */
			boolean wasNewObjectAddedOnStartEvent = _processingObjectOrObjectUseElement;
			if (wasNewObjectAddedOnStartEvent)
			{
				// nothing to do when ending a 'use' element
				if (!qName.endsWith("Use")) //$NON-NLS-1$
				{
					handleEndObjectElement();
				}
			}
			else
			{
				handleEndRelationshipElement(qName);
			}
			_processingObjectOrObjectUseElement = !_processingObjectOrObjectUseElement;
		}

		// The location stack is popped for every element, foreign or not, so it stays balanced
		// with the push done in startElement.
		_elementLocationStack.removeTOS();
		ExtraLoggingContexts.debugLogReadFlowDetails("<< endElement"); //$NON-NLS-1$
	}

	/**
	 * Called when seeing the start of an element that should produce a
	 * relationship of the currently processed object.
	 * 
	 * @param elementName Name of the element that starts relationship
	 * @param attrs Attributes of the relationship element.
	 * @throws SAXException Exception to be rethrown.
	 */
	private void handleNewRelationshipElement(String elementName, Attributes attrs)
			throws SAXException
	{
		if (_perfRFDLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleNewRelationshipElement():  elementName=" + //$NON-NLS-1$
					elementName);
		}

		RelatedObjectList acquired = acquireRelatedObjectList(elementName);
		_relatedObjectListsStack.push(acquired);

		// we do not currently support any attributes for relationship elements
		if (attrs.getLength() > 0)
		{
			String attrName = attrs.getQName(0);
			reportUnrecognizedXMLAttrName(attrName);
		}

		// The flag is set once on entry and cleared only by the matching end in
		// handleEndRelationshipElement.
		if (!_insideExternalResourcesElement)
		{
			if (elementNamesEqual(elementName, "ExternalResources")) //$NON-NLS-1$
			{
				_insideExternalResourcesElement = true;
			}
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleNewRelationshipElement"); //$NON-NLS-1$
	}

	/**
	 * Reads the persistence ID and version of the outermost model and starts
	 * the consumption of its definition.
	 * 
	 * @throws SAXException Exception to be rethrown.
	 */
	private void handleOutermostModelElement() throws SAXException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleOutermostModelElement()"); //$NON-NLS-1$

		// this is the outermost model, we are reading it
		String persistenceID = _attributesProvider.consumeAttr("obj"); //$NON-NLS-1$
		_currentModelReadingContext.notePersistenceIDOfModelBeingRead(_outermostModel,
				persistenceID);

		ModelVersion version = _attributesProvider.consumeVersion("ver"); //$NON-NLS-1$
		_outermostModel.consumeModelVersion(version);

		processInternalObject(_outermostModel);

		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleOutermostModelElement"); //$NON-NLS-1$
	}

	/**
	 * Handle the start of an element that should produce a new object.
	 * 
	 * @param elementName Name of element starting an object.
	 * @return The newly available object, or null if it was not recognized.
	 * @throws SAXException Exception to be rethrown.
	 */
	private AbstractBase handleNewObjectElement(String elementName) throws SAXException
	{
		if (_perfRFDLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleNewObjectElement(): elementName=" + //$NON-NLS-1$
					elementName);
		}
		String persistenceID = _attributesProvider.consumeAttr("obj"); //$NON-NLS-1$

		AbstractBase obj = _currentModelReadingContext.getObjectForNewObjectElement(persistenceID,
				elementName);

		if (obj != null)
		{
			if (_insideExternalResourcesElement)
			{
				processExternalResourceObject(obj);
			}
			else
			{
				if (obj instanceof AbstractModel)
				{
					AbstractModel model = (AbstractModel) obj;

					// an inner model is read in its own reading context
					pushModelContext(model);
					model.setSession(_outermostModel.getSession());
					model.setService(_outermostModel.getService());
				}
				processInternalObject(obj);
			}
		}
		else if (persistenceID != null)
		{
			// leave the attribute for the handling of the unrecognized element
			_attributesProvider.replenishAttr("obj"); //$NON-NLS-1$
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleNewObjectElement"); //$NON-NLS-1$
		return obj;
	}

	/**
	 * Handle the start of an element that represents a new object that cannot
	 * be handled properly. An unrecognized item is created for its
	 * persistence ID.
	 * 
	 * @param elementName Name of element starting an object.
	 * @throws SAXException Exception to be rethrown.
	 */
	private void handleUnrecognizedObjectElement(String elementName) throws SAXException
	{
		if (_perfRFDLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleUnrecognizedObjectElement(): elementName=" + //$NON-NLS-1$
					elementName);
		}

		String persistenceID = _attributesProvider.consumeAttr("obj"); //$NON-NLS-1$

		AbstractModelItem unrecognizedObject = _currentModelReadingContext
				.newUnrecognizedItem(persistenceID);

		acquireAndPushRelatedItemsHolder(unrecognizedObject, null);

		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleUnrecognizedObjectElement"); //$NON-NLS-1$
	}

	/**
	 * Processes objects instantiated during the reading of an
	 * ExternalResources relationship.
	 * 
	 * @param obj Instantiated object to be processed.
	 * @throws SAXException Exception to be rethrown.
	 */
	private void processExternalResourceObject(AbstractBase obj) throws SAXException
	{
		RelatedObjectList[] rolsFromAttrs = consumeExternalResourceObjectAttrs(obj);
		acquireAndPushRelatedItemsHolder(obj, rolsFromAttrs);
	}

	/**
	 * Lets the object consume the attributes of its defining element, if
	 * there are any, and pushes a holder for its related objects.
	 * 
	 * @param obj Instantiated object to be processed.
	 * @throws SAXException Exception to be rethrown.
	 */
	private void processInternalObject(AbstractBase obj) throws SAXException
	{
		RelatedObjectList[] rolsFromAttrs = null;
		if (_attributesProvider.hasAttrsRemainingToBeConsumed())
		{
			rolsFromAttrs = consumeAttrsCheckingForFullConsumption(obj);
		}
		acquireAndPushRelatedItemsHolder(obj, rolsFromAttrs);
	}

	/**
	 * Handle the start of an element that refers to an object by its
	 * persistence ID.
	 * 
	 * @param useElementName Name of the 'use' element.
	 * @return The referenced object, or null if it was not recognized.
	 * @throws SAXException If the reference attribute is missing.
	 */
	private AbstractBase handleNewObjectUseElement(String useElementName) throws SAXException
	{
		if (_perfRFDLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleNewObjectUseElement(): elementName=" + //$NON-NLS-1$
					useElementName);
		}
		String persistenceID = _attributesProvider.consumeAttr("ref"); //$NON-NLS-1$
		if (persistenceID == null)
		{
			String msg = getMessage("XMLV2ModelHandler.MissingAttributeOnElement.fmt.txt", //$NON-NLS-1$
					new String[] {"ref", useElementName}); //$NON-NLS-1$
			throw new SAXException(msg);
		}

		String attrName = _attributesProvider.getFirstUnconsumedAttrName();
		if (attrName != null)
		{
			reportUnrecognizedXMLAttrName(attrName);
		}

		// strip the "Use" suffix to get the type of the object
		int lsize = useElementName.length();
		// Removing the last three characters drops the "Use" suffix, so "ColumnUse" becomes
		// "Column". This relies on the caller having checked endsWith("Use").
		String useOfType = useElementName.substring(0, lsize - 3);

		AbstractBase out = _currentModelReadingContext.getObjectForUsedObjectElement(useOfType,
				persistenceID, false);
		if (out == null)
		{
			// leave the attribute for the handling of the unrecognized element
			_attributesProvider.replenishAttr("ref"); //$NON-NLS-1$
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleNewObjectUseElement"); //$NON-NLS-1$
		return out;
	}

	/**
	 * Handle the start of a 'use' element whose object type was not
	 * recognized.
	 * 
	 * @param useElementName Name of the 'use' element.
	 * @throws SAXException If the reference attribute is missing.
	 */
	private void handleUnrecognizedObjectUseElement(String useElementName) throws SAXException
	{
		if (_perfRFDLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleUnrecognizedObjectUseElement(): elementName=" + //$NON-NLS-1$
					useElementName);
		}
		String persistenceID = _attributesProvider.consumeAttr("ref"); //$NON-NLS-1$
		if (persistenceID == null)
		{
			String msg = getMessage("XMLV2ModelHandler.MissingAttributeOnElement.fmt.txt", //$NON-NLS-1$
					new String[] {"ref", useElementName}); //$NON-NLS-1$
			throw new SAXException(msg);
		}

		// the type is whatever precedes the "Use" suffix
		int lsize = useElementName.length();
		String useOfType = useElementName.substring(0, lsize - 3);

		_currentModelReadingContext.getObjectForUsedObjectElement(useOfType, persistenceID, true);
		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleUnrecognizedObjectUseElement"); //$NON-NLS-1$
	}

	/**
	 * Lets the object consume its attributes, turns the remaining refN
	 * attributes into related object lists and reports any attribute left
	 * unconsumed.
	 * 
	 * @param obj Object consuming the attributes.
	 * @return The related object lists from refN attributes, or null.
	 * @throws SAXException Exception to be rethrown.
	 */
	private RelatedObjectList[] consumeAttrsCheckingForFullConsumption(AbstractBase obj)
			throws SAXException
	{
		RelatedObjectList[] rolsFromAttrs = null;

		// While the object consumes its attributes, getObjectDoingConsumption returns it; the
		// field is cleared again before any unconsumed attribute is reported.
		_objectDoingConsumption = obj;

		obj.consumeAttributes(_attributesProvider);

		if (_attributesProvider.hasAttrsRemainingToBeConsumed())
		{
			rolsFromAttrs = consumeRefNAttrs();
		}
		_objectDoingConsumption = null;
		String unconsumedAttrName = _attributesProvider.getFirstUnconsumedAttrName();
		if (unconsumedAttrName != null)
		{
			reportUnrecognizedXMLAttrName(unconsumedAttrName);
		}
		return rolsFromAttrs;
	}

	private RelatedObjectList[] consumeExternalResourceObjectAttrs(AbstractBase obj)
			throws SAXException
	{
		_objectDoingConsumption = obj;

		obj.consumeExternalReferenceAttributes(_attributesProvider);
		RelatedObjectList[] rolsFromAttrs = null;
		if (_attributesProvider.hasAttrsRemainingToBeConsumed())
		{
			rolsFromAttrs = consumeRefNAttrs();
		}
		_objectDoingConsumption = null;
		String unconsumedAttrName = _attributesProvider.getFirstUnconsumedAttrName();
		if (unconsumedAttrName != null)
		{
			reportUnrecognizedXMLAttrName(unconsumedAttrName);
		}

		return rolsFromAttrs;
	}

	private RelatedObjectList[] consumeRefNAttrs() throws SAXException
	{
		RelatedObjectList[] out = null;
		String[] values = _attributesProvider
				.consumeUnorderedPrefixNAttrs("ref"); //$NON-NLS-1$

		int nonNullValueCount = 0;
		// the values are ordered; count them up to the first null
		for (int i = 0; i < values.length && values[i] != null; i++)
		{
			nonNullValueCount++;
		}

		if (nonNullValueCount > 0)
		{
			out = new RelatedObjectList[nonNullValueCount];

			for (int i = 0; i < nonNullValueCount; i++)
			{
				String refnValue = values[i];
				if (refnValue != null)
				{
					int endRelationshipNameIndex = refnValue
							.indexOf(XMLV2PeepholeOptimizer.POST_RELATIONSHIP_CHAR);
					if (endRelationshipNameIndex != -1)
					{
						String relationshipName = refnValue.substring(0, endRelationshipNameIndex);
						relationshipName = relationshipName.intern();

						// References from a refN attribute go into a pooled list just as a
						// relationship element's children would, so the holder receives them the
						// same way.
						RelatedObjectList rol = acquireRelatedObjectList(relationshipName);
						out[i] = rol;

						// a type carries over to following references without one
						String runningType = ""; //$NON-NLS-1$
						StringTokenizer st = new StringTokenizer(refnValue
								.substring(endRelationshipNameIndex + 1), ",;"); //$NON-NLS-1$
						while (st.hasMoreTokens())
						{
							String oneObjRef = st.nextToken();
							String persistenceID;
							int split = oneObjRef.indexOf(':');
							if (split != -1)
							{
								runningType = oneObjRef.substring(0, split);
								persistenceID = oneObjRef.substring(split + 1);
							}
							else
							{
								persistenceID = oneObjRef;
							}
							AbstractBase refdObj = _currentModelReadingContext
									.getObjectForUsedObjectElement(runningType, persistenceID, true);

							rol.add(refdObj);
						}
					}
					else
					{
						// a value without a relationship name is an error
						String attrName = "ref" + (i + 1); //$NON-NLS-1$
						// Unlike the other reports this one throws, so a refN value without a
						// relationship name aborts the read.
						reportUnrecognizedXMLAttrValue(attrName, refnValue);
					}
				}
			}
		}
		return out;
	}

	/**
	 * Handle the end of an element that produces an object.
	 * 
	 * <p>
	 * The top of the related objects holder stack is popped and the object is
	 * allowed to consume its related objects.
	 * 
	 * @throws SAXException Exception to be rethrown.
	 */
	private void handleEndObjectElement() throws SAXException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleEndObjectElement()"); //$NON-NLS-1$
		RelatedObjectListsHolder riHolder = (RelatedObjectListsHolder) _relatedObjectHoldersStack
				.pop();
		AbstractBase objectWhoseDefinitionHasEnded = riHolder.getObject();

		// Objects that need a callback get consumeRelatedObjects even when they have no related
		// objects.
		if ((riHolder.hasRelatedObjectsToBeConsumed())
				|| (objectWhoseDefinitionHasEnded.mustCallConsumeRelatedObjects()))
		{
			consumeRelatedObjectsCheckingForFullConsumption(objectWhoseDefinitionHasEnded, riHolder);
		}
		// Once the holder is pooled it is reinitialized by a later acquire, so neither the holder
		// nor its lists may be used after this call.
		rePoolUnusedHolder(riHolder);

		// Inside ExternalResources no model context was pushed, so none may be popped or verified
		// here.
		if (!_insideExternalResourcesElement)
		{
			if (objectWhoseDefinitionHasEnded instanceof AbstractModel)
			{
				// Forward references must all be resolved by the end of each model, the outermost
				// one as well as inner ones.
				_currentModelReadingContext.verifyNoForwardReferencesRemaining();
				// The outermost model's context is never popped, because it was never pushed.
				if (objectWhoseDefinitionHasEnded != _outermostModel)
				{
					popModelContext();
				}
			}
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleEndObjectElement"); //$NON-NLS-1$
	}

	/**
	 * Consume the related objects
	 * checking for consumption completeness.
	 * 
	 * @param objectWhoseDefinitionHasEnded
	 * @param rolsHolder
	 */
	private void consumeRelatedObjectsCheckingForFullConsumption(
			AbstractBase objectWhoseDefinitionHasEnded, RelatedObjectListsHolder rolsHolder)
			throws SAXException
	{
		_objectDoingConsumption = objectWhoseDefinitionHasEnded;

		if (_insideExternalResourcesElement)
		{
			objectWhoseDefinitionHasEnded.consumeExternalReferenceRelatedItems(rolsHolder);
		}
		else
		{
			objectWhoseDefinitionHasEnded.consumeRelatedObjects(rolsHolder);
		}

		_objectDoingConsumption = null;
		String unconsumedRelationshipName = rolsHolder.getFirstUnconsumedRelationshipName();
		if (unconsumedRelationshipName != null)
		{
			reportUnrecognizedXMLElementName(unconsumedRelationshipName);
		}
	}

	/**
	 * Handle the end of a relationship element. The top of the related object
	 * lists stack is popped; the lists of the ExternalResources and
	 * ExternalAssociatedPrompts relationships are reported to the reading
	 * context, any other list is added to the holder of the enclosing object.
	 * 
	 * @param elementName Element name for the relationship end.
	 * @throws SAXException Exception to be rethrown.
	 */
	private void handleEndRelationshipElement(String elementName) throws SAXException
	{
		if (_perfRFDLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleEndRelationshipElement():  elementName=" + //$NON-NLS-1$
					elementName);
		}
		RelatedObjectList rol = (RelatedObjectList) _relatedObjectListsStack.pop();

		RelatedObjectListsHolder rolsHolder = (RelatedObjectListsHolder) _relatedObjectHoldersStack
				.peek();

		// The flag check guards against an ExternalResources element that is nested inside one
		// that is already open.
		if (_insideExternalResourcesElement
				&& elementNamesEqual(elementName, "ExternalResources")) //$NON-NLS-1$
		{
			List objs = rol.getObjects();
			_currentModelReadingContext.reportUnresolvedExternalResources(objs);
			_insideExternalResourcesElement = false;
		}
		else if (elementNamesEqual(elementName,
				"ExternalAssociatedPrompts")) //$NON-NLS-1$
		{
			List objs = rol.getObjects();
			_currentModelReadingContext.reportExternalAssociatedPromptsReferenced(objs);
		}
		else
		{
			// the list is added even when empty
			rolsHolder.add(rol);
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleEndRelationshipElement"); //$NON-NLS-1$
	}

	/**
	 * Are two element names equal: returns true when either the same objects or
	 * the parser is not interning strings and their string content is the same.
	 * 
	 * @param elementName1 First element name to be checked.
	 * @param elementName2 Second element name to be checked.
	 * @return True, if the same objects or the parser is not interning strings
	 *         and their string content is the same. False, otherwise.
	 */
	private boolean elementNamesEqual(String elementName1, String elementName2)
	{
		// When the parser interns strings, identical content means identical references, so a
		// failed identity test is final and equals is skipped.
		return ((elementName1 == elementName2) || (!_parserIsInterningStrings && elementName1
				.equals(elementName2)));
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (_perfRFDLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogReadFlowDetails(">> characters(): chars=\"" + //$NON-NLS-1$
					new String(ch, start, length) + "\""); //$NON-NLS-1$
		}
		if (_integratedObjectHandler != null)
		{
			ExtraLoggingContexts.debugLogReadFlowDetails("      passing characters() info onto foreign handler."); //$NON-NLS-1$
			_integratedObjectHandler.characters(ch, start, length);
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<< characters"); //$NON-NLS-1$
	}

	/**
	 * Lists are reused across relationships to avoid reallocating them for every element.
	 */
	private UnsynchronizedStack _unusedRelatedObjectListsPool = new UnsynchronizedStack();

	/**
	 * Obtain a RelatedObjectList from the pool of unused ones, or create one if
	 * none are available.
	 * 
	 * @param relationshipName Relationship name.
	 * @return The allocated RelatedObjectList instance.
	 */
	private RelatedObjectList acquireRelatedObjectList(String relationshipName)
	{
		RelatedObjectList acquired = null;
		if (_unusedRelatedObjectListsPool.size() > 0)
		{
			acquired = (RelatedObjectList) _unusedRelatedObjectListsPool.pop();
			acquired.reinitialize(relationshipName);
		}
		else
		{
			acquired = new RelatedObjectList(relationshipName);
		}
		return acquired;
	}

	/**
	 * Holders are reused in the same way as lists.
	 */
	private UnsynchronizedStack _unusedRelatedObjectsHoldersPool = new UnsynchronizedStack();

	/**
	 * Obtain a RelatedObjectListsHolder from the pool, or create one, and push
	 * it on the holders stack.
	 * 
	 * @param objWhoseDefinitionIsBeingRead
	 * @param rilsToStartWith
	 */
	private void acquireAndPushRelatedItemsHolder(AbstractBase objWhoseDefinitionIsBeingRead,
			RelatedObjectList[] rilsToStartWith) throws SAXException
	{
		RelatedObjectListsHolder acquired = null;
		if (_unusedRelatedObjectsHoldersPool.size() > 0)
		{
			acquired = (RelatedObjectListsHolder) _unusedRelatedObjectsHoldersPool.pop();
			acquired.reinitialize(objWhoseDefinitionIsBeingRead, rilsToStartWith);
		}
		else
		{
			acquired = new RelatedObjectListsHolder(objWhoseDefinitionIsBeingRead,
					_currentModelReadingContext, _parserIsInterningStrings, rilsToStartWith);
		}
		_relatedObjectHoldersStack.push(acquired);
	}

	/**
	 * Pool all unused RelatedObjectList and unused RelatedObjectListsHolder
	 * owned by the argument.
	 * 
	 * @param rolHolder The RelatedObjectListsHolder to be re-pooled.
	 */
	private void rePoolUnusedHolder(RelatedObjectListsHolder rolHolder)
	{
		int count = rolHolder.getRelationshipsCount();
		// Only the first count slots of the storage are in use, so only those are pooled.
		if (count > 0)
		{
			RelatedObjectList[] rols = rolHolder.trustedGetROLsStorage();
			for (int i = 0; i < count; i++)
			{
				_unusedRelatedObjectListsPool.push(rols[i]);
			}
		}
		_unusedRelatedObjectsHoldersPool.push(rolHolder);
	}

	/**
	 * Sax interface implementer. Logs warnings.
	 */
	@Override
	public void warning(SAXParseException e) throws SAXException
	{
		if (_logger.isEnabledFor(Level.WARN))
		{
			Object[] args = new Object[] {getElementLocation()};
			String msg = getMessage("XMLV2ModelHandler.WarningReceivedFromParser.fmt.txt", //$NON-NLS-1$
					args);
			_logger.warn(msg, e);
		}
	}

	/**
	 * Sax interface implementer. Logs errors, rethrow.
	 */
	@Override
	public void error(SAXParseException e) throws SAXException
	{
		if (_logger.isEnabledFor(Level.ERROR))
		{
			Object[] args = new Object[] {getElementLocation()};
			String msg = getMessage("XMLV2ModelHandler.ErrorReceivedFromParser.fmt.txt", //$NON-NLS-1$
					args);
			_logger.error(msg, e);
		}
		// A recoverable parser error is still rethrown, so it ends the read instead of only being
		// logged.
		throw e;
	}

	/**
	 * Sax interface implementer. Logs fatal errors, then passes them on to the
	 * default handling.
	 */
	@Override
	public void fatalError(SAXParseException e) throws SAXException
	{
		if (_logger.isEnabledFor(Level.ERROR))
		{
			Object[] args = new Object[] {getElementLocation()};
			String msg = getMessage("XMLV2ModelHandler.FatalErrorReceivedFromParser.fmt.txt", //$NON-NLS-1$
					args);
			_logger.error(msg, e);
		}
		// The default handling throws the exception, so a fatal error always ends the parse.
		super.fatalError(e);
	}

	/**
	 * Returns the path of the currently open elements, each enclosed in angle
	 * brackets.
	 */
	public String getElementLocation()
	{
		int elementCount = _elementLocationStack.size();
		// The capacity is an estimate of about 22 characters per element; the buffer grows if that
		// is too small.
		StringBuffer buf = new StringBuffer(22 * elementCount);
		for (int i = 0; i < elementCount; i++)
		{
			buf.append('<');
			buf.append(_elementLocationStack.get(i).toString());
			buf.append('>');
		}
		return buf.toString();
	}

	/**
	 * @return the object currently consuming its definition, or null.
	 */
	public AbstractBase getObjectDoingConsumption()
	{
		return _objectDoingConsumption;
	}

	/**
	 * Generate a debug string for all the attributes on the element passed and
	 * return it as a String via an Attributes interface.
	 * 
	 * @param attrs To calc the string for.
	 * @return Prepared attribute string for debug print.
	 */
	private String attrsDebugString(Attributes attrs)
	{
		StringBuffer buf = new StringBuffer(1000);
		int count = attrs.getLength();
		for (int i = 0; i < count; i++)
		{
			String attrName = attrs.getQName(i);
			String attrValue = attrs.getValue(i);
			buf.append(attrName);
			buf.append('=');
			buf.append(attrValue);
			if (i != count - 1)
			{
				buf.append(',');
			}
		}
		return buf.toString();
	}

	private static String getMessage(String key, Object[] args)
	{
		String out = IQMetadataResourceBundle.getMessageString(key, args);
		return out;
	}

	private void reportUnrecognizedXMLElementName(String elementName) throws SAXException
	{
		unrecognizedXML("XMLV2ModelHandler.UnrecognizedElementName.fmt.txt", new Object[] //$NON-NLS-1$
		{elementName}, false);
	}

	private void reportUnrecognizedXMLAttrName(String attrName) throws SAXException
	{
		unrecognizedXML("XMLV2ModelHandler.UnrecognizedAttrName.fmt.txt", new Object[] //$NON-NLS-1$
		{attrName}, false);
	}

	private void reportUnrecognizedXMLAttrValue(String attrName, String attrValue)
			throws SAXException
	{
		unrecognizedXML("XMLV2ModelHandler.UnrecognizedAttrValue.fmt.txt", new Object[] //$NON-NLS-1$
		{attrName, attrValue}, true);
	}

	/**
	 * Single point for reporting unrecognized XML constructs or values.
	 * 
	 * @param msgKey Key in the message file for the message.
	 * @param args Message arguments.
	 * @param error throw an exception when true, log a warning otherwise.
	 * @throws SAXException If error is true.
	 */
	private void unrecognizedXML(String msgKey, Object[] args, boolean error) throws SAXException
	{
		String msg = getMessage(msgKey, args);
		if (error)
		{
			// Errors throw before anything is logged; warnings are followed by a second message
			// that gives the element path.
			throw new SAXException(msg);
		}
		if (_logger.isEnabledFor(Level.WARN))
		{
			_logger.warn(msg);
			args = new Object[] {getElementLocation()};
			msg = getMessage("XMLV2ModelHandler.XMLLocation.fmt.txt", args);//$NON-NLS-1$
			_logger.warn(msg);
		}
	}
}
