/*
 * Exception that reports a child node's failure to the body that ran it through Context.runNode;
 * it names the child and the path where the failure started.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;

/** Signals that a node run from a node's body failed. */
@Experimental
public final class DynamicNodeFailedException extends RuntimeException {

  private final Exception error;
  private final String errorNodePath;

  DynamicNodeFailedException(String nodeName, Exception error, String errorNodePath) {
    super("Node '" + nodeName + "' failed at '" + errorNodePath + "': " + error.getMessage(), error);
    this.error = error;
    this.errorNodePath = errorNodePath;
  }

  /** The child's own failure. */
  public Exception error() {
    return error;
  }

  /** The path of the node where the failure started. */
  public String errorNodePath() {
    return errorNodePath;
  }
}
