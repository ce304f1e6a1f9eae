/*
 * Unchecked exception for data that does not fit a workflow's rules at run time, such as a value
 * that a port or an answer cannot take.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;

import org.jspecify.annotations.Nullable;

/** Indicates that data passed through a workflow is invalid. */
@Experimental
public class WorkflowDataException extends RuntimeException {

  public WorkflowDataException(String message) {
    super(message);
  }

  WorkflowDataException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}
