// Stand-in for the OLAP storage API's data set interface.
package com.ralnoro.storage.olap;

import java.util.Locale;

/** The answer to an OLAP query: its cells, axes, statement and the metadata it was read from. */
public interface OLAPDataSetInterface extends ResultSetInterface
{
    MetadataInterface getDatabaseMetadata() throws OLAPException;

    String getCubeName() throws OLAPException;

    int getContextType() throws OLAPException;

    void setContextType(int value) throws OLAPException;

    Object getConnection() throws OLAPException;

    void setConnection(Object connection) throws OLAPException;

    Locale getLocale() throws OLAPException;

    void setLocale(Locale locale) throws OLAPException;

    void executeQuery(String query) throws OLAPException;

    void executeQuery() throws OLAPException;

    void setQueryStatement(String queryStatement) throws OLAPException;

    void setReadOnly(boolean isReadOnly) throws OLAPException;

    PerformanceTuning getPerformanceTuning() throws OLAPException;

    void setPerformanceTuning(PerformanceTuning performanceTuning);
}
