package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A category of the functions and operators of the server properties (aggregate, character,
 * numeric, date and time functions...). Categories form a tree: a category group of the server
 * properties file lists the child categories of a category. The aggregate categories are built
 * in; the others are those the file defines. A category is labelled through the resource key
 * <code>Category.&lt;persistent form&gt;.txt</code>; categories sort by label.
 */
@SASScope(value = "ALL")
@SubjectToChange
public final class Category implements Comparable<Category>
{
    private static final Logger _logger = Logger.getLogger(Category.class);

    /** The categories by persistent form, in order of definition. */
    private static final Map<String, Category> BY_PERSISTENT_FORM = new LinkedHashMap<String, Category>();

    /** The tag of a category group element, and of a category element within it. */
    private static final String TAG_CATEGORY = "Category";
    /** The attribute that holds the persistent form of a category. */
    private static final String ATTR_NAME_ID = "nameId";

    /** Aggregate functions: they summarize the values of a group of rows. */
    @SubjectToChange
    public static final Category CAT_AGGREGATE = new Category("aggregate", null);

    /** Aggregate functions that count (their result is a number whatever they count). */
    @SubjectToChange
    public static final Category CAT_COUNTING_AGGREGATE = new Category("countingAggregate", CAT_AGGREGATE);

    /** Aggregate functions that compute from the values (sum, average, minimum...). */
    @SubjectToChange
    public static final Category CAT_NONCOUNTING_AGGREGATE = new Category("nonCountingAggregate", CAT_AGGREGATE);

    /** Whether the category groups of the server properties file have all been read. */
    private static boolean _categoriesRead = false;

    private final String _persistentForm;
    private Category _parent;
    private final List<Category> _children = new ArrayList<Category>();
    private String _label;

    private Category(String persistentForm, Category parent)
    {
        _persistentForm = persistentForm;
        // The map is declared above the built-in constants, so it already exists when their
        // construction registers them. A second category with the same form would replace the
        // first here; getOrCreate avoids that.
        BY_PERSISTENT_FORM.put(persistentForm, this);
        if (parent != null) {
            // addChild sets the parent link.
            parent.addChild(this);
        }
    }

    private synchronized void addChild(Category child)
    {
        // Self, cycles and repeats are ignored, so the categories stay a tree. With aggregate
        // above countingAggregate, making aggregate a child of countingAggregate does nothing.
        if (child == this || isDescendantOf(child, this) || _children.contains(child)) {
            return;
        }
        // A category has one parent. Giving it a new one removes it from the old parent's
        // children.
        if (child._parent != null) {
            child._parent._children.remove(child);
        }
        child._parent = this;
        _children.add(child);
    }

