// Stand-in for the outside code-policy annotation that places a package under a named code set.
package com.ralnoro.codepolicy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Places every class of the annotated package under the named code set.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PACKAGE)
public @interface CodeSet
{
    /** @return the code set name */
    String value();
}
