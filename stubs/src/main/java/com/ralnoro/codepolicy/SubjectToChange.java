// Stand-in for the outside code-policy annotation that marks an element as subject to change.
package com.ralnoro.codepolicy;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an element whose signature may change in a later release.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SubjectToChange
{
}
