// Stand-in for the platform services' interface of an attribute that a service is described by.
package com.ralnoro.services;

/**
 * An attribute of a service, matched by discovery against the attributes a service was
 * registered with.
 */
public interface ServiceAttributeInterface
{
    /**
     * Whether this attribute (used as a template) matches the given attribute of a service: each
     * field set here must equal the other's.
     */
    boolean matches(ServiceAttributeInterface other);
}
