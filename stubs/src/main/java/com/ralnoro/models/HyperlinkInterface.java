// Stand-in for the prompt framework's hyperlink value.
package com.ralnoro.models;

/** A hyperlink: where it points. */
public interface HyperlinkInterface
{
    String getLinkLocation();
}
