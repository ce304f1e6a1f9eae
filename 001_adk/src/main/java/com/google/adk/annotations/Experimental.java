/*
 * Marks an API as experimental: it may change or go away without notice.
 */
package com.google.adk.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a type or member whose API may still change. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Experimental {}
