// Stand-in for the metadata server's metadata object: the one generic object (type, id, attributes, associations) every typed *Impl extends.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdStore;
import com.ralnoro.metadata.remote.Root;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A metadata object of the metadata server stand-in. It keeps its type, id, text attributes and
 * named associations; the typed interfaces read them through {@link #getAttribute} and
 * {@link #getAssociation}. Associations keep their inverse on the other object where the model
 * has one (see {@link #INVERSES}).
 */
public class MdObjectImpl implements Root, AssociationList.Owner
{
    /**
     * Inverse associations, "OwnerType.Association=OtherType.InverseAssociation"; "Root" matches
     * every object. Both directions are kept.
     */
    static final String[] INVERSES = {
        "PhysicalTable.Columns=Column.Table",
        "PhysicalTable.UniqueKeys=UniqueKey.Table",
        "PhysicalTable.ForeignKeys=ForeignKey.Table",
        "PhysicalTable.Indexes=Index.Table",
        "RelationalSchema.Tables=PhysicalTable.TablePackage",
        "SASLibrary.Tables=PhysicalTable.TablePackage",
        "Column.Indexes=Index.Columns",
        "Column.Keys=Root.KeyedColumns",
        "UniqueKey.ForeignKeys=ForeignKey.PartnerUniqueKey",
        "ForeignKey.KeyAssociations=KeyAssociation.ForeignKey",
        "Root.UsingPackages=Root.UsedByPackages",
        "Root.DeployedComponents=Root.DataPackages",
        "Root.UsingComponents=Root.UsedByComponents",
        "DeployedComponent.SourceConnections=Connection.Source",
        "Root.Properties=Property.AssociatedObject",
        "Root.PropertySets=PropertySet.OwningObject",
        "Root.Extensions=Extension.OwningObject",
        "AuthenticationDomain.Logins=Login.Domain",
        "AuthenticationDomain.Connections=Connection.Domain",
        "Identity.Logins=Login.AssociatedIdentity",
        "SASClientConnection.Libraries=SASLibrary.LibraryConnection",
        "OLAPSchema.Cubes=Cube.AssociatedOLAPSchema",
        "Cube.Dimensions=Dimension.Cubes",
        "Cube.Measures=Measure.Cubes",
        "Dimension.Hierarchies=Hierarchy.OwningDimension",
        "Dimension.Levels=Level.OwningDimension",
        "Dimension.Measures=Measure.OwningDimension",
        "Hierarchy.Levels=Level.Hierarchies",
        "Hierarchy.NamedSets=NamedSet.AssociatedHierarchies",
        "Hierarchy.CalculatedMembers=CalculatedMember.OwningHierarchy",
        "Tree.SubTrees=Tree.ParentTree",
        "Tree.Members=Root.Trees",
    };

    /** Associations that hold at most one object: setting a new one replaces the old. */
    static final String[] SINGLE = {
        "Table", "TablePackage", "PartnerUniqueKey", "ForeignKey", "Source", "AssociatedObject",
        "OwningObject", "Domain", "AssociatedIdentity", "LibraryConnection", "AssociatedOLAPSchema",
        "OwningDimension", "OwningHierarchy", "SAPW", "SourceCode", "ForeignKeyColumn", "UniqueKeyColumn", "ParentTree",
    };

    private final String _type;
    private String _id;
    private MdStore _store;
    private final Map<String, String> _attrs = new LinkedHashMap<String, String>();
    private final Map<String, AssociationList<Object>> _assocs = new LinkedHashMap<String, AssociationList<Object>>();

    /**
     * @param type the metadata type name, e.g. "PhysicalTable"
     */
    public MdObjectImpl(String type)
    {
        _type = type;
    }

    /** Gives the object its id and store; called by the factory. */
    void init(String id, String name, MdStore store)
    {
        _id = id;
        _store = store;
        _attrs.put("Id", id);
        _attrs.put("Name", name == null ? "" : name);
    }

    void setStore(MdStore store)
    {
        _store = store;
    }

    public String getId()
    {
        return _id;
    }

    public String getFQID()
    {
        return _id;
    }

    public String getCMetadataType()
    {
        return _type;
    }

    public String getName()
    {
        return getAttribute("Name");
    }

    public void setName(String name)
    {
        setAttribute("Name", name);
    }

    public String getDesc()
    {
        return getAttribute("Desc");
    }

    public void setDesc(String desc)
    {
        setAttribute("Desc", desc);
    }

    public MdStore getObjectStore()
    {
        return _store;
    }

    public synchronized Map getAttrs()
    {
        return new LinkedHashMap<String, String>(_attrs);
    }

    public synchronized String getAttribute(String name)
    {
        String v = _attrs.get(name);
        if (v == null)
        {
            // attribute names are matched without regard to case as a second try
            for (Map.Entry<String, String> e : _attrs.entrySet())
                if (e.getKey().equalsIgnoreCase(name))
                    return e.getValue();
            return "";
        }
        return v;
    }

    public void setAttribute(String name, String value)
    {
        if ("Id".equals(name))
            throw new IllegalArgumentException("The Id of a metadata object cannot be changed");
        synchronized (this)
        {
            _attrs.put(name, value == null ? "" : value);
        }
        markChanged();
    }

    public synchronized AssociationList getAssociation(String name)
    {
        AssociationList<Object> l = _assocs.get(name);
        if (l == null)
        {
            l = new AssociationList<Object>(this, name);
            _assocs.put(name, l);
        }
        return l;
    }

    /** @return the names of the associations that hold at least one object */
    public synchronized List<String> getAssociationNames()
    {
        List<String> out = new ArrayList<String>();
        for (Map.Entry<String, AssociationList<Object>> e : _assocs.entrySet())
            if (!e.getValue().isEmpty())
                out.add(e.getKey());
        return out;
    }

    public void setNotes(AssociationList notes, int state)
    {
        AssociationList mine = getAssociation("Notes");
        List copy = new ArrayList(notes);
        mine.clear();
        mine.addAll(copy);
        mine.setState(state);
    }

    public void associationAdded(String name, Object element)
    {
        if (isSingle(name))
        {
            // keep only the new element
            AssociationList l = getAssociation(name);
            Object[] all = l.toArray();
            for (Object o : all)
                if (o != element)
                {
                    l.removeQuietly(o);
                    dropInverse(name, o);
                }
        }
        if (element instanceof MdObjectImpl)
        {
            MdObjectImpl other = (MdObjectImpl) element;
            String inverse = inverseOf(this, name);
            if (inverse != null)
            {
                if (isSingle(inverse))
                {
                    MdObjectImpl previous = (MdObjectImpl) (other.getAssociation(inverse).isEmpty() ? null
                                                                : other.getAssociation(inverse).get(0));
                    if (previous != null && previous != this)
                        previous.getAssociation(name).removeQuietly(other);
                    other.getAssociation(inverse).removeQuietly(previous);
                }
                other.getAssociation(inverse).addQuietly(this);
            }
        }
        markChanged();
    }

    public void associationRemoved(String name, Object element)
    {
        dropInverse(name, element);
        markChanged();
    }

    private void dropInverse(String name, Object element)
    {
        if (element instanceof MdObjectImpl)
        {
            String inverse = inverseOf(this, name);
            if (inverse != null)
                ((MdObjectImpl) element).getAssociation(inverse).removeQuietly(this);
        }
    }

    /** Removes this object from every association it is in (used when it is deleted). */
    void detachAll()
    {
        List<AssociationList<Object>> lists;
        synchronized (this)
        {
            lists = new ArrayList<AssociationList<Object>>(_assocs.values());
        }
        for (AssociationList<Object> l : lists)
        {
            for (Object o : l.toArray())
            {
                dropInverse(l.getAssociationName(), o);
                if (o instanceof MdObjectImpl)
                    ((MdObjectImpl) o).removeFromAllLists(this);
            }
            synchronized (l)
            {
                for (Object o : l.toArray())
                    l.removeQuietly(o);
            }
        }
    }

    private void removeFromAllLists(Object obj)
    {
        List<AssociationList<Object>> lists;
        synchronized (this)
        {
            lists = new ArrayList<AssociationList<Object>>(_assocs.values());
        }
        for (AssociationList<Object> l : lists)
            l.removeQuietly(obj);
    }

    private void markChanged()
    {
        if (_store instanceof MdObjectStoreImpl)
            ((MdObjectStoreImpl) _store).noteChanged(this);
    }

    static boolean isSingle(String name)
    {
        for (String s : SINGLE)
            if (s.equals(name))
                return true;
        return false;
    }

    /** @return the inverse association name of {@code name} on objects of this kind, or null */
    static String inverseOf(CMetadata owner, String name)
    {
        for (String rule : INVERSES)
        {
            int eq = rule.indexOf('=');
            String left = rule.substring(0, eq), right = rule.substring(eq + 1);
            String out = match(owner, name, left, right);
            if (out == null)
                out = match(owner, name, right, left);
            if (out != null)
                return out;
        }
        return null;
    }

    private static String match(CMetadata owner, String name, String side, String other)
    {
        int dot = side.indexOf('.');
        if (!side.substring(dot + 1).equals(name))
            return null;
        if (!MdServer.isOfType(owner, side.substring(0, dot)))
            return null;
        return other.substring(other.indexOf('.') + 1);
    }

    public String toString()
    {
        return _type + "[" + _id + ", " + getName() + "]";
    }
}
