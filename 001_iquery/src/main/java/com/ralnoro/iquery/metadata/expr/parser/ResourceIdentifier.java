package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.business.BusinessModelResource;

/**
 * A reference to a model resource in an expression text, written
 * <code>&lt;&lt;A.B.C&gt;&gt;</code>, optionally preceded by <code>physical::</code> (a physical
 * table, column or OLAP item) or <code>prompt::</code> (a prompt). Each dotted part of the path
 * is one ResourceIdentifier; the parts are linked from the first (the root, no parent) to the
 * last (no child). The expression's identifier list holds the last part, and resolving it
 * (see ResourceLocator) walks up to the root: <code>&lt;&lt;Model.Item&gt;&gt;</code> names the
 * business item Item of Model, <code>&lt;&lt;Table.Column&gt;&gt;</code> a column of a data
 * source table, <code>&lt;&lt;Dimension.Hierarchy.Level&gt;&gt;</code> an OLAP level.
 */
public class ResourceIdentifier extends ExpressionIdentifier {

    private final String _resourceString;
    private ResourceIdentifier _parent;
    private ResourceIdentifier _child;
    private Resource _resource;
    /**
     * Both flags are false unless set. They record the prefix that was written, which
     * getStringValue leaves out.
     */
    private boolean _physicalResource;
    private boolean _promptResource;

    /**
     * Creates one part of a reference path.
     *
     * @param resourceString the name this part gives
     */
    public ResourceIdentifier(String resourceString) {
        _resourceString = resourceString;
    }

    /**
     * @return the name this part gives, e.g. "Item" for the last part of &lt;&lt;Model.Item&gt;&gt;
     */
    public String getResourceString() {
        return _resourceString;
    }

    /** @return true when a part precedes this one */
    public boolean hasParent() {
        return _parent != null;
    }

    /** @return the preceding part, or null */
    public ResourceIdentifier getParent() {
        return _parent;
    }

    /**
     * Links the preceding part; null makes this part the root.
     *
     * @param parent the preceding part
     */
    public void setParent(ResourceIdentifier parent) {
        // The links are not kept in step: setParent does not set the parent's child, and setChild
        // does not set the child's parent, so set both sides.
        _parent = parent;
    }

    /** @return true when a part follows this one */
    public boolean hasChild() {
        return _child != null;
    }

    /** @return the following part, or null */
    public ResourceIdentifier getChild() {
        return _child;
    }

    /**
     * Links the following part; null makes this part the last one.
     *
     * @param child the following part
     */
    public void setChild(ResourceIdentifier child) {
        _child = child;
    }

    /** @return the resource this part was resolved to, or null */
    public Resource getResource() {
        return _resource;
    }

    /**
     * Records the resource this part names.
     *
     * @param resource the resolved resource
     */
    public void setResource(Resource resource) {
        _resource = resource;
    }

    /** @return true when the reference was written with the physical:: prefix */
    public boolean isPhysicalResource() {
        return _physicalResource;
    }

    /**
     * @param physicalResource whether the reference names a physical resource
     */
    public void setPhysicalResource(boolean physicalResource) {
        _physicalResource = physicalResource;
    }

    /** @return true when the reference was written with the prompt:: prefix */
    public boolean isPromptResource() {
        return _promptResource;
    }

    /**
     * @param promptResource whether the reference names a prompt
     */
    public void setPromptResource(boolean promptResource) {
        _promptResource = promptResource;
    }

    public boolean isResource() {
        return true;
    }

    public BusinessModelResource getBusinessModelResource() {
        // Null while the reference is unresolved.
        return (_resource == null) ? null : _resource.getBusinessModelResource();
    }

    /**
     * Returns the dotted path from the root part to this part, e.g. "Model.Item".
     */
    public String getStringValue() {
        StringBuffer path = new StringBuffer();
        if (_parent != null) {
            // Recurses up to the root. Parts Model then Item give "Model.Item"; a part with no
            // parent gives only its own name.
            path.append(_parent.getStringValue()).append('.');
        }
        path.append(_resourceString);
        return path.toString();
    }
}