    private static boolean isDescendantOf(Category candidateAncestor, Category category)
    {
        for (Category c = category._parent; c != null; c = c._parent) {
            if (c == candidateAncestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a category by its persistent form.
     * @param persistentForm the persistent form, as the server properties file writes it
     * @return the category, or null if there is none of that form
     */
    @SubjectToChange
    public static Category fromPersistentForm(String persistentForm)
    {
        if (persistentForm == null) {
            return null;
        }
        synchronized (BY_PERSISTENT_FORM) {
            // The form is trimmed, as read trims the nameId, so " aggregate " finds aggregate.
            return BY_PERSISTENT_FORM.get(persistentForm.trim());
        }
    }

    /**
     * Reads a category group of the server properties file: the category it names (made if new)
     * gets the categories listed in it as children (made if new, and read recursively).
     * <pre>
     * &lt;CategoryGroup nameId="aggregate"&gt;
     *   &lt;Category nameId="countingAggregate"/&gt;
     * &lt;/CategoryGroup&gt;
     * </pre>
     * @param categoryGroupElement the element
     * @return the category of the group, or null if the element names none
     */
    @SubjectToChange
    public static Category read(Element categoryGroupElement)
    {
        // DOM getAttribute gives an empty string for a missing attribute, so a missing nameId and
        // a blank one are both ignored.
        String nameId = categoryGroupElement.getAttribute(ATTR_NAME_ID).trim();
        if (nameId.length() == 0) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Category group without " + ATTR_NAME_ID + " ignored");
            }
            return null;
        }
        // The category is made without a parent. If it is later listed inside another group,
        // addChild gives it one.
        Category group = getOrCreate(nameId, null);
        NodeList kids = categoryGroupElement.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node kid = kids.item(i);
            if (kid.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element kidElement = (Element) kid;
            // Text, comments and elements with other tags are skipped; unknown tags are logged
            // only at debug level.
            if (TAG_CATEGORY.equals(kidElement.getTagName())) {
                // A child element is read as a group itself, so nested Category elements give
                // grandchildren.
                Category child = read(kidElement);
                if (child != null) {
                    // Categories that already exist, built-in ones included, move under this
                    // group.
                    group.addChild(child);
                }
            } else if (_logger.isDebugEnabled()) {
                _logger.debug("invalid xml tag " + kidElement.getTagName());
            }
        }
        return group;
    }

    private static Category getOrCreate(String persistentForm, Category parent)
    {
        synchronized (BY_PERSISTENT_FORM) {
            Category out = BY_PERSISTENT_FORM.get(persistentForm);
            if (out == null) {
                out = new Category(persistentForm, parent);
            }
            return out;
        }
    }

    /**
     * Tells that all the category groups of the server properties file have been read.
     */
    @SubjectToChange
    public static void categoriesHaveBeenRead()
    {
        synchronized (BY_PERSISTENT_FORM) {
            // This takes the same lock as the lookups, so the flag and the registry are seen
            // together.
            _categoriesRead = true;
            if (_logger.isDebugEnabled()) {
                _logger.debug("Categories read: " + BY_PERSISTENT_FORM.keySet());
            }
        }
    }

    /**
     * @return whether the category groups of the server properties file have been read
     */
    @SubjectToChange
    public static boolean areCategoriesRead()
    {
        synchronized (BY_PERSISTENT_FORM) {
            return _categoriesRead;
        }
    }

    /**
     * @return the persistent form of the category
     */
    @SubjectToChange
    public String getPersistentForm()
    {
        return _persistentForm;
    }

    /**
     * @return the label of the category; its persistent form if it has none
     */
    @SubjectToChange
    public String getLabel()
    {
        if (_label == null) {
            String label = IQMetadataResourceBundle.getStringResource("Category." + _persistentForm + ".txt");
            // An empty resource falls back to the persistent form. With no text for
            // "Category.aggregate.txt", the label is "aggregate". The label is computed once and
            // kept.
            _label = (label.length() == 0) ? _persistentForm : label;
        }
        return _label;
    }

    /**
     * @return the category this one is a child of, null for a top category
     */
    @SubjectToChange
    public synchronized Category getParent()
    {
        return _parent;
    }

    /**
     * @return whether the category has child categories
     */
    @SubjectToChange
    public synchronized boolean hasChildren()
    {
        return !_children.isEmpty();
    }

    /**
     * @return the child categories, in order of definition
     */
    @SubjectToChange
    public synchronized List<Category> getChildren()
    {
        return Collections.unmodifiableList(new ArrayList<Category>(_children));
    }

    /**
     * Tells whether this category is a given one or one of its descendants.
     * @param category the category
     * @return true if this is that category or below it
     */
    @SubjectToChange
    public boolean isIn(Category category)
    {
        // The walk goes through getParent, which locks each category in turn.
        for (Category c = this; c != null; c = c.getParent()) {
            if (c == category) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders categories by label, then by persistent form.
     */
    public int compareTo(Category other)
    {
        // Labels compare without case, and the case-sensitive persistent form breaks ties. Labels
        // "Numeric" and "numeric" tie, and then their forms decide.
        int result = getLabel().compareToIgnoreCase(other.getLabel());
        return (result != 0) ? result : _persistentForm.compareTo(other._persistentForm);
    }

    @Override
    public String toString()
    {
        return getLabel();
    }
}
