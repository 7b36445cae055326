package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/*******************************
 * Scope definitions.
 * 
 * This is far from a complete definition.. just a helper class.
 *
 */
@SASScope("ALL")
@SubjectToChange  
public class ResourceScope extends AbstractEnumerationObject
{
    /**
     * resources only for Business level
     * NOTE: all the ResourceScope constructors must use the same
     * numeric scheme
     */
    @SASScope("ALL")
    @SubjectToChange  
    public static final int BUSINESS = 0;
    
    /**
     * resources only for Physical level
     * NOTE: all the ResourceScope constructors must use the same
     * numeric scheme
     */
    @SASScope("ALL")
    @SubjectToChange  
    public static final int PHYSICAL = 1;

    /**
     * resources for both Business and Physical levels
     * NOTE: all the ResourceScope constructors must use the same
     * numeric scheme
     */
    @SASScope("ALL")
    @SubjectToChange  
    public static final int BUSINESS_AND_PHYSICAL = 2;


    /**
     * Starts empty and grows as each constant registers itself. It must be declared before the
     * scope constants so it is initialized first.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[] {};

    // maps the type (contemporary value) to the name
    private static final String[] SCOPES =
        new String[]
                       { "ResourceScope.BusinessScope.txt", 
                         "ResourceScope.PhysicalScope.txt",
                         "ResourceScope.BusinessAndPhysicalScope.txt"};
    /**
     * The indexes of all three arrays must line up with the BUSINESS, PHYSICAL and
     * BUSINESS_AND_PHYSICAL values 0, 1 and 2.
     */
    private static final String[] SCOPES_V1_PERSISTENT_FORM =
    {"0", "1", "2"};
    // maps the type (contemporary value) to the V2 persistent form
    private static final String[] SCOPES_V2_PERSISTENT_FORM = new String[] {"bus", "phys", "busNphys"};
    
    /**
     * This contains the same RD key as BUSINESS since that is actually what it is..
     */
    @SASScope("ALL")
    @SubjectToChange  
    public static final ResourceScope BUSINESS_SCOPE = new ResourceScope(ResourceScope.BUSINESS);

    /**
     * This contains the same RD key as PHYSICAL since that is actually what it is..
     */
    @SASScope("ALL")
    @SubjectToChange  
    public static final ResourceScope PHYSICAL_SCOPE = new ResourceScope(ResourceScope.PHYSICAL);

    /**
     * This contains the same RD key as BUSINESS_AND_PHYSICAL since that is actually what it is..
     */
    @SASScope("ALL")
    @SubjectToChange  
    public static final ResourceScope BUSINESS_AND_PHYSICAL_SCOPE = new ResourceScope(ResourceScope.BUSINESS_AND_PHYSICAL);

    /**
     * type indexes the name arrays directly, so any value outside 0–2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private ResourceScope(final int type)
    {
        super(ResourceScope.SCOPES[type], ResourceScope.SCOPES_V1_PERSISTENT_FORM[type],
              ResourceScope.SCOPES_V2_PERSISTENT_FORM[type]);
        this._type = type;
    }

    
    /**
     * Maps an int to one of the three shared constants. Any other value returns null instead of
     * throwing.
     */
    @SASScope("ALL")
    @SubjectToChange  
    public static ResourceScope getScope(final int type)
    {
        ResourceScope rval = null;
        if (type == ResourceScope.BUSINESS)
        {
            rval = ResourceScope.BUSINESS_SCOPE;
        }
        else if (type == ResourceScope.PHYSICAL)
        {
            rval = ResourceScope.PHYSICAL_SCOPE;
        }
        else if (type == ResourceScope.BUSINESS_AND_PHYSICAL)
        {
            rval = ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE;
        }
        return rval;
    }   

    @SASScope("ALL")
    @SubjectToChange  
    public int getType()
    {
        return this._type;
    }

    @SASScope("ALL")
    @SubjectToChange  
    public boolean isBusiness()
    {
        // BUSINESS_AND_PHYSICAL counts as business too, so this is not the same as type ==
        // BUSINESS.
        return _type == BUSINESS || _type == BUSINESS_AND_PHYSICAL;
    }

    @SASScope("ALL")
    @SubjectToChange  
    public boolean isPhysical()
    {
        // BUSINESS_AND_PHYSICAL counts as physical too.
        return _type == PHYSICAL || _type == BUSINESS_AND_PHYSICAL;
    }

    @SASScope("ALL")
    @SubjectToChange
    public boolean isBusinessAndPhysical()
    {
        return _type == BUSINESS_AND_PHYSICAL;
    }


    @SASScope()
    public static ResourceScope consumeValue(AttributesProvider attrsHolder, String attrName, ResourceScope defaultValue)
    {
        // Looks the value up among the registered instances and falls back to defaultValue when
        // the attribute is absent.
        return (ResourceScope)consumeValue(attrsHolder, attrName, ResourceScope.ALL_DEFINED, defaultValue);
    }


    /**
     * Transform a persistent form string to the appropriate object instance.
     * <p>
     * @param attrName -- the name of the attribute whose value you are trying to map to an enumeration instance
     * @param persistentForm
     * @return Object The appropriate instance corresponding to the input persistent form
     */
    @SASScope()
    public static ResourceScope fromPersistentFormV2(String attrName, final String persistentForm)
    {
        return (ResourceScope)fromPersistentFormV2(attrName, persistentForm,
                           ResourceScope.ALL_DEFINED);
    }
        
    
    /**
     * Obtain an enumeration over the all the instances of this enumeration type.
     */
    @SASScope()
    public static Enumeration enumeration()
    {
        return new AEOEnumerator(ResourceScope.ALL_DEFINED);
    }


    // registers each instance with the list of all defined instances
    @Override
    @SASScope()
    protected void registerInstance()
    {
        // Each call copies the array and adds one element, so registration order decides the order
        // of enumeration(). With three constants the array ends at length 3.
        AbstractEnumerationObject[] target = new AbstractEnumerationObject[ResourceScope.ALL_DEFINED.length + 1];
        System.arraycopy(ResourceScope.ALL_DEFINED, 0, target, 0, ResourceScope.ALL_DEFINED.length);
        target[ResourceScope.ALL_DEFINED.length] = this;
        ResourceScope.ALL_DEFINED = target;
    }
    

    /**
     * Obtain a list of the objects which are "siblings" of the current one w.r.t. family type
     * of object the current one is.
     */
    @Override
    @SASScope()
    public Enumeration enumerateSiblings()
    {
        return enumeration();
    }


    private int _type;

} //ResourceScope
