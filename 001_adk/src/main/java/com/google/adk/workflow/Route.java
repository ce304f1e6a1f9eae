/*
 * The routes a node can select for its outgoing edges: a tag (a classifier's label), a flag (a
 * yes/no answer) or the default that catches whatever no other edge of the node matched. Routes
 * compare by value and are written in JSON as their plain value.
 */
package com.google.adk.workflow;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;

/** A route on an edge, selected by the event of the edge's source node. */
@Experimental
public sealed interface Route permits Route.Tag, Route.Flag, Route.Default {

  /** A labelled route. */
  record Tag(String label) implements Route {
    public Tag {
      Preconditions.checkNotNull(label);
    }

    @JsonValue
    public String jsonValue() {
      return label;
    }
  }

  /** A boolean route. */
  record Flag(boolean value) implements Route {
    @JsonValue
    public boolean jsonValue() {
      return value;
    }
  }

  /** The route that fires when no routed edge of the node matched. */
  enum Default implements Route {
    INSTANCE
  }

}
