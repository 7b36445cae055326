/*
 * Drill records one drill state: a selected item plus level, member and unique names. It is
 * written as a "DrillStateInfo" element, with the item as a related object named "Item" and the
 * three names as attributes. Reading runs the other way: consumeAttributes restores the names and
 * consumeRelatedObjects restores the item. Equality and hashing look only at the three names, not
 * at the item.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.util.List;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Drill extends AbstractModelItem implements Cloneable {

    /**
     * Leaves every field null until consumeAttributes and consumeRelatedObjects fill them, so the
     * names must be read in before equals or hashCode dereference them.
     */
    @SASScope
    public Drill() {
    }

    public Drill(@Nonnull SelectedItem item, @Nonnull String levelName, @Nonnull String memberName, @Nonnull String uniqueName) {
        _item = item;
        _levelName = levelName;
        _memberName = memberName;
        _uniqueName = uniqueName;
    }

    @Nonnull
    public String getLevelName() {
        return _levelName;
    }

    @Nonnull
    public String getMemberName() {
        return _memberName;
    }

    @Nonnull
    public String getUniqueName() {
        return _uniqueName;
    }

    @Override
    protected String getDefinitionElementName() {
        return "DrillStateInfo";
    }

    @Override
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_item, thisElement, writingContext, "Item");
        // Empty-default attributes pair with consumeAttrEmptyDefault below, so each name makes a
        // round trip under the same attribute key.
        setAttrWithEmptyDefault(thisElement, "levelName", _levelName);
        setAttrWithEmptyDefault(thisElement, "memberName", _memberName);
        setAttrWithEmptyDefault(thisElement, "uniqueName", _uniqueName);
    }

    @Override
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _levelName = attrsProvider.consumeAttrEmptyDefault("levelName");
        _memberName = attrsProvider.consumeAttrEmptyDefault("memberName");
        _uniqueName = attrsProvider.consumeAttrEmptyDefault("uniqueName");
    }

    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _item = (SelectedItem) riHolder.consumeObject("Item");
    }

    /**
     * Only the item is reported as a direct reference; the names are plain strings and take no
     * part in reference replacement.
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.add(_item);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // The result of replace becomes the new item and must be a SelectedItem, or the cast
        // fails.
        _item = (SelectedItem)replace(_item, oldObject, newObject);
    }

    @Override
    @SASScope
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    @SASScope
    public boolean equals(Object obj) {
        boolean equal = super.equals( obj );

        // The names are compared only when the superclass reports inequality, so a true result
        // from super.equals stands as it is.
        if (!equal && obj instanceof Drill) {
            Drill lhs = (Drill) obj;
            if (lhs._levelName.equals( _levelName ) &&
                lhs._memberName.equals( _memberName ) &&
                lhs._uniqueName.equals( _uniqueName ) ) {
                equal = true;
            }
        }


        return equal;
    }

    @Override
    @SASScope
    public int hashCode() {
        // The hash is the seed plus the sum of the name hashes, for example names "a", "b", "c"
        // give 37 + 97 + 98 + 99 = 331. Swapping two names keeps the same hash.
        int result = 37;

        result += _levelName.hashCode();
        result += _memberName.hashCode();
        result += _uniqueName.hashCode();

        return result;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append( "DrillStateInfo: " );
            buffer.append( "Level Name - [" );
            buffer.append( _levelName );
            buffer.append( "] " );
            buffer.append( "Member Name - [" );
            buffer.append( _memberName );
            buffer.append( "] " );
            buffer.append( "Unique Name - [" );
            buffer.append( _uniqueName );
            buffer.append( "]" );

        return buffer.toString();
    }


    private SelectedItem _item;
    private String _levelName;
    private String _memberName;
    private String _uniqueName;
}
