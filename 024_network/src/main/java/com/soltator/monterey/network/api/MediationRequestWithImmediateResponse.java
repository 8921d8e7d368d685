package com.soltator.monterey.network.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a mediation-request class whose requests are answered at once by the segment, so that
 * LPPs time the round trip of each such request.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MediationRequestWithImmediateResponse {
}
