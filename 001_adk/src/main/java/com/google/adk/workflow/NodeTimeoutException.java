/*
 * Exception for a node attempt that ran past its configured timeout; an Exception, so the retry
 * policy may retry it.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;

import java.time.Duration;

/** Signals that a node ran past its timeout. */
@Experimental
public final class NodeTimeoutException extends RuntimeException {

  private final String nodeName;
  private final Duration timeout;

  NodeTimeoutException(String nodeName, Duration timeout) {
    super("Node '" + nodeName + "' timed out after " + timeout + ".");
    this.nodeName = nodeName;
    this.timeout = timeout;
  }

  public String nodeName() {
    return nodeName;
  }

  public Duration timeout() {
    return timeout;
  }
}
