package com.soltator.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks API that is public but not yet stable; it may change in later releases.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface StagingApi {
}
