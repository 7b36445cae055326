package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A business model: the container of data sources, business items (data items, filters,
 * prompts), business rules (joins, governing, required data sources ...) and business groups
 * that information maps and data selections share. A model may be based on a parent model whose
 * objects it can see.
 */
@SASScope("ALL")
@SubjectToChange
public interface BusinessModel extends Model, UsabilityInterface {

    /**
     * Characters that may not appear in the identifier of a model or of an object in a model. The
     * dot separates the identifiers of nested models (see {@link Model#INTERMODEL_ID_DELIMITER});
     * the others would break the persisted XML or the paths that refer to objects.
     */
    @SASScope("ALL")
    public static final char[] INVALID_ID_CHARS = { '.', '\\', '/', '"', '\'', '<', '>', '&' };

    // ---- the model family ----

    /**
     * @return the model this model is based on, or null for a model at the top of its family.
     */
    public BusinessModel getParentBusinessModel();

    /**
     * @return the model this model is based on (its parent), or null.
     */
    public BusinessModel getBaseModel();

    /**
     * @return the identifiers of the parent model and of its own base models, nearest first.
     */
    public List<String> getBaseModelIDs();

    /**
     * @return the models directly based on this model.
     */
    public List getChildren();

    /**
     * @return every model based on this model, directly or through other models.
     */
    public List getDescendents();

    /**
     * Removes a model from the children of this model.
     * @param child the child model to remove.
     */
    public void removeChild(BusinessModel child);

    /**
     * @return a description of the state of this model and of its relatives, for debugging.
     */
    public String getFamilyStateDebugString();

    /**
     * @return the reference information that identifies this model to the models based on it.
     */
    public BusinessModelReferenceInfo getReferenceInfo();

    // ---- state ----

    /**
     * @param label a proposed label.
     * @return true if the label may be used as the label of this model.
     */
    public boolean isValidLabel(String label);

    /**
     * @return true if this model may not be changed.
     */
    public boolean isReadOnly();

    /**
     * Makes this model read-only.
     */
    public void setReadOnly();

    /**
     * @return the locale the data of this model is in.
     */
    public Locale getDataLocale();

    /**
     * @return the locale used for computations (formatting, sorting) of this model.
     */
    public Locale getComputationalLocale();

    /**
     * @param newLocale the locale used for computations of this model.
     */
    public void setComputationalLocale(Locale newLocale);

    /**
     * @return the structure (relational or OLAP) of the data this model holds.
     */
    public StructureOfData getStructure();

    /**
     * @return the properties of the server that provides the data of this model.
     * @throws MetadataException if they cannot be determined.
     */
    public ServerProperties getServerProperties() throws MetadataException;

    /**
     * @return the session this model belongs to.
     */
    public SessionContextInterface getSession();

    /**
     * @return the metadata service this model was obtained from.
     */
    public IntelligentQueryMetadataServiceInterface getMetadataService();

    /**
     * @return the resources this model refers to that could not be resolved.
     */
    public List getUnresolvedResources();

    /**
     * Writes this model and its objects as XML under the given element.
     * @param parentElement the element to write under.
     * @return the element written for this model.
     * @throws MetadataException if the model cannot be written.
     */
    public Element write(@Nonnull Element parentElement) throws MetadataException;

