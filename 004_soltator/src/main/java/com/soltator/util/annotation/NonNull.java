package com.soltator.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Documents that the annotated value (field, parameter, return value) is never null.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
