/*
 * Tracks the state needed while one or more nested models are serialized into a single XML
 * document. Each model gets its own WritingContext holding which objects were written, the
 * persistence ids assigned to them, the internal ids referenced, its external resources and its
 * lazy write requests. A shared XMLWideWritingContext holds the id counters, the model version, a
 * stack of active contexts with a list of all of them, and the referenced repository resources,
 * brief info maps and private prompts. Callers bracket each model with
 * transitionToWritingInnerModel and transitionToWritingOuterModel, then call
 * finalizeWritingOfModels only after every definition is written. Prompt persistence resolves
 * object references through IQIntegratedWritingContext, which turns them into "elementName:id"
 * strings.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.prompt.OMRPromptDefinitionInterface;
import com.ralnoro.services.information.metadata.prompt.PersistenceFactoryWithServices;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.IntegratedWritingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.BaseIntegratedWritingContext;
import com.ralnoro.util.xmlpersist.impl.PersistenceFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Holds the state used while writing one model (and, through a shared
 * XMLWideWritingContext, the state shared by all models written into the
 * same XML document): persistence id assignments, objects already written,
 * external resources, lazy write requests and prompt writing contexts.
 */
public final class WritingContext extends IQModelImplUtilities implements
         AbstractModel.ModelWritingInputInterface, AbstractModel.ModelWritingResults {

    /**
     * The model whose objects this context assigns ids to and collects resources for;
     * finalizeWritingOfModels compares it against each context's model to pick where prompts go.
     */
    private AbstractModel _modelBeingWritten;
    /**
     * Used as an identity set (values are always null), so two distinct but equal objects are
     * tracked separately; markObjAsWritten fills it and verifyNoReferencesToNonexistingTargets
     * checks against it.
     */
    private IdentityHashMap _objsWritten;
    /**
     * Maps each object to its one id, either an "a" internal id or an "x" external id; once an id
     * is stored, both getters return it unchanged.
     */
    private IdentityHashMap _persistenceIDAssignments;
    /**
     * Per-locale property lists filled by addLocalizableString and exposed live by getPropertyMap.
     */
    private HashMap<Locale,PropertyList> _localizablePropertyMap;
    /**
     * Used as a set of internal ids referenced in this model only; processOneRequest writes a
     * queued object only if its id is in here.
     */
    private HashMap _internalPersistenceIDsReferenced;
    private FlattenedExternalResources _externalResources;
    /**
     * Requests are only stored here and are handled later by processQueuedLazyWriteRequests.
     */
    private ArrayList _lazyWriteRequests = new ArrayList();
    private DataItemActionType _missingDataItemUsage = null; // is a bit odd for this class to contain this
    /**
     * Created on first call to getIntegratedWritingContext and reused afterwards.
     */
    private IQIntegratedWritingContext _integratedWritingContext;
    private LoggerFactoryInterface _promptsLogger;
    /**
     * One instance per XML document: the public constructor creates it, and the private
     * constructor copies the parent's reference so every nested context shares it.
     */
    private XMLWideWritingContext _xmlWideContext;
    /**
     * Element under which this model's ExternalResources and, for the outermost model, its prompts
     * are written in finalizeWritingOfModels.
     */
    private Element _modelElement;
    /**
     * Created on first call to getReusedPromptsWritingContext; later calls only swap its options
     * map.
     */
    private PromptsWritingContext _reusedPromptsWritingContext;
    
    private static final Logger _logger = Logger.getLogger(WritingContext.class); 
    private static final Logger _perfWFDLogger = Logger.getLogger(
            "com.ralnoro.iquery.metadata.persist.writeflow.details");

    /**
     * Prefix for ids that are referenced inside the document, for example "a2".
     */
    static final String INTERNAL_PERSISTENCEID_PREFIX = "a"; // NOI18N
    /**
     * Prefix for ids given to external objects and private prompts, for example "x1".
     */
    static final String EXTERNAL_PERSISTENCEID_PREFIX = "x"; // NOI18N
    
    /**
     * Starts a new document: the given model becomes the outermost model of a fresh shared
     * context.
     */
    public WritingContext(AbstractModel modelBeingWritten, AbstractModel.ModelWritingInput input) {
        _modelBeingWritten = modelBeingWritten;
        _xmlWideContext = new XMLWideWritingContext(modelBeingWritten, input);
        allocateStorage(modelBeingWritten);
    }

    /**
     * Creates a WritingContext for the given model that uses the same
     * XMLWideWritingContext as the parent model. Note: does not initialize
     * _modelElement
     * 
     * @param modelBeingWritten
     * @param outerContext
     */
    private WritingContext(AbstractModel modelBeingWritten, WritingContext outerContext) {
        // Sharing the parent's XML-wide context keeps id counters, the model version and the
        // context lists common to all models in the document.
        _modelBeingWritten = modelBeingWritten;
        _xmlWideContext = outerContext._xmlWideContext;
        // note that, although the current model is typically an 
        // embedded model, any external resources referenced from 
        // the current model should be treated as 'top-level' from 
        // the overall xml document presented.  To do that, pass
        // the outermost model to allocateStorage().
        allocateStorage(_xmlWideContext.getOutermostModel());
    }
    
    /**
     * Called just before a model starts being written; pushes the context
     * used for that model onto the stack of active contexts.
     * @param innerModel
     * @return created WritingContext
     */
    WritingContext transitionToWritingInnerModel(AbstractModel innerModel, boolean writingOutermostModel) {
        // Writing the outermost model reuses this context; any other model gets a child context
        // sharing the XML-wide state.
        WritingContext writingContextForModel = null;
        
        if (writingOutermostModel) {
            writingContextForModel = this;
        }
        else {
            writingContextForModel = new WritingContext(innerModel, this);
        }
        
        // The stack push must be matched by transitionToWritingOuterModel, which pops it when the
        // model is done.
        _xmlWideContext._activeModelContexts.push(writingContextForModel);
        // Insertion order here is the order in which finalizeWritingOfModels later processes each
        // model.
        _xmlWideContext._allModelContexts.add(writingContextForModel);
        
        return writingContextForModel;
    }
        
    /**
     * Called just after a model finishes being written.
     */
    void transitionToWritingOuterModel(Element innerModelElement) {
        // register inner model's external references
        List resources = _externalResources.getMetadataRepositoryResourcesList();
        // Collects this model's repository resources document-wide so
        // getMetadataRepositoryResources can report every model's resources, not just the
        // outermost one's.
        _xmlWideContext._allReferencedReposResources.addAll(resources);
        
        // restore outer model context
        WritingContext outerContext = (WritingContext)_xmlWideContext._activeModelContexts.pop();
        // Contexts from the private constructor start with no element; this gives them one so
        // finalizeWritingOfModels has somewhere to add their ExternalResources.
        outerContext._modelElement = innerModelElement; // set the embedded model element as the element to add resources under
    }
    
    /**
     * Responsible for creating and initializing objects for lifecycle of a model.
     */
    private void allocateStorage(AbstractModel outermostModel) { 
        // Sizes are capacity hints only; the maps grow as needed.
        int initialSize = 100; // guess
        _objsWritten = new IdentityHashMap(initialSize);
        _persistenceIDAssignments = new IdentityHashMap(initialSize);
        _internalPersistenceIDsReferenced = new HashMap(initialSize / 5); // guess
        // The resources object is given both the model being written and the model whose resources
        // count as top level.
        _externalResources = new FlattenedExternalResources(_modelBeingWritten, outermostModel);
        _localizablePropertyMap = new HashMap(initialSize);
    }    
    
    AbstractModel getModel() {
        return _modelBeingWritten;
    }
    
    boolean hasBeenWritten(AbstractBase object) {
        return _objsWritten.containsKey(object);
    }
    
    /**
     * Writing the same instance twice is treated as a programming error and raises an unchecked
     * exception naming the object's class.
     */
    public void markObjAsWritten(AbstractBase object) {
        if (_objsWritten.containsKey(object)) {
            String errMsg = IQMetadataResourceBundle.getMessageString(
                "WritingContext.WroteTwice.fmt.txt",
                new String[]{object.getClass().getName()});
            throw new IQueryServicesRuntimeException(errMsg);
        }
        _objsWritten.put(object, null); 
    }
    
    /**
     * A true result marks the object as external; getReference then gives it an "x" id instead of
     * an internal one.
     */
    boolean testForAndAccumulateExternalObject(AbstractBase base) throws MetadataException { 
        return _externalResources.add(base);
    }

    StructuredExternalResources getStructuredExternalResources(
             IdentityHashMap resourceConstraints)
            throws MetadataException {
        return _externalResources.getStructuredForm(resourceConstraints);
    }
        
    /**
     * Keeps only the OMAResource entries of this model's repository resource list.
     */
    List getFlattenedOMAResources() { 
        List out = _externalResources.getMetadataRepositoryResourcesList(); 
        filterListInPlace(out, OMAResource.class); 
        return out;
    }

    /**
     * Recording the id in both maps lets lazy writing use the per-model set while the XML-wide set
     * covers the whole document.
     */
    public void markInternalPersistenceIDReferenced(String persistenceID) { 
        _internalPersistenceIDsReferenced.put(persistenceID, null);
        _xmlWideContext._internalPersistenceIDsReferencedXMLWide.put(persistenceID, null);
    }
    
    // internal ids referenced anywhere in the XML document, not just this model
    HashMap trustedGetInternalPersistenceIDsReferencedXMLWide() {
        return _xmlWideContext._internalPersistenceIDsReferencedXMLWide;
    }

    /*
     * Returned value is 'null' when the object cannot be referred to
     * within the model and has no id assigned yet.
     */
    public String getInternalPersistenceIDFor(AbstractBase object) { 
        // An object gets a new id only when it can be referred to within the model; an object that
        // already holds an id, even an "x" one, keeps it.
        String persistenceID = (String)_persistenceIDAssignments.get(object);
        if (persistenceID == null && object.isReferrableToWithinModel()) {
            // The shared counter starts at 2, so the first internal id in a document is "a2", then
            // "a3" and so on across all models.
            persistenceID = newInternalPersistenceID();
            _persistenceIDAssignments.put(object, persistenceID);
        }
        return persistenceID;
    }
    
    /**
     * Same as getInternalPersistenceIDFor(), but throws a MetadataException
     * when the object has no internal persistence id.
     */
    String getInternalPersistenceIDForWritingReferenceTo(AbstractBase object) 
            throws MetadataException {
        // Turns the null result for an unreferrable object into a MetadataException naming its
        // class, so a reference is never written with a missing id.
        String persistenceID = getInternalPersistenceIDFor(object);
        if (persistenceID == null) {
            MessageFormatter message = IQMetadataResourceBundle.getMessageFormatter(
                "WritingContext.UnexpectedPersistenceError.ReferredToUnreferrableObject.fmt.txt",
                new Object[]{object.getClass().getName()});
            throw new MetadataException(message);
        }
        return persistenceID;
    }
    
    /**
     * Unlike the internal variant, this assigns an id whatever the object's referrability; the
     * first external id in a document is "x1".
     */
    public String getExternalPersistenceIDFor(AbstractBase object) { 
        String persistenceID = (String)_persistenceIDAssignments.get(object);
        if (persistenceID == null) {
            persistenceID = newExternalPersistenceID();
            _persistenceIDAssignments.put(object, persistenceID);
        }
        return persistenceID;
    }

    private String newInternalPersistenceID() {
        // The post-increment on the shared counter keeps ids unique across every model written
        // into the same document.
        return INTERNAL_PERSISTENCEID_PREFIX + Integer.toString(_xmlWideContext._nextInternalPersistenceIDNumber++);
    }

    private String newExternalPersistenceID() {
        return EXTERNAL_PERSISTENCEID_PREFIX + Integer.toString(_xmlWideContext._nextExternalPersistenceIDNumber++);
    }

    /**
     * Every object that received an id must also have been marked written; otherwise the document
     * would hold a reference with no matching definition.
     */
    private void verifyNoReferencesToNonexistingTargets(Element modelElement) 
            throws MetadataException {
        Set keys = _persistenceIDAssignments.keySet();
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
            AbstractBase base = (AbstractBase)it.next();
            if (!_objsWritten.containsKey(base)) {
                String persistenceID = 
                    (String)_persistenceIDAssignments.get(base);
                
                // Logs the whole model element as pretty text before failing, but only when
                // write-flow debug logging is on.
                if (_perfWFDLogger.isDebugEnabled()) {
                    ExtraLoggingContexts.debugLogWriteFlowDetails(
                            toPrettyString(modelElement, 0)); // NOI18N
                }
                           
                // Stops at the first object that has an id but was never written, reporting that
                // id and the object's class.
                throw new MetadataException(
                    getMessageFormatter(
                        "WritingContext.PersistenceIdReferencedButNotAssignedError.fmt.txt", // NOI18N
                        new Object[]{persistenceID, base.getClass().getName()}));
            }
        }
    }
    
    /**
     * Only ever raises the shared version, so the document ends up with the latest version any
     * writer asked for, starting from VERSION_92.
     */
    public void adjustModelVersion(ModelVersion inputVersion) {
        if (_xmlWideContext._modelVersionWhileWriting.earlierThan(inputVersion)) {
            _xmlWideContext._modelVersionWhileWriting = inputVersion;
        }
    }
    
    public boolean isWriteOperationToGetVersionOnly() {
        return _xmlWideContext._input.isWriteOperationToGetVersionOnly();
    }
    
    public boolean isWriteOperationToOMR() {
        return _xmlWideContext._input.isWriteOperationToOMR();
    }
    
    /**
     * Each call registers the prompt with the shared list and the cleanup info, but the id is
     * assigned once per prompt instance and reused, so several users of one prompt share the same
     * "x" id.
     */
    String addReferencedPrivatePrompt(OMRPromptDefinitionInterface promptSmartObject) {
        _xmlWideContext.addReferencedPrivatePrompt(promptSmartObject);

        String persistenceID = (String)_xmlWideContext._persistenceIDAssignmentsForMetadataAssociatedObjects.get(promptSmartObject);
        if (persistenceID == null) {
            persistenceID = newExternalPersistenceID(); 
            _xmlWideContext._persistenceIDAssignmentsForMetadataAssociatedObjects.put(
                promptSmartObject, persistenceID);
        }
        return persistenceID;
    }
    
    public OMIRepositoryInterface getRepository() {
        return _xmlWideContext._input.getRepository();
    }

    /**
     * Returns false if the write operation only gets the version, or if the
     * referenced model is the outermost model being written.
     */
    boolean shouldWriteExternalLocation(AbstractModel referencedModel) {
        // Models other than the outermost one are written with their external location, unless the
        // operation only needs the version.
        return !isWriteOperationToGetVersionOnly()
            && _xmlWideContext.getOutermostModel() != referencedModel;
    }
    
    /**
     * Returns XML timestamp to the millisecond.
     *
     * @param timestamp - timestamp to be written out.
     * @return string value suitable for use in an XML timestamp.
     */
    public String getXMLTimestampToMillisecond(Date timestamp) {
        // The formatter is shared by every context in the document.
        return _xmlWideContext._timestampFormatter.format(timestamp);
    }

    /**
     * Nothing is written here; the objects are only kept until processQueuedLazyWriteRequests
     * decides which of them were referenced.
     */
    void queueToWriteRelatedItemsOnlyIfUsedWithinModel(List objs, Element underElement, String newSubelementName) throws MetadataException {
        _lazyWriteRequests.add(new LazyWriteRequest(objs, underElement, newSubelementName));
    }
    
    /**
     * Writes the queued objects that ended up being referenced within the model.
     */
     void processQueuedLazyWriteRequests() throws MetadataException {
         // The size is read once, so requests added while this loop runs are not handled in this
         // pass.
         int size = _lazyWriteRequests.size();
         for (int i = 0; i < size; i++) {
             LazyWriteRequest request = (LazyWriteRequest)_lazyWriteRequests.get(i);
             processOneRequest(request);
         }
     }

    /**
     * Writes only objects that have an id and whose id was referenced in this model, so unused
     * related items are left out.
     */
    private void processOneRequest(LazyWriteRequest request) throws MetadataException {
        List objs = request.getObjects();
        Element underElement = request.getUnderElement();
        String newSubelementName = request.getNewSubelementName(); 
        Element newSubelement = null;
        int size = objs.size();
        for (int i = 0; i < size; i++) {
            AbstractBase base = (AbstractBase)objs.get(i);
            String persistenceID = 
                (String) _persistenceIDAssignments.get(base);
            if (persistenceID != null && _internalPersistenceIDsReferenced.containsKey(persistenceID)) {
                // The subelement is created on the first qualifying object, so a request whose
                // objects are all unreferenced adds no empty element; for objects A, B, C where
                // only B's id "a5" was referenced, one subelement is created holding B.
                if (newSubelement == null) {
                    newSubelement = newSubelement(underElement, newSubelementName);
                }
                base.writeDefinitionUnder(newSubelement, this, persistenceID);
            }
        }
    }
    
    public DataItemActionType getMissingDataItemUsage() {
        return _missingDataItemUsage;
    }
    
    public void setMissingDataItemUsage(DataItemActionType usage) {
        _missingDataItemUsage = usage;
    }


    /**
     * Finish writing models started in this context. Must be called after all
     * writeDefinitionUnder() methods have been called.
     */
    void finalizeWritingOfModels() throws MetadataException {
        // Lazy requests are handled first so the objects they write exist before the check for
        // unwritten targets; only this context's queue is processed.
        ExtraLoggingContexts.debugLogWriteFlowDetails("start handling lazy write requests"); // NOI18N
        processQueuedLazyWriteRequests();
        ExtraLoggingContexts.debugLogWriteFlowDetails("end   handling lazy write requests"); // NOI18N
        
        ExtraLoggingContexts.debugLogWriteFlowDetails("start writing external resources"); // NOI18N
        
        // Walks every context in the order they were pushed, including this one and all nested
        // models.
        int modelCount = _xmlWideContext._allModelContexts.size();
        for (int i = 0; i < modelCount; ++i) {
            WritingContext writingContext = (WritingContext)_xmlWideContext._allModelContexts.get(i);
            
            AbstractModel model = writingContext._modelBeingWritten;
            Element modelElement = writingContext._modelElement;
            
            // The model's resource constraints shape how its flat resource list is grouped into
            // the structured form.
            IdentityHashMap resourceConstraints = model.getResourceConstraints();
            StructuredExternalResources extResources = 
                    writingContext.getStructuredExternalResources(resourceConstraints);
            // An ExternalResources element is added only when the model has at least one top-level
            // resource.
            if (extResources.topLevelResourceCount() > 0) {
                Element xrefElement = newSubelement(modelElement, "ExternalResources"); // NOI18N
                extResources.writeDirectlyUnderElement(xrefElement, writingContext);
            }
            // Only the context for this context's own model gets the ExternalAssociatedPrompts
            // element, written under this context's element.
            if (model == _modelBeingWritten) {
                // store all privatePrompts and external associated prompts inside the outermost model
                _xmlWideContext.writeExternalAssociatedPrompts(_modelElement);
            }
            
            ExtraLoggingContexts.debugLogWriteFlowDetails("end   writing external resources"); // NOI18N
            
            ExtraLoggingContexts.debugLogWriteFlowDetails("start verifying what was written references no unwritten targets"); // NOI18N
            
            writingContext.verifyNoReferencesToNonexistingTargets(modelElement);
            
            ExtraLoggingContexts.debugLogWriteFlowDetails("end   verifying what was written references no unwritten targets"); // NOI18N
            
            ExtraLoggingContexts.debugLogWriteFlowDetails("start reordering main subelements"); // NOI18N
            // Reordering runs last for each model, after the ExternalResources and prompt elements
            // have been appended.
            reorderMainSubelements(modelElement, model.getStartingOrderOfMainSubelements());
            ExtraLoggingContexts.debugLogWriteFlowDetails("end   reordering main subelements"); // NOI18N
        }
    }
    
    /**
     * Creates IQIntegratedWritingContext under this WritingContext and returns
     * it.
     * 
     * @throws MetadataException
     */
    IQIntegratedWritingContext getIntegratedWritingContext() throws MetadataException {
        // Built once per context; the server is taken from the model's auth server at that time
        // only.
        if (_integratedWritingContext == null) {
            _integratedWritingContext = 
                    new IQIntegratedWritingContext(this);
            _integratedWritingContext.setServer(
                _modelBeingWritten.getAuthServer());
        }
        return _integratedWritingContext;
    }
    
    LoggerFactoryInterface getPromptsLogger() {
        // Built once from the model's session and reused by every prompts writing context from
        // this context.
        if (_promptsLogger == null) {
            SessionContextInterface session = _modelBeingWritten.getSession();
            _promptsLogger = PersistenceFactoryWithServices.newLoggerFactory(session);
        }
        return _promptsLogger;
    }

    /**
     * Each call returns a new prompts context that shares this context's logger and integrated
     * writing context, so references it resolves go through getReference below.
     */
    PromptsWritingContext newPromptsWritingContext(Map optionsMap) throws MetadataException {
        LoggerFactoryInterface promptsLogger = getPromptsLogger();
        IntegratedWritingContext iqiwc = getIntegratedWritingContext();
        PromptsWritingContext promptWritingContext = PersistenceFactory.newWritingContext(
                    null, promptsLogger, iqiwc);
        promptWritingContext.setOptionsMap(optionsMap);

        return promptWritingContext;
    }
    
    /**
     * Returns reused instance of PromptsWritingContext; the options map is
     * reset on each call.
     * @param optionsMap 
     * @return PromptsWritingContext
     * @throws MetadataException
     */
    PromptsWritingContext getReusedPromptsWritingContext(Map optionsMap) throws MetadataException {
        if (_reusedPromptsWritingContext == null) {
            _reusedPromptsWritingContext = newPromptsWritingContext(optionsMap);
        }
        // The options map is set on every call, so callers must pass the options they want each
        // time.
        _reusedPromptsWritingContext.setOptionsMap(optionsMap);
        
        return _reusedPromptsWritingContext;
    }

    void setElement(Element modelElement) {
        _modelElement = modelElement;
    }

    /**
     * For each locale the string has, adds the key with that locale's text to the locale's list,
     * creating the list on first use; a key "label" with English and French text lands in two
     * lists.
     */
    public void addLocalizableString(String key, LocalizableString locStr) {
        List<Locale> locales = locStr.getLocales();
        for (Locale loc : locales) {
            PropertyList propList = _localizablePropertyMap.get(loc);
            if (propList == null) {
                propList = new PropertyList();
                _localizablePropertyMap.put(loc, propList);
            }
            propList.addProperty(key, locStr.getText(loc));
        }
    }

    /**
     * Returns the live map rather than a copy made here, so callers see later additions.
     */
    public HashMap<Locale, PropertyList> getPropertyMap() {
        return _localizablePropertyMap;
    }

    public Element getElement() {
        return _modelElement;
    }

    public ModelVersion getModelVersion() {
        return _xmlWideContext._modelVersionWhileWriting;
    }

    /**
     * Keeps only AbstractModelRepositoryResource entries from the document-wide resource list.
     */
    public List getMetadataRepositoryResources() {
        List out = _xmlWideContext._allReferencedReposResources.toList();
        filterListInPlace(out, AbstractModelRepositoryResource.class);
        return out;
    }

    public List getPrivateExternalPromptsNeedingAssociations() {
        return _xmlWideContext.getReferencedPrivatePrompts();
    }

    /**
     * Objects that are not BriefInformationMap instances are silently ignored.
     */
    void addReferencedBriefInfoMap(MetadataInterface smartObject) {
        if (smartObject instanceof BriefInformationMap) {
            _xmlWideContext._refdBriefInfoMaps.add(smartObject);
        }
    }

    public List getReferencedInfoMaps() {
        return _xmlWideContext._refdBriefInfoMaps.toList();
    }

    public Map<QueryWriteOption, Object> getWritingOptions() {
        return _xmlWideContext._input.getWritingOptions();
    }
    
    /**
     * Objects to be written under a new subelement only if they end up
     * being referenced within the model.
     */
    static class LazyWriteRequest {
        List _objs;
        Element _underElement;
        String _newSubelementName;
        
        LazyWriteRequest(List objs, Element underElement, String newSubelementName) {
            _objs = objs;
            _underElement = underElement;
            _newSubelementName = newSubelementName;
        }
        
        List getObjects() {
            return _objs;
        }
        
        Element getUnderElement() {
            return _underElement;        
        }
        
        String getNewSubelementName() {
            return _newSubelementName;
        }
    }
    
    /**
     * State shared by all WritingContexts that write models into the same
     * XML document: persistence id counters, the model version, the active
     * and all model contexts, and the referenced resources and prompts.
     */
    private static class XMLWideWritingContext {
        
        /**
         * Separate counters for internal and external ids; both are shared by every context in the
         * document.
         */
        private int _nextInternalPersistenceIDNumber = 2;
        private int _nextExternalPersistenceIDNumber = 1;
        private ModelVersion _modelVersionWhileWriting = ModelVersion.VERSION_92;
        private AbstractModel.ModelWritingInput _input;
        private HashMap _internalPersistenceIDsReferencedXMLWide = new HashMap();
        /**
         * Holds the contexts of models currently being written, innermost on top.
         */
        private UnsynchronizedStack _activeModelContexts = new UnsynchronizedStack();
        /**
         * Every context ever pushed, in push order; never popped, so finalizeWritingOfModels can
         * revisit all of them.
         */
        private ArrayList _allModelContexts = new ArrayList();
        /**
         * Repository resources gathered from each model as it finishes writing.
         */
        private IdentityList _allReferencedReposResources = new IdentityList();
        private IdentityList _refdBriefInfoMaps = new IdentityList();
        private AbstractModel _outermostModel;
        private final SimpleDateFormat _timestampFormatter 
                = XMLV2.newXMLTimestampFormatterParser();
        
        // Used to keep track of external prompts (privatePrompts or external associated prompts).
        // They are written under the 'ExternalAssociatedPrompts' element of the outermost model.
        private IdentityList _referencedPrivatePrompts = new IdentityList();
        
        // One external association prompt can be used by multiple dataItems or multiple options/values within the prompt, but
        // needs to be written out only once.
        private IdentityHashMap _persistenceIDAssignmentsForMetadataAssociatedObjects = new IdentityHashMap();

        XMLWideWritingContext(AbstractModel outermostModel, AbstractModel.ModelWritingInput input) {
            _outermostModel = outermostModel;
            _input = input;
        }
        
        public List getReferencedPrivatePrompts(){
            return _referencedPrivatePrompts.toList();
        }
        
        /**
         * Also records the prompt in the input's cleanup info as a newly created private prompt.
         */
        public void addReferencedPrivatePrompt(OMRPromptDefinitionInterface obj){
            _referencedPrivatePrompts.add(obj);
            _input.getCleanupInfo().addNewPrivatePromptCreated(obj);
        }
        
        AbstractModel getOutermostModel() {
            return _outermostModel;
        }
        
        /**
         * Writes one AssociatedPrompt child per tracked prompt, each with an obj attribute holding
         * the id that addReferencedPrivatePrompt assigned; nothing is added when no prompts were
         * referenced.
         */
        private void writeExternalAssociatedPrompts(Element mostOuterElement) 
                throws MetadataException {
            
            int size = _referencedPrivatePrompts.size();
            if (size > 0) {
                Element privateResourcesElement = newSubelement(mostOuterElement, "ExternalAssociatedPrompts"); // NOI18N
                for (int i = 0; i < size; ++i){
                    Element associatedPromptElement = newSubelement(privateResourcesElement, "AssociatedPrompt"); // NOI18N
                    Object prompt = _referencedPrivatePrompts.get(i);
                    String persistenceID = (String)_persistenceIDAssignmentsForMetadataAssociatedObjects.get(prompt);
                    setAttr(associatedPromptElement, "obj", persistenceID); // NOI18N
                }
            }
        }
    }


    /**
     * Non-static so it can call the enclosing context's testForAndAccumulateExternalObject; it is
     * always created with that same enclosing context as its internal context.
     */
    private class IQIntegratedWritingContext extends BaseIntegratedWritingContext implements
             IntegratedWritingContext {

        private WritingContext _internalWritingContext;

        /**
         * Private, so only this outer class can create it.
         */
        private IQIntegratedWritingContext(WritingContext internalWritingContext) {
            _internalWritingContext = internalWritingContext;
        }

        /**
         * Overridden to return strings in the form expected by
         * <code>IQModelImplUtilities.getObjectFor(s)</code> when loading
         * properties.
         */
        public String getReference(Object obj) {
            // Objects that are not AbstractBase instances, and any lookup failure, yield null.
            String out = null;
            try {
                if (obj instanceof AbstractBase) {
                    AbstractBase ourObject = (AbstractBase)obj;
                    String type = ourObject.getDefinitionElementName();
                    String persistenceID;
                    // External objects get an "x" id; others get an internal id and are marked
                    // referenced so queued lazy writes include them.
                    if (testForAndAccumulateExternalObject(ourObject)) {
                        persistenceID = _internalWritingContext.getExternalPersistenceIDFor(ourObject);
                    }
                    else {
                        persistenceID = _internalWritingContext.getInternalPersistenceIDForWritingReferenceTo(ourObject);
                        _internalWritingContext.markInternalPersistenceIDReferenced(persistenceID);
                    }
                    // The result joins the definition element name and id, for example
                    // "elementName:a7".
                    out = type + ':' + persistenceID;
                }
            }
            catch (MetadataException e) {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(e.getLocalizedMessage(), e);
                }
            }
            return out;
        }
    }

    /**
     * Adds the object to this model's external resources, discarding whether it was treated as
     * external.
     */
    public void registerResources(AbstractBase base) throws MetadataException {
        _externalResources.add(base);
    }
}
