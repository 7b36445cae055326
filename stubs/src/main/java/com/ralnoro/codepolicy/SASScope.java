// Stand-in for the outside code-policy annotation that marks the scope a member is published in.
package com.ralnoro.codepolicy;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the scope ("ALL" by default) in which the annotated element is published.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SASScope
{
    /** @return the scope name */
    String value() default "ALL";
}
