package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.resourceutil.physical.ReplacementMediator;

import java.util.List;

/**
 * The mapping between the resources a map refers to (a resource and the ancestors that matter for
 * its replacement) and the basic resources that describe them, with the chain of mediators that
 * choose their replacements.
 */
public interface ReferenceToBasicResourceMapping {

    /**
     * @return the resource the mapping starts from
     */
    Object getMainReferenceObject();

    /**
     * @return the resources of the mapping, ancestors first
     */
    List getReferenceObjects();

    /**
     * @param referenceObject a resource of the mapping
     * @return its basic resource, or null
     */
    BasicResource getBasicResource(Object referenceObject);

    /**
     * @param basicResource a basic resource of the mapping
     * @return the resource it describes, or null
     */
    Object getReferenceObject(BasicResource basicResource);

    /**
     * @return the basic resource of the resource the mapping starts from
     */
    BasicResource getMainBasicResource();

    /**
     * @return the mediator of the most restrictive resource of the mapping
     */
    ReplacementMediator getMediator();

    /**
     * @return the mediators of the mapping, from the top level to the most restrictive resource
     */
    List getMediatorList();
}