    /**
     * Returns this model written as an XML document: the element {@link #write(Element)} makes,
     * preceded by an XML declaration. This form serializes that element with the JDK transformer;
     * models with a writer of their own override it.
     *
     * @param spacesPerIndentation indentation of the written XML; 0 writes it on one line.
     * @return this model written as XML text.
     * @throws MetadataException if the model cannot be written.
     */
    public default String toXML(int spacesPerIndentation) throws MetadataException {
        // Both checked exceptions of the JDK XML APIs are wrapped below in a MetadataException
        // with a null message, so the message of the cause is the one shown. A MetadataException
        // thrown by write passes through unwrapped.
        try {
            // Each call builds a fresh empty document, so no DOM state is shared between calls or
            // between models.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The holder exists only because write needs a parent element. It never appears in the
            // text, since only the element returned by write is transformed.
            Element holder = document.createElement("BusinessModelHolder");
            document.appendChild(holder);
            // The returned element, not the holder, is what gets serialized. An override of write
            // must return the element it created under the parent, or the wrong subtree is
            // written.
            Element element = write(holder);

            // A transformer made without a stylesheet copies the DOM to text unchanged.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The transformer's own declaration is turned off because one is written by hand
            // below. Without this line the text would start with two declarations.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // Only a positive value turns indentation on. A negative value writes the body on one
            // line, just as 0 does, but it still gets a newline after the declaration, because the
            // check below is != 0.
            if (spacesPerIndentation > 0) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // This namespaced key sets the width of each indentation step for the transformer
                // built into the JDK; for example 2 becomes "2", which gives two spaces per level.
                // Because the name has a namespace, setOutputProperty does not reject it even
                // where a transformer does not support it.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                    Integer.toString(spacesPerIndentation));
            }
            // The text is built in memory. The declaration goes into the writer before the
            // transform so that it comes first.
            StringWriter text = new StringWriter();
            // The declaration names UTF-8 whatever the returned String is later encoded in.
            // Callers that store this text as bytes need to use UTF-8 for the declaration to hold.
            text.write("<?xml version='1.0' encoding='UTF-8'?>");
            // With 0 the whole result is one line, for example the declaration followed directly
            // by the model element. With any other value the model element starts on the next
            // line.
            if (spacesPerIndentation != 0) {
                text.write('\n');
            }
            // DOMSource on an element writes only that element and its subtree. The output is
            // appended to the same writer, after the declaration.
            transformer.transform(new DOMSource(element), new StreamResult(text));
            return text.toString();
        } catch (ParserConfigurationException e) {
            // The null message is a MessageFormatter here, which selects the constructor that
            // shows the message of the cause.
            throw new MetadataException(null, e);
        } catch (TransformerException e) {
            // This is the same wrapping as above, for a failure while the DOM is being turned into
            // text.
            throw new MetadataException(null, e);
        }
    }

    /**
     * @return the stored processes that may be run from this model.
     * @throws MetadataException if they cannot be read.
     */
    public List getAvailableStoredProcesses() throws MetadataException;

    /**
     * @param includeHidden whether hidden stored processes are listed too.
     * @return the stored processes that may be run from this model.
     * @throws MetadataException if they cannot be read.
     */
    public List<StoredProcessInterface> getAvailableStoredProcesses(boolean includeHidden) throws MetadataException;

    // ---- data sources ----

    /**
     * Makes a new data source for a relational table.
     * @throws MetadataException if the data source cannot be made.
     */
    public DataSourceTable newDataSourceTable(RelationalServer accessViaThisRelationalServer, RelationalSchema accessViaThisRelationalSchema, Table table) throws MetadataException;

    /**
     * Makes a new data source for a relational table reached through the given access path.
     * @throws MetadataException if the data source cannot be made.
     */
    public DataSourceTable newDataSourceTable(AccessPathToRelationalData accessPath, Table table) throws MetadataException;

    /**
     * Makes a new data source whose data is the result of a business query.
     * @throws MetadataException if the data source cannot be made.
     */
    public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery businessQuery) throws MetadataException;

    /**
     * Makes a new data source for an OLAP cube.
     * @throws MetadataException if the data source cannot be made.
     */
    public DataSourceCube newDataSourceCube(OlapServer server, OlapSchema schema, Cube cube) throws MetadataException;

    /**
     * Makes a new data source for an OLAP cube reached through the given access path.
     * @throws MetadataException if the data source cannot be made.
     */
    public DataSourceCube newDataSourceCube(AccessPathToOlapData accessPath, Cube cube) throws MetadataException;

    /**
     * Adds a data source at the end of the data sources of this model.
     * @throws MetadataException if it cannot be added.
     */
    public void addDataSource(DataSource dataSource) throws MetadataException;

    /**
     * Adds a data source at the given position.
     * @throws MetadataException if it cannot be added.
     */
    public void addDataSource(int index, @Nonnull DataSource dataSource) throws MetadataException;

    /**
     * @return true if the data source can be added to this model.
     */
    public boolean isDataSourceCompatible(DataSource dataSource);

    /**
     * Removes a data source and the objects that depend on it.
     * @return the objects removed with it.
     * @throws MetadataException if it cannot be removed.
     */
    public List removeDataSource(DataSource dataSource) throws MetadataException;

    /**
     * @return the data source with the given identifier, or null.
     * @throws MetadataException if the identifier is not valid.
     */
    public DataSource getDataSourceByID(String id) throws MetadataException;

    // ---- business rules ----

    /** @return a new join, not yet added. @throws MetadataException if it cannot be made. */
    public Join newJoin() throws MetadataException;

    /** @return a new governing rule, not yet added. @throws MetadataException if it cannot be made. */
    public Governing newGoverning() throws MetadataException;

    /** @return a new stored process rule, not yet added. @throws MetadataException if it cannot be made. */
    public RunStoredProcess newRunStoredProcess() throws MetadataException;

    /** @return a new drill-through rule, not yet added. @throws MetadataException if it cannot be made. */
    public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException;

    /** @return a new required data sources rule, not yet added. @throws MetadataException if it cannot be made. */
    public RequiredDataSources newRequiredDataSources() throws MetadataException;

    /** @return a new filter cascade rule, not yet added. @throws MetadataException if it cannot be made. */
    public FilterCascadeRule newFilterCascadeRule() throws MetadataException;

    /** @return a new association rule, not yet added. @throws MetadataException if it cannot be made. */
    public AssociationRule newAssociationRule() throws MetadataException;

    /** @return a new association matrix, not yet added. @throws MetadataException if it cannot be made. */
    public AssociationMatrix newAssociationMatrix() throws MetadataException;

    /**
     * Adds a business rule at the end of the rules of this model.
     * @throws MetadataException if it cannot be added.
     */
    public void addBusinessRule(BusinessRule rule) throws MetadataException;

    /**
     * Adds a business rule at the given position.
     * @throws MetadataException if it cannot be added.
     */
    public void addBusinessRule(int index, @Nonnull BusinessRule rule) throws MetadataException;

    /**
     * Removes a business rule.
     * @return the rules removed.
     * @throws MetadataException if it cannot be removed.
     */
    public List<BusinessRule> removeBusinessRule(@Nonnull BusinessRule rule) throws MetadataException;

    /**
     * @return the business rule with the given identifier, or null.
     * @throws MetadataException if the identifier is not valid.
     */
    public BusinessRule getBusinessRuleByID(String id) throws MetadataException;

    // ---- business items ----

    /** @return a new data item, not yet added. @throws MetadataException if it cannot be made. */
    public RootDataItem newDataItem() throws MetadataException;

    /**
     * @param baseDataItem the data item referred to.
     * @return a new reference to a data item, not yet added.
     * @throws MetadataException if it cannot be made.
     */
    public DataItemReference newDataItemReference(DataItem baseDataItem) throws MetadataException;

    /** @return a new filter item, not yet added. @throws MetadataException if it cannot be made. */
    public FilterItem newFilterItem() throws MetadataException;

    /** @return a new compound filter, not yet added. @throws MetadataException if it cannot be made. */
    public CompoundFilter newCompoundFilter() throws MetadataException;

    /** @return a new prompt, not yet added. @throws MetadataException if it cannot be made. */
    public Prompt newPrompt() throws MetadataException;

    /**
     * Adds a business item at the end of the items of this model.
     * @throws MetadataException if it cannot be added.
     */
    public void addBusinessItem(BusinessItem businessItem) throws MetadataException;

    /**
     * Adds a business item at the given position.
     * @throws MetadataException if it cannot be added.
     */
    public void addBusinessItem(int index, @Nonnull BusinessItem businessItem) throws MetadataException;

    /**
     * Removes a business item.
     * @return the objects removed with it.
     * @throws MetadataException if it cannot be removed.
     */
    public List removeBusinessItem(@Nonnull BusinessItem businessItem) throws MetadataException;

    /**
     * Replaces the business items of this model.
     * @throws MetadataException if an item cannot be added.
     */
    public void setBusinessItems(List<BusinessItem> items) throws MetadataException;

    /**
     * @return the business item with the given identifier, or null.
     * @throws MetadataException if the identifier is not valid.
     */
    public BusinessItem getBusinessItemByID(String id) throws MetadataException;

    // ---- business groups ----

    /**
     * @param type the kind of group.
     * @return a new business group, not yet added.
     * @throws MetadataException if it cannot be made.
     */
    public BusinessGroup newBusinessGroup(BusinessGroup.Type type) throws MetadataException;

    /**
     * Adds a business group.
     * @throws MetadataException if it cannot be added.
     */
    public void addBusinessGroup(@Nonnull BusinessGroup group) throws MetadataException;

    /**
     * Removes a business group.
     * @throws MetadataException if it cannot be removed.
     */
    public void removeBusinessGroup(@Nonnull BusinessGroup group) throws MetadataException;

    /**
     * @param bmObject a model object.
     * @param type the kind of group, or null for any.
     * @return the groups of this model that hold the object.
     */
    public List<BusinessGroup> getGroupsContaining(BusinessModelObject bmObject, BusinessGroup.Type type);

    // ---- looking objects up ----

    /**
     * @return true if the object belongs to this model or to one of its base models.
     */
    public boolean contains(@Nonnull BusinessModelObject businessModelObject);

    /**
     * @param includeBaseModels whether the base models are searched too.
     * @return true if the object belongs to this model (or to a base model).
     */
    public boolean contains(boolean includeBaseModels, BusinessModelObject businessModelObject);

    /**
     * @param includeBaseModels whether the objects of the base models are listed too.
     * @param type the type of object wanted.
     * @return the objects of the given type.
     */
    public <T> List<T> getObjects(boolean includeBaseModels, @Nonnull Class<T> type);

    /**
     * @param flags which objects are listed.
     * @param type the type of object wanted.
     * @return the objects of the given type.
     */
    public <T> List<T> getObjects(int flags, @Nonnull Class<T> type);

    /**
     * @return the objects of the given type that are defined on the given object.
     * @throws MetadataException if they cannot be determined.
     */
    public <T> List<T> getObjectsBasedOn(BusinessModelObject baseObject, @Nonnull Class<T> type) throws MetadataException;

    /**
     * @return the objects of the given type that are defined on the given physical resource.
     * @throws MetadataException if they cannot be determined.
     */
    public <T> List<T> getObjectsBasedOn(PhysicalResource baseResource, @Nonnull Class<T> type) throws MetadataException;

    /**
     * @return the objects of the given type that are defined on the given query.
     * @throws MetadataException if they cannot be determined.
     */
    public <T> List<T> getObjectsBasedOn(BusinessQuery query, @Nonnull Class<T> type) throws MetadataException;

    /**
     * @return the objects of the given type whose identifier is not valid.
     */
    public <T> List<T> getObjectsWithInvalidIDs(@Nonnull Class<T> type);

    /**
     * @return the resources of the given type this model refers to.
     */
    public List getResources(@Nonnull Class c);

    /**
     * @return the resources of the given type this model refers to, as selected by the flags.
     */
    public List getResources(@Nonnull Class c, int flags);

    // ---- identifiers ----

    /**
     * @return true if an object of this model already has the given identifier.
     */
    public boolean isIntraModelIDInUse(@Nonnull String ID);

    /**
     * @return true if the text may be used as an identifier.
     */
    public boolean isLegalID(String ID);

    /**
     * @param proposedID the identifier wanted.
     * @return a legal identifier, unused in this model, made from the proposed one.
     */
    public String generateIntraModelID(@Nonnull String proposedID);

    // ---- private queries ----

    /**
     * Sets the queries private to this model.
     * @throws MetadataException if a query may not be used here.
     */
    public void setQueries(List queries) throws MetadataException;

    /**
     * @return the queries private to this model.
     * @throws MetadataException if they cannot be read.
     */
    public List getQueries() throws MetadataException;

    // ---- folders ----

    /**
     * @return the root folder of the business items of this model.
     * @throws MetadataException if it cannot be read.
     */
    public MapFolder getRootMapFolder() throws MetadataException;

    /**
     * @return the folder that holds the item, or null.
     * @throws MetadataException if the folders cannot be read.
     */
    public MapFolder getMapFolderContaining(BusinessItem item) throws MetadataException;

    /**
     * @return the business items that are in no folder.
     * @throws MetadataException if the folders cannot be read.
     */
    public List<BusinessItem> getBusinessItemsNotInMapFolders() throws MetadataException;

    // ---- resource replacement ----

    /**
     * Replaces a resource by another in this model and the models based on it.
     * @throws MetadataException if it cannot be replaced.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource) throws MetadataException;

    /**
     * Replaces a resource by another, in the models based on this one too if <code>recursive</code>.
     * @throws MetadataException if it cannot be replaced.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, boolean recursive) throws MetadataException;

    /**
     * Replaces a resource by another, starting from the given model.
     * @throws MetadataException if it cannot be replaced.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel) throws MetadataException;

    /**
     * Replaces a resource by another, starting from the given model.
     * @throws MetadataException if it cannot be replaced.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel, boolean recursive) throws MetadataException;
}
