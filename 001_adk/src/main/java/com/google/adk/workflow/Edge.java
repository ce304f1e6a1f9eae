/*
 * A directed edge of a workflow graph, optionally guarded by routes: an edge without routes
 * always fires; one with routes fires when its source selects one of them.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/** An edge from one node to another. */
@Experimental
public record Edge(Node from, Node to, ImmutableList<Route> routes) {

  public Edge {
    Preconditions.checkNotNull(from, "An edge needs a source node.");
    Preconditions.checkNotNull(to, "An edge needs a target node.");
    Preconditions.checkNotNull(routes);
  }

  /** An edge from {@code from} to {@code to} that fires on any of {@code routes}, or always. */
  public static Edge of(Node from, Node to, Route... routes) {
    return new Edge(from, to, ImmutableList.copyOf(routes));
  }

  /** Whether the edge fires whatever its source selects. */
  public boolean isUnconditional() {
    return routes.isEmpty();
  }
}
