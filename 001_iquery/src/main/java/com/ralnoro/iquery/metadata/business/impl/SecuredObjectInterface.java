package com.ralnoro.iquery.metadata.business.impl;

/**
 * An object of a model whose data is protected by the security broker: a data source table
 * (permissions and row-level filter) or a qualified column (permissions).
 * @see DataSecurityInterface
 */
public interface SecuredObjectInterface {
}
