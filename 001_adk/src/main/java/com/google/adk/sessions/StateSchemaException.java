/*
 * Unchecked exception for a state entry that the state schema rejects.
 */
package com.google.adk.sessions;

import com.google.adk.annotations.Experimental;

/** Signals that a value written to session state does not match the state schema. */
@Experimental
public class StateSchemaException extends RuntimeException {

  public StateSchemaException(String message) {
    super(message);
  }

  public StateSchemaException(String message, Throwable cause) {
    super(message, cause);
  }
}
