/*
 * Exception for a node's input failing validation, carrying a message and an optional cause.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;

import org.jspecify.annotations.Nullable;

@Experimental
public final class NodeInputValidationException extends WorkflowDataException {
  public NodeInputValidationException(String message) {
    super(message);
  }

  public NodeInputValidationException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}
