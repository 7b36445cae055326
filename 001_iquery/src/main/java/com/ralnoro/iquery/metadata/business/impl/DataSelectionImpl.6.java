package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.LocalizableString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Selections, filters, sort order, steps, totals and prompts of one query, written to and read
 * from XML in either the v1 or the v2 layout. Lookups by role and the flat result list come from
 * caches that rebuildCachedItems derives from selectedItems.
 */
public class DataSelectionImpl extends AbstractBusinessModel
		implements DataSelection, CancelQuerySupport.CancellableQuery,
		ExplicitJoinPathSupport, EffectiveObjectsCacheSupport {

	/**
	 * The source of truth for what the query selects; after replacing or reordering it, call
	 * rebuildCachedItems or the role and result caches go stale.
	 */
	private List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();

	/**
	 * Keyed by Role; each value is an Object[2] of copy-on-write lists, so readers can iterate
	 * while the cache is being rebuilt.
	 */
	private Map cachedSelectedItemsByRole = new HashMap();

	/**
	 * Holds each selected item's data item in selection order; a data item selected twice appears
	 * twice.
	 */
	private List cachedResultItems = new CopyOnWriteArrayList();

	private List sortOrderPrecedence = new ArrayList();

	private List filters = new ArrayList();

	/**
	 * Actions hold BusinessQueryActionType values; on write an empty list emits no disabledActions
	 * attribute at all.
	 */
	private List _disabledActions = new ArrayList(0);

	private QueryProperties queryProperties = new QueryProperties();
	
	private String emptyDataFormat = "";

	private List<StepInterface> _rowSteps = new ArrayList<StepInterface>();

	private List<StepInterface> _columnSteps = new ArrayList<StepInterface>();

	private List sortRowCriteria = new ArrayList();

	private List sortColumnCriteria = new ArrayList();

	private BusinessQueryActionType sortRowDirection = BusinessQueryActionType.SORT_NONE;

	private BusinessQueryActionType sortColumnDirection = BusinessQueryActionType.SORT_NONE;

	private BusinessQueryTotalLocationType totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;

	private BusinessQueryTotalModeType totalMode = BusinessQueryTotalModeType.VISUAL_VALUES;

	private String grandTotalRowLabel;

	private String grandTotalColumnLabel;

	private String subTotalRowLabel;

	private String subTotalColumnLabel;

	/**
	 * A string rather than an enum; "TOTAL_NONE" is the default and is never written, so a missing
	 * attribute reads back as "TOTAL_NONE".
	 */
	private String totalRowType = "TOTAL_NONE";

	private String totalColumnType = "TOTAL_NONE";

	private boolean coalescedIndicator = true;

	/**
	 * Created lazily by both read paths; writeDefinition calls it without a null check, so writing
	 * before a read or other setup throws a NullPointerException.
	 */
	protected QueryPrompts _queryPrompts;
	private List _explicitJoinPath = new ArrayList();

	// Each role maps to a pair: [0] its selected items, [1] the data items of those selections.
	private void rebuildCachedItems() {
		// Lists in existing entries are cleared in place rather than replaced, so a role that no
		// longer has selections keeps an entry with two empty lists.
		if (this.cachedSelectedItemsByRole == null) {
			this.cachedSelectedItemsByRole = new HashMap();
		} else {
			Set cachedValues = this.cachedSelectedItemsByRole.entrySet();
			Iterator entryIterator = cachedValues.iterator();

			while (entryIterator.hasNext()) {
				Map.Entry entry = (Map.Entry) entryIterator.next();
				Object[] value = (Object[]) entry.getValue();
				((List) value[0]).clear();
				((List) value[1]).clear();
			}
		}

		// The list is cleared rather than reassigned, so holders of the old reference see the
		// rebuilt contents.
		if (this.cachedResultItems == null) {
			this.cachedResultItems = ListUtils.newCOWList(this.selectedItems.size());
		} else {
			this.cachedResultItems.clear();
		}

		Iterator itemIterator = this.selectedItems.iterator();

		while (itemIterator.hasNext()) {
			SelectedItem item = (SelectedItem) itemIterator.next();
			this.cachedResultItems.add(item.getItem());
			Role role = item.getRole();
			Object[] list = (Object[]) this.cachedSelectedItemsByRole.get(role);
			if (list == null) {
				list = new Object[2];
				list[0] = ListUtils.newCOWList();
				list[1] = ListUtils.newCOWList();
				this.cachedSelectedItemsByRole.put(role, list);
			}

			((List) list[0]).add(item);
			((List) list[1]).add(item.getItem());
		}

	}

	/**
	 * Also used as the XML element name that holds this model's definition.
	 */
	protected String getDefinitionElementName() {
		return "DataSelection";
	}

	/**
	 * Returns "MODEL_ELEMENT" mapped to the written element and "REFERENCED_INFOMAPS" mapped to
	 * the info maps it references. The options are checked before anything is written, so a bad
	 * option leaves the parent element untouched.
	 */
	public Map write(Element parentElement, Map<QueryWriteOption, Object> writeOptions) throws MetadataException {
		if (parentElement == null) {
			throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
		} else {
			validateBusinessQueryWriteOptions(writeOptions);
			AbstractModel.ModelWritingResults internalResults = writeAsInlineXMLUnder(parentElement, writeOptions);
			HashMap resultMap = new HashMap();
			resultMap.put("MODEL_ELEMENT", internalResults.getElement());
			resultMap.put("REFERENCED_INFOMAPS", internalResults.getReferencedInfoMaps());
			return resultMap;
		}
	}

	/**
	 * A null or empty map is accepted. A null value passes for any option; any other value must be
	 * an instance of the option's associated class, else IllegalArgumentException names the
	 * value's class and the option's ordinal.
	 */
	public static void validateBusinessQueryWriteOptions(Map<QueryWriteOption, Object> writeOptions) {
		if (writeOptions != null && writeOptions.size() > 0) {
			Iterator optionIterator = writeOptions.keySet().iterator();

			while (optionIterator.hasNext()) {
				QueryWriteOption option = (QueryWriteOption) optionIterator.next();
				Object obj = writeOptions.get(option);
				if (obj != null && !option.getAssociatedClass().isInstance(obj)) {
					String msg = getMessage("DataSelectionImpl.InvalidWriteOptionsDefined.fmt.txt", new Object[]{obj.getClass().getName(), Integer.valueOf(option.ordinal())});
					throw new IllegalArgumentException(msg);
				}
			}

		}
	}

	/**
	 * Attributes left at their default (SORT_NONE, "TOTAL_NONE", VISUAL_VALUES,
	 * TOTAL_ROW_BOTTOM_COLUMN_RIGHT, coalesced true) are not emitted. consumeAttributes supplies
	 * those same defaults, so a write then read gives back the same values.
	 */
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		setAttrWithEmptyDefault(thisElement, "emptyDataFormat", this.emptyDataFormat);

		if (this.sortRowDirection != null && !this.sortRowDirection.equals(BusinessQueryActionType.SORT_NONE)) {
			setEnumAttr(thisElement, "sortRowType", this.sortRowDirection);
		}

		if (this.sortColumnDirection != null && !this.sortColumnDirection.equals(BusinessQueryActionType.SORT_NONE)) {
			setEnumAttr(thisElement, "sortColumnType", this.sortColumnDirection);
		}

		if (this.totalRowType != null && !this.totalRowType.equals("TOTAL_NONE")) {
			setAttr(thisElement, "totalRow", this.totalRowType);
		}

		if (this.totalColumnType != null && !this.totalColumnType.equals("TOTAL_NONE")) {
			setAttr(thisElement, "totalColumn", this.totalColumnType);
		}

		if (this.totalMode != null && !this.totalMode.equals(BusinessQueryTotalModeType.VISUAL_VALUES)) {
			setEnumAttr(thisElement, "totalMode", this.totalMode);
		}

		if (this.totalLocation != null && !this.totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT)) {
			setEnumAttr(thisElement, "totalLocation", this.totalLocation);
		}

		// Written only when false, because the reader treats a missing attribute as true.
		if (!this.coalescedIndicator) {
			setBooleanAttr(thisElement, "axisOLAPCoalesced", this.coalescedIndicator);
		}

		setAttr(thisElement, "subTotalRowLabel", this.subTotalRowLabel);
		setAttr(thisElement, "subTotalColumnLabel", this.subTotalColumnLabel);
		setAttr(thisElement, "grandTotalRowLabel", this.grandTotalRowLabel);
		setAttr(thisElement, "grandTotalColumnLabel", this.grandTotalColumnLabel);
		// The child groups are written in the same order consumeRelatedObjects reads them back.
		this.writeOLAPSortCriteria(this.sortRowCriteria, thisElement, writingContext, "OLAPQuerySortRowCriteria");
		this.writeOLAPSortCriteria(this.sortColumnCriteria, thisElement, writingContext,
				"OLAPQuerySortColumnCriteria");
		writeRelatedObjects(this._rowSteps, thisElement, writingContext, "RowSteps");
		writeRelatedObjects(this._columnSteps, thisElement, writingContext, "ColumnSteps");
		writeDisabledActions(this._disabledActions, thisElement, writingContext);
		writeRelatedObjects(this.selectedItems, thisElement, writingContext, "SelectedItems");
		writeRelatedObjects(this.sortOrderPrecedence, thisElement, writingContext, "SortOrderPrecedence");
		writeRelatedObjects(this.filters, thisElement, writingContext, "Filters");
		// Omitted when there is nothing to persist; consumeRelatedObjects then makes a fresh
		// QueryProperties.
		if (this.queryProperties.containsPersistableValues()) {
			writeRelatedObject(this.queryProperties, thisElement, writingContext, "QueryProps");
		}

		writeRelatedObjects(this._explicitJoinPath, thisElement, writingContext, "ExplicitJoinPath");
		this._queryPrompts.writeDefinition(thisElement, writingContext);
	}

	private static void writeDisabledActions(List actions, Element element, WritingContext writingContext) throws MetadataException {
		if (actions != null && actions.size() > 0) {
			setEnumListAttr(element, "disabledActions", actions);
		}
	}

	/**
	 * Any data locale raises the written model version to at least VERSION_92M3, so older readers
	 * that cannot handle it reject the document.
	 */
	protected void writeDataLocale(Locale locale, Node parentNode, WritingContext writingContext, String newSubelementName) throws MetadataException {
		if (locale != null) {
			writingContext.adjustModelVersion(ModelVersion.VERSION_92M3);
		}

		super.writeDataLocale(locale, parentNode, writingContext, newSubelementName);
	}

	/**
	 * An empty folder with no label, no description and no localized labels or descriptions is
	 * skipped, so the model version stays unchanged. Any other folder raises it to VERSION_93a.
	 */
	void writeFolder(MapFolder folder, Node parentNode, WritingContext writingContext, String newSubelementName) throws MetadataException {
		if (folder != null) {
			if (folder.isEmpty()) {
				String label = folder.getLabel();
				String description = folder.getDescription();
				LocalizableString descriptions = folder.getDescriptions();
				LocalizableString labels = folder.getLabels();
				if ((label == null || label.length() == 0) && (description == null || description.length() == 0) && (descriptions == null || descriptions.getLocales().size() == 0 && descriptions.getDefaultLocale() == null) && (labels == null || labels.getLocales().size() == 0 && labels.getDefaultLocale() == null)) {
					return;
				}
			}

			writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
			super.writeFolder(folder, parentNode, writingContext, newSubelementName);
		}
	}

	/**
	 * Null criteria are skipped. If every entry is null, or the list is empty, no relationship
	 * element is written.
	 */
	private void writeOLAPSortCriteria(List criteria, Element thisElement, WritingContext writingContext, String relationshipElement) throws MetadataException {
		if (criteria != null && criteria.size() > 0) {
			List critPersistors = new ArrayList();

			for (int i = 0; i < criteria.size(); ++i) {
				Object oneCriteria = criteria.get(i);
				if (oneCriteria != null) {
					PersistenceProvider persistor = PersistenceProvider.newProviderForWritingOneOlapQuerySortCriteria(oneCriteria);
					critPersistors.add(persistor);
				}
			}

			if (critPersistors.size() > 0) {
				writeRelatedObjects(critPersistors, thisElement, writingContext, relationshipElement);
			}

		}
	}

	/**
	 * Both missing total attributes fall back to "TOTAL_NONE" to match what writeDefinition leaves
	 * out.
	 */
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		this.emptyDataFormat = attrsProvider.consumeAttrEmptyDefault("emptyDataFormat");
		this.sortRowDirection = BusinessQueryActionType.consumeValue(attrsProvider, "sortRowType", BusinessQueryActionType.SORT_NONE);
		this.sortColumnDirection = BusinessQueryActionType.consumeValue(attrsProvider, "sortColumnType", BusinessQueryActionType.SORT_NONE);
		this.totalLocation = BusinessQueryTotalLocationType.consumeValue(attrsProvider, "totalLocation", BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT);
		this.totalMode = BusinessQueryTotalModeType.consumeValue(attrsProvider, "totalMode", BusinessQueryTotalModeType.VISUAL_VALUES);
		this.coalescedIndicator = attrsProvider.consumeBooleanAttr("axisOLAPCoalesced", true);
		this.totalRowType = attrsProvider.consumeAttrAndInternResult("totalRow");
		if (this.totalRowType == null) {
			this.totalRowType = "TOTAL_NONE";
		}

		this.totalColumnType = attrsProvider.consumeAttrAndInternResult("totalColumn");
		if (this.totalColumnType == null) {
			this.totalColumnType = "TOTAL_NONE";
		}

		this.subTotalRowLabel = attrsProvider.consumeAttr("subTotalRowLabel");
		this.subTotalColumnLabel = attrsProvider.consumeAttr("subTotalColumnLabel");
		this.grandTotalRowLabel = attrsProvider.consumeAttr("grandTotalRowLabel");
		this.grandTotalColumnLabel = attrsProvider.consumeAttr("grandTotalColumnLabel");
		this._disabledActions = consumeDisabledActions(attrsProvider);
	}

	/**
	 * Lists are replaced by what the holder returns rather than merged into the existing ones.
	 * Prompts are created here if absent, since writeDefinition depends on them.
	 */
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		this.sortRowCriteria = riHolder.consumeForeignObjects("OLAPQuerySortRowCriteria", null);
		this.sortColumnCriteria = riHolder.consumeForeignObjects("OLAPQuerySortColumnCriteria", null);
		this._rowSteps = riHolder.consumeObjects("RowSteps", StepInterface.class);
		this._columnSteps = riHolder.consumeObjects("ColumnSteps", StepInterface.class);
		this.selectedItems = riHolder.consumeObjects("SelectedItems", SelectedItem.class);
		this.sortOrderPrecedence = riHolder.consumeObjects("SortOrderPrecedence", DataItem.class);
		this.filters = riHolder.consumeObjects("Filters", FilterItem.class);
		this.queryProperties = (QueryProperties) riHolder.consumeObject("QueryProps");
		if (this.queryProperties == null) {
			this.queryProperties = new QueryProperties();
		}

		this._explicitJoinPath = riHolder.consumeObjects("ExplicitJoinPath", Join.class);
		if (this._queryPrompts == null) {
			this._queryPrompts = new QueryPrompts(this);
		}

		this._queryPrompts.consumeRelatedObjects(riHolder);
	}

	/**
	 * Never returns null, so later contains and add calls on the list are always possible.
	 */
	private static List consumeDisabledActions(AttributesProvider attrsProvider) {
		List out = AbstractEnumerationObject.consumeCommaList(attrsProvider, "disabledActions", BusinessQueryActionType.class);
		if (out == null) {
			out = new ArrayList(0);
		}

		return out;
	}

	/**
	 * The "ver" attribute chooses the v2 or v1 reader. reuseModels is passed to either reading
	 * context.
	 */
	public static DataSelection readInNewDataSelection(SessionContextInterface session, IntelligentQueryMetadataServiceInterface iqService, Element dataSelectionElement, Map reuseModels) throws MetadataException {
		DataSelectionImpl out = new DataSelectionImpl(session, iqService);
		ModelVersion ver = getModelVersionAttr(dataSelectionElement, "ver");
		boolean v2XML = out.checkModelVersion(ver);
		if (v2XML) {
			ReadingContextV2 readingContext = new ReadingContextV2(out);
			readingContext.setModelsToReuse(reuseModels);
			out.readV2(dataSelectionElement, readingContext);
		} else {
			DataSelectionReadingContext readingContext = new DataSelectionReadingContext(out, reuseModels);
			out.readV1(dataSelectionElement, readingContext);
		}

		return out;
	}

	protected void readV2(Element thisElement, ReadingContextV2 readingContext) throws MetadataException {
		XMLV2ModelHandler xmlHandler = new XMLV2ModelHandler(readingContext);
		pushXMLAndPostProcess(thisElement, xmlHandler, readingContext);
	}

	/**
	 * Caches are rebuilt only after every related object has been consumed, because selectedItems
	 * is replaced wholesale during consumption.
	 */
	protected void postPopulationProcessing(ReadingContextV2 readingContext) throws MetadataException {
		super.postPopulationProcessing(readingContext);
		this.rebuildCachedItems();
		this.initializeValidActions();
		AbstractModel pModel = this.getParent();
		if (pModel != null) {
			pModel.addParentToChildLink(this);
		}

	}

	/**
	 * Model references and external dependencies are resolved before the superclass reads its
	 * definition, which may depend on them.
	 */
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		this.setIdentity(getAttr(thisElement, "bmid"));
		List modelRefs = v1_readItemListUnderSubelement(thisElement, readingContext, "ReferencedBusinessModels", new Class[]{AbstractModelReference.class});
		((DataSelectionReadingContext) readingContext).trustedSetModelReferences(modelRefs);
		this.resolveReferencedModelV1((DataSelectionReadingContext) readingContext);
		this.readExternalReferencesV1(thisElement, readingContext);
		this.resolveExternalDependenciesV1(readingContext);
		super.readDefinitionV1(thisElement, readingContext);
		this.initializeValidActions();
		this.emptyDataFormat = getAttr(thisElement, "emptyDataFormat");
		String actionType = null;
		actionType = getAttr(thisElement, "sortRowType");
		if (actionType != null) {
			this.sortRowDirection = BusinessQueryActionType.fromPersistentForm(actionType);
		}

		actionType = getAttr(thisElement, "sortColumnType");
		if (actionType != null) {
			this.sortColumnDirection = BusinessQueryActionType.fromPersistentForm(actionType);
		}

		// Unlike the v2 path there is no "TOTAL_NONE" fallback, so a missing attribute leaves
		// these null. writeDefinition null-checks them and so skips them.
		this.totalRowType = getAttr(thisElement, "totalRow");
		this.totalColumnType = getAttr(thisElement, "totalColumn");
		// The v1 attribute names use "Format" where v2 uses "Label".
		this.subTotalRowLabel = getAttr(thisElement, "subTotalFormatRow");
		this.grandTotalRowLabel = getAttr(thisElement, "grandTotalFormatRow");
		this.subTotalColumnLabel = getAttr(thisElement, "subTotalFormatColumn");
		this.grandTotalColumnLabel = getAttr(thisElement, "grandTotalFormatColumn");
		this.sortRowCriteria.clear();
		Element sortRowCriteriaListElement = getFirstSubelementNamed(thisElement, "SortCriteriaRowList");
		if (sortRowCriteriaListElement != null) {
			List criteriaRowElements = getSubelements(sortRowCriteriaListElement);
			Iterator it = criteriaRowElements.iterator();

			while (it.hasNext()) {
				Element oneRowCriteriaElement = (Element) it.next();
				List oneRowCriteria = new ArrayList();
				int index = 0;

				// Collect rowCrit0, rowCrit1, ... until the first missing attribute
				while (index != -1) {
					String attrValue = getAttr(oneRowCriteriaElement, "rowCrit" + index);
					if (attrValue == null) {
						index = -1;
					} else {
						oneRowCriteria.add(attrValue);
						++index;
					}
				}

				// One value is stored as a plain String and several as a String[]. An element with
				// no rowCrit0 gives an empty String[0].
				int size = oneRowCriteria.size();
				Object obj = null;
				int i;
				if (size == 1) {
					obj = oneRowCriteria.get(0);
				} else {
					String[] array = new String[size];

					for (i = 0; i < size; ++i) {
						array[i] = (String) oneRowCriteria.get(i);
					}

					obj = array;
				}

				this.sortRowCriteria.add(obj);
			}
		}

		// The whole expression list is added as one criterion, while SortCriteriaRowExp items
		// below are added one by one.
		List criteriaRowElementDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaRowExpList", new Class[]{ExpressionInterface.class});
		if (criteriaRowElementDataItems.size() > 0) {
			this.sortRowCriteria.add(criteriaRowElementDataItems);
		}

		criteriaRowElementDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaRowExp", new Class[]{ExpressionInterface.class});
		this.sortRowCriteria.addAll(criteriaRowElementDataItems);
		Element sortColumnCriteriaListElement = getFirstSubelementNamed(thisElement, "SortCriteriaColumnList");
		this.sortColumnCriteria.clear();
		if (sortColumnCriteriaListElement != null) {
			List criteriaColumnElements = getSubelements(sortColumnCriteriaListElement);
			Iterator it = criteriaColumnElements.iterator();

			while (it.hasNext()) {
				Element oneColumnCriteriaElement = (Element) it.next();
				List oneColumnCriteria = new ArrayList();
				int index = 0;

				// Collect colCrit0, colCrit1, ... until the first missing attribute
				while (index != -1) {
					String attrValue = getAttr(oneColumnCriteriaElement, "colCrit" + index);
					if (attrValue == null) {
						index = -1;
					} else {
						oneColumnCriteria.add(attrValue);
						++index;
					}
				}

				int size = oneColumnCriteria.size();
				Object obj = null;
				int i;
				if (size == 1) {
					obj = oneColumnCriteria.get(0);
				} else {
					String[] array = new String[size];

					for (i = 0; i < size; ++i) {
						array[i] = (String) oneColumnCriteria.get(i);
					}

					obj = array;
				}

				this.sortColumnCriteria.add(obj);
			}
		}

		List criteriaColumnDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaColumnExpList", new Class[]{ExpressionInterface.class});
		if (criteriaColumnDataItems.size() > 0) {
			this.sortColumnCriteria.add(criteriaColumnDataItems);
		}

		criteriaColumnDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaColumnExp", new Class[]{ExpressionInterface.class});
		this.sortColumnCriteria.addAll(criteriaColumnDataItems);
		this._rowSteps = v1_readItemListUnderSubelement(thisElement, readingContext, "RowSteps", new Class[]{StepInterface.class});
		this._columnSteps = v1_readItemListUnderSubelement(thisElement, readingContext, "ColumnSteps", new Class[]{StepInterface.class});
		Element actionElement = getFirstSubelementNamed(thisElement, "SupportedActions");
		if (actionElement != null) {
			NamedNodeMap map = actionElement.getAttributes();
			int mapCount = map.getLength();

			for (int index = 0; index < mapCount; ++index) {
				Node attrNode = map.item(index);
				// 2 is the DOM attribute node type
				if (attrNode.getNodeType() == 2) {
					String nodeName = attrNode.getNodeName();
					BusinessQueryActionType action = BusinessQueryActionType.fromPersistentForm(nodeName);
					if (action != null) {
						boolean actionEnabled = getBooleanAttr(actionElement, nodeName, false);
						// Only actions that are present and false are disabled. Unknown attribute
						// names and duplicates are ignored, and the disabled list is never cleared
						// first.
						if (!actionEnabled && !this._disabledActions.contains(action)) {
							this._disabledActions.add(action);
						}
					}
				}
			}
		}

		this.readResultItemsV1(getFirstSubelementNamed(thisElement, "ResultItems"), readingContext);
		this.sortOrderPrecedence = v1_readItemListUnderSubelement(thisElement, readingContext, "SortOrderPrecedence", new Class[]{DataItem.class});
		this.filters = v1_readItemListUnderSubelement(thisElement, readingContext, "Filters", new Class[]{FilterItem.class});
		this.readQueryPropertiesV1(getFirstSubelementNamed(thisElement, "QueryProperties"));
		if (this._queryPrompts == null) {
			this._queryPrompts = new QueryPrompts(this);
		}

		this._queryPrompts.readQueryPrompts(getFirstSubelementNamed(thisElement, "QueryEntity"));
	}

	protected void resolveExternalDependenciesV1(ReadingContext resolutionContext) throws MetadataException {
		this.resolveExternalItemReferences(resolutionContext);
	}

	/**
	 * Unlike postPopulationProcessing, this does not check getParent for null.
	 */
	protected void postReadV1(ReadingContext readingContext) throws MetadataException {
		this.rebuildCachedItems();
		this.getParent().addParentToChildLink(this);
	}
}
