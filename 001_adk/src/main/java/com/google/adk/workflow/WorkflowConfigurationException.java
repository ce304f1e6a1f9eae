/*
 * Unchecked exception for a workflow or node that is set up wrongly.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;

/** Indicates that a workflow or one of its nodes is misconfigured. */
@Experimental
public final class WorkflowConfigurationException extends RuntimeException {

  public WorkflowConfigurationException(String message) {
    super(message);
  }
}
