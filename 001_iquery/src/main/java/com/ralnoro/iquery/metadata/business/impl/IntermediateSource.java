package com.ralnoro.iquery.metadata.business.impl;

/**
 * A model object that stands between the business items of a model and a physical resource:
 * a data source (over a table or cube) or a qualified column (over a column). Resource
 * replacement maps physical resources to the intermediate sources built on them.
 */
public interface IntermediateSource {
}
