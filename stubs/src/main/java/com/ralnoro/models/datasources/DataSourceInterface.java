// Stand-in for the prompt framework's data source value: a table chosen in a prompt.
package com.ralnoro.models.datasources;

/** A data source (table): its location, a metadata path or a libref.member name. */
public interface DataSourceInterface
{
    String getDataSourceLocation();
}
