// Stand-in for the prompt framework's metadata source value: a metadata object chosen in a prompt, by URL.
package com.ralnoro.models.metadataSource;

/** A metadata object chosen in a prompt, known by its URL. */
public class MetadataSource
{
    private final String _url;

    public MetadataSource(String url) { _url = url; }

    /** The URL of the metadata object. */
    public String getMetadataSourceURL() { return _url; }

    @Override
    public boolean equals(Object o) { return o instanceof MetadataSource && java.util.Objects.equals(_url, ((MetadataSource) o)._url); }
    @Override
    public int hashCode() { return java.util.Objects.hashCode(_url); }
    @Override
    public String toString() { return String.valueOf(_url); }
}
