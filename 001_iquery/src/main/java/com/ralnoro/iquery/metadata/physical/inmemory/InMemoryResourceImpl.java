/*
 * Holds the label and description shared by in-memory resources and carries them to and from XML
 * through the "name" and "desc" attributes. The label doubles as the identity-string argument and
 * as the toString text, and subclasses supply the definition element name used in the identity
 * string.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.InMemoryResource;

import java.beans.PropertyChangeListener;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Abstract implementation class for resources being defined in memory at runtime. Holds the name and description shared by
 * the in-memory physical resources.
 */

public abstract class InMemoryResourceImpl extends AbstractModelRepositoryResource implements InMemoryResource,
        PropertyChangeListener {

    /**
     * Starts empty rather than null, but setLabel stores whatever it is given, null included, with
     * no normalisation.
     */
    private String _name = "";
    private String _description = "";

    /**
     * Construct a new empty resource
     */
    public InMemoryResourceImpl() {
        // do nothing
    }

    /**
     * Clone a given resource
     * @param resource
     */
    public InMemoryResourceImpl(InMemoryResourceImpl resource) {
        // Strings are immutable, so the copy can share the same values with the source.
        _name = resource._name;
        _description = resource._description;
    }

    public String getIdentityString() {
        // The subclass element name fills the first argument and the label fills both the second
        // and the third.
        String[] msgArgs = { getDefinitionElementName(), getLabel(), getLabel() };
        String msg = IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt", msgArgs);
        return (msg);
    }

    public String getLabel() {
        return _name;
    }

    public void setLabel(String name) {
        _name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        // A null description is stored as "", so getDescription does not return null after this
        // setter; setLabel has no such rule.
        if (description != null) {
            _description = description;
        }
        else {
            _description = "";
        }
    }

    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        // These attribute keys must match the ones read in consumeExternalReferenceAttributes, or
        // a written resource would not read back its name and description.
        setAttr(thisElement, "name", _name);
        setAttr(thisElement, "desc", _description);
    }

    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        // The base class consumes its attributes first, and this class then takes its own two.
        super.consumeExternalReferenceAttributes(attrsProvider);

        _name = attrsProvider.consumeAttr("name");
        _description = attrsProvider.consumeAttr("desc");
    }

    /**
     * Returns this instance; a read-only resource needs no separate copy.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "CN_IDIOM_NO_SUPER_CALL", justification = "Per Dana, read only clone does not require call to super")
    public Object clone() throws CloneNotSupportedException {
        return this;
    }

    public String toString() {
        return getLabel();
    }

}
