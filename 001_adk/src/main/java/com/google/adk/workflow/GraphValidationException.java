/*
 * Exception thrown when a workflow graph fails validation; an IllegalArgumentException subtype, so
 * it is unchecked.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;

/** Indicates that a graph failed validation. */
@Experimental
public final class GraphValidationException extends IllegalArgumentException {

  public GraphValidationException(String message) {
    super(message);
  }
}
