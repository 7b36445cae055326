package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MonotonicIntegerToStringMapping;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.util.impl.AppliedFilter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.LocalizableToStringInterface;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base implementation of StepFilterInterface
 * <p>
 * The action type is persisted as one of INITIAL, APPEND, PREPEND, INSERT,
 * DIFFERENCE, INTERSECT, SPECIAL or UNION (model values 0 to 7).
 */
@SASScope("ALL")
@SubjectToChange
public abstract class BaseFilter extends AbstractModelItem
  implements StepFilterInterface, Cloneable, LocalizableToStringInterface {

  /**
   * Model values and persisted names are parallel arrays: index i maps i to the name at i, e.g. 4
   * is stored as "DIFFERENCE". Adding an action type needs an entry in both, in the same position.
   */
  private static final int[] ACTION_TYPE_MODEL_INT_VALUES = {
    0,
    1,
    2,
    3,
    4,
    5,
    6,
    7
  };
  private static final String[] ACTION_TYPE_PERSISTENCE_VALUES = {
    "INITIAL",
    "APPEND",
    "PREPEND",
    "INSERT",
    "DIFFERENCE",
    "INTERSECT",
    "SPECIAL",
    "UNION"
  };

  public static final String EVENT_ACTION_TYPE_CHANGED = "Action type changed";
  public static final String EVENT_LOCALIZABLE_LABELS_CHANGED = "localizable label changed";

  /**
   * Both readers use this mapping with default 0, so a missing actionType attribute reads back as
   * INITIAL.
   */
  private static final MonotonicIntegerToStringMapping valuePersistor =
          new MonotonicIntegerToStringMapping(ACTION_TYPE_PERSISTENCE_VALUES, ACTION_TYPE_MODEL_INT_VALUES);

  @SASScope
  protected int _actionType = 0;

  @SASScope
  protected CompoundStep _compoundStep;

  private LocalizableString _labels = null;

  private static final Logger _logger = Logger.getLogger(BaseFilter.class);

  @SASScope
  protected LocalizableString _getLabels() {
    if (_labels == null) {
      _labels = new LocalizablePersistableString();
    }
    return _labels;
  }
  
  /**
   * Returns the QualifiedLevel objects for this filter.
   * The default implementation returns an empty list.
   * @return a list of qualified levels
   */
  public List<QualifiedLevel> getLevels(MetadataInterface metadata, DataItem dataItem) {
	  return Collections.emptyList();
  } 
  
    /**
     *  Obtains the step filter description. The description is formatted for the given locale.
     *
     * @param locale
     * @return the step filter description
     */    	
  public String getDisplayedText(MetadataInterface metadata, DataItem dataItem, boolean showPromptValues, final Locale locale) {
    // Falls back to toString() unless the metadata is IQ metadata whose related model is a data
    // selection.
    String returnValue = toString();

    // Insure that the metadata passed in is an IQMetadata
    if (metadata instanceof IQMetadataInterface) {
      IQMetadataInterface iqMetadataInterface = (IQMetadataInterface)metadata;
      BusinessModel businessModel = iqMetadataInterface.getRelatedBusinessModel();

      // Only a data selection provides the description
      if (businessModel instanceof DataSelection) {
        DataSelection ds = (DataSelection)businessModel;
        returnValue = AppliedFilter.getOLAPDataItemStepFilterDescription(ds, dataItem, this, iqMetadataInterface, showPromptValues, locale);
      }
    }
    return returnValue;
  }

  @Override
  @SASScope
  protected void writeDefinition(Element thisElement,
                                 WritingContext writingContext)
          throws MetadataException {
    super.writeDefinition(thisElement, writingContext);
    // INITIAL (0) is the default on read, so it is omitted on write; the pair round-trips without
    // the attribute.
    if (_actionType != 0) {
      setAttr(thisElement, "actionType", valuePersistor.stringValue(_actionType));
    }

    // Persist the labels
    if (_labels != null &&
            (_labels.getLocales().size() > 0 || _labels.getDefaultLocale() != null)) {
      writeForeignObjectUnderNewSubelement(_labels, thisElement, writingContext, "Labels");
    }
  }

  /**
   * Consumes related objects that are not ModelItems.
   */
  @Override
  @SASScope
  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
          throws SAXException {
    super.consumeRelatedObjects(riHolder);
    // Never leaves labels null after reading, so later label updates and writes see a holder even
    // when the XML had none.
    _labels = (LocalizableString) riHolder.consumeForeignObject("Labels");
    if (_labels == null) {
      // provide a default value
      _labels = new LocalizablePersistableString();
    }
  }

  /**
   * Each branch calls changeableCheck only when something will actually change, so a no-op update
   * neither fails on an unchangeable item nor fires an event. The event's old and new values are
   * locales: (locale, null) on removal, (null, locale) on add, (locale, locale) on update.
   */
  private void _updateLocalizableString(LocalizableString localizableString,
                                        Locale locale,
                                        String text,
                                        String propertyChangeEventId) {
    // Provide a default locale
    if (locale == null) {
      // A null locale means the JVM default locale, the same rule getLabel applies, so set and get
      // agree.
      locale = Locale.getDefault();
    }

    if (localizableString != null) {

      List knownLocales = localizableString.getLocales();
      if (text == null) {
        // Remove any locale text that exists
        if (knownLocales.contains(locale)) {
          changeableCheck();
          // Remove the text for the specified locale
          localizableString.clearText(locale);
          // Post a change event
          fireChangeEvent(propertyChangeEventId, locale, null);
        }

      } else {
        // A text String is specified != null
        if (!knownLocales.contains(locale)) {
          changeableCheck();
          // Add the localized text
          localizableString.setText(text, locale);
          // Post a change event
          fireChangeEvent(propertyChangeEventId, null, locale);
        } else {
          // A locale and text already exist, so only update the text
          String oldText = localizableString.getText(locale);
          if (!same(oldText, text)) {
            changeableCheck();
            // Update the localized text
            localizableString.setText(text, locale);
            // Post a change event
            fireChangeEvent(propertyChangeEventId, locale, locale);
          }
        }
      }
    }
  }

  /**
   * Adds to the specified list any Reasons why this item is unusable for
   * itemReason.itemItself().
   */
  @Override
  @SASScope
  protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
    // Deliberately does not call super; item-itself reasons here are only the prompt reasons,
    // which subclasses add to via accumulateReasonsPromptsAreUnusable.
    accumulateReasonsPromptsAreUnusable(reasons);
  }
  
  @SASScope
  protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons) {	  
  }

  /**
   * Returns a message formatter that outputs the action type.
   */
  @SASScope
  protected MessageFormatter actionTypeMessageFormatter() {
    return getMessageFormatter("BaseFilter.ActionType.toString.fmt.txt",
            new Object[]{Integer.valueOf(_actionType)});
  }

  /**
   *  Returns the action type.
   * 
   * @return the action type
   */
  public int getActionType() {
    return _actionType;
  }

  /**
   * Gets the compound step representing this subquery.
   *
   * @return the compound step
   * @deprecated
   */
  @Deprecated
  @SASScope
  public CompoundStep getCompoundStep() {
    return _compoundStep;
  }

  /**
   * Subclasses should override consumeAttributes() to consume any
   * attributes specific to their state. They must call super.consumeAttributes().
   *
   * @param attrsProvider attributes provider
   */
  @Override
  @SASScope
  public void consumeAttributes(AttributesProvider attrsProvider)
          throws SAXException {
    super.consumeAttributes(attrsProvider);
    
    // Unknown or absent attribute text falls back to 0 through the mapping.
    _actionType = attrsProvider.consumeIntWrittenAsString("actionType", valuePersistor, 0);
  }

  /**
   * Get the localized label.
   * <p>If label is not specified, it will return the result of the invocation of toString(Locale)  with the same locale.
   * @param locale Locale for getting the label
   * @return the associated label
   */
  @SASScope
  public String getLabel(Locale locale) {
    if (locale == null) {
      locale = Locale.getDefault();
    }
    String result = null;

    if (_labels != null) {
      // Only the exact locale is looked up here; if no text is stored for it, the label falls back
      // to toString(locale) rather than to another locale.
      result = _labels.getText(locale);
    }

    if (result == null) {
      result = toString(locale);
    }
    return result;
  }

  /**
   * Get the localized label.
   * <p>If label is not specified, it will return the result of the invocation of toString(Locale)  with the same locale.
   * @return the associated label
   */
  @SASScope
  public String getLabel() {
    return getLabel(Locale.getDefault());
  }

  /**
   * Reads the XML definition in V1 format; only the action type
   * attribute is read here.
   *
   * @param thisElement the XML for this instance
   * @param readingContext the reading context
   * @throws MetadataException if an exception happens during read V1 definition.
   */
  @Override
  @SASScope
  protected void readDefinitionV1(Element thisElement,
                                  ReadingContext readingContext)
          throws MetadataException {

      // Does not call super, so only the action type is read at this level in V1 format.
      String actionTypeStr = getAttr(thisElement, "actionType");

      _actionType = valuePersistor.intValue(actionTypeStr, 0);
  }

  /**
   * Replaces any references to oldResource with newResource, for all
   * structures at or below this instance.
   *
   * @param oldResource the old business model resource
   * @param newResource the new business model resource
   * @param model - The model to use as a guide to rewrite the pattern.
   * @throws MetadataException if a metadata access error occurs.
   */
  @SASScope
  public void replaceResource(BusinessModelResource oldResource,
                              BusinessModelResource newResource,
                              BusinessModel model)
          throws MetadataException {
    replaceResource(oldResource, newResource, model, true);
  }

  /**
   * Replaces any references to oldResource with newResource.
   * The default implementation in this class does nothing.
   *
   * @param oldResource the old business model resource
   * @param newResource the new business model resource
   * @param model - The model to use as a guide to rewrite the pattern.
   * @param recursive - whether to replace recursively.
   * @throws MetadataException if a metadata access error occurs.
   */
  @SASScope
  public void replaceResource(BusinessModelResource oldResource,
                              BusinessModelResource newResource,
                              BusinessModel model, boolean recursive)
          throws MetadataException {
  }

  /**
   * Sets the action type.
   *
   * @param inActionType the action type; out-of-range values reset it to 0
   */
  public void setActionType(int inActionType) {
    // Valid range is 0 to 7 as given by the persistence array; anything else is logged and reset
    // to 0. A change event fires in both cases, even when the value is unchanged.
    if (inActionType >= 0 &&
            inActionType < ACTION_TYPE_PERSISTENCE_VALUES.length) {
      _actionType = inActionType;
    } else {
      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(getMessage("BaseFilterBadDataAction.txt"));
      }
      _actionType = 0;
    }
    fireChangeEvent(EVENT_ACTION_TYPE_CHANGED);
  }

  @SASScope
  public void setCompoundStep(
          CompoundStep compoundStep) {
    _compoundStep = compoundStep;
  }

  @SASScope
  public void setLabel(String label, Locale locale) {
    LocalizableString labels = _getLabels();
    _updateLocalizableString(labels, locale, label, EVENT_LOCALIZABLE_LABELS_CHANGED);
  }

  /**
   * Sets the label for the default locale.
   *
   * @param label the label, or null to clear it
   *
   * @see #setLabel(String, Locale)
   * @see #getLabel()
   */
  @SASScope
  public void setLabel(String label) {
    setLabel(label, Locale.getDefault());
  }

  /**
   * Replaces resource references in an expression and moves this
   * filter's listener to the new expression.
   *
   * @throws MetadataException if a metadata access error occurs.
   */
  @SASScope
  protected ExpressionInterface singleReplaceResources(ExpressionInterface prevExpr,
                                                       BusinessModelResource oldResource,
                                                       BusinessModelResource newResource,
                                                       BusinessModel model, boolean recursive) throws MetadataException {
    ExpressionInterface newExpr = (ExpressionInterface) Utils.replaceResource(prevExpr, oldResource, newResource, model, recursive);
    // Listener moves only when the replacement yields a different object; an unchanged expression
    // keeps its existing registration and no duplicate listener is added.
    if (prevExpr != newExpr) {
      if (prevExpr != null) {
        prevExpr.removeListener(this);
      }
      if (newExpr != null) {
        newExpr.addListener(this);
      }
    }
    return newExpr;
  }

  @Override
  @SASScope
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
  }

  @Override
  @SASScope
  protected String getDefinitionElementName() {
    
	// no elements defined for BaseFilter
    return null;
  }
  
  /**
   * There are no direct references to replace in the base class.
   *
   * @param oldObject
   * @param newObject
   */
  @Override
  @SASScope
  protected void replaceDirectReferences(Object oldObject, Object newObject) {
  }
  /**
   *  Returns a string representation of this filter instance.
   * 
   * @return the result of toString(Locale) with a null locale
   * @see com.ralnoro.util.LocalizableToStringInterface
   */
  @Override
  @SASScope
  public String toString() {
    // The cast picks the Locale overload; a null locale is passed through to toString(Locale).
    return toString((Locale)null);
  }
 
}
