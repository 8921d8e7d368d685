package com.soltator.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Documents that the annotated value (field, parameter, return value) may be null; the optional
 * value says when.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Nullable {

    /** When the value may be null, e.g. "if no such key exists". */
    String value() default "";
}
